/*
 * Forwards every ExpandableListAdapter method to one adapter fixed at construction and keeps no
 * state besides that reference. Counts, ids, stable-id support, selectability and the expand and
 * collapse callbacks the list sees are therefore exactly those of the wrapped adapter. A list that
 * takes this wrapper behaves like one given the wrapped adapter directly, except for the two view
 * methods.
 */
package com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

/**
 * Hands every call on to the wrapped adapter, observers included, so its notifyDataSetChanged
 * reaches the list. A null group or child view from the wrapped adapter becomes an empty View.
 * Only ExpandableListAdapter is implemented, so ExpandableListView.setAdapter is not ambiguous.
 */
public class StickyHeaderAdapter implements ExpandableListAdapter
{
    /**
     * Must be non-null: no method checks it before calling through, so a null here fails on the
     * first call the list makes.
     */
    private final ExpandableListAdapter delegate;

    public StickyHeaderAdapter(ExpandableListAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The registration lives in the wrapped adapter. Unregistering must pass the same observer
        // object, through this wrapper or the wrapped adapter.
        delegate.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        delegate.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return delegate.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return delegate.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return delegate.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return delegate.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group, child and combined ids all come from the wrapped adapter, so they stay consistent
        // with one another under its own id scheme.
        return delegate.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return delegate.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return delegate.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = delegate.getGroupView(groupPosition, isExpanded, convertView, parent);
        // parent must be non-null on this path. The blank View is made afresh on each null result
        // and may later come back as convertView, which is passed straight to the wrapped adapter,
        // so that adapter must cope with a view it did not create.
        return view != null ? view : new View(parent.getContext());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = delegate.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        // Same fallback as for group rows, with the same convertView rule.
        return view != null ? view : new View(parent.getContext());
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return delegate.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return delegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Expansion state is not tracked here; both callbacks reach the wrapped adapter unchanged.
        delegate.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        delegate.onGroupCollapsed(groupPosition);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return delegate.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return delegate.getCombinedGroupId(groupId);
    }
}
