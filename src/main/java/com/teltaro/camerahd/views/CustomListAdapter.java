/*
 * Feeds a settings ListView in which each string in data becomes a row's prompt. The value shown
 * beside the prompt depends on the position. Row 0 shows the app version with re-anchored
 * constraints. Rows 1 and 2 show the resolution text and language name, read from static
 * SetActivity methods on every bind. Later rows show no value. Because values are read at bind
 * time, notifyDataSetChanged refreshes them.
 */
package com.teltaro.camerahd.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.teltaro.camerahd.R;
import com.teltaro.camerahd.SetActivity;

public class CustomListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds the prompt texts; its length is the row count.
     */
    private final String[] data;

    public CustomListAdapter(Context context, String[] data) {
        super();
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    /** Row 0 changes its constraints, so its view is recycled only for row 0. */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay below getViewTypeCount, which is 2: row 0 gets type 0 and every other row gets
        // type 1.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflates only when the list offers no recycled view of this type. Passing attachToRoot
        // false lets the ListView add the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_with_spinner, parent, false);
        }
        TextView promptName = convertView.findViewById(R.id.txtPrompt);
        TextView selectItemName = convertView.findViewById(R.id.item_selected);
        promptName.setText(data[position]);
        // Row views are recycled: row 0's view, whose constraints change here, comes back only for
        // row 0 (getItemViewType), and every other row sets or clears the selected text.
        if (position == 0) {
            ConstraintLayout constraintLayout = convertView.findViewById(R.id.set_rootlayout);
            selectItemName.setText(R.string.app_version);
            //用ConstraintSet调整第一项的位置
            ConstraintSet constraintSet = new ConstraintSet();
            // Starts from the layout's current constraints, so reapplying to a recycled row-0 view
            // gives the same result.
            constraintSet.clone(constraintLayout);
            // These two connections centre the prompt vertically on the selected-value text.
            constraintSet.connect(R.id.txtPrompt, ConstraintSet.TOP, R.id.item_selected, ConstraintSet.TOP);
            constraintSet.connect(R.id.txtPrompt, ConstraintSet.BOTTOM, R.id.item_selected, ConstraintSet.BOTTOM);
            // A bias of 1.0 pushes the selected-value text to the end side of its horizontal
            // constraints.
            constraintSet.setHorizontalBias(R.id.item_selected, 1.0F);
            constraintSet.applyTo(constraintLayout);
        } else if (position == 1) {
            selectItemName.setText(SetActivity.getResolutionText());
        } else if (position == 2) {
            selectItemName.setText(SetActivity.getLanguageName());
        } else {
            selectItemName.setText(null);
        }
        return convertView;
    }
}
