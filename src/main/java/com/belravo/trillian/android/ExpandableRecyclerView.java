/*
 * Shows a two-level list of groups and their children in one vertical RecyclerView, in the manner
 * of ExpandableListView. The caller supplies a DataAdapter that answers counts and expansion
 * state; the internal ExpandableRecyclerViewAdapter flattens those answers into one row index per
 * visible group or child. UnpackPosition turns a flat index back into a group and child index, and
 * onBindViewHolder stores both on each ViewHolderExt. The click and context-menu listeners
 * attached at creation read those stored indices later. Group taps ask the DataAdapter to expand
 * or collapse and then report the inserted or removed child rows to RecyclerView.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
* A RecyclerView that emulates the ExpandableListView
* group position 'OUT' during callbacks is unpacked
* child position 'OUT' during callbacks is unpacked
*
* */
public class ExpandableRecyclerView extends RecyclerView
{


    /**
     * Called when a child row is tapped, with the group and child indices saved on its holder at
     * the last bind; id is always passed as 0.
     */
    public interface  OnChildClickListener
    {
        boolean onChildClick (ExpandableRecyclerView parent
                , View v
                , int groupPosition
                , int childPosition
                , long id);
    }


    /**
     * Carries the indices set in onBindViewHolder, so the row listeners know which item they
     * belong to; childPosition is -1 for a group row.
     */
    public static class ViewHolderExt extends RecyclerView.ViewHolder
    {
        int groupPosition;
        int childPosition;
        int position;

        public ViewHolderExt(View itemView)
        {
            super(itemView);
        }
    }


    /**
     * Inner, non-static class, so each instance is tied to the ExpandableRecyclerView it
     * refreshes. The defaults give no groups, every group expanded, and refusal of every expand or
     * collapse request, so taps on groups change nothing until the request methods are overridden.
     */
    public abstract class DataAdapter
    {
        public void notifyDataSetChanged()
        {
            // Forwards to the internal RecyclerView adapter, which rereads all counts and
            // expansion states.
            ExpandableRecyclerView.this.expandableRecyclerViewAdapter_.notifyDataSetChanged();
        }

        public abstract ViewHolderExt onCreateGroupViewHolder(ViewGroup parent);

        public abstract ViewHolderExt onCreateChildViewHolder(ViewGroup parent);

        public abstract void onBindGroupViewHolder(ViewHolderExt holder, int groupPosition);

        public abstract void onBindChildViewHolder(ViewHolderExt holder, int groupPosition, int childPosition);

        public int getGroupCount() { return 0; }

        public int getChildrenCount(int groupPosition) { return 0; }

        /**
         * Return true once the group is marked expanded; the tap handler then reads
         * getChildrenCount and inserts that many rows.
         */
        public boolean onGroupExpandedRequest(int groupPosition) { return false; }

        /**
         * Return true once the group is marked collapsed; the tap handler then removes
         * getChildrenCount rows, so the count must still be the group's child count.
         */
        public boolean onGroupCollapsedRequest(int groupPosition) { return false; }

        public boolean isGroupExpanded(int groupPosition) { return true;}
    }


    /**
     * Only stores the reference; rows already laid out are not rebound by this call.
     */
    public void SetDataAdapter(DataAdapter dataAdapter)
    {
        dataAdapter_ = dataAdapter;
    }


    public void setOnChildClickListener(OnChildClickListener childClickListener)
    {
        childClickListener_ = childClickListener;
    }


    /**
     * Shown whenever getItemCount computes zero rows and hidden otherwise.
     */
    public void setEmptyView(View view)
    {
        emptyView_ = view;
    }


