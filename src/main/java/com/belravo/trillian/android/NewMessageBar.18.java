package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import pl.droidsonroids.gif.GifDrawable;

/**
 * This message bar is a LinearLayout that receives MessageWindows events. It hosts the pictures
 * list and a GIF list.
 */
public class NewMessageBar
		extends LinearLayout
		implements MessageWindows.EventListener
{
	public interface EventListener
	{
		public void OnNewMessageEditOnFocusChange(boolean hasFocus);
		public void OnMessageBeforeSending();
		public void OnAudioVideoMessageBeforeSending(String mediaKey_or_Path);
		public boolean OnImageAdd();
	}

	private View barContainerHeader_;
	private ViewGroup barContainerContent_;
	private BarContainer barContainer_;

	private BarGroup barGroup_;
	
	private ViewGroup picturesBar_;
	
	MessageWindows.MessageWindow wnd_;

    /**
     * Each GIF item fetches head info, then the thumbnail if there is one, then the file, and
     * finally decodes a GifDrawable for display.
     */
    private class GifsBarListAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
    private class Item
    {
        String urlToShow, urlToSend;
        boolean selected;
        int itemId;
        int positionInAdapter;
        MediaServerDownloader.MediaObjectInfo mediaObjectInfo;
        GifDrawable gifDrawable;
        boolean prepareStarted = false;
        public Item()
        {
            // Item ids stay positive even after the generator overflows
            itemIdGen_ ++;
            itemIdGen_ = itemIdGen_ > 0 ? itemIdGen_ : 1;
            itemId = itemIdGen_;
        }
    }

    private Vector<Item> items_ = new Vector<Item>();
    private int finalImageWidth_ = 0;
    int itemIdGen_ = 1;

        /**
         * There is one worker thread, shared by all GIF decodes of this adapter.
         */
        ScheduledThreadPoolExecutor mExecutor_ = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.CallerRunsPolicy());
        MediaServerDownloader mediaServerDownloader_ = TrillianAPI.GetInstance().GetMediaServerDownloader();

        private void PrepareItem(Item item, int positionInAdapter)
        {
            mediaServerDownloader_.RequestHeadInfo(item.urlToSend, null, new MediaServerDownloader.RequestHandler()
            {
                @Override
                public void OnResponseHeadInfo(MediaServerDownloader.MediaObjectInfo mediaObjectInfo)
                {
                    item.mediaObjectInfo = mediaObjectInfo;
                    // This is set on the shared info object before any thumbnail or file request
                    // uses it.
                    mediaObjectInfo.useTenorBigGif_ = 0;
                    // When a thumbnail exists it is fetched first, and the file is requested from
                    // its callback. Otherwise the file is requested straight away.
                    if (mediaObjectInfo.urlThumbnail_ != null)
                    {
                        mediaServerDownloader_.RequestThumbnail(mediaObjectInfo, this, true);
                    }
                    else
                    {
                        mediaServerDownloader_.RequestFile(mediaObjectInfo, this, true);
                    }
                }

                @Override
                public void OnResponseDownloadedThumbnail(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, byte[] data3)
                {
                    mediaServerDownloader_.RequestFile(mediaObjectInfo, this, true);
                }

                @Override
                public void OnResponseDownloadedFileObject(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, byte[] data4)
                {
                    // Decoding runs on the single executor thread, so files decode one at a time.
                    // CallerRunsPolicy makes a rejected task run on the calling thread instead of
                    // being dropped.
                    mExecutor_.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // This do/while(false) lets each break skip only the decode. The
                                // row is still refreshed below whether or not a GifDrawable was
                                // made.
                                do
                                {
                                    if (mediaObjectInfo.urlObjectLocal_ == null) break;
                                    // A callback that repeats for the same item must not decode
                                    // the file a second time.
                                    if (item.gifDrawable != null) break;

                                    String fileName = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObjectInfo.urlObjectLocal_);
                                    GifDrawable gifDrawable = new GifDrawable(Utils.FileContentRead(fileName));

                                    item.gifDrawable = gifDrawable;
                                }
                                while (false);
                            }
                            catch (Throwable ignored)
                            {
                            }
                            try
                            {
                                // The position was captured when the item was prepared. It is
                                // checked here and again on the UI thread because items_ can
                                // shrink before the posted runnable runs.
                                if (items_.size() > positionInAdapter)
                                {
                                    ActivityQueue.GetInstance().PostToUIThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // This is the second bounds check. It runs on the UI
                                            // thread just before notifying, so it covers removals
                                            // made after the post.
                                            if (items_.size()>positionInAdapter)
                                            {
                                                try
                                                {
                                                    notifyItemChanged(positionInAdapter);
                                                }
                                                catch (Throwable ignored)
                                                {
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                    });
                }

                @Override
                public void OnError(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, MediaServerDownloader.ERR_Status_Code errorCode)
                {
                    try
                    {
                        if (items_.size() > positionInAdapter)
                        {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (items_.size()>positionInAdapter)
                                    {
                                        try
                                        {
                                            notifyItemChanged(positionInAdapter);
                                        }
                                        catch (Throwable ignored)
                                        {
                                        }
                                    }
                                }
                            });
                        }
                    }
                    catch (Throwable ignored)
                    {
                    }
                }

                @Override
                public void OnFileDownloadProgress(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, long loaded, long total)
                {
                }
            });
            // This is set as soon as the request is issued, whatever the request later returns.
            item.prepareStarted = true;
        }

	    private class ViewHolderExt
                extends RecyclerView.ViewHolder
        {
            ImageButton buttonAdd;
            ImageView image;
            View imageOverlay;
            int position;
            /**
             * Item ids start at 1 and stay positive, so the initial -1 never matches a real item.
             */
            int fullyInitializedWithItemId = -1;
            float defScaleX = 1.0f;
            float defScaleY = 1.0f;

            public ViewHolderExt(View itemView)
            {
                super(itemView);
            }
        }
        
        private void SetFinalImageWidth(int width)
        {
            finalImageWidth_ = width;
        }

        public void ResumeVideoPlaying()
        {
        }

        public void StopVideoPlaying()
        {
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row uses the same view type, 0.
            int itemType = 0;
            return itemType;
        }
    }

	/**
	 * This RecyclerView forwards touches to the bar group and switches its grid layout to match
	 * its own aspect ratio.
	 */
	public static class PicturesBarList
            extends RecyclerView
	{
		public PicturesBarList(Context context)
		{
			super(context);
		}
	
		public PicturesBarList(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
	
		public PicturesBarList(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
	
		/**
		 * The list holds only a weak reference to the bar. Until Init is called this is empty, and
		 * touches and measuring fall through to plain RecyclerView behaviour.
		 */
		WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);
		public void Init(NewMessageBar messageBar)
		{
			newMessageBar_ = new WeakReference<NewMessageBar>(messageBar);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			NewMessageBar messageBar = newMessageBar_.get();
			if(messageBar == null)
			{
				return super.onTouchEvent(e);
			}
			// While the pictures bar is hidden, touches are not forwarded to the bar group.
			if(messageBar.picturesBar_.getVisibility() != VISIBLE)
			{
				return super.onTouchEvent(e);
			}
			// Forward the event to the bar's gesture detector in the bar group's coordinates
			MotionEvent e2 = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), e.getX()+messageBar.barContainer_.getLeft() + messageBar.barContainerContent_.getLeft(), e.getY()+messageBar.barContainer_.getTop() + messageBar.barContainerContent_.getTop(), e.getMetaState());
			boolean gestureProcessed = messageBar.barGroup_.gestureDetector_.onTouchEvent(e2);
			// The gesture result does not change the return value. The list still handles every
			// event itself, so it scrolls while the bar group also sees the gesture.
			if(gestureProcessed)
			{
				return super.onTouchEvent(e);
			}
			return super.onTouchEvent(e);
		}

  int lastBarHeaderHeight_ = 0;
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if(getLayoutManager()==null
    || getAdapter() == null)
    {
        return;
    }

    NewMessageBar messageBar = newMessageBar_.get();
    if(messageBar == null)
    {
      return;
    }

    if(getMeasuredHeight() > 0)
    {
        boolean relayout = false;
        // The list counts as portrait when it is taller than wide. For example, 400x900 gives a
        // vertical grid with 3 columns, and 900x400 gives one horizontal row.
        boolean isPortrait = getMeasuredHeight() > getMeasuredWidth();
		// The layout manager must be a GridLayoutManager, or this cast throws.
		GridLayoutManager glm1 = (GridLayoutManager)getLayoutManager();

	    if(isPortrait && glm1.getOrientation() != GridLayoutManager.VERTICAL)
	    {
		    glm1.setOrientation(GridLayoutManager.VERTICAL);
		    glm1.setSpanCount(3);
            relayout = true;
	    }
	    else if(!isPortrait && glm1.getOrientation() != GridLayoutManager.HORIZONTAL)
	    {
		    glm1.setOrientation(GridLayoutManager.HORIZONTAL);
		    glm1.setSpanCount(1);
		    // The header height is tracked only in horizontal mode. A later change in it forces a
		    // rebind so the items resize.
		    lastBarHeaderHeight_ = messageBar.barContainerHeader_.getMeasuredHeight();
            relayout = true;
	    }
	    else if(lastBarHeaderHeight_ != messageBar.barContainerHeader_.getMeasuredHeight() && glm1.getOrientation() == GridLayoutManager.HORIZONTAL)
	    {
		    lastBarHeaderHeight_ = messageBar.barContainerHeader_.getMeasuredHeight();
		    relayout = true;
	    }
	    if(relayout)
	    {
		    // Rebinding runs only when orientation, span count or header height actually changed.
		    // This avoids rebinding on every measure pass.
		    getAdapter().notifyDataSetChanged();
	    }
    }
  }
	}

	/**
	 * This adapter keeps at most one selected item, tracked by both holder and position.
	 */
	private class PicturesBarListAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private class Item
		{
			String path;
			String keyInCache;
			long id;
			String mimeType;
			long timestampAddedMs;
			long durationMs;

            boolean selected;
			int positionInAdapter;
		}
		
		private Vector<Item> items_ = new Vector<Item>();
		private String cacheName_ = "___default__";
		private ViewHolderExt lastSelectedItemViewHolder_ = null;
		private WeakReference<RecyclerView> recyclerViewWR_ = null;
		private StateListDrawable drawableButtonAdd_;
		/**
		 * -1 means no item is selected.
		 */
		private int lastSelectedItemPosition_ = -1;
		private int finalImageWidth_ = 0;

		PicturesBarListAdapter()
		{
		}

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
	        recyclerViewWR_ = new WeakReference<RecyclerView>(recyclerView);
        }

      @Override
      public void onDetachedFromRecyclerView(RecyclerView recyclerView)
      {
        super.onDetachedFromRecyclerView(recyclerView);
	      // After detaching, the weak reference is dropped so clicks no longer try to scroll a
	      // detached list.
	      if(recyclerViewWR_ != null)
	      {
		      recyclerViewWR_.clear();
		      recyclerViewWR_ = null;
	      }
      }

	  private class ViewHolderExt
              extends RecyclerView.ViewHolder
	  {
		  ImageView image;
		  View imageOverlay;
          ImageButton buttonAdd;
          int position;
          ExoPlayer video_exoPlayer;
          TextureView video_textureView;
          TextView duration;

		  public ViewHolderExt(View itemView)
		  {
			  super(itemView);
		  }
	  }

	  private void SetItemSelected(final ViewHolderExt holder, boolean setSelected, boolean animate)
	  {
		  if(setSelected)
		  {
			  // Only a different holder at a different position gets deselected. The recursive
			  // call passes false, so it skips this branch and cannot recurse further.
			  if(lastSelectedItemViewHolder_ != null && lastSelectedItemViewHolder_ != holder && lastSelectedItemViewHolder_.position != holder.position)
			  {
				  Item item = items_.elementAt(lastSelectedItemViewHolder_.position);

				  if (item.selected)
				  {
					  item.selected = false;
					  SetItemSelected(lastSelectedItemViewHolder_, false, animate);
				  }
			  }


              // This clears the flag through the stored position as well, because the holder that
              // was selected may since have been rebound to another row. The bounds check guards
              // against a shrunk list.
              if(lastSelectedItemPosition_ >= 0 && lastSelectedItemPosition_ < getItemCount() && lastSelectedItemPosition_!=holder.position)
              {
                  Item item = items_.elementAt(lastSelectedItemPosition_);
                  item.selected = false;
              }
              
			  lastSelectedItemViewHolder_ = holder;
			  lastSelectedItemPosition_ = holder.position;
		  }

		  // The non-animated path jumps straight to the end state of the animations below.
		  if(!animate)
		  {
			  if (setSelected)
			  {
                  holder.imageOverlay.setVisibility(View.VISIBLE);
                  holder.buttonAdd.setVisibility(View.VISIBLE);

                  holder.imageOverlay.setAlpha(1.0f);

				  holder.buttonAdd.setScaleX(1.0f);
				  holder.buttonAdd.setScaleY(1.0f);

                  holder.image.setScaleX(1.5f);
                  holder.image.setScaleY(1.5f);
			  }
			  else
			  {
                  holder.imageOverlay.setVisibility(View.GONE);
                  holder.buttonAdd.setVisibility(View.GONE);

                  holder.image.setScaleX(1.0f);
                  holder.image.setScaleY(1.0f);
			  }
              return;
		  }

		  if(setSelected)
		  {
			  holder.imageOverlay.setVisibility(View.VISIBLE);
			  holder.buttonAdd.setVisibility(View.VISIBLE);

			  SpringAnimation springAnim1 = new SpringAnimation(holder.imageOverlay, DynamicAnimation.ALPHA, 1.0f);
			  springAnim1.getSpring().setDampingRatio(0.875f);
			  springAnim1.getSpring().setStiffness(850.0f);
			  // The alpha spring is clamped to the valid 0..1 range.
			  springAnim1.setMinValue(0.0f);
			  springAnim1.setMaxValue(1.0f);
			  springAnim1.start();

			  SpringAnimation springAnim2 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_X, 1.0f);
			  springAnim2.getSpring().setDampingRatio(0.875f);
			  springAnim2.getSpring().setStiffness(850.0f);
			  // The button scales up from 0 to full size.
			  springAnim2.setStartValue(0.0f);
			  springAnim2.setMinValue(0.0f);
			  // The later setDampingRatio call replaces the 0.875 set above, so this spring runs
			  // at 0.5 and bounces visibly.
			  springAnim2.getSpring().setDampingRatio(0.5f);
			  springAnim2.start();

			  SpringAnimation springAnim3 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_Y, 1.0f);
			  springAnim3.getSpring().setDampingRatio(0.875f);
			  springAnim3.getSpring().setStiffness(850.0f);
			  springAnim3.setStartValue(0.0f);
			  springAnim3.setMinValue(0.0f);
			  springAnim3.getSpring().setDampingRatio(0.5f);
			  springAnim3.start();

              // The selected image zooms from 1.0 to 1.5, a 50% enlargement.
              SpringAnimation springAnim4 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_X, 1.5f);
              springAnim4.getSpring().setDampingRatio(0.875f);
              springAnim4.getSpring().setStiffness(850.0f);
              springAnim4.setStartValue(1.0f);
              springAnim4.setMinValue(0.0f);
              springAnim4.getSpring().setDampingRatio(0.5f);
              springAnim4.start();

              SpringAnimation springAnim5 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_Y, 1.5f);
              springAnim5.getSpring().setDampingRatio(0.875f);
              springAnim5.getSpring().setStiffness(850.0f);
              springAnim5.setStartValue(1.0f);
              springAnim5.setMinValue(0.0f);
              springAnim5.getSpring().setDampingRatio(0.5f);
              springAnim5.start();
		  }
		  else
		  {
			  SpringAnimation springAnim1 = new SpringAnimation(holder.imageOverlay, DynamicAnimation.ALPHA, 0.0f);
			  springAnim1.getSpring().setDampingRatio(0.875f);
			  springAnim1.getSpring().setStiffness(850.0f);
			  springAnim1.setMinValue(0.0f);
			  springAnim1.setMaxValue(1.0f);
			  // Overlay and button are hidden only once the fade ends. The end listener also fires
			  // on cancel, so they are hidden either way.
			  springAnim1.addEndListener(new DynamicAnimation.OnAnimationEndListener()
			  {
				  @Override
				  public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
				  {
                      holder.imageOverlay.setVisibility(View.GONE);
                      holder.buttonAdd.setVisibility(View.GONE);
				  }
			  });
			  springAnim1.start();

			  SpringAnimation springAnim2 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_X, 0.0f);
			  springAnim2.getSpring().setDampingRatio(0.875f);
			  springAnim2.getSpring().setStiffness(850.0f);
			  springAnim2.setStartValue(1.0f);
			  springAnim2.setMinValue(0.0f);
			  springAnim2.getSpring().setDampingRatio(0.75f);
			  springAnim2.start();

			  SpringAnimation springAnim3 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_Y, 0.0f);
			  springAnim3.getSpring().setDampingRatio(0.875f);
			  springAnim3.getSpring().setStiffness(850.0f);
			  springAnim3.setStartValue(1.0f);
			  springAnim3.setMinValue(0.0f);
			  springAnim3.getSpring().setDampingRatio(0.75f);
			  springAnim3.start();

              SpringAnimation springAnim4 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_X, 1.0f);
              springAnim4.getSpring().setDampingRatio(0.875f);
              springAnim4.getSpring().setStiffness(850.0f);
              springAnim4.setStartValue(1.5f);
              springAnim4.setMinValue(0.0f);
              springAnim4.getSpring().setDampingRatio(0.5f);
              springAnim4.start();

              SpringAnimation springAnim5 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_Y, 1.0f);
              springAnim5.getSpring().setDampingRatio(0.875f);
              springAnim5.getSpring().setStiffness(850.0f);
              springAnim5.setStartValue(1.5f);
              springAnim5.setMinValue(0.0f);
              springAnim5.getSpring().setDampingRatio(0.5f);
              springAnim5.start();
		  }
	  }

	  @Override
	  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	  {
		  LayoutInflater inflater = (LayoutInflater) parent.getContext()
				  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View v = inflater.inflate(R.layout.new_message_bar_pictures_bar_item, parent, false);
		  final ViewHolderExt holder = new ViewHolderExt(v);
          holder.image = v.findViewById(R.id.NewMessageBar_Pictures_Bar_Image);
          holder.imageOverlay = v.findViewById(R.id.NewMessageBar_Pictures_Bar_ImageOverlay);
          holder.buttonAdd = v.findViewById(R.id.NewMessageBar_Pictures_Bar_Button_Add);
          holder.duration = v.findViewById(R.id.NewMessageBar_Pictures_Bar_Duration);
          holder.video_textureView = v.findViewById(R.id.NewMessageBar_Pictures_Bar_VideoTexture);
          
            // Each new holder gets a fresh StateListDrawable and a clone of the icon. The pressed
            // state draws the icon at alpha 125 of 255, about half opacity.
            drawableButtonAdd_ = new StateListDrawable();
            Drawable d = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.ic_nm_button_add_image);
            d.setAlpha(125);
            drawableButtonAdd_.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, d);
            d = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.ic_nm_button_add_image);
            // StateListDrawable uses the first state that matches, so this empty catch-all state
            // must be added last.
            drawableButtonAdd_.addState(new int[]{}, d);
            holder.buttonAdd.setImageDrawable(drawableButtonAdd_);
            
            (holder.image.getLayoutParams()).width = finalImageWidth_;

		  holder.itemView.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View view)
			  {
                  try
                  {
                      // holder.position must already be set for this row. Any exception, such as
                      // an out-of-range index, drops the tap silently.
                      Item item = items_.elementAt(holder.position);

                      item.selected = !item.selected;
                      SetItemSelected(holder, item.selected, true);

                      // Scrolling happens only while the adapter is attached to a RecyclerView.
                      if(recyclerViewWR_ != null && recyclerViewWR_.get()!=null)
                      {
                      	// Scroll the tapped item into view
                          recyclerViewWR_.get().getLayoutManager().smoothScrollToPosition(recyclerViewWR_.get(), null, holder.position);
                      }
                  }
                  catch(Throwable ignored)
                  {
                  }
			  }
		  });

		  holder.buttonAdd.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View view)
			  {
                  try
                  {
                      Item item = items_.elementAt(holder.position);

                      item.selected = false;
                      // Clearing the bookkeeping first means the next selection will not try to
                      // deselect this item.
                      lastSelectedItemPosition_ = -1;
                      lastSelectedItemViewHolder_ = null;
                      SetItemSelected(holder, item.selected, true);

                      // The item's file path is queued for sending in the current message window.
                      AddSendingOfFileElementRequest(NewMessageBar.this, wnd_, null, item.path, null, false, false, null, false);
                  }
                  catch (Throwable e)
                  {
                      // Failures here are logged rather than thrown out of the click handler.
                      LogFile.GetInstance().Write("NewMessageBar.PicturesBarListAdapter.AddImage Exception: " + e.toString());
                  }
			  }
		  });

		  return holder;
	  }
	}
	
}
