package com.belravo.trillian.android;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {
    // Adapter of the animated GIF search bar
    private class GifsBarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private WeakReference<RecyclerView> recyclerViewWR_;
        private int finalImageWidth_ = 0;
        /**
         * A single worker, so image preparation never runs in parallel.
         */
        ScheduledThreadPoolExecutor mExecutor_ = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.CallerRunsPolicy());
        MediaServerDownloader mediaServerDownloader_ = TrillianAPI.GetInstance().GetMediaServerDownloader();
        private Vector<Item> items_ = new Vector<>();
        private ViewHolderExt lastSelectedItemViewHolder_;
        private StateListDrawable drawableButtonAdd_;
        /**
         * -1 means no item is selected.
         */
        private int lastSelectedItemPosition_ = -1;

        private class ViewHolderExt extends RecyclerView.ViewHolder {
            ImageView image;
            View imageOverlay;
            ImageButton buttonAdd;
            int position;
            /**
             * Id of the item this holder was last fully set up with; -1 means none.
             */
            int fullyInitializedWithItemId = -1;
            float defScaleX = 1.0f, defScaleY = 1.0f;
            public ViewHolderExt(View v) {super(v);}
        }

        private class Item {
            int itemId;
            GifDrawable gifDrawable;
            String urlToShow;
            String urlToSend;
            MediaServerDownloader.MediaObjectInfo mediaObjectInfo = null;
            int positionInAdapter;
            boolean selected;
            boolean prepareStarted = false;

            public Item() {
                ++itemIdGen_;
                // If the counter overflows it restarts at 1, so item ids are always positive and
                // never equal the -1 that means "not initialized" in ViewHolderExt.
                itemIdGen_ = itemIdGen_ > 0 ? itemIdGen_ : 1;
                itemId = itemIdGen_;
            }
        }

        private void SetItemSelected(final ViewHolderExt visH, boolean selected, final boolean animate) {
            // Unselect the previously selected item
            if(selected) {
                // Another holder is deselected only if it is a different object and at a different
                // position. A recycled holder now showing this same item is left alone.
                if(lastSelectedItemViewHolder_ != null &&
                        lastSelectedItemViewHolder_ != visH && lastSelectedItemViewHolder_.position != visH.position) {
                    Item item_ = items_.elementAt(lastSelectedItemViewHolder_.position);
                    if(item_.selected) {
                        item_.selected = false;
                        SetItemSelected(lastSelectedItemViewHolder_, false, animate);
                    }
                }

                // The flag is also cleared by position, because the remembered holder may have
                // been rebound to another item since the selection.
                if(lastSelectedItemPosition_ >= 0 && lastSelectedItemPosition_ < getItemCount()) {
                    if(lastSelectedItemPosition_ != visH.position)
                        items_.elementAt(lastSelectedItemPosition_).selected = false;
                }

                lastSelectedItemViewHolder_ = visH;
                lastSelectedItemPosition_ = visH.position;
            }

            final ImageView image = visH.image;

            // Without animation, the final state is set directly. This is used when binding, so a
            // recycled view shows its item's selection state at once.
            if(!animate) {
                if (selected) {
                    visH.imageOverlay.setVisibility(VISIBLE);
                    visH.buttonAdd.setVisibility(VISIBLE);
                    visH.imageOverlay.setAlpha(1);
                    visH.buttonAdd.setScaleX(1);
                    visH.buttonAdd.setScaleY(1);
                    image.setScaleX(visH.defScaleX * 1.5f);
                    image.setScaleY(visH.defScaleY * 1.5f);
                } else {
                    visH.imageOverlay.setVisibility(GONE);
                    visH.buttonAdd.setVisibility(GONE);
                    image.setScaleX(visH.defScaleX * 1);
                    image.setScaleY(visH.defScaleY * 1);
                }
                return;
            }

            if(selected) {
                visH.imageOverlay.setVisibility(VISIBLE);
                visH.buttonAdd.setVisibility(VISIBLE);

                SpringAnimation animation_ = new SpringAnimation(visH.imageOverlay, DynamicAnimation.ALPHA, 1);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setMinValue(0.0f);
                animation_.setMaxValue(1.0f);
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_X, 1);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(0.0f);
                animation_.setMinValue(0.0f);
                // This second setDampingRatio call replaces the 0.875 set above, so the spring
                // runs at 0.5. The same holds for every block below that sets the ratio twice.
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_Y, 1);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(0.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_X, visH.defScaleX * 1.5f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_Y, visH.defScaleY * 1.5f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();
            } else {
                SpringAnimation animation_ = new SpringAnimation(visH.imageOverlay, DynamicAnimation.ALPHA, 0);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setMinValue(0.0f);
                animation_.setMaxValue(1.0f);
                // The overlay and button are hidden only when the fade ends, so they stay visible
                // while shrinking.
                animation_.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        visH.imageOverlay.setVisibility(GONE);
                        visH.buttonAdd.setVisibility(GONE);
                    }
                });
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_X, 0);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.75f);
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_Y, 0);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.75f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_X, visH.defScaleX * 1.0f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.5f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_Y, visH.defScaleY * 1.0f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.5f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.new_message_bar_gifs_bar_item, parent, false);
            final ViewHolderExt holder = new ViewHolderExt(v);

            holder.image = v.findViewById(R.id.NewMessageBar_Gifs_Bar_Image);
            holder.imageOverlay = v.findViewById(R.id.NewMessageBar_Gifs_Bar_ImageOverlay);
            holder.buttonAdd = v.findViewById(R.id.NewMessageBar_Gifs_Bar_Button_Send);

            drawableButtonAdd_ = new StateListDrawable();
            Drawable drawable = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_send);
            // The pressed image is drawn at alpha 125 of 255, about half opacity.
            drawable.setAlpha(125);
            drawableButtonAdd_.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, drawable);
            drawable = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_send);
            // The empty state set matches every state, and a StateListDrawable uses the first
            // entry that matches, so this entry has to be added after the pressed one or the
            // pressed look would never show.
            drawableButtonAdd_.addState(new int[] {}, drawable);
            holder.buttonAdd.setImageDrawable(drawableButtonAdd_);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Item item = items_.elementAt(holder.position);
                        // Taps are ignored until preparation of the item has started.
                        if(!item.prepareStarted)
                            return;
                        item.selected = !item.selected;
                        SetItemSelected(holder, item.selected, true);

                        if(recyclerViewWR_ != null && recyclerViewWR_.get() != null)
                            ((RecyclerView)recyclerViewWR_.get()).getLayoutManager().smoothScrollToPosition(((RecyclerView)recyclerViewWR_.get()), null, holder.position);
                    } catch (Throwable ignored) {}
                }
            });

            holder.buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Item item = items_.elementAt(holder.position);
                        // The selection record is cleared before sending, so the deselect below
                        // does not touch any other item.
                        item.selected = false; lastSelectedItemPosition_ = -1; lastSelectedItemViewHolder_ = null;
                        SetItemSelected(holder, item.selected, true);
                        SendMessageHelper(item.urlToSend, IsUrgentState());
                        // An expanded bar is collapsed after a GIF is sent.
                        if(barContainer_.IsDisplayedInExpandedState(null))
                            barContainer_.ShowAnim(false);
                        Utils.ClearFocusForChildEditBox(gifsBarSearchEdit_);
                    } catch (Throwable e) {
                        LogFile.GetInstance().Write("NewMessageBar.GifsBarListAdapter.AddImage Exception: " + e.toString());
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
            ViewHolderExt holder = (ViewHolderExt) holder_;

            holder.position = position;

            Item item = items_.elementAt(position);

            RecyclerView recyclerView = recyclerViewWR_.get();
            if(recyclerView != null) {
                NewMessageBar newMessageBar = ((GifsBarList) recyclerView).newMessageBar_.get();

                if(newMessageBar != null) {
                    LinearLayoutManager layoutManager_ = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // In a horizontal list each cell is a square as tall as the bar minus its
                    // header. Otherwise it is a third of the list width, giving three squares per
                    // row.
                    if(layoutManager_.getOrientation() == LinearLayoutManager.HORIZONTAL)
                        this.finalImageWidth_ = newMessageBar.GetBarContainerDefaultHeight() - barContainerHeader_.getMeasuredHeight();
                    else
                        this.finalImageWidth_ = recyclerView.getMeasuredWidth() / 3;
                }
            }

            // If the RecyclerView or the bar is gone, the width computed for an earlier bind is
            // reused.
            int imageWidth = this.finalImageWidth_;

            // Layout is requested only when the size changes, so rebinding at the same size does
            // not trigger a layout pass.
            if(holder.itemView.getLayoutParams().width != imageWidth) {
                holder.itemView.getLayoutParams().width = imageWidth;
                holder.itemView.getLayoutParams().height = imageWidth;
                holder.itemView.requestLayout();

                View aspectRatioLayout = holder.image;

                aspectRatioLayout.getLayoutParams().width = imageWidth;
                aspectRatioLayout.getLayoutParams().height = imageWidth;
                aspectRatioLayout.requestLayout();
            }

            SetItemSelected(holder, item.selected, false);

            // Resetting to -1 makes InitializeWithItem treat the holder as not yet set up for this
            // item.
            holder.fullyInitializedWithItemId = -1;
            InitializeWithItem(holder, item);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder_) {
            ViewHolderExt holder = (ViewHolderExt) holder_;
            // Drops the GIF so the pooled view does not keep showing or holding it.
            holder.image.setImageDrawable(null);

            super.onViewRecycled(holder);
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
            return super.onFailedToRecycleView((ViewHolderExt)holder);
        }

        @Override
        public int getItemCount() {
            return items_.size();
        }

        public void resetSelectedItem() {
            try {
                if (lastSelectedItemPosition_ >= 0) {
                    items_.elementAt(lastSelectedItemPosition_).selected = false;
                    ViewHolderExt tmp = lastSelectedItemViewHolder_;
                    lastSelectedItemPosition_ = -1;
                    lastSelectedItemViewHolder_ = null;
                    SetItemSelected(tmp, false, true);
                }
            } catch (Throwable e) {
                LogFile.GetInstance().Write("NewMessageBar.GifsBarListAdapter.resetSelectedItem Exception: " + e.toString());
            }
        }

        /**
         * Posted to the UI thread because it is called from the network callbacks.
         */
        public void ShowSearchSpinner(final boolean show) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    gifsBarSearchSpinner_.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
                }
            });
        }

        public void ClearList() {
            // Each GIF is recycled before the list is replaced, which frees its frame memory.
            for(Item item_ : items_) {
                if (item_.gifDrawable != null) {
                    item_.gifDrawable.recycle();
                    item_.gifDrawable.reset();
                    item_.gifDrawable = null;
                }
            }
            items_ = new Vector<>();
            notifyDataSetChanged();
        }

        /**
         * Scales the texture so the video keeps its proportions, fills the view and is centered,
         * cropping the overflow. Example: a 300x200 view with a 100x100 video gives aspectRatio
         * 1.0; 200 is not more than 300, so the width is filled: 300x300, yoff -50, scale (1,
         * 1.5), and 50 px are cropped at the top and at the bottom.
         */
        private void AdjustAspectRatio(TextureView textureView, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
            // Any zero or negative size resets the view to the identity transform instead of
            // dividing by zero.
            if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                textureView.setTransform(new Matrix());
                return;
            }

            double aspectRatio = (double) videoHeight / videoWidth;

            int newWidth, newHeight;
            if (viewHeight > (int) (viewWidth * aspectRatio)) {
                // view is taller than the scaled video; fill the height
                newHeight = viewHeight;
                newWidth = (int) (viewHeight / aspectRatio);
            } else {
                // fill the width
                newWidth = viewWidth;
                newHeight = (int) (viewWidth * aspectRatio);
            }
            int xoff = (viewWidth - newWidth) / 2;
            int yoff = (viewHeight - newHeight) / 2;

            Matrix txform = new Matrix();
            txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
            txform.postTranslate(xoff, yoff);
            textureView.setTransform(txform);
        }

        public void RebuildList(final String searchText) {
            RebuildListHelper(searchText);
        }

        public void RebuildList(final String searchText, boolean delayed_) {
            if(!delayed_)
                RebuildListHelper(searchText);
            else
                DelayedQueue.GetInstance().AddTask(TASK_QUEUE_ID__GIFS_BAR_SEARCH, 0, false, new Runnable() {
                    @Override
                    public void run() {
                        RebuildListHelper(searchText);
                    }
                }, 500, true);
        }

        public void RebuildListHelper(final String searchText) {
            String url = MediaServerDownloader.BuildTenorSearchURL(searchText);
            // With no search URL, nothing is requested and the spinner is left as it is.
            if(url == null)
                return;
            ShowSearchSpinner(true);

            mediaServerDownloader_.ReleaseLocalResources();
            final ConnectionThread thread = ConnectionThreadPool.GetInstance().GetConnection();
            thread.Resume();
            thread.SendRequest("", new ConnectionThreadDefaultHandler() {
                private int triesCount_ = 0;

                @Override
                public boolean OnResponseException(ConnectionThread connection, Object requestData, Object exception) {
                    LogFile.GetInstance().Write("ChatScreen.GifBarSearch.OnResponseException(): exception = " + exception.toString());
                    ++triesCount_;
                    if (triesCount_ < 3)
                        return false;
                    ShowSearchSpinner(false);
                    return true;
                }

                @Override
                public boolean OnResponseData(ConnectionThread connection, int responseCode, Object requestData,
                                              String responseString, Vector<String> cookies, InputStream inputStream) {
                    try {
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            ShowSearchSpinner(false);
                            return true;
                        }

                        // This local list shadows the adapter field until the UI-thread swap
                        // below.
                        Vector items_ = new Vector<Item>();
                        JSONArray results = new JSONObject(responseString).getJSONArray("results");
                        for (int i_ = 0; i_ < results.length(); ++i_) {
                            JSONObject itemInfo = results.getJSONObject(i_);

                            final Item itemFinal = new Item();
                            // The position is the index in the search results, which is also the
                            // item's index in the new list.
                            itemFinal.positionInAdapter = i_;
                            itemFinal.urlToSend = itemInfo.getString("itemurl");

                            JSONArray mediaArray = itemInfo.getJSONArray("media");
                            // Each pass overwrites urlToShow, so only the last media entry's
                            // tinygif url is kept.
                            for (int iMedia_ = 0; iMedia_ < mediaArray.length(); ++iMedia_) {
                                itemFinal.urlToShow = mediaArray.getJSONObject(iMedia_).getJSONObject("tinygif").getString("url");
                            }

                            // The single worker thread runs PrepareItem calls one at a time, in
                            // the order of the results. They are queued before the new list is put
                            // in place, so preparation can start while the old items are still
                            // shown.
                            mExecutor_.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PrepareItem(itemFinal, itemFinal.positionInAdapter);
                                    } catch (Throwable e) {
                                    }
                                }
                            });

                            items_.add(itemFinal);
                        }

                        // The swap runs on the UI thread because the adapter's list and its notify
                        // calls must not change under a layout pass. ClearList recycles the old
                        // GIFs first, then the new vector is assigned.
                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ClearList();
                                GifsBarListAdapter.this.items_ = items_;
                                GifsBarListAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } catch (Throwable e) {
                        LogFile.GetInstance().Write("ChatScreen.GifBarSearch.OnResponseData Exception: Error during processing of response. What(): " + e.toString());
                    }

                    // This line is reached after success and after a logged exception, so the
                    // spinner is hidden in both cases.
                    ShowSearchSpinner(false);
                    return true;
                }
            }, url, "GET");
        }
    }

    /**
     * Created once per class load and shared by all instances, so every delayed search goes
     * through the same queue task id.
     */
    private static int TASK_QUEUE_ID__GIFS_BAR_SEARCH = DelayedQueue.GetInstance().BuildNextTaskID();
    private ProgressBar gifsBarSearchSpinner_;
    private View barContainerHeader_;
    private SearchView gifsBarSearchEdit_;
    private BarContainer barContainer_;

    public interface EventListener {
        void OnMessageBeforeSending();
        boolean OnImageAdd();
        void OnNewMessageEditOnFocusChange(boolean hasFocus);
        void OnAudioVideoMessageBeforeSending(String text);
    }
}
