/*
 * Shows a tree of expandable nodes as a flat vertical RecyclerView list, with a subclass-supplied
 * NodeAdapter mapping positions to nodes, creating and binding holders, and deciding expand and
 * collapse. The inner NodeRecyclerAdapter asks the NodeAdapter for the row count and node kind,
 * picks group or child holders, and wires row clicks and context menus to the listeners stored on
 * this view. Group clicks consult the NodeAdapter and then report the block of rows below the
 * group as removed or inserted, sized by countVisibleDescendants. NpaLinearLayoutManager turns off
 * predictive animations and, when a layout pass throws, rebuilds the layout manager and recycler
 * adapter after a delay and refreshes the NodeAdapter.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public abstract class ExpandableNLevelRecyclerView extends RecyclerView {

    private static final int VIEW_TYPE_GROUP = 1;
    private static final int VIEW_TYPE_CHILD = 2;

    public interface ExpandableNode {
        boolean isGroupNode();

        int getChildCount();

        boolean isExpanded();

        ExpandableNode getItem(int index);
    }


    public interface OnChildClickListener {
        boolean onChildClick(ExpandableNLevelRecyclerView parent,
                             View v, int position, long id);
    }

    private NodeAdapter nodeAdapter;

    private LinearLayoutManager layoutManager;
    private NodeRecyclerAdapter recyclerAdapter;
    private boolean hasFixedSize = false;
    private View.OnCreateContextMenuListener contextMenuListener;
    private View emptyView;
    private OnChildClickListener childClickListener;

    public ExpandableNLevelRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Always false here, so the RecyclerView does not assume its size stays fixed when the
        // rows change.
        setHasFixedSize(hasFixedSize);

        layoutManager = new NpaLinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        setLayoutManager(layoutManager);

        // The recycler adapter is installed at once; until setNodeAdapter is called it reports
        // zero rows.
        recyclerAdapter = new NodeRecyclerAdapter();
        setAdapter(recyclerAdapter);
    }

    /**
     * Counts rows shown under a node: each child of an expanded group counts one, plus its own
     * visible rows if it is an expanded group. Example: an expanded group with three children, the
     * second an expanded group with two leaves, gives 3 + 2 = 5; if that second child were
     * collapsed it would add nothing beyond its own row, giving 3. Null, leaf or collapsed nodes
     * give 0.
     */
    public static int countVisibleDescendants(ExpandableNode node) {
        int childCount = 0;
        if (node == null || !node.isGroupNode()) {
            return 0;
        } else if (!node.isExpanded()) {
            return 0;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            ExpandableNode child = node.getItem(i);

            childCount++; // count the child

            if (child.isGroupNode()) // if child is also a group node analyze it too
                childCount += countVisibleDescendants(child);
        }

        return childCount;
    }

    /**
     * Only stores the adapter; rows appear once the recycler adapter is queried again, for example
     * after refreshAll.
     */
    public void setNodeAdapter(NodeAdapter adapter) {
        nodeAdapter = adapter;
    }

    public NodeRecyclerAdapter createRecyclerAdapter() {
        return new NodeRecyclerAdapter();
    }
 
    private class NodeRecyclerAdapter extends Adapter {

        @Override
        public int getItemCount() {
            // Each count query also sets the empty view: hidden when there are rows, shown when
            // the count is zero.
            if (nodeAdapter == null) return 0;
            int count = nodeAdapter.getCount();
            if (emptyView != null) emptyView.setVisibility(count > 0 ? View.GONE : VISIBLE);
            return count;
        }

        @Override
        public int getItemViewType(int position) {

            // Without a node adapter, or for a null node, the row is treated as a group.
            if (nodeAdapter == null) return VIEW_TYPE_GROUP;

            ExpandableNode node = nodeAdapter.getNode(position);
            if (node == null) return VIEW_TYPE_GROUP;

            if (node.isGroupNode()) {
                return VIEW_TYPE_GROUP;
            } else {
                return VIEW_TYPE_CHILD;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder rholder, int position) {
            if (nodeAdapter == null) return;
            NodeViewHolder holder = (NodeViewHolder) rholder;

            // The view type is recomputed from the node at bind time, so the bind matches the node
            // currently at this position.
            if (getItemViewType(position) == VIEW_TYPE_CHILD) {
                nodeAdapter.bindChild(holder, position);
            } else {
                nodeAdapter.bindGroup(holder, position);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
            if (nodeAdapter == null) return null;

            NodeViewHolder R = null;

            if (viewType == VIEW_TYPE_CHILD) {
                R = nodeAdapter.createChildHolder(p);
            } else if (viewType == VIEW_TYPE_GROUP) {
                R = nodeAdapter.createGroupHolder(p);
            }

            // Listeners are attached only when a holder with a view exists; otherwise the holder
            // is returned as is.
            if (R == null || R.itemView == null) return R;

            final NodeViewHolder boundHolder = R;
            final int vType = viewType;

            R.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not creation time, because rows shift as
                    // groups open and close; NO_POSITION means the holder is no longer bound to a
                    // row and the click is ignored.
                    if (boundHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    try {
                        if (vType == VIEW_TYPE_CHILD) {
                            if (childClickListener != null)
                                childClickListener.onChildClick(ExpandableNLevelRecyclerView.this, boundHolder.itemView, boundHolder.getAdapterPosition(), 0);
                        } else if (vType == VIEW_TYPE_GROUP) {
                            if (nodeAdapter != null) {
                                ExpandableNode node = nodeAdapter.getNode(boundHolder.getAdapterPosition());
                                // When canCollapse is true, the visible descendants are counted
                                // first, while isExpanded still gives the node's state from before
                                // canExpand runs; if canExpand then returns true, that many rows
                                // after the group are reported removed. Example: a group at
                                // position 4 with 5 visible descendants removes positions 5 to 9.
                                if (nodeAdapter.canCollapse(node)) {
                                    int childCount = countVisibleDescendants(node);

                                    if (nodeAdapter.canExpand(node)) {
                                        if (childCount > 0) recyclerAdapter.notifyItemRangeRemoved(boundHolder.getAdapterPosition() + 1, childCount);
                                        recyclerAdapter.notifyItemChanged(boundHolder.getAdapterPosition());
                                    }
                                } else {
                                    // Otherwise, if the node now reports expanded, its visible
                                    // descendants are reported inserted right after the group; in
                                    // both branches the group row itself is rebound.
                                    if (nodeAdapter.isExpanded(node)) {
                                        int childCount = countVisibleDescendants(node);
                                        if (childCount > 0) recyclerAdapter.notifyItemRangeInserted(boundHolder.getAdapterPosition() + 1, childCount);
                                        recyclerAdapter.notifyItemChanged(boundHolder.getAdapterPosition());
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                        Log.e("ExpandableNLevel", "click handling failed", ignore);
                        // After a failure the whole list is rebound, so the RecyclerView does not
                        // keep row counts that no longer match the nodes.
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            });

            R.itemView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    try {
                        if (contextMenuListener != null) {
                            // The adapter position stands in as the packed position with id 0, and
                            // this list, not the row, is passed as the menu's view.
                            final ExpandableListView.ExpandableListContextMenuInfo i = new ExpandableListView.ExpandableListContextMenuInfo(v, boundHolder.getAdapterPosition(), 0);
                            contextMenuListener.onCreateContextMenu(menu, ExpandableNLevelRecyclerView.this, i);
                        }
                    } catch (Throwable ignore) {
                    }
                }
            });

            return R;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Pooled holders are discarded before every measure pass, so rows measured next are
        // created or rebound fresh instead of reused.
        getRecycledViewPool().clear();

        super.onMeasure(widthSpec, heightSpec);

        if (widthSpec == lastWidthSpec && heightSpec == lastHeightSpec) return;

        lastWidthSpec = widthSpec;
        lastHeightSpec = heightSpec;
    }

    private int lastWidthSpec = -1;
    private int lastHeightSpec = -1;

    public void setEmptyView(View v) {
        emptyView = v;
    }

    public void setOnChildClickListener(OnChildClickListener L) {
        childClickListener = L;
    }

    /**
     * The listener is stored instead of registered on the list, so only the per-row listeners
     * installed in onCreateViewHolder invoke it.
     */
    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener L) {
        contextMenuListener = L;
    }

    public static class NpaLinearLayoutManager extends LinearLayoutManager {
        /**
         * Held weakly so the delayed recovery task does not keep a detached list alive; set only
         * when attached to an ExpandableNLevelRecyclerView.
         */
        WeakReference viewRef;

        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onAttachedToWindow(RecyclerView view) {
            super.onAttachedToWindow(view);
            if (view instanceof ExpandableNLevelRecyclerView) viewRef = new WeakReference(view);
        }

        public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Returning false keeps the layout manager from running predictive animations.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // A throwing layout pass is logged and swallowed, then recovery is scheduled one
            // second later on the activity queue.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Throwable ignore) {
                Log.e("ExpandableNLevel", "layout failed", ignore);
                // recreate the layout manager and the adapter of the attached view
                ActivityQueue.getInstance().postDelayed(1000L, new Runnable() {
                    @Override
                    public void run() {
                        // The list may have been released in the meantime; then nothing is
                        // rebuilt.
                        if (viewRef == null || viewRef.get() == null) return;

                        ExpandableNLevelRecyclerView view = (ExpandableNLevelRecyclerView) viewRef.get();

                        // A fresh layout manager and recycler adapter replace the old ones, and
                        // refreshAll then clears the pool and notifies the new adapter, since it
                        // reads the current field.
                        view.layoutManager = new NpaLinearLayoutManager(view.getContext());
                        view.layoutManager.setOrientation(RecyclerView.VERTICAL);
                        view.setLayoutManager(view.layoutManager);

                        view.recyclerAdapter = view.createRecyclerAdapter();
                        view.setAdapter(view.recyclerAdapter);

                        Log.d("55555", "notifyDataSetChanged 4");
                        view.nodeAdapter.refreshAll();
                    }
                });
            }
        }
    }

    public static abstract class NodeViewHolder extends ListItemViewHolder {
        public NodeViewHolder(View holder) {
            super(holder);
        }
    }

    /**
     * Declared as an inner class, so each NodeAdapter is tied to one list and refreshAll acts on
     * that list's pool and adapter.
     */
    public abstract class NodeAdapter {
        public abstract int getCount();

        public abstract boolean isExpanded(ExpandableNode node);

        public abstract ExpandableNode getNode(int index);

        public abstract boolean canExpand(ExpandableNode node);

        public abstract boolean canCollapse(ExpandableNode node);

        public abstract void bindGroup(NodeViewHolder holder, int position);

        public abstract void bindChild(NodeViewHolder holder, int position);

        public abstract NodeViewHolder createChildHolder(ViewGroup p);

        public abstract NodeViewHolder createGroupHolder(ViewGroup p);

        /**
         * Clearing the pool before notifying means every row gets a new holder instead of a
         * recycled one.
         */
        public void refreshAll() {
            getRecycledViewPool().clear();
            // also you need to refresh the list
            recyclerAdapter.notifyDataSetChanged();
        }
    }
}
