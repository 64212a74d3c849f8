package com.belravo.trillian.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class NewMessageBar extends LinearLayout
                        implements MessageWindows.EventListener
{
    public interface EventListener
    {
        void OnNewMessageEditOnFocusChange(boolean hasFocus);
        boolean OnImageAdd();
        void OnAudioVideoMessageBeforeSending(String tempFileName);
        void OnMessageBeforeSending();
    }

    private static final class SendingFileInfo
    {
        int id;
        Bitmap bmp;
        String path;
        String mimeType;

        String fileDisplayName;
        Uri uriToDeleteOnCancel;

        ExoPlayer video_exoPlayer;
        boolean isVideoThumbnailSetToRealVideoFrame = false;

        boolean shouldSendHttpLinkIfHave = false;
        String httpLink;

        /**
         * Stop and release are guarded separately so a failing stop does not skip release; the
         * field is nulled so the player is never used again.
         */
        void Release()
        {
            try
            {
                if (video_exoPlayer != null)
                {
                    video_exoPlayer.stop();
                }
            }
            catch (Throwable t)
            {
            }

            try
            {
                if (video_exoPlayer != null)
                {
                    video_exoPlayer.release();
                }
            }
            catch (Throwable t)
            {
            }

            video_exoPlayer = null;
        }
    }

    private static class FilePreviewThumbnailInfo
    {
        Bitmap bmp;
        boolean isVideoThumbnailSetToRealVideoFrame = false;
    }


    private class PicturesBarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private class Item
        {
            String path;
            String mimeType;
            int positionInAdapter;
            long id;
            long timestampAddedMs;
            boolean selected;
            String keyInCache;
            long durationMs;
        }
        private WeakReference<RecyclerView> recyclerViewWR_;
        private Vector<Item> items_ = new Vector<Item>();
        private String cacheName_ = "___default__";
        private int finalImageWidth_ = 0;
        private int lastSelectedItemPosition_ = -1;
        private ViewHolderExt lastSelectedItemViewHolder_;

        private class ViewHolderExt extends RecyclerView.ViewHolder
        {
            ImageButton buttonAdd;
            ImageView image;
            View imageOverlay;
            TextureView video_textureView;
            int position;
            ExoPlayer video_exoPlayer;
            TextView duration;

            public ViewHolderExt(View itemView)
            {
                super(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position)
        {
            ViewHolderExt holder = (ViewHolderExt)holder_;

            holder.position = position;

            RecyclerView rv = recyclerViewWR_.get();
            if (rv != null)
            {
                NewMessageBar nmf = ((PicturesBarList) rv).newMessageBar_.get();
                if (nmf != null)
                {
                    // A horizontal strip makes square thumbnails as tall as the bar minus its
                    // header; a vertical grid makes three per row, so a 900 px wide list gives 300
                    // px cells.
                    if (((LinearLayoutManager) rv.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL)
                    {
                        finalImageWidth_ = nmf.GetBarContainerDefaultHeight() - barContainerHeader_.getMeasuredHeight();
                    }
                    else
                    {
                        finalImageWidth_ = rv.getMeasuredWidth() / 3;
                    }
                }
            }
            // If the list or the bar is gone, the width from the previous bind or from
            // SetFinalImageWidth is reused.
            final int finalImageWidth = finalImageWidth_;

            // Layout params are only touched when the size changes, so rebinding a recycled holder
            // of the same size triggers no extra layout pass.
            if (holder.itemView.getLayoutParams().width != finalImageWidth)
            {
                holder.itemView.getLayoutParams().width = finalImageWidth;
                holder.itemView.getLayoutParams().height = finalImageWidth;
                holder.itemView.requestLayout();

                holder.image.getLayoutParams().width = finalImageWidth;
                holder.image.getLayoutParams().height = finalImageWidth;
                holder.image.requestLayout();
            }

            Item item = items_.elementAt(position);
            SetItemSelected(holder, item.selected, false);

            // Videos show their duration; a negative duration means it is unknown
            if ((item.mimeType != null) && item.mimeType.startsWith("video/"))
            {
                // Durations of an hour or more get an hours field; for example 90000 ms shows as
                // 01:30.
                CharSequence s = DateFormat.format(item.durationMs >= 60*60*1000?"hh:mm:ss":"mm:ss", item.durationMs);
                if (item.durationMs < 0) {
                    s = "--:--";
                }
                holder.duration.setText(s.toString());
            }
            else
            {
                holder.duration.setText(null);
            }

            final Item fitem = item;
            // The width is part of the key, so thumbnails made for the strip and for the grid are
            // cached separately, e.g. "width:300key:PicturesBar.id_0_=42".
            final String imageKey = "width:"+finalImageWidth+"key:"+fitem.keyInCache;
            Bitmap bitmap = GlobalBitmapCache.GetBitmap(cacheName_, imageKey);
            if (bitmap == null)
            {
                holder.image.setImageBitmap(null);

                // Load the thumbnail in the background and show it if the holder still shows this item
                JobThreads.Run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Another job may have cached this key since the bind checked it, so
                            // the decode is skipped then.
                            Bitmap bitmap_ = GlobalBitmapCache.GetBitmap(cacheName_, imageKey);
                            if (bitmap_ != null) {
                                return;
                            }

                            boolean needToCache = false;

                            Bitmap bmp = null;

                            // Any player left from the item this holder showed before is released
                            // before a new thumbnail is loaded.
                            ResetVideoPlayer(holder);

                            if ((fitem.mimeType != null) && fitem.mimeType.startsWith("video/"))
                            {
                                // Thumbnails are decoded at twice the cell size, e.g. 600 x 600
                                // for a 300 px cell.
                                bmp = Utils.GetVideoFrame(fitem.path, 0, 2 * finalImageWidth);
                                if (bmp != null)
                                {
                                    needToCache = true;
                                }
                                else
                                {
                                    // No frame could be taken: use a preview thumbnail and let the player render the video
                                    NewMessageBar.FilePreviewThumbnailInfo fpti = GetFilePreviewThumbnail(fitem.path);
                                    if (fpti != null)
                                    {
                                        bmp = fpti.bmp;
                                    }
                                    else
                                    {
                                        bmp = null;
                                    }
                                    // The fallback thumbnail is not cached, so the next bind tries
                                    // again to take a real frame.
                                    needToCache = false;

                                    ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                        public void run()
                                        {
                                            // By the time this runs the holder may have been
                                            // recycled for another item; only the item it was
                                            // bound for gets the player.
                                            if (holder.getAbsoluteAdapterPosition() == fitem.positionInAdapter)
                                            {
                                                try
                                                {
                                                    // The texture view stays hidden until the player
                                                    // reports STATE_READY, so the still thumbnail shows
                                                    // until a frame can be drawn.
                                                    holder.video_textureView.setVisibility(View.INVISIBLE);

                                                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(fitem.path));
                                                    holder.video_exoPlayer = new ExoPlayer.Builder(TrillianApplication.GetTrillianAppInstance()).build();
                                                    holder.video_exoPlayer.addListener(new Player.Listener() {
                                                        @Override
                                                        public void onPlaybackStateChanged(int playbackState)
                                                        {
                                                            Player.Listener.super.onPlaybackStateChanged(playbackState);

                                                            // Checked again because the holder can be rebound
                                                            // while the player prepares.
                                                            if (holder.getAbsoluteAdapterPosition() == fitem.positionInAdapter)
                                                            {
                                                                if (playbackState == ExoPlayer.STATE_READY)
                                                                {
                                                                    try
                                                                    {
                                                                        holder.video_textureView.setVisibility(View.VISIBLE);
                                                                    }
                                                                    catch (Throwable t)
                                                                    {
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });

                                                    holder.video_exoPlayer.setMediaItem(mediaItem);
                                                    holder.video_exoPlayer.setVideoTextureView(holder.video_textureView);
                                                    holder.video_exoPlayer.prepare();
                                                }
                                                catch (Throwable t)
                                                {
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            else
                            {
                                byte[] encodedImage = Utils.CreateResizedEncodedImage(fitem.path, 2 * finalImageWidth, 2 * finalImageWidth, false, 0, 0, Utils.IMAGE_FORMAT_JPEG);
                                bmp = Utils.CreateResizedBitmap(encodedImage, 0, encodedImage.length, 2 * finalImageWidth, 2 * finalImageWidth, false, fitem.path);
                                needToCache = true;
                            }

                            if (needToCache)
                            {
                                if (bmp != null)
                                {
                                    GlobalBitmapCache.AddBitmap(cacheName_, imageKey, bmp);
                                }
                            }

                            // Posted even when bmp is null, which clears a stale image only if the
                            // holder still shows this item.
                            Bitmap finalBmp = bmp;

                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    if (holder.getAbsoluteAdapterPosition() == fitem.positionInAdapter) {
                                        holder.image.setImageBitmap(finalBmp);
                                    }
                                }
                            });
                        }
                        catch (Throwable t)
                        {

                        }
                    }
                });
            }
            else
            {
                ResetVideoPlayer(holder);

                holder.image.setImageBitmap(bitmap);
            }
        }

        /**
         * Stop and release are guarded separately so a failing stop still lets the player be
         * released, and the field is nulled either way.
         */
        private void ResetVideoPlayer(ViewHolderExt holder)
        {
            if (holder.video_exoPlayer != null)
            {
                try
                {
                    holder.video_exoPlayer.stop();
                }
                catch (Throwable t)
                {
                }

                try
                {
                    holder.video_exoPlayer.release();
                }
                catch (Throwable t)
                {
                }

                holder.video_exoPlayer = null;
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every cell uses the same view type.
            return 0;
        }

        @Override
        public int getItemCount()
        {
            int i = items_.size();
            return i;
        }

        public void resetSelectedItem()
        {
            try
            {
                if (lastSelectedItemPosition_ >= 0)
                {
                    items_.elementAt(lastSelectedItemPosition_).selected = false;

                    // The selection fields are cleared before SetItemSelected, so they stay reset
                    // even if it throws and the exception is only logged.
                    final ViewHolderExt prevSelectedItem = lastSelectedItemViewHolder_;
                    lastSelectedItemPosition_ = -1;
                    lastSelectedItemViewHolder_ = null;

                    SetItemSelected(prevSelectedItem, false, true);
                }
            }
            catch (Throwable t)
            {
                LogFile.GetInstance().Write("NewMessageBar.PicturesBarListAdapter.resetSelectedItem Exception: "+t.toString());
            }
        }

        // Queries images and videos from the media store, newest first, and replaces the list on the UI thread
        public void RebuildList()
        {
            JobThreads.Run(new Runnable() {
                @Override
                public void run() {
                    Vector<Item> items = new Vector<Item>();

                    Cursor cur = null;
                    try {
                        int index = 0;
                        for (Uri uri : new Uri[]{
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
                            String[] projection = null;
                            // The first URI queried is images, the second is videos; index also
                            // goes into keyInCache so an image and a video with the same _ID get
                            // different cache keys.
                            boolean forImages = (index == 0);
                            if (forImages) {
                                projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE};
                            } else {
                                projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION};
                            }

                            cur = getContext().getContentResolver().query(uri, projection,
                                    null,
                                    null,
                                    MediaStore.MediaColumns._ID + " DESC"
                            );
                            // On an empty cursor isAfterLast is already true, so the loop adds
                            // nothing.
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                Item item = new Item();

                                item.id = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                                item.path = getUriForMediaImage(item.id, uri).toString();

                                item.keyInCache = "PicturesBar.id_"+ index +"_="+ item.id;

                                item.mimeType = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                                item.timestampAddedMs = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));

                                // Only videos read the DURATION column; images keep durationMs at
                                // 0.
                                if (!forImages)
                                {
                                    if ((item.mimeType != null) && item.mimeType.startsWith("video/"))
                                    {
                                        item.durationMs = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
                                    }
                                }

                                // Items from both queries are merged into one list kept ordered by
                                // timestampAddedMs, so the _ID order of each query does not decide
                                // the final order.
                                Utils.SortUtils.AddInDescent(items,
                                        (i1, i2) -> i1.timestampAddedMs == i2.timestampAddedMs ? 0 : (i1.timestampAddedMs < i2.timestampAddedMs ? -1 : 1),
                                        item);

                                cur.moveToNext();
                            }

                            // The cursor is nulled after closing so the finally block does not
                            // close it again; the finally only closes a cursor left open by an
                            // exception.
                            try {
                                cur.close();
                                cur = null;
                            } catch (Throwable t) {
                            }

                            ++index;
                        }

                        // Positions are set only after every item is in, since each insertion can
                        // shift the ones after it; binds compare them with the holder's adapter
                        // position.
                        int index_ = 0;
                        for (Item item_ : items) {
                            item_.positionInAdapter = index_;
                            ++index_;
                        }

                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is built on a worker thread and swapped in whole on the
                                // UI thread, so the adapter never sees a partly filled list.
                                items_ = items;
                                notifyDataSetChanged();
                            }
                        });
                    } finally {
                        if (cur != null) {
                            try {
                                cur.close();
                            } catch (Throwable t) {
                            }
                            cur = null;
                        }
                    }
                }
            });
        }

        private void SetFinalImageWidth(int width)
        {
            finalImageWidth_ = width;
        }
    }

    public static class GifsBarList extends RecyclerView
    {
        /**
         * Starts as an empty reference; until Init is called, touch and measure handling fall back
         * to the plain RecyclerView behaviour.
         */
        WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

        public GifsBarList(Context context) {
            super(context);
        }

        public GifsBarList(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public GifsBarList(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void Init(NewMessageBar newMessageBar)
        {
            newMessageBar_ = new WeakReference<NewMessageBar>(newMessageBar);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            NewMessageBar nmf = newMessageBar_.get();
            if (nmf == null)
            {
                return super.onTouchEvent(e);
            }

            // Gestures are only forwarded while the GIF bar is shown.
            if (nmf.gifsBar_.getVisibility() != View.VISIBLE)
            {
                return super.onTouchEvent(e);
            }

            // Feed the bar group's gesture detector with coordinates relative to the bar group
            MotionEvent newe = MotionEvent.obtain(
                    e.getDownTime(),
                    e.getEventTime(),
                    e.getAction(),
                    e.getX() + nmf.barContainer_.getLeft() + nmf.barContainerContent_.getLeft(),
                    e.getY() + nmf.barContainer_.getTop() + nmf.barContainerContent_.getTop(),
                    e.getMetaState());

            // The detector is fed for its own tracking; the event is passed to the list whatever
            // it returns.
            if (nmf.barGroup_.gestureDetector_.onTouchEvent(newe))
            {
                return super.onTouchEvent(e);
            }

            return super.onTouchEvent(e);
        }

        int lastBarHeaderHeight_ = 0;

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            super.onMeasure(widthSpec, heightSpec);

            // Measuring can happen before the layout manager or adapter is attached, and both are
            // needed below.
            if ((getLayoutManager() == null) || (getAdapter() == null))
            {
                return;
            }

            if (true)
            {
                NewMessageBar nmf = newMessageBar_.get();
                if (nmf == null)
                {
                    return;
                }

                if (getMeasuredHeight() > 0)
                {
                    // The layout manager is expected to be a GridLayoutManager; any other type
                    // fails this cast.
                    GridLayoutManager span = (GridLayoutManager) getLayoutManager();
                    boolean redraw = false;

                    if (span.getOrientation() != LinearLayoutManager.VERTICAL)
                    {
                        // The first measure with a real height turns the list into a vertical grid
                        // of three columns.
                        span.setOrientation(LinearLayoutManager.VERTICAL);
                        span.setSpanCount(3);
                        redraw = true;
                    }
                    else if ((lastBarHeaderHeight_ != nmf.barContainerHeader_.getMeasuredHeight()) &&
                              (span.getOrientation() == LinearLayoutManager.HORIZONTAL))
                    {
                        lastBarHeaderHeight_ = nmf.barContainerHeader_.getMeasuredHeight();
                        redraw = true;
                    }

                    if (redraw)
                    {
                        // Rebinding makes the adapter recompute cell sizes for the new layout.
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class HistoryEditBoxInfo
    {
        private CharSequence previousActiveNewMessageEditTextToRestore_;
        private int previousActiveNewMessageEditTextSelectionStartToRestore_;
        private int previousActiveNewMessageEditTextSelectionEndToRestore_;
    }

    public static final class PendingFile
    {
        String path;
        String mimeType;
        String fileDisplayName;
        String httpLink;

        boolean shouldSendHttpLinkIfHave = false;

        /**
         * Only the path, type, name and link settings are copied; the bitmap and player stay with
         * the SendingFileInfo, so a PendingFile holds nothing that needs Release.
         */
        public PendingFile(SendingFileInfo sfi)
        {
            path = sfi.path;
            mimeType = sfi.mimeType;
            fileDisplayName = sfi.fileDisplayName;
            shouldSendHttpLinkIfHave = sfi.shouldSendHttpLinkIfHave;
            httpLink = sfi.httpLink;
        }
    }

    private BarContainer barContainer_;
    private ViewGroup barContainerContent_;
    private View barContainerHeader_;
    private BarGroup barGroup_;
    private ViewGroup gifsBar_;
}
