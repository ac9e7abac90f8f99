package com.solvoto.paid_retrieve_prod_2743.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;

import java.util.List;

/**
 * Suggestions for the action bar's SearchView: the guide's index words that start with what has
 * been typed, ignoring case. A suggestion row calls MainGuideActivity.onAutoSuggestedWordClick.
 */
public class AutoCompleteSearchAdapter extends CursorAdapter {

    private static final String[] COLUMNS = {"_id", "word"};

    private final List<NavDrawerItem> indexItems;
    private final LayoutInflater inflater;

    public AutoCompleteSearchAdapter(Context context, List<NavDrawerItem> indexItems) {
        super(context, null, 0);
        this.indexItems = indexItems;
        // The activity's inflater, so the row's onClick finds the activity's handler.
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Called by the SearchView's filter for each change of the typed text.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String typed = constraint == null ? "" : constraint.toString().toLowerCase();
        for (int i = 0; i < indexItems.size(); i++) {
            String word = indexItems.get(i).getTitle();
            if (typed.length() > 0 && word.toLowerCase().startsWith(typed)) {
                cursor.addRow(new Object[]{i, word});
            }
        }
        return cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.search_autocomplete_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.search_autocomplete_text)).setText(cursor.getString(1));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(1);
    }
}
