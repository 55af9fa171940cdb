/*
 * Holds the latest GeoNames results handed in through setData and shows each one as a two-line row
 * with the name and a short place description. The list is filled from outside, so the filter
 * returns it whole for any typed text and only notifies the view. convertResultToString gives the
 * name that goes into the text field when a row is picked.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.GeoNamesLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for an AutoCompleteTextView. The search itself is remote (Geonames), so the
 * filter passes the current list through; each row's tag is its GeoNamesLocation.
 */
public class AdapterGeonamesAutocomplete extends BaseAdapter implements Filterable {
    private List<GeoNamesLocation> resultList = new ArrayList<>();
    private Context mContext;

    public AdapterGeonamesAutocomplete(Context c){
        mContext = c;
    }

    /**
     * With null, the list is emptied.
     */
    public void setData(List<GeoNamesLocation> data) {
        // The list is kept as given, and null becomes an empty list so getCount never meets null.
        resultList = data != null ? data : new ArrayList<GeoNamesLocation>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public GeoNamesLocation getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only new rows are inflated from the layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.adapter_autocomplete_2, parent, false);
        GeoNamesLocation item = getItem(position);
        // The tag lets a click handler read the picked location straight from the row view.
        view.setTag(item);
        ((TextView) view.findViewById(R.id.line1)).setText(item.getName());
        ((TextView) view.findViewById(R.id.line2)).setText(item.placeShortDescription());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The constraint is ignored; the result is always the current list.
                results.values = resultList;
                results.count = resultList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((GeoNamesLocation) resultValue).getName();
            }
        };
    }
}
