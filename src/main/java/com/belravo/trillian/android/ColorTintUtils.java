/*
 * Builds theme-aware ColorStateLists and applies them to checkboxes, radio buttons, edit texts,
 * links and the status bar, reading dark or light mode and the accent color from the
 * ThemeResources2 singleton at each call. Lists are built fresh each time, so a view keeps its old
 * colors after a theme change until a tint method is called on it again. A clickable span clears
 * the text selection and background highlight whenever it is drawn. A drawable decodes a resource
 * bitmap, shifts its hue, saturation and value from a reference color toward the target color, and
 * caches the result per resource id in a static table shared by all instances. It then forwards
 * drawing and sizing to a nine-patch or bitmap drawable wrapping that cached bitmap.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;
import java.util.Hashtable;

public abstract class ColorTintUtils {
	/**
	 * Sets the status bar fully transparent only when the theme is light and the activity is an
	 * InitialAppLoadingScreen. The TrillianAPI login state is checked, but both outcomes set the
	 * same color. Any exception is swallowed, so callers never see a failure and the status bar is
	 * simply left as it was.
	 */
	public static void updateStatusBarColor(Activity activity) {
		try
		{
			//Only update for light themes
			if (!ThemeResources2.getInstance().isDarkTheme())
			{
				if (activity instanceof InitialAppLoadingScreen)
				{
					if (TrillianAPI.GetInstance().IsAstraLoggedIn())
					{
						if (!ThemeResources2.getInstance().isDarkTheme())
						{
							//Make status bar transparent
							activity.getWindow().setStatusBarColor(0x00000000);
						}
					}
					else
					{
						if (!ThemeResources2.getInstance().isDarkTheme())
						{
							//Make status bar transparent
							activity.getWindow().setStatusBarColor(0x00000000);
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

    /**
     * Uses the check list built from the current theme, so unchecked and disabled boxes take the
     * theme's white or black alpha levels and checked boxes take the accent.
     */
    public static void applyCheckBoxTint(AppCompatCheckBox cb)
    {
        cb.setSupportButtonTintList(createCheckTintList());
    }

    /**
     * Tints the field in four steps: the ViewCompat background tint, the AppCompat support tint
     * when available, the cursor via reflection, and finally replacing the background with a
     * wrapped, tinted copy. A null background makes tintDrawable return null, so the last step
     * then sets a null background.
     */
    public static void applyEditTextTint(EditText et)
    {
        /***** TINT CONTROLS *****/
        //Apply tints
        ViewCompat.setBackgroundTintList(et, createFocusTintList());

        if (et instanceof AppCompatEditText)
        {
            //Apply tints
            ((AppCompatEditText)et).setSupportBackgroundTintList(createFocusTintList());
        }

        //Apply the cursor tint
        ColorTintUtils.setCursorColor(et, ThemeResources2.getInstance().getAccentColor());

        //Apply tint to background drawable as well
        et.setBackground(ColorTintUtils.tintDrawable(et.getBackground(), ColorTintUtils.createFocusTintList()));
    }

    public static void applyRadioTint(AppCompatRadioButton cb)
    {
        cb.setSupportButtonTintList(createCheckTintList());
    }

    /**
     * Returns null when either argument is null, rather than the untouched drawable. The bounds
     * are read before wrapping and set on the result, so the returned drawable covers the same
     * rectangle as the one passed in.
     */
    public static Drawable tintDrawable(Drawable dr, ColorStateList tintList)
    {
        if (!(dr == null || tintList == null))
        {
            Rect b = dr.getBounds();
            dr = DrawableCompat.wrap(dr);
            dr.setBounds(b);
            DrawableCompat.setTintList(dr, tintList);
            return dr;
        }
        return null;
    }

    /**
     * ColorStateList uses the first state set that matches, so order matters: checked and enabled
     * gives the accent, enabled alone gives an unchecked color, and the empty set catches
     * everything left, which is the disabled case. In the dark theme, alpha 0xb3 is about 70%
     * white and 0x4c about 30% white. In the light theme, 0x8a is about 54% black and 0x42 about
     * 26% black.
     */
    public static ColorStateList createCheckTintList()
    {
        if (ThemeResources2.getInstance().isDarkTheme())
        {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
                    new int[] { android.R.attr.state_enabled },  // enabled
                    new int[] {}  // disabled
            };

            int[] colors = new int[] {
                    ThemeResources2.getInstance().getAccentColor(),
                    0xb3ffffff,
                    0x4cffffff
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            return clsl;
        }
        else
        {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
                    new int[] { android.R.attr.state_enabled },  // enabled
                    new int[] {}  // disabled
            };

            int[] colors = new int[] {
                    ThemeResources2.getInstance().getAccentColor(),
                    0x8a000000,
                    0x42000000
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            return clsl;
        }
    }

    /**
     * A negated attribute matches only when that state is absent. A focused, enabled field gets
     * the accent color. An unfocused, enabled field gets 70% white in the dark theme or an opaque
     * light grey in the light one. A disabled field gets 30% white or about 18% black.
     */
    public static ColorStateList createFocusTintList()
    {
        if (ThemeResources2.getInstance().isDarkTheme())
        {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_focused, android.R.attr.state_enabled}, // focused
                    new int[] { -android.R.attr.state_focused, android.R.attr.state_enabled }, // not focused
                    new int[] { -android.R.attr.state_enabled },  // disabled
                    new int[] {}  // default
            };

            int[] colors = new int[] {
                    ThemeResources2.getInstance().getAccentColor(),
                    0xb3ffffff,
                    0x4cffffff,
                    ThemeResources2.getInstance().getAccentColor()
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            return clsl;
        }
        else
        {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_focused, android.R.attr.state_enabled}, // focused
                    new int[] { -android.R.attr.state_focused, android.R.attr.state_enabled }, // not focused
                    new int[] { -android.R.attr.state_enabled },  // disabled
                    new int[] {}  // default
            };

            int[] colors = new int[] {
                    ThemeResources2.getInstance().getAccentColor(),
                    0xffd2d2d2,
                    0x2d000000,
                    ThemeResources2.getInstance().getAccentColor()
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            return clsl;
        }
    }

    /**
     * Keeps the RGB of the color and replaces only its alpha for the pressed and disabled states.
     * For example, 0xff2196f3 gives 0xb02196f3 when pressed and 0x702196f3 when disabled, and
     * stays 0xff2196f3 when merely enabled. The pressed entry must come before the plain enabled
     * entry, because the enabled entry alone would also match a pressed view.
     */
    public static ColorStateList createPressedTintList(int color)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed}, // pressed
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] {}  // disabled
        };

        int[] colors = new int[] {
                0xb0000000 | (0xffffff & color),
                color,
                0x70000000 | (0xffffff & color)
        };

        ColorStateList clsl = new ColorStateList(states, colors);
        return clsl;
    }

    /**
     * The selected entry is listed first, so a selected, enabled view shows selectedColor even
     * while pressed. The other three entries follow the same alpha rules as createPressedTintList.
     */
    public static ColorStateList createSelectedPressedTintList(int color, int selectedColor)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled, android.R.attr.state_selected},
                new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed}, // pressed
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] {}  // disabled
        };

        int[] colors = new int[] {
                selectedColor,
                0xb0000000 | (0xffffff & color),
                color,
                0x70000000 | (0xffffff & color)
        };

        ColorStateList clsl = new ColorStateList(states, colors);
        return clsl;
    }

    /**
     * One empty state set matches every state, so the color applies unchanged whatever the view's
     * state.
     */
    public static ColorStateList createSolidTintList(int color)
    {
        int[][] states = new int[][] {
                new int[] {}  // default
        };

        int[] colors = new int[] {
                color
        };

        ColorStateList clsl = new ColorStateList(states, colors);
        return clsl;
    }

    /**
     * A selected view gets the accent color, and any other view gets the theme's COLOR_SELECTED
     * color.
     */
    public static ColorStateList createSelectedTintList()
    {
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {}  // default
        };

        int[] colors = new int[] {
                ThemeResources2.getInstance().getAccentColor(),
                ThemeResources2.getInstance().getColor2(ColorIds.COLOR_SELECTED)
        };

        ColorStateList clsl = new ColorStateList(states, colors);
        return clsl;
    }

    /**
     * Uses a single state-independent color: the dark link color in the dark theme and the light
     * link color otherwise.
     */
    public static ColorStateList createDefaultTintList()
    {
        if (ThemeResources2.getInstance().isDarkTheme())
        {
            int[][] states = new int[][] {
                    new int[] {}  // default
            };

            int[] colors = new int[] {
                    ThemeResources2.getInstance().getColor2(ColorIds.COLOR_DARK_LINK)
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            return clsl;
        }
        else
        {
            int[][] states = new int[][] {
                    new int[] {}  // default
            };

            int[] colors = new int[] {
                    ThemeResources2.getInstance().getColor2(ColorIds.COLOR_LIGHT_LINK)
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            return clsl;
        }
    }

    public static void noOp()
    {
    }

    /**
     * Reads TextView's private cursor resource id and its Editor object through reflection. It
     * loads that drawable twice, recolors both copies with SRC_IN so the cursor shape keeps its
     * alpha but takes the given color, and stores the pair in the editor's mCursorDrawable field.
     * Any failure, such as a field missing on the running platform, is swallowed. Because the
     * field is only written at the end, the cursor then stays unchanged.
     */
    public static void setCursorColor(EditText editText, int color)
    {
        try
        {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            if (f != null)
            {
                f.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                int cursorResId = f.getInt(editText);

                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(editText);

                Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);

                drawables[0] = editText.getContext().getResources().getDrawable(cursorResId);
                drawables[1] = editText.getContext().getResources().getDrawable(cursorResId);
                drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                cursorDrawableField.set(editor, drawables);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Does nothing in the dark theme. In the light theme, pressed links get the accent at alpha
     * 0x80, about 50%, and other links get the opaque accent. For example, accent 0xff3366cc gives
     * 0x803366cc when pressed.
     */
    public static void applyLinkTint(TextView textView)
    {
        if (!ThemeResources2.getInstance().isDarkTheme())
        {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed}, // pressed
                    new int[] { }, // default
            };

            int[] colors = new int[] {
                    0x80000000 | (ThemeResources2.getInstance().getAccentColor() & 0xffffff),
                    ThemeResources2.getInstance().getAccentColor()
            };

            ColorStateList clsl = new ColorStateList(states, colors);
            textView.setLinkTextColor(clsl);
            textView.setLinksClickable(true);
        }
    }

    /**
     * Subclasses supply onClick. Every time the span's draw state is updated, any selection in the
     * stored text is removed, so tapping a link leaves no selection behind. A null text skips only
     * that removal.
     */
    public static abstract class NoSelectionClickableSpan extends ClickableSpan
    {
        Spannable text;

        public NoSelectionClickableSpan(Spannable text)
        {
            this.text = text;
        }
        /* (non-Javadoc)
         * @see android.text.style.CharacterStyle#updateDrawState(android.text.TextPaint)
         */
        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            if (this.text != null)
            {
                Selection.removeSelection(text);
            }
            // A zero background color is fully transparent, so the span paints no highlight behind
            // the link text.
            ds.bgColor = 0;
        }
    }

    /**
     * Extends ColorDrawable but overrides drawing and sizing to forward to the inner drawable. If
     * loading throws in the constructor, the error is swallowed and the inner drawable stays null:
     * draw then paints nothing and all size getters return 0.
     */
    public static class TintedNinePatchDrawable extends ColorDrawable
    {
        private int resId;
        private Drawable drawable;

        /**
         * Static, so one entry per resource id is shared by every instance in the process. The int
         * ids are autoboxed to Integer on both get and put, so the keys match.
         */
        private static Hashtable bitmapCache = new Hashtable();
        /**
         * Records the theme mode and target color the bitmap was built for, so a later load can
         * tell whether it must rebuild. It also keeps the nine-patch chunk needed to reconstruct
         * the drawable.
         */
        private class CachedTint
        {
            Bitmap bitmap;
            boolean hasNinePatch;
            byte[] ninePatchChunk;
            int tintColor;
            boolean themeDark;
        }

        /**
         * Reference color whose hue, saturation and value are mapped onto the target. Zero means
         * the theme's nine-patch default color is used instead.
         */
        private int tintColor;
        private boolean hueLimited;
        /**
         * When nonzero, this replaces the accent color as the target the bitmap is tinted toward.
         */
        private int overrideColor = 0;

        public TintedNinePatchDrawable(int drawableId, int tintColor, boolean hueLimited)
        {
            this.tintColor = tintColor;
            this.hueLimited = hueLimited;
            try
            {
                loadTintedDrawable(drawableId);
            }
            catch (Throwable t)
            {
            }
        }

        private void loadTintedDrawable(int drawableId)
        {
            resId = drawableId;

            // The target color, compared against the cached one to decide whether to rebuild.
            int t = overrideColor == 0 ? ThemeResources2.getInstance().getAccentColor() : overrideColor;

            CachedTint cache = (CachedTint)bitmapCache.get(resId);
            // A new entry records the current theme and color, but its bitmap is still null, so
            // the rebuild below always runs for it.
            if (cache == null)
            {
                cache = new CachedTint();
                cache.themeDark = ThemeResources2.getInstance().isDarkTheme();
                cache.tintColor = t;
                bitmapCache.put(resId, cache);
            }

            // Rebuild when there is no bitmap yet, when dark or light theme changed, or when the
            // target color changed. The old bitmap is not recycled, since live drawables may still draw it.
            if ((cache.bitmap == null) || (cache.themeDark != ThemeResources2.getInstance().isDarkTheme()) ||
                    (cache.tintColor != t))
            {
                if (cache.bitmap != null)
                {
                    cache.bitmap = null;
                }

                cache.themeDark = ThemeResources2.getInstance().isDarkTheme();
                cache.tintColor = t;

                // Decoded with the theme's bitmap options. The chunk is kept in the cache whether
                // or not it is a nine-patch.
                Bitmap bitmap = BitmapFactory.decodeResource(TrillianApplication.getInstance().getResources(), drawableId,
                        ThemeResources2.getInstance().getBitmapOptions(true));

                //Get 9-patch
                byte[] ninePatchChunk = bitmap.getNinePatchChunk();

                //Sanity
                int refColor = tintColor;
                // A zero reference falls back to the theme's dark or light nine-patch color.
                if (refColor == 0)
                {
                    if (ThemeResources2.getInstance().isDarkTheme())
                    {
                        refColor = ThemeResources2.getInstance().getColor2(ColorIds.COLOR_NINEPATCH_DARK);
                    }
                    else
                    {
                        refColor = ThemeResources2.getInstance().getColor2(ColorIds.COLOR_NINEPATCH_LIGHT);
                    }
                }

                //Have 9-patch?
                if (NinePatch.isNinePatchChunk(ninePatchChunk))
                {
                    //Create a copy of the bitmap with the tint applied
                    Bitmap recoloredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // The copy is a mutable ARGB_8888 bitmap because setPixel needs a mutable
                    // bitmap. The decoded original is recycled once it has been copied.
                    applyHueTint(recoloredBitmap, refColor, cache.tintColor, hueLimited);

                    //Save
                    cache.bitmap = recoloredBitmap;
                    cache.hasNinePatch = true;
                    cache.ninePatchChunk = ninePatchChunk;
                    bitmap.recycle();
                }
                else
                {
                    //Create a copy of the bitmap with the tint applied
                    Bitmap recoloredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    applyHueTint(recoloredBitmap, refColor, cache.tintColor, hueLimited);

                    //Save
                    cache.bitmap = recoloredBitmap;
                    cache.hasNinePatch = false;
                    cache.ninePatchChunk = ninePatchChunk;
                    bitmap.recycle();
                }
            }

            // Runs on every load, cache hit or not, so each instance gets its own drawable object
            // wrapping the shared cached bitmap.
            if (cache.hasNinePatch)
            {
                //Reconstruct 9-patch
                drawable = new NinePatchDrawable(TrillianApplication.getInstance().getResources(), new NinePatch(cache.bitmap, cache.ninePatchChunk, null));
            }
            else
            {
                drawable = new BitmapDrawable(TrillianApplication.getInstance().getResources(), cache.bitmap);
            }
        }

        /**
         * Converts the reference and target colors to HSV, ignoring their alpha. For each pixel,
         * it keeps the alpha, shifts the hue by the target-minus-reference difference, and scales
         * saturation and value by the target-to-reference ratio. When satLimited is true, only
         * pixels within 6 degrees of the reference hue change. Example: reference (200°, 0.8,
         * 0.9), target (10°, 0.4, 0.9), pixel (205°, 0.6, 0.5) becomes (15°, 0.3, 0.5).
         */
        private void applyHueTint(Bitmap bitmap, int referenceColor, int toColor, boolean satLimited)
        {
            float[] refHsv = new float[3];
            float[] toHsv = new float[3];
            float[] curHsv = new float[3];

            Color.RGBToHSV((referenceColor & 0x00ff0000) >> 16, (referenceColor & 0x0000ff00) >> 8, referenceColor & 0x000000ff, refHsv);
            Color.RGBToHSV((toColor & 0x00ff0000) >> 16, (toColor & 0x0000ff00) >> 8, toColor & 0x000000ff, toHsv);

            for (int pixels = 0; pixels < bitmap.getWidth(); pixels++)
            {
                for (int pixely = 0; pixely < bitmap.getHeight(); pixely++)
                {
                    //Get pixel
                    int color = bitmap.getPixel(pixels, pixely);

                    //Save alpha
                    int alpha = color & 0xff000000;

                    //Get HSV
                    Color.RGBToHSV((color & 0x00ff0000) >> 16, (color & 0x0000ff00) >> 8, color & 0x000000ff, curHsv);

                    //Apply only if close enough
                    if (!satLimited || (Math.abs(curHsv[0] - refHsv[0]) <= 6))
                    {
                        //Recolor hue
                        float hue = curHsv[0];
                        // Example: pixel 350, reference 200, target 300 gives 450, which the
                        // modulo turns into 90. The clamp then keeps the result within 0 to 359.
                        hue = hue - refHsv[0] + toHsv[0];
                        hue = hue % 360f;
                        hue = Math.max(0, Math.min(359, hue));
                        curHsv[0] = hue;

                        //Recolor saturation
                        float s = curHsv[1];
                        // Example: pixel saturation 0.9 with target 0.6 and reference 0.4 gives
                        // 1.35, which the clamp cuts to 1.
                        s = s * toHsv[1] / refHsv[1];
                        s = Math.max(0f, Math.min(1f, s));
                        curHsv[1] = s;

                        float value = curHsv[2];
                        value = value * toHsv[2] / refHsv[2];
                        value = Math.max(0f, Math.min(1f, value));
                        curHsv[2] = value;

                        //Write pixel back
                        bitmap.setPixel(pixels, pixely, alpha | (Color.HSVToColor(curHsv) & 0x00ffffff));
                    }
                    else
                    {
                        //Keep pixel unchanged
                        bitmap.setPixel(pixels, pixely, color);
                    }
                }
            }
        }

        /**
         * Copies this drawable's bounds to the inner drawable on every draw, so it follows any
         * resize. Draw errors are swallowed.
         */
        @Override
        public void draw(Canvas canvas)
        {
            try
            {
                if (drawable != null)
                {
                    drawable.setBounds(getBounds());
                    drawable.draw(canvas);
                }
            }
            catch (Throwable t)
            {
            }
        }

        /**
         * All four size getters report the inner drawable's values, or 0 when loading failed.
         */
        @Override
        public int getIntrinsicHeight()
        {
            if (drawable != null)
            {
                return drawable.getIntrinsicHeight();
            }
            return 0;
        }

        @Override
        public int getIntrinsicWidth()
        {
            if (drawable != null)
            {
                return drawable.getIntrinsicWidth();
            }
            return 0;
        }

        @Override
        public int getMinimumHeight()
        {
            if (drawable != null)
            {
                return drawable.getMinimumHeight();
            }
            return 0;
        }

        @Override
        public int getMinimumWidth()
        {
            if (drawable != null)
            {
                return drawable.getMinimumWidth();
            }
            return 0;
        }
    }
}
