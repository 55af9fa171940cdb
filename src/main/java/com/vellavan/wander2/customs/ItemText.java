package com.vellavan.wander2.customs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.TempeteObject;

public class ItemText {
    /**
     * Mode values 1, 2 and 3 each select the layout used in the constructor and the styling used
     * in setMode.
     */
    public static int STATUS_NORMAL = 1;
    public static int STATUS_SELECTED = 2;
    public static int STATUS_SELECTED_2 = 3;

    Context context;
    LinearLayout layout;

    int mode;
    String text;
    TempeteObject object;

    /**
     * Builds a small text chip, choosing one of three layouts by mode, and keeps a TempeteObject
     * and a click listener with it. Changing the mode later restyles the same view instead of
     * inflating it again.
     */
    public ItemText(Context context, String content, int mode) {
        this.context = context;
        this.mode = mode;
        this.text = content;

        LayoutInflater inflater = LayoutInflater.from(context);

        // The mode must be one of the three constants; any other value leaves layout null, and the
        // findViewById below then throws a NullPointerException.
        if (mode == STATUS_NORMAL) {
            layout = (LinearLayout) inflater.inflate(R.layout.custom_item_small_normal, null, false);
        } else if (mode == STATUS_SELECTED) {
            layout = (LinearLayout) inflater.inflate(R.layout.custom_item_small_selected, null, false);
        } else if (mode == STATUS_SELECTED_2) {
            layout = (LinearLayout) inflater.inflate(R.layout.custom_item_small_selected_2, null, false);
        }

        TextView tv_text = (TextView) layout.findViewById(R.id.text);
        tv_text.setText(content);

        // A MeasureSpec of 0 is UNSPECIFIED, so the view measures to its content and its measured
        // size is known before it is attached.
        layout.measure(0, 0);
    }

    /**
     * Restyles the container's background and the text color in place, so every layout needs both
     * ids; any other mode value updates the field without changing the view.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == STATUS_NORMAL) {
            ((LinearLayout) layout.findViewById(R.id.container)).setBackgroundResource(R.drawable.button_round_small_normal);
            ((TextView) layout.findViewById(R.id.text)).setTextColor(context.getResources().getColor(R.color.body_text));
        } else if (mode == STATUS_SELECTED) {
            ((LinearLayout) layout.findViewById(R.id.container)).setBackgroundResource(R.drawable.button_rounded_small_selected);
            ((TextView) layout.findViewById(R.id.text)).setTextColor(context.getResources().getColor(R.color.text_normal));
        } else if (mode == STATUS_SELECTED_2) {
            ((LinearLayout) layout.findViewById(R.id.container)).setBackgroundResource(R.drawable.button_rounded_small_selected_2);
            ((TextView) layout.findViewById(R.id.text)).setTextColor(context.getResources().getColor(R.color.text_normal));
        }
    }

    public int getMode() {
        return mode;
    }

    public View getView() {
        return layout;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    public TempeteObject getObject() {
        return object;
    }

    public void setObject(TempeteObject object) {
        this.object = object;
    }

    public String getText() {
        return text;
    }

    /**
     * Changes only the stored text; the label set in the constructor stays as it is.
     */
    public void setText(String text) {
        this.text = text;
    }
}
