/*
 * Shows GeoNames search results through a CursorAdapter while the real data lives in a list.
 * setData stores the list and swaps in a MatrixCursor with one row per result, so the adapter's
 * count and row positions match the list. bindView then uses the cursor position as an index into
 * that list.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.GeoNamesLocation;

import java.util.ArrayList;
import java.util.List;

public class AdapterGeonamesAutocompleteCursor extends CursorAdapter {
    /**
     * Replaced by reference in setData, not copied.
     */
    private List<GeoNamesLocation> resultList = new ArrayList<>();
    private Context mContext;

    public AdapterGeonamesAutocompleteCursor(Context c){
        // Starts with an empty cursor, so no rows show until setData is called.
        super(c, createCursor(0));
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View retView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_autocomplete_2, parent, false);



        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor's position doubles as the list index. getItem_location returns null past the
        // list's end, and that branch clears both lines and the tag.
        GeoNamesLocation item = getItem_location(cursor.getPosition());
        if (item!=null) {
            view.setTag(item);
            ((TextView) view.findViewById(R.id.line1)).setText(item.getName());
            ((TextView) view.findViewById(R.id.line2)).setText(item.placeShortDescription());
        } else {
            view.setTag(null);
            ((TextView) view.findViewById(R.id.line1)).setText("");
            ((TextView) view.findViewById(R.id.line2)).setText("");
        }

    }

    public GeoNamesLocation getItem_location(int index) {
        return (index<resultList.size()) ? resultList.get(index) : null;
    }


    public void setData(List<GeoNamesLocation> data) {
        if (data!=null) {
            resultList = data;
            // swapCursor installs the new row count and notifies the adapter's observers.
            swapCursor(createCursor(resultList.size()));
        } else {
            // With null data the old list is kept, but the empty cursor makes the adapter report
            // zero rows.
            swapCursor(createCursor(0));
        }

    }



    // placeholder cursor with one "_id" row per result, so the adapter reports the right count
    static MatrixCursor createCursor(int number) {
        // CursorAdapter needs an "_id" column. No other data is stored.
        String[] columnNames = { "_id" };
        MatrixCursor cursor = new MatrixCursor(columnNames);

        String[] temp = new String[1];

        int id = 0;
        for (int index=0; index < number; index++) {

            // Ids count up from 0, so a number of 3 gives rows "0", "1" and "2".
            temp[0] = Integer.toString(id++);
            cursor.addRow(temp);
        }
        return cursor;
    }
}
