/*
 * Shows Interest suggestions found on the server, one text line per row, for an autocomplete
 * field. setData swaps in each new list and redraws. The filter never narrows the list by the
 * typed text and only re-publishes it, so the dropdown shows whatever setData last gave. Picking a
 * row puts the interest's text into the field.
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
import com.vellavan.wander2.model.Interest;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropdown of interest suggestions. The search runs on the server, so the filter passes the last
 * list from setData through unchanged. Each row is tagged with its Interest.
 */
public class AdapterInterestAutocomplete extends BaseAdapter implements Filterable {
    private List<Interest> resultList = new ArrayList<>();
    private Context mContext;

    public AdapterInterestAutocomplete(Context c) {
        mContext = c;
    }

    /**
     * A null list clears the suggestions.
     */
    public void setData(List<Interest> data) {
        // null becomes an empty list, which keeps getCount and getItem free of null checks.
        resultList = data != null ? data : new ArrayList<Interest>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Interest getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids do not stay stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_autocomplete, parent, false);
        }
        Interest item = getItem(position);
        // Tagging the row with its Interest lets listeners get the item from the clicked view.
        view.setTag(item);
        ((TextView) view.findViewById(R.id.tv)).setText(item.getText());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Every constraint, empty or not, returns the same full list.
                results.values = resultList;
                results.count = resultList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Nothing is copied from results; resultList is already what is shown, so a redraw
                // is enough.
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Interest) resultValue).getText();
            }
        };
    }
}
