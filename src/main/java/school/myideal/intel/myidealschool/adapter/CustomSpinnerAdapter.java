/*
 * Backs a Spinner with a list of SpinnnerItemModel, drawing the closed view and each drop-down row
 * from the platform spinner layouts through one shared bind method. The list is held by reference,
 * not copied, so rows appended to it show up on the next redraw, and each row's text is the item's
 * name.
 */
package school.myideal.intel.myidealschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import school.myideal.intel.myidealschool.model.SpinnnerItemModel;

/**
 * Spinner rows showing each item's name, closed and dropped down. Positions are list indexes.
 */
public class CustomSpinnerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Read by index on every call; an index past the end throws IndexOutOfBoundsException from
     * List.get.
     */
    private final List<SpinnnerItemModel> items;

    public CustomSpinnerAdapter(Context context, List<SpinnnerItemModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SpinnnerItemModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is, otherwise the layout is inflated; both platform
        // layouts have a TextView root, which the cast relies on.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(items.get(position).getName());
        return view;
    }
}
