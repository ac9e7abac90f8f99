/*
 * Launches the main guide activity under Robolectric, waits for its guide list to fill, then reads
 * the shelf spinner and guide list entries back through their adapters. After that it renders the
 * laid-out decor view into a bitmap and writes it as a PNG, so the screen has to be settled before
 * it is read or drawn.
 */
package com.solvoto.paid_retrieve_prod_2743;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.solvoto.paid_retrieve_prod_2743.model.Guide;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainGuideActivity launched under Robolectric against the content server
 * stand-in. It prints what the first screen shows and saves a picture of it in
 * target/start.png. Run it with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestSupport {

    @Test
    public void start() throws Exception {
        final MainGuideActivity activity = launch(null);
        // The boolean from settleUntil is not checked here, so the printing below still runs if no
        // guide ever arrives.
        settleUntil(() -> ((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() > 0);

        System.out.println("Screen: " + activity.getActionBar().getTitle());
        Spinner shelves = (Spinner) activity.findViewById(R.id.library_shelves_spinner);
        for (int i = 0; i < shelves.getCount(); i++) {
            System.out.println("Shelf: " + shelves.getItemAtPosition(i));
        }
        ListView guides = (ListView) activity.findViewById(R.id.library_guides_grid);
        for (int i = 0; i < guides.getCount(); i++) {
            // Every guide list item is cast to Guide, so an adapter item of any other type ends
            // the run with a ClassCastException.
            System.out.println("Guide: " + ((Guide) guides.getItemAtPosition(i)).getTitle());
        }

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
        // laid out; NATIVE graphics mode is what makes the draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the JVM's working directory, and FileOutputStream fails if the
        // target folder there does not exist.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
