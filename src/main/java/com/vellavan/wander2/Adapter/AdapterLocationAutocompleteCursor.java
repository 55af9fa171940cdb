/*
 * Shows city and country suggestions from a cursor with "city" and "country" columns. The column
 * indexes are looked up once in the constructor and reused for every row. setData swaps in a new
 * cursor.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellavan.wander2.R;

public class AdapterLocationAutocompleteCursor extends  CursorAdapter {

    Cursor cursor;
    int I_CITY;
    int I_COUNTRY;
    private Context mContext;

    public AdapterLocationAutocompleteCursor(Context c, Cursor cursor){
        super(c, cursor);
        mContext = c;
        this.cursor = cursor;
        // These indexes come from the first cursor only. Any cursor later passed to setData must
        // have the same column layout, and a missing column gives -1.
        I_CITY = cursor.getColumnIndex("city");
        I_COUNTRY = cursor.getColumnIndex("country");
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View retView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_autocomplete_2, parent, false);

        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String city = cursor.getString(I_CITY);
        String country = cursor.getString(I_COUNTRY);

        // The row tag is the city string, which a click handler can read back.
        view.setTag(city);
        ((TextView) view.findViewById(R.id.line1)).setText(city);
        ((TextView) view.findViewById(R.id.line2)).setText(country);
    }
    public void setData(Cursor cursor) {
        this.cursor = cursor;
        // swapCursor returns the previous cursor without closing it. changeCursor then gets the
        // same cursor, so nothing is replaced twice, and the previous cursor is closed just below.
        Cursor old = swapCursor(cursor);
        changeCursor(cursor);
        if (old != null) old.close();
        notifyDataSetChanged();
    }
}
