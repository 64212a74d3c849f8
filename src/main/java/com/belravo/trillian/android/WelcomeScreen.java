/*
 * Shows the welcome screen: a strip of contact photos that scrolls sideways, a sign-in button and
 * a text line whose trailing link opens registration. The fragment inflates its layout in
 * onCreateView, then wires up the views in onActivityCreated and loads up to 20 contact photos
 * into the strip. The strip keeps its scroll offset and last frame time in static fields, so every
 * instance shares one animation clock. Each draw pass ends with invalidate(), which keeps the
 * animation running. Failures in loading or drawing are swallowed, leaving the screen usable
 * without photos.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Vector;

public class WelcomeScreen extends Fragment
{
    /**
     * Custom view that paints its bitmaps left to right in a repeating loop, moving at a fixed
     * speed measured in dp per second. Its height is forced to the strip height, and drawing runs
     * only when it holds at least five bitmaps.
     */
    public static class AvatarImageViewer extends View
    {
        /**
         * These are static defaults, replaced from dimension resources by every constructor call,
         * so all instances share the last values read.
         */
        private static int itemSpacing = 15;
        private static int avatarSize = 92;
        private static int stripHeight = 96;
        /**
         * Pixels per millisecond, computed on the first draw. Zero means "not computed yet".
         */
        private static double scrollSpeed = 0;
        
        /**
         * Static and shared with the fragment: loadAvatars resets it to -1, so the first frame
         * after loading adds no scroll.
         */
        static long lastDrawTime = -1;
        
        /**
         * Raw Vector of Bitmap. The view owns these and recycles them when detached.
         */
        Vector bitmaps = new Vector();
        int scrollPosition = 0;
        Paint paint = new Paint(StringUtils.getPaintFlags());
        Rect destRect = new Rect();
        Rect srcRect = new Rect();
        
        public AvatarImageViewer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            initDimensions(context);
        }

        private void initDimensions(Context context)
        {
            itemSpacing = context.getResources().getDimensionPixelSize(DimenIds.avatarSpacing);
            avatarSize = context.getResources().getDimensionPixelSize(DimenIds.avatarSize);
            stripHeight = context.getResources().getDimensionPixelSize(DimenIds.avatarStripHeight);

            // Makes the gap between strip and avatar even, so the avatar centres exactly. For
            // example, strip 96 and avatar 91 give a gap of 5, so the avatar becomes 92 and each
            // side has a margin of 2.
            avatarSize += (stripHeight - avatarSize) % 2;
            
            // Bitmaps are scaled into avatarSize squares, so filtering smooths the scaling.
            paint.setFilterBitmap(true);
        }

        public void addBitmap(Bitmap bitmap) {
            // decodeByteArray can return null, so a failed decode adds nothing.
            if (bitmap == null) return;

            bitmaps.add(bitmap);
        }

        /**
         * Accumulated scroll in fractional pixels. It only decreases and is static, so it carries
         * over to new viewer instances.
         */
        static double scrollOffset = 0;
        
        @Override
        protected void onDetachedFromWindow()
        {
            // Recycles and drops every bitmap. An empty list then lets the fragment's onResume
            // load them again. Errors from recycle are ignored so that detach always completes.
            for (final Object bitmapObj : bitmaps) {
                final Bitmap avatar = (Bitmap) bitmapObj;
                
                try {
                    avatar.recycle();
                } catch (Throwable e) {
                }
            }
            bitmaps.clear();
            
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            if (scrollSpeed == 0) {
                // 100 dp per second: at a density factor of 3, dpToPx gives 300, which is 0.3 px
                // per ms.
                scrollSpeed = ((double)ThemeResources2.getInstance().dpToPx(100.0F)) / 1000;
            }
            
            final int bitmapCount = bitmaps.size();
            // With fewer than five avatars nothing is painted and invalidate() is not called, so
            // no animation frames are scheduled.
            if (bitmapCount < 5) {
                super.onDraw(canvas);
                return;
            }
            
            final int fullItemHeight = stripHeight + itemSpacing;
            final int maxScrollPosition = bitmapCount * fullItemHeight;
            // Right edge for the pass: at least the view width plus 100, or one full cycle of
            // items if that is longer.
            final int clipHeight = Math.max(getWidth() + 100, maxScrollPosition);
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            // Chooses the time to measure from. It uses the current time, giving zero elapsed,
            // when there is no previous frame or the gap is over 1000 ms, so the strip does not
            // jump after a pause. For example, frames at 5000 and 5016 give 16 ms of movement.
            final long diff = (lastDrawTime < 0 || currentTime - lastDrawTime > 1000 ? currentTime : lastDrawTime);

            // At 0.3 px/ms, a 16 ms frame moves the strip 4.8 px to the left.
            scrollOffset -= scrollSpeed * (currentTime - diff);
            scrollPosition = (int)scrollOffset;
            
            lastDrawTime = currentTime;
            
            // Once more than one full cycle of items has scrolled off, the position moves forward
            // by one cycle length for this frame.
            if (-scrollPosition > maxScrollPosition) {
                scrollPosition += maxScrollPosition;
            }
            
            int currentPosition = itemSpacing;
            int bitmapIndex = 0;
            int drawCount = 0;

            // Draw the avatars in a repeating strip until the visible width is covered, then redraw again.
            while (true)
            {
                // Wraps the index back to the first bitmap so the items repeat without end.
                if (bitmapIndex >= bitmapCount) bitmapIndex = 0;
                // Left edge of the next slot. For example, with scrollPosition -250, spacing 15
                // and slot width 111, the slots start at -235, -124 and -13, and so on.
                int drawPosition = scrollPosition + currentPosition + drawCount * (itemSpacing + stripHeight);
                // Past the right edge the pass ends and invalidate() asks for the next frame,
                // which drives the continuous scroll.
                if (drawPosition > clipHeight) {
                    super.onDraw(canvas);
                    try {
                        invalidate();
                    } catch (Throwable e) {
                    }
                    return;
                }
                
                // Skips slots that lie fully left of the view. In the example, only the slot at
                // -13 (right edge 83) is painted.
                if (drawPosition + stripHeight > 0) {
                    final Bitmap avatar = (Bitmap) bitmaps.elementAt(bitmapIndex);
                    
                    // Centres an avatarSize square inside the strip-height slot, both across and
                    // down.
                    destRect.set(
                            drawPosition + (stripHeight - avatarSize) / 2,
                            (stripHeight - avatarSize) / 2,
                            drawPosition + (stripHeight - avatarSize) / 2 + avatarSize,
                            (stripHeight - avatarSize) / 2 + avatarSize);
            
                    // The source is the whole bitmap, so any photo size is scaled to the square.
                    srcRect.set(0, 0, avatar.getWidth(), avatar.getHeight());
                    
                    canvas.drawBitmap(avatar, srcRect, destRect, paint);
                }
                
                drawCount++;
                bitmapIndex++;
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Keeps the width the parent offers but fixes the height to stripHeight.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(stripHeight, MeasureSpec.EXACTLY));
        }
    }

    AvatarImageViewer avatarViewer;

    /**
     * Appends contact photos to the viewer, starred contacts first, and stops after 20 decode
     * attempts that did not throw. If the query returns null, a NullPointerException leaves this
     * method, so every caller wraps it in a catch.
     */
    private void loadAvatars() {
        Cursor cursor = null;

        try {
            String[] projection =
            {
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.PHOTO_ID
            };

            // Only contacts with a photo and a phone number. STARRED DESC puts favourites first.
            cursor =
                    getHostActivity().getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI, projection,
                            "photo_id IS NOT NULL AND has_phone_number == 1",
                            null,
                            ContactsContract.Contacts.STARRED + " DESC");
            if (cursor.moveToFirst()) {
                int picsLoaded = 0;
                
                while (!cursor.isAfterLast()) {
                    String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    byte[] bytes = null;
    
                    Cursor photoCursor = null;
                    try {
                        // The photo id is a row id in the Data table, so a second query fetches
                        // that row's photo blob.
                        photoCursor =
                                getHostActivity().getContentResolver().query(
                                        ContactsContract.Data.CONTENT_URI,
                                        new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                                        ContactsContract.Data._ID + "=?",
                                        new String[] { photoId },
                                        null);
                        
                        if (photoCursor.moveToFirst()) {
                            try {
                                // A null blob makes bytes.length throw. The inner catch then skips
                                // this contact without counting it.
                                bytes = photoCursor.getBlob(photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                                
                                Bitmap avatar =
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                                                ThemeResources2.getInstance().getBitmapOptions(false));
                                avatarViewer.addBitmap(avatar);
                                
                                picsLoaded++;
                            } catch (Throwable e) {
                            }
                        }
                        
                        // Closing and nulling here means the finally block closes the cursor only
                        // when an exception skipped this step. The outer cursor uses the same
                        // pattern.
                        try { photoCursor.close(); } catch (Throwable e) {}
                        photoCursor = null;
                    } finally {
                        if (photoCursor != null) {
                            try {
                                photoCursor.close();
                            } catch (Throwable e) {
                            }
                            photoCursor = null;
                        }
                    }
                    
                    // picsLoaded grows even when the decode returned null, so the limit can be
                    // reached with fewer than 20 bitmaps added.
                    if (picsLoaded >= 20) break;
                    
                    cursor.moveToNext();
                }
            }

            try { cursor.close(); } catch (Throwable e) {}
            cursor = null;
            
            // Zeroes the first frame's elapsed time, so newly loaded avatars don't appear with a
            // jump.
            AvatarImageViewer.lastDrawTime = -1;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
                cursor = null;
            }
        }
    }

    /**
     * Loads again without clearing, so the new photos are appended to the ones already shown, then
     * repaints. Errors from either step are ignored.
     */
    public void refreshAvatars() {
        try {
            loadAvatars();
        } catch (Throwable t) {
        }

        try {
            avatarViewer.invalidate();
        } catch (Throwable e) {
        }
    }

    public AppCompatActivity getHostActivity() {
        // Null when the fragment is not attached to an activity.
        return (AppCompatActivity)getActivity();
    }

    public ActionBar getSupportActionBar() {
        return getHostActivity().getSupportActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActivityBaseStuff.setupToolbar(getActivity());

        // Disable the actionbar
        if (getSupportActionBar() != null) {
            // Clears every display option and the title, then hides the bar if it is showing, so
            // the welcome layout fills the screen.
            getSupportActionBar().setDisplayOptions(0);
            getSupportActionBar().setTitle(null);
            try
            {
                if (getSupportActionBar().isShowing())
                    getSupportActionBar().hide();
            }
            catch (Throwable t) { }
        }

        // Looks up views in this fragment's own layout from onCreateView: a Welcome screen that
        // replaces another is created while the outgoing one's views are still attached.
        avatarViewer = (AvatarImageViewer) getView().findViewById(ResourceIds2.welcomeAvatarViewer);

        TextView tv = (TextView) getView().findViewById(ResourceIds2.welcomeRegisterText);
        final String str_part1 = ThemeResources2.getInstance().getString2(ResourceIds4.welcomeText);
        final String str_part2 = ThemeResources2.getInstance().getString2(ResourceIds4.welcomeRegisterLink);
        // Spans in a TextView only receive clicks when LinkMovementMethod is set.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // BufferType.SPANNABLE makes getText() return a Spannable, which the cast below needs.
        tv.setText(str_part1 + "  " + str_part2, TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) tv.getText();
        ColorTintUtils.NoSelectionClickableSpan myClickableSpan = new ColorTintUtils.NoSelectionClickableSpan(mySpannable) {
            @Override
            public void onClick(View widget)
            {
                ActivityBaseStuff.registerTransition(RegisterScreenWizardMe.class,
                        new ActivityBaseStuff.ActivityTransition(AnimationResIds.enterAnimation, AnimationResIds.exitAnimation));
                ActivityQueue.showActivity(RegisterScreenWizardMe.class);
            }
        };
        // The span covers just part 2, after the two spaces. For example, part 1 of 10 chars and
        // part 2 of 8 give the range 12 to 20.
        mySpannable.setSpan(myClickableSpan, str_part1.length() + 2, str_part1.length()
                + 2 + str_part2.length(), 0);
        
        getView().findViewById(ResourceIds2.welcomeLoginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The transition is registered before the screen is shown, so the new screen uses
                // these animations.
                ActivityBaseStuff.registerTransition(ShortLoginScreen.class,
                        new ActivityBaseStuff.ActivityTransition(AnimationResIds.enterAnimation, AnimationResIds.exitAnimation));
                ActivityQueue.showActivity(ShortLoginScreen.class);
            }
        });

        try
        {
            loadAvatars();
        }
        catch (Throwable t)
        {
        }

        ActivityBaseStuff.stopAdSenseViews(getHostActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIds3.welcomeScreen, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        try
        {
            // Loads again on resume only when the viewer holds no avatars; any failure is ignored.
            if (avatarViewer.bitmaps.isEmpty()) loadAvatars();
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Puts a fixed key/value pair in first, so the saved bundle always holds at least one
        // entry of its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
