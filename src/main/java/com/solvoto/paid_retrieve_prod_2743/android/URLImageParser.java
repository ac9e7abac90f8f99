package com.solvoto.paid_retrieve_prod_2743.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * Supplies the images of an html text shown in a TextView. Each image starts as an empty
 * placeholder; once it has loaded, the placeholder takes its size and the text is laid out again.
 */
public class URLImageParser implements Html.ImageGetter {

    private final TextView container;
    private final Context context;

    public URLImageParser(TextView container, Context context) {
        this.container = container;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        final URLDrawable urlDrawable = new URLDrawable();
        UrlImageViewHelper.loadUrlDrawable(context, source, new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // A failed load leaves the empty placeholder.
                if (null == loadedBitmap) {
                    return;
                }
                Drawable drawable = new BitmapDrawable(context.getResources(), loadedBitmap);
                drawable.setBounds(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
                urlDrawable.setBounds(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
                urlDrawable.drawable = drawable;
                // Setting the same text again lays it out with the image's size.
                container.setText(container.getText());
            }
        });
        return urlDrawable;
    }

    /**
     * Draws the loaded image, or nothing before it has loaded.
     */
    static class URLDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (null != drawable) {
                drawable.draw(canvas);
            }
        }
    }
}