    /**
     * Stored instead of being passed to the superclass, so the listener is run from each row's own
     * context-menu callback with ExpandableListView-style menu info.
     */
    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l)
    {
        onCreateContextMenuListener_ = l;
    }


    public ExpandableRecyclerView(Context context)
    {
        super(context);
        _init(context);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _init(context);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        _init(context);
    }

    private LinearLayoutManager layoutManager_;
    private OnCreateContextMenuListener onCreateContextMenuListener_;
    private ExpandableRecyclerViewAdapter expandableRecyclerViewAdapter_;
    private DataAdapter dataAdapter_;
    private OnChildClickListener childClickListener_;
    private View emptyView_;

    private void _init(Context context)
    {
        setHasFixedSize(false);

        // A vertical linear layout manager lays out the flattened rows as one list.
        layoutManager_ = new ExpandableNLevelRecyclerView.NpaLinearLayoutManager(context);
        layoutManager_.setOrientation(VERTICAL);

        setLayoutManager(layoutManager_);


        // The internal adapter is set once here; a later DataAdapter is reached through
        // dataAdapter_, not by replacing this adapter.
        expandableRecyclerViewAdapter_ = new ExpandableRecyclerViewAdapter();
        setAdapter(expandableRecyclerViewAdapter_);

    }

    /**
     * Returned by getItemViewType and used by onCreateViewHolder to pick the group or child
     * factory.
     */
    private static final int VIEW_TYPE_GROUP = 1;
    private static final int VIEW_TYPE_CHILD = 2;


    private class ExpandableRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
        {
            if (dataAdapter_ == null)
                return null;

            ViewHolderExt viewHolderExt = null;

            if (viewType == VIEW_TYPE_CHILD)
                viewHolderExt = dataAdapter_.onCreateChildViewHolder(parent);
            else if (viewType == VIEW_TYPE_GROUP)
                viewHolderExt = dataAdapter_.onCreateGroupViewHolder(parent);

            if (null != viewHolderExt)
            {
                if (null != viewHolderExt.itemView)
                {
                    final ViewHolderExt res = viewHolderExt;

                    // The listener captures viewType and the holder, so it reads the indices from
                    // the holder's latest bind rather than those at creation.
                    viewHolderExt.itemView.setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                if (viewType == VIEW_TYPE_CHILD
                                        && null != childClickListener_)
                                {
                                    childClickListener_.onChildClick(ExpandableRecyclerView.this
                                            , res.itemView
                                            , res.groupPosition, res.childPosition, 0);
                                }
                                else if (viewType == VIEW_TYPE_GROUP)
                                {
                                    if (dataAdapter_ == null) return;

                                    // The flat position is read at tap time because earlier
                                    // insertions or removals may have moved this row.
                                    res.position = res.getAdapterPosition();
                                    if (res.position == NO_POSITION) return;

                                    if (dataAdapter_.isGroupExpanded(res.groupPosition))
                                    {
                                        // Example: a group at flat row 3 with 4 children
                                        // collapses; row 3 is rebound and rows 4 to 7 are removed.
                                        if (dataAdapter_.onGroupCollapsedRequest(res.groupPosition))
                                        {
                                            // collapsed
                                            int count = dataAdapter_.getChildrenCount(res.groupPosition);

                                            // Rebinds the group row itself, then removes the
                                            // children that sit directly after it. res.position is
                                            // the current flat adapter position.
                                            expandableRecyclerViewAdapter_.notifyItemChanged(res.position);

                                            if (count > 0)
                                                expandableRecyclerViewAdapter_.notifyItemRangeRemoved(res.position + 1, count);
                                        }
                                    }
                                    else
                                    {
                                        // Mirror of collapsing: the group row is rebound and
                                        // getChildrenCount rows are inserted directly after it.
                                        if (dataAdapter_.onGroupExpandedRequest(res.groupPosition))
                                        {
                                            int count = dataAdapter_.getChildrenCount(res.groupPosition);

                                            expandableRecyclerViewAdapter_.notifyItemChanged(res.position);

                                            if (count > 0)
                                                expandableRecyclerViewAdapter_.notifyItemRangeInserted(res.position + 1, count);
                                        }
                                    }
                                }
                            }
                            catch (Throwable ex) { }
                        }
                    });

                    viewHolderExt.itemView.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
                    {

                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                                                        ContextMenu.ContextMenuInfo menuInfo)
                        {
                            try
                            {
                                if (null != onCreateContextMenuListener_)
                                {
                                    // Negative childPosition marks a group row, which is packed as
                                    // a group position; child rows pack both indices.
                                    long packedPos = res.childPosition < 0
                                            ? ExpandableListView.getPackedPositionForGroup(res.groupPosition)
                                            : ExpandableListView.getPackedPositionForChild(res.groupPosition
                                            , res.childPosition);

                                    // The id argument is 0, matching the id given to child clicks.
                                    ExpandableListView.ExpandableListContextMenuInfo expMenuInfo = new ExpandableListView.ExpandableListContextMenuInfo(v, packedPos, 0);

                                    onCreateContextMenuListener_.onCreateContextMenu(menu, ExpandableRecyclerView.this, expMenuInfo);
                                }
                            }
                            catch (Throwable ex) { }
                        }
                    });

                }
            }

            return viewHolderExt;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (dataAdapter_ == null)
                return;

            ViewHolderExt viewHolderExt = (ViewHolderExt) holder;

            // UnpackPosition writes its result to the shared fields read below, so they must be
            // copied before anything else unpacks again.
            UnpackPosition(position);

            viewHolderExt.groupPosition = unpackedPositionGroup;
            viewHolderExt.childPosition = unpackedPositionChild;
            viewHolderExt.position = position;

            if (unpackedPositionChild >= 0
                    && unpackedPositionGroup >= 0)
            {
                dataAdapter_.onBindChildViewHolder(viewHolderExt, unpackedPositionGroup, unpackedPositionChild);
            }
            else if (unpackedPositionGroup >= 0)
            {
                dataAdapter_.onBindGroupViewHolder(viewHolderExt, unpackedPositionGroup);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            UnpackPosition(position);

            // Any row with a negative child index is treated as a group row.
            return (unpackedPositionChild < 0) ? VIEW_TYPE_GROUP : VIEW_TYPE_CHILD;
        }

        @Override
        public int getItemCount()
        {
            if (dataAdapter_ == null) return 0;

            // Start with one row per group, then add the children of each expanded group; for
            // example, 3 groups where only group 1 is expanded with 2 children gives 5.
            int res = dataAdapter_.getGroupCount();

            for (int i = 0, n = res; i < n; ++i)
            {
                if (dataAdapter_.isGroupExpanded(i))
                    res += dataAdapter_.getChildrenCount(i);
            }

            // Side effect: each count request also updates the empty view's visibility.
            if (emptyView_ != null)
                emptyView_.setVisibility(res > 0 ? View.GONE : View.VISIBLE);

            return res;
        }
    }


    /**
     * Scratch outputs of UnpackPosition, shared by onBindViewHolder and getItemViewType and
     * overwritten on every call.
     */
    private int unpackedPositionChild = -1;
    private int unpackedPositionGroup = -1;


    /**
     * Walks groups in order, keeping pos as the flat index of the current group row. Example with
     * group 0 expanded with 2 children and group 1 collapsed: position 2 gives group 0, child
     * 2-0-1 = 1; position 3 skips past the children (pos becomes 2), then matches group 1 at pos 3
     * with child -1.
     */
    private void UnpackPosition(int position)
    {
        unpackedPositionChild = unpackedPositionGroup = -1;

        if (dataAdapter_ == null) return;

        int i = 0, pos = -1;
        int groupCount = dataAdapter_.getGroupCount();

        for (int n = i + groupCount; i < n; ++i)
        {
            ++unpackedPositionGroup;
            ++pos;

            // A match here is the group row itself, so the child index stays -1.
            if (position == pos) return;

            if (dataAdapter_.isGroupExpanded(unpackedPositionGroup))
            {
                int childCount = dataAdapter_.getChildrenCount(unpackedPositionGroup);

                // The children of this group occupy flat indices pos+1 through pos+childCount.
                if (childCount > 0 && position <= pos + childCount)
                {
                    unpackedPositionChild = position - pos - 1;
                    return;
                }
                else
                {
                    pos += childCount;
                }
            }
        }
    }
}
