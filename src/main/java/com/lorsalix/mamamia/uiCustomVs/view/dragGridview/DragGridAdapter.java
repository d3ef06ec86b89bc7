package com.lorsalix.mamamia.uiCustomVs.view.dragGridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for UIDragGridView. While a drag runs, the dragged item's cell is hidden (INVISIBLE,
 * so the grid does not reflow) and the blank follows the item as it moves.
 */
public abstract class DragGridAdapter extends BaseAdapter
{
    private List<Object> items = new ArrayList<>();
    private int hiddenPosition = AdapterView.INVALID_POSITION;

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    public void setItems(List<Object> items) {
        // Kept by reference, so moveItem reorders the caller's list.
        this.items = items;
        notifyDataSetChanged();
    }

    public void startDrag(int position) {
        hiddenPosition = position;
        notifyDataSetChanged();
    }

    public void moveItem(int from, int to) {
        items.add(to, items.remove(from));
        hiddenPosition = to;
        notifyDataSetChanged();
    }

    public void stopDrag() {
        hiddenPosition = AdapterView.INVALID_POSITION;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItemView(position, convertView, parent);
        view.setVisibility(position == hiddenPosition ? View.INVISIBLE : View.VISIBLE);
        return view;
    }
}
