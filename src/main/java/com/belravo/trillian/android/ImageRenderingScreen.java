/*
 * Full-screen, swipeable image viewer. Callers pass items through the static showItems or
 * showPath, which store the list and a clamped start index before launching the activity. onCreate
 * finishes at once if that list is null or empty. The pager adapter builds a ZoomableImageView and
 * ViewHolder for each page and queues an ImageRenderTask on a shared four-thread executor, and
 * destroyItem drops the page's bitmap. onResume moves to the start index once.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;

import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class ImageRenderingScreen extends BaseActivity {
    /**
     * Static so showItems can hand the list to the activity it launches; the adapter reads this
     * field directly for count, items and positions.
     */
    private static Vector pendingItems = null;
    /**
     * Clamped into 0..size-1 by showItems and consumed on the first successful onResume.
     */
    private static int startIndex = 0;
    CustomViewPager viewPager;
    private boolean startIndexApplied = false;
    /**
     * Shared process-wide, so render tasks from every screen instance compete for the same four
     * threads.
     */
    ScheduledThreadPoolExecutor executor = RenderExecutor.getInstance();

    /**
     * The task starts before the view is attached; its results reach the view later through
     * viewPager.post.
     */
    private final ImageView createImageView(ImageItem item, ViewHolder holder) {
        ZoomableImageView view = new ZoomableImageView(this);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.executor.execute(new ImageRenderTask(this, item, view, holder));
        return view;
    }

    class ImagePagerAdapter extends PagerAdapter {
        ImagePagerAdapter() {
        }

        @Override
        public int getCount() {
            return ImageRenderingScreen.pendingItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageItem item;
            // Each page gets its own ViewHolder, reachable from the view through its tag, which
            // destroyItem and getItemPosition rely on.
            ViewHolder viewHolder = ImageRenderingScreen.this.new ViewHolder();
            item = (ImageItem) ImageRenderingScreen.pendingItems.elementAt(position);
            viewHolder.item = item;
            viewHolder.imageView = ImageRenderingScreen.this.createImageView(item, viewHolder);
            viewHolder.imageView.setTag(viewHolder);
            // -1 and -1 are MATCH_PARENT for width and height.
            container.addView(viewHolder.imageView, -1, -1);
            return viewHolder.imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the view itself as the page key, so a page matches only its
            // own view.
            return view.equals(obj);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            View view = (View) obj;
            container.removeView(view);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Only pages that recorded a bitmap are cleared; otherwise the removed view keeps
            // whatever drawable it shows.
            if (viewHolder.bitmap != null) {
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.bitmap = null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            ViewHolder viewHolder = (ViewHolder) ((View) object).getTag();
            // Items still in the list keep their index; -2 is PagerAdapter.POSITION_NONE, which
            // tells the pager to destroy and recreate the page.
            int i = ImageRenderingScreen.pendingItems.indexOf(viewHolder.item);
            if (i >= 0) {
                return i;
            }
            return -2;
        }
    }

    /**
     * path is read by ImageRenderTask for every item; holder, when set, supplies the image instead
     * of the view holder's own AvatarImageHolder.
     */
    public static class ImageItem {
        String path;
        AvatarImageHolder holder;
        String title;
    }

    private static final class RenderExecutor extends ScheduledThreadPoolExecutor {
        private static volatile RenderExecutor instance = null;

        private RenderExecutor() {
            // Four core threads; DiscardPolicy silently drops any task the executor rejects, such
            // as after shutdown.
            super(4, new ThreadPoolExecutor.DiscardPolicy());
        }

        public static RenderExecutor getInstance() {
            // Double-checked locking: volatile makes the instance written inside the lock visible
            // to this unlocked first check.
            if (instance == null) {
                synchronized (RenderExecutor.class) {
                    if (instance == null) {
                        instance = new RenderExecutor();
                    }
                }
            }
            return instance;
        }
    }

    class ViewHolder {
        ImageView imageView;
        Bitmap bitmap;
        ImageItem item;
        /**
         * Created fresh for each page and used only when the item brings no holder of its own.
         */
        AvatarImageHolder imageHolder = new AvatarImageHolder();
        // Set once the final drawable is shown, so a late preview does not replace it
        boolean fullImageShown = false;

        private ViewHolder() {
        }
    }

    /**
     * Wraps one path in a single-item list and opens it at index 0.
     */
    public static final void showPath(String path) {
        Vector items = new Vector();
        ImageItem item = new ImageItem();
        item.path = path;
        items.add(item);
        showItems(items, 0);
    }

    public static final void showItems(Vector items, int index) {
        pendingItems = items;
        // For example, index 5 with 3 items gives min(5, 2) = 2; an empty list gives min(0, -1) =
        // -1, which the next line raises to 0; a null list gives 0.
        startIndex = Math.min(Math.max(0, index), items != null ? items.size() - 1 : 0);
        startIndex = Math.max(startIndex, 0);
        ActivityQueue.showActivity(ImageRenderingScreen.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        int i = Build.VERSION.SDK_INT;
        // Black system bars for the full-screen viewer
        getWindow().setNavigationBarColor(ViewCompat.MEASURED_STATE_MASK);
        getWindow().setStatusBarColor(ViewCompat.MEASURED_STATE_MASK);
        if (i >= 26) {
            View decorView = getWindow().getDecorView();
            // Clearing the light-bar flags keeps the bar icons light against the black bars; the
            // navigation-bar flag exists from API 26.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        }
        if (i >= 28) {
            // The divider color setter exists from API 28 only.
            getWindow().setNavigationBarDividerColor(ViewCompat.MEASURED_STATE_MASK);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(LayoutIds.IMAGE_SCREEN);
        // Replaces all earlier visibility flags, including FULLSCREEN and the cleared light-bar
        // bits, with a stable full-screen layout, so content draws behind the translucent status
        // bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // With nothing to show, the activity closes before any pager or adapter is created.
        if (pendingItems == null || pendingItems.isEmpty()) {
            finish();
            return;
        }
        this.viewPager = (CustomViewPager) findViewById(ViewIds.pager);
        this.viewPager.setAdapter(new ImagePagerAdapter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pager interception stays switched off while paused and is turned back on in onResume.
        this.viewPager.setInterceptDisabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.viewPager.setInterceptDisabled(false);
        this.viewPager.setMeasureEnabled(true);
        if (!this.startIndexApplied) {
            try {
                // Applied on the first resume only, so returning to the screen keeps the current page.
                this.viewPager.setCurrentItem(startIndex);
                this.startIndexApplied = true;
            } catch (Throwable th) {
                // On failure startIndexApplied stays false, so the next resume tries again.
                Log.w("ImageRenderingScreen", "setCurrentItem failed", th);
            }
        }
    }
}
