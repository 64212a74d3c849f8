/*
 * Themes Android widgets and drawables at runtime, using the accent colour and light/dark flag
 * that ResourcesStuff.GetInstance() reports. The ApplyTheme_* methods build ColorStateList tints
 * from the GetTintColorStateListFor* factories and apply them through AppCompat and DrawableCompat
 * tint APIs, and FixDrawableTintToTheme wraps drawables for tinting. The edit-box cursor is
 * recoloured by reflection into private TextView state. ClickableSpanThemed draws link spans
 * without a selection or background highlight. BitmapDrawableThemed decodes a bitmap resource,
 * recolours its pixels from one accent colour to another, and keeps the result in a static cache
 * keyed by resource id.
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
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class ThemeUI
{
	public static void PreloadThemeResources()
	{
	}
	
	/**
	 * Tints the underline twice, through ViewCompat and, for AppCompat views, the support tint
	 * API. It then recolours the cursor, rewraps the current background with the same tint list
	 * and sets it back. A null background stays null, because FixDrawableTintToTheme returns null
	 * for it. API 16 and later use setBackground; older levels use the older
	 * setBackgroundDrawable.
	 */
	public static void ApplyTheme_EditText(EditText editText)
	{
		ViewCompat.setBackgroundTintList(editText, GetTintColorStateListForEditBox());
	        if(editText instanceof AppCompatEditText)
	        	((AppCompatEditText)editText).setSupportBackgroundTintList(GetTintColorStateListForEditBox());
	        
	        SetEditBoxCursorDrawableColor(editText, ResourcesStuff.GetInstance().GetThemeAccentColor());
	    
	    Drawable background = editText.getBackground();
	    background = FixDrawableTintToTheme(background, GetTintColorStateListForEditBox());
	    if (Build.VERSION.SDK_INT >= 16)
	    	editText.setBackground(background);
	    else
	    	editText.setBackgroundDrawable(background);
	}
	
	/**
	 * Only a text colour equal to the material default accent is replaced, so colours set on
	 * purpose in layouts are kept.
	 */
	public static void ApplyTheme_TextView(AppCompatTextView textView)
	{
		if (ResourcesStuff.GetInstance().IsMaterialThemeDefaultAccentColor(textView.getCurrentTextColor()))
	    		textView.setTextColor(ResourcesStuff.GetInstance().GetThemeAccentColor());
	}
	
	public static void ApplyTheme_Button(AppCompatButton button)
	{
		// The text colour is replaced only while it is still the material default accent. Enabled
		// buttons get the theme accent. Every other state falls through to the empty state set,
		// which takes one of two fixed colours chosen by IsThemeBlack.
		if (ResourcesStuff.GetInstance().IsMaterialThemeDefaultAccentColor(button.getCurrentTextColor()))
		{
			int[][] states = new int[][] {
			    new int[] { android.R.attr.state_enabled}, // enabled
			    new int[] { }
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
				(ResourcesStuff.GetInstance().IsThemeBlack() ? 922746879 : 603979776),
			};
			
			ColorStateList colorStateList = new ColorStateList(states, colors);
			button.setTextColor(colorStateList);
		}
	}
	
	/**
	 * Unlike ApplyTheme_EditText, this sets only the background tint and the cursor colour and
	 * leaves the background drawable itself unchanged.
	 */
	public static void ApplyTheme_AutoCompleteTextView(AppCompatAutoCompleteTextView autoCompleteTextView)
	{
		ViewCompat.setBackgroundTintList(autoCompleteTextView, GetTintColorStateListForEditBox());
	        SetEditBoxCursorDrawableColor(autoCompleteTextView, ResourcesStuff.GetInstance().GetThemeAccentColor());
	}
	
	public static void ApplyTheme_CheckBox(AppCompatCheckBox checkBox)
	{
		checkBox.setSupportButtonTintList(GetTintColorStateListForCheckRadioButtons());
	}
	
	public static void ApplyTheme_RadioButton(AppCompatRadioButton radioButton)
	{
		radioButton.setSupportButtonTintList(GetTintColorStateListForCheckRadioButtons());
	}
	
	/**
	 * Tints all four compound drawables and the check mark with the check/radio tint list. Null
	 * entries stay null because FixDrawableTintToTheme returns null for them. On API 16 and later
	 * the existing check-mark drawable is rewrapped. Below 16, a default check mark is installed
	 * only when there is no left or right compound drawable.
	 */
	public static void ApplyTheme_CheckedTextView(AppCompatCheckedTextView checkedTextView)
	{	    
	    // Used only on the pre-16 path. A parent ListView whose choice mode is anything but single
	    // choice selects the checkbox drawable; otherwise the radio drawable is used.
	    boolean isPartOfListView = false;
	    if (Build.VERSION.SDK_INT >= 11)
	    {
	        if (checkedTextView.getParent() != null && checkedTextView.getParent() instanceof ListView)
	        {
	            ListView listView = (ListView)checkedTextView.getParent();
	            if (listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE)
	            	isPartOfListView = true;
	        }
	    }
	    
	    // getCompoundDrawables returns the left, top, right and bottom drawables in that order, so
	    // indices 0 and 2 are the side slots tested further down.
	    Drawable[] compoundDrawables = checkedTextView.getCompoundDrawables();
	    compoundDrawables[0] = FixDrawableTintToTheme(compoundDrawables[0], GetTintColorStateListForCheckRadioButtons());
	    compoundDrawables[1] = FixDrawableTintToTheme(compoundDrawables[1], GetTintColorStateListForCheckRadioButtons());
	    compoundDrawables[2] = FixDrawableTintToTheme(compoundDrawables[2], GetTintColorStateListForCheckRadioButtons());
	    compoundDrawables[3] = FixDrawableTintToTheme(compoundDrawables[3], GetTintColorStateListForCheckRadioButtons());
	    checkedTextView.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);

	    if (Build.VERSION.SDK_INT >= 16)
	    {
	        checkedTextView.setCheckMarkDrawable(FixDrawableTintToTheme(checkedTextView.getCheckMarkDrawable(), GetTintColorStateListForCheckRadioButtons()));
	    }
	    else
	    {
	        if (compoundDrawables[0] == null && compoundDrawables[2] == null)
	        {
	            Drawable defaultDrawable = ResourcesStuff.GetInstance().GetDrawable(isPartOfListView ? R.drawable.abc_btn_check_material : R.drawable.abc_btn_radio_material);
	            ColorStateList colorStateList;
	            // Checked items take the accent. In any other state the first entry does not
	            // match, so the empty state set supplies a colour fixed per theme.
	            if (ResourcesStuff.GetInstance().IsThemeBlack())
	            {
	            	int[][] states = new int[][] {
				    new int[] { android.R.attr.state_checked}, // checked
				    new int[] { }
				  };
				
				int[] colors = new int[]
				{
					ResourcesStuff.GetInstance().GetThemeAccentColor(),
					0xB3FFFFFF,
				};
				
				colorStateList = new ColorStateList(states, colors);
	            }
	            else
	            {
	            	int[][] states = new int[][] {
				    new int[] { android.R.attr.state_checked}, // checked
				    new int[] { }
				  };
				
				int[] colors = new int[]
				{
					ResourcesStuff.GetInstance().GetThemeAccentColor(),
					0x8A000000,
				};
				
				colorStateList = new ColorStateList(states, colors);
	            }

	            defaultDrawable = FixDrawableTintToTheme(defaultDrawable, colorStateList);
	            if (defaultDrawable != null)
	                checkedTextView.setCheckMarkDrawable(defaultDrawable);
	        }
	    }

	    // Flipping the checked state on old API levels makes the view refresh its drawable state,
	    // so the newly set tinted drawables show the current colours straight away.
	    if (Build.VERSION.SDK_INT <= 17)
	    {
	        // Toggle the checked state twice so it ends up unchanged
	        checkedTextView.setChecked(!checkedTextView.isChecked());
	        checkedTextView.setChecked(!checkedTextView.isChecked());
	    }
	}
	
	
	
	// mCursorDrawableRes / TextView
	public static void SetEditBoxCursorDrawableColor(EditText formElement, int colorToSetTo)
	{
		// Reads the private cursor resource id from TextView, reaches the private editor object,
		// and replaces its cursor drawable array. Any reflection or resource failure is caught,
		// and the cursor is then left as it was.
		try
        {
            Field cursorResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            if (cursorResField == null)
                return;

            cursorResField.setAccessible(true);
            int cursorHandle = cursorResField.getInt(formElement);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(formElement);
            final Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorDrawableField.setAccessible(true);
            // Two separately loaded copies of the same resource are built so that each array slot
            // holds its own drawable and colour filter.
            Drawable[] cursors = new Drawable[] 
            {
                formElement.getContext().getResources().getDrawable(cursorHandle),
		formElement.getContext().getResources().getDrawable(cursorHandle)
            };
            // SRC_IN keeps the cursor's alpha shape and replaces its colour with colorToSetTo.
            cursors[0].setColorFilter(colorToSetTo, PorterDuff.Mode.SRC_IN);
            cursors[1].setColorFilter(colorToSetTo, PorterDuff.Mode.SRC_IN);
            cursorDrawableField.set(editor, cursors);
        }
        catch (Throwable t)
        {
        }
	}
	
	/**
	 * Returns null when either argument is null, so callers can pass possibly missing drawables
	 * straight through. DrawableCompat.wrap may return a different object, so the original bounds
	 * are read first and copied onto the wrapper before the tint list is set.
	 */
	public static Drawable FixDrawableTintToTheme(Drawable d, ColorStateList color)
    {
        if (d != null && color != null)
        {
            Rect origBounds = d.getBounds();
            d = DrawableCompat.wrap(d);
            d.setBounds(origBounds);
            DrawableCompat.setTintList(d, color);
            return d;
        }
        return null;
    }
	
	/**
	 * Collapses the first layer of a layered spinner background to zero height. setLayerHeight
	 * exists only from API 23, so on older levels, or for backgrounds that are not a
	 * LayerDrawable, nothing changes.
	 */
	public static void RemoveSpinnerBottomLine(Spinner originalSpinner)
	{
		if (originalSpinner.getBackground() instanceof LayerDrawable)
		{
			LayerDrawable layerDrawable = (LayerDrawable)originalSpinner.getBackground();
			if (Build.VERSION.SDK_INT >= 23 && layerDrawable.getNumberOfLayers() > 0)
				layerDrawable.setLayerHeight(0, 0);
		}
	}
	
	/**
	 * Each branch has a single empty state set, which matches every state, so the ripple is one
	 * grey: grey 800 on the black theme and grey 200 otherwise.
	 */
	public static ColorStateList GetTintColorStateListForTabRipple()
	{
		if (ResourcesStuff.GetInstance().IsThemeBlack())
		{
			int[][] states = new int[][] {
			    new int[] { }
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetColor(R.color.md_grey_800),
			};
			
			return new ColorStateList(states, colors);
		}
		else
		{
			int[][] states = new int[][] {
			    new int[] { },
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetColor(R.color.md_grey_200),
			};
			
			return new ColorStateList(states, colors);
		}
	}
	
	/**
	 * ColorStateList takes the first entry whose states all match. A selected tab therefore gets
	 * the accent, and every other state falls through to grey 500.
	 */
	public static ColorStateList GetTintColorStateListForTabIcon()
	{
		int[][] states = new int[][] {
		    new int[] { android.R.attr.state_selected}, // selected
		    new int[] {}, // default
		    
		  };
		
		int[] colors = new int[]
		{
			ResourcesStuff.GetInstance().GetThemeAccentColor(),
			ResourcesStuff.GetInstance().GetColor(R.color.md_grey_500),
		};
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * Keeps the RGB of main and swaps only its alpha byte. For main 0xFF3366CC, pressed and
	 * enabled gives 0xB03366CC, enabled gives 0xFF3366CC, and disabled falls through to
	 * 0x703366CC.
	 */
	public static ColorStateList GetTintColorStateListForImageButton(int main)
	{
		int[][] states = new int[][] {
		    new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed}, // enabled
		    new int[] { android.R.attr.state_enabled}, // enabled
		    new int[] { }, // disabled
		  };
		
		int[] colors = new int[]
		{
			0xB0000000 | (main & 0x00FFFFFF),
			main,
			0x70000000 | (main & 0x00FFFFFF),
		};
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * The selected entry comes before the pressed one, so a view that is selected and pressed
	 * shows mainSelected. Only enabled views reach mainSelected; a disabled selected view falls
	 * through to the faded main.
	 */
	public static ColorStateList GetTintColorStateListForImageButton(int main, int mainSelected)
	{
		int[][] states = new int[][] {
		    new int[] { android.R.attr.state_enabled, android.R.attr.state_selected}, // enabled
		    new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed}, // enabled
		    new int[] { android.R.attr.state_enabled}, // enabled
		    new int[] { }, // disabled
		  };
		
		int[] colors = new int[]
		{
			mainSelected,
			0xB0000000 | (main & 0x00FFFFFF),
			main,
			0x70000000 | (main & 0x00FFFFFF),
		};
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * A single empty state set makes main apply in every state.
	 */
	public static ColorStateList GetTintColorStateListForMainColor(int main)
	{
		int[][] states = new int[][] {
		    new int[] {},
		  };
		
		int[] colors = new int[]
		{
			main,
		};
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * A minus sign on an attribute means that state must be absent. An enabled field is accent
	 * while focused and a fixed neutral colour otherwise, and a disabled field takes the third
	 * entry. These three entries cover every combination, so the trailing accent entry is only a
	 * fallback.
	 */
	public static ColorStateList GetTintColorStateListForEditBox()
	{
		if (ResourcesStuff.GetInstance().IsThemeBlack())
		{
			int[][] states = new int[][] {
			    new int[] { android.R.attr.state_focused, android.R.attr.state_enabled}, // focused
			    new int[] { -android.R.attr.state_focused, android.R.attr.state_enabled}, // enabled
			    new int[] { -android.R.attr.state_enabled}, // disabled
			    new int[] { }, // default
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
				0xB3FFFFFF,
				0x4CFFFFFF,
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
			};
			
			return new ColorStateList(states, colors);
		}
		else
		{
			int[][] states = new int[][] {
			    new int[] { android.R.attr.state_focused, android.R.attr.state_enabled}, // focused
			    new int[] { -android.R.attr.state_focused, android.R.attr.state_enabled}, // enabled
			    new int[] { -android.R.attr.state_enabled}, // disabled
			    new int[] { }, // default
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
				0xFFD2D2D2,
				0x2D000000,
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
			};
			
			return new ColorStateList(states, colors);
		}
	}
	
	/**
	 * Checked and enabled gives the accent, and enabled alone gives a fixed neutral colour.
	 * Everything else, including a disabled checked control, falls through to the empty entry.
	 * Each branch supplies its own pair of neutral colours.
	 */
	public static ColorStateList GetTintColorStateListForCheckRadioButtons()
	{
		if (ResourcesStuff.GetInstance().IsThemeBlack())
		{
			int[][] states = new int[][] {
			    new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
			    new int[] { android.R.attr.state_enabled}, // enabled
			    new int[] { }, // disabled
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
				0xB3FFFFFF,
				0x4CFFFFFF,
			};
			
			return new ColorStateList(states, colors);
		}
		else
		{
			int[][] states = new int[][] {
			    new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
			    new int[] { android.R.attr.state_enabled}, // enabled
			    new int[] { }, // disabled
			  };
			
			int[] colors = new int[]
			{
				ResourcesStuff.GetInstance().GetThemeAccentColor(),
				0x8A000000,
				0x42000000,
			};
			
			return new ColorStateList(states, colors);
		}
	}
	
	/**
	 * Only light themes change the links; on the black theme both the link colour and link
	 * clickability are left as they were. For accent 0xFF2196F3, pressed links become 0x802196F3
	 * and other links show the full accent.
	 */
	public static void SetTextLinkColorThemed(TextView textView)
	{
		if (!ResourcesStuff.GetInstance().IsThemeBlack())
		{
			int[][] states = new int[][] {
							    new int[] { android.R.attr.state_pressed}, // pressed
							    new int[] { }, // default
							    
							  };
							
							int[] colors = new int[]
							{
								0x80000000 | (ResourcesStuff.GetInstance().GetThemeAccentColor() & 0x00FFFFFF),
								ResourcesStuff.GetInstance().GetThemeAccentColor(),
							};
							
							ColorStateList colorStateList = new ColorStateList(states, colors);
							textView.setLinkTextColor(colorStateList);
						        textView.setLinksClickable(true);
		}
	}
	
	/**
	 * Returns early on the black theme, and the catch swallows any failure. Only light themes on
	 * API 21 and later reach the loading-screen check. For that activity, both results of the
	 * login check set a fully transparent status bar.
	 */
	public static void ApplyThemeToAppBar(Activity appThemedActivity)
	{
		try
		{
			if (ResourcesStuff.GetInstance().IsThemeBlack())
				return;
			
			if (Build.VERSION.SDK_INT >= 21)
			{
				if (appThemedActivity instanceof InitialAppLoadingScreen)
				{
					if (TrillianAPI.GetInstance().IsAstraLoggedIn())
					{
						if (!ResourcesStuff.GetInstance().IsThemeBlack())
							appThemedActivity.getWindow().setStatusBarColor(0x00000000);
					}
					else
					{
						if (!ResourcesStuff.GetInstance().IsThemeBlack())
							appThemedActivity.getWindow().setStatusBarColor(0x00000000);
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}
    
    /**
     * The superclass applies the usual link colouring. This span also removes any text selection
     * in the spannable it was built with and clears the background colour, so a tapped link draws
     * no highlight.
     */
    static public class ClickableSpanThemed extends ClickableSpan
    {
        /**
         * May be null; updateDrawState then skips clearing the selection.
         */
        Spannable textSpannable_;

        public ClickableSpanThemed(Spannable textSpannable)
        {
            textSpannable_ = textSpannable;
        }

        @Override
        public void onClick(View widget)
        {
            
        }

        @Override
        public void updateDrawState(TextPaint textPaint)
        {
            super.updateDrawState(textPaint);
            
            if (textSpannable_ != null)
            {
                // Clearing the selection here runs on every redraw of the span.
                Selection.removeSelection(textSpannable_);
            }

            // A bgColor of 0 means no background is painted behind the span's text.
            textPaint.bgColor = 0;
        }
    }
    
    /**
     * Draws a recoloured bitmap or nine-patch while extending ColorDrawable. Sizing and drawing
     * delegate to source_. When loading fails the constructors swallow the error, source_ stays
     * null, all sizes report 0 and draw paints nothing.
     */
    public static class BitmapDrawableThemed extends ColorDrawable
    {
    	/**
    	 * The BitmapDrawable or NinePatchDrawable built by Init around the cached recoloured
    	 * bitmap.
    	 */
    	private Drawable source_;
    	
    	/**
    	 * Source colour to be replaced in the resource pixels. 0 makes Init pick a per-theme
    	 * colour from resources.
    	 */
    	private int accentColorInResources_ = 0x0;
    	/**
    	 * Target colour. 0 makes Init use the current theme accent.
    	 */
    	private int accentColorToUse_ = 0x0;
    	private int resId_;
    	/**
    	 * Passed to the HSV recolouring. When true, only pixels whose hue is within 6 degrees of
    	 * the source colour change; when false, every pixel is shifted.
    	 */
    	private boolean useStrictColorMatching_;
    	
    	/**
    	 * Shared by every instance and keyed only by resource id. Two instances with the same id
    	 * but a different source colour or strictness share whichever bitmap was built last for
    	 * the current theme and accent.
    	 */
    	private static Hashtable<Integer, BitmapDrawableThemed.ResourceElement> resourceElementsCache_ = new Hashtable<Integer, BitmapDrawableThemed.ResourceElement>();
    	
    	/**
    	 * One cache entry holding the recoloured bitmap, its nine-patch chunk, and the theme flag
    	 * and accent it was built for. Init compares those two values to decide whether the bitmap
    	 * can be reused.
    	 */
    	private class ResourceElement
    	{
    		Bitmap image_;
    		byte[] ninePatchChunk;
    		boolean isNinePatch;
    		int accentColor;
    		boolean isBlackTheme;
    	}
    	
    	/**
    	 * Uses the per-theme source colour and the theme accent as target, because both colour
    	 * fields keep their default of 0.
    	 */
    	public BitmapDrawableThemed(int resId, boolean useStrictColorMatching)
    	{
    		useStrictColorMatching_ = useStrictColorMatching;
    		
    		try
    		{
	    		Init(resId);
    		}
    		catch (Throwable e)
    		{
    		}
    	}
    	
    	/**
    	 * The given source colour replaces the per-theme default; the target stays the theme
    	 * accent.
    	 */
    	public BitmapDrawableThemed(int resId, int accentColorInResources, boolean useStrictColorMatching)
    	{
    		this.accentColorInResources_ = accentColorInResources;
    		useStrictColorMatching_ = useStrictColorMatching;
    		
    		try
    		{
    			Init(resId);
    		}
    		catch (Throwable e)
    		{
    		}
    	}
    	
    	/**
    	 * Passing 0 for either colour falls back to the same defaults as the shorter constructors.
    	 */
    	public BitmapDrawableThemed(int resId, int accentColorInResources, int accentColorToUse, boolean useStrictColorMatching)
    	{
    		this.accentColorInResources_ = accentColorInResources;
    		useStrictColorMatching_ = useStrictColorMatching;
    		this.accentColorToUse_ = accentColorToUse;
    		
    		try
    		{
    			Init(resId);
    		}
    		catch (Throwable e)
    		{
    		}
    	}
    	
    	/**
    	 * Reports 0 when loading failed, so layouts give this drawable no intrinsic size.
    	 */
    	@Override
	public int getIntrinsicWidth()
	{
		if (source_ != null)
			return source_.getIntrinsicWidth();
		else
			return 0;
	}
	
	@Override
	public int getIntrinsicHeight()
	{
		if (source_ != null)
			return source_.getIntrinsicHeight();
		else
			return 0;
	}
	
	@Override
	public int getMinimumWidth()
	{
		if (source_ != null)
			return source_.getMinimumWidth();
		else
			return 0;
	}
	
	@Override
	public int getMinimumHeight()
	{
		if (source_ != null)
			return source_.getMinimumHeight();
		else
			return 0;
	}
	
	/**
	 * The bounds are copied onto source_ on every draw, so it follows any layout change to this
	 * drawable. Exceptions while drawing are swallowed.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		try
		{
			if (source_ != null)
			{
				source_.setBounds(getBounds());
				source_.draw(canvas);
			}
		}
		catch (Throwable e)
		{
		}
	}
    	
        private void Init(int resId)
        {
            	resId_ = resId;
                
                // Try to load the resource from the cache...
            	int accentColorToUse = (accentColorToUse_ == 0x0 ? ResourcesStuff.GetInstance().GetThemeAccentColor() : accentColorToUse_);
                // A new entry is stored with a null image, so the staleness check below always
                // decodes the bitmap the first time.
                ResourceElement re = resourceElementsCache_.get(resId_);
                if (re == null)
                {
                	re = new ResourceElement();
                	
                	re.isBlackTheme = ResourcesStuff.GetInstance().IsThemeBlack();
                	re.accentColor = accentColorToUse;
                	
                	resourceElementsCache_.put(resId_, re);
                }
                
                // Check if the resource is outdated
                if (re.image_ == null ||
                	re.isBlackTheme != ResourcesStuff.GetInstance().IsThemeBlack() ||
                	re.accentColor != accentColorToUse)
                {
                	// The cached bitmap is shared by every instance with the same resId, so it is
                	// only dropped from the cache here and left for earlier drawables still using it.
                	if (re.image_ != null)
                	{
                		// Dropping the reference here leaves the old bitmap to drawables that
                		// already use it.
                		re.image_ = null;
                	}
                	
                	// Reload the resource from scratch...
                	re.isBlackTheme = ResourcesStuff.GetInstance().IsThemeBlack();
                	// Records the theme and accent the new bitmap is built for; the next Init
                	// compares against these values.
                	re.accentColor = accentColorToUse;
                	
                    // Decodes with the shared default options from ResourcesStuff. A decode that
                    // returns null makes the next line throw, and the constructors catch that
                    // error.
                    Bitmap originalBitmap = BitmapFactory.decodeResource(TrillianApplication.GetTrillianAppInstance().getResources(), resId_, ResourcesStuff.GetInstance().GetBitmapFactoryOptionsDefault(true));
                    byte[] chunk = originalBitmap.getNinePatchChunk();
                    
                    int colorInResources = accentColorInResources_;
        		if (colorInResources == 0x0)
        			colorInResources = ResourcesStuff.GetInstance().IsThemeBlack() ? ResourcesStuff.GetInstance().GetColor(R.color.Global__HoloThemeMainBlueColor_ThemeBlack) : ResourcesStuff.GetInstance().GetColor(R.color.Global__HoloThemeMainBlueColor_ThemeLight);
        		
                    // The recoloured copy is ARGB_8888 and mutable so setPixel can write to it. A
                    // nine-patch keeps its chunk so the drawable can still stretch. The decoded
                    // original is recycled once copied, since only the copy is cached.
                    if (NinePatch.isNinePatchChunk(chunk))
                    {
                        Bitmap mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        
                        FixBitmapForThemeHSVVersion(mutableBitmap, colorInResources, re.accentColor, useStrictColorMatching_);
                        
                        re.image_ = mutableBitmap;
                        re.isNinePatch = true;
                        re.ninePatchChunk = chunk;
                        
                        originalBitmap.recycle();
                    }
                    else
                    {
                        Bitmap mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        
                        FixBitmapForThemeHSVVersion(mutableBitmap, colorInResources, re.accentColor, useStrictColorMatching_);
                        
                        re.image_ = mutableBitmap;
                        re.isNinePatch = false;
                        re.ninePatchChunk = chunk;
                        
                        originalBitmap.recycle();
                    }
                }
                
                // Every instance wraps the shared cached bitmap in its own drawable, so bounds set
                // on one instance do not affect the others.
                if (re.isNinePatch)
                    source_ = new NinePatchDrawable(TrillianApplication.GetTrillianAppInstance().getResources(), new NinePatch(re.image_, re.ninePatchChunk, null));
                else
                    source_ = new BitmapDrawable(TrillianApplication.GetTrillianAppInstance().getResources(), re.image_);
        }
        
        /**
         * Recolours pixels close to themeAccentColor by scaling each channel by the ratio of
         * target to source. Distance is the RGB Euclidean distance scaled to 0..1 per channel.
         * With source (51,181,229) the pixel (0,0,0) gives sqrt(87803/65025) ≈ 1.16, which is not
         * below 0.6, so it is left alone.
         */
        private void FixBitmapForTheme(Bitmap bitmapToFix, int themeAccentColor, int ourAccentColor)
        {
                int themeAccentColorR = (themeAccentColor & 0x00FF0000) >> 16;
                int themeAccentColorG = (themeAccentColor & 0x0000FF00) >> 8;
                int themeAccentColorB = (themeAccentColor & 0x000000FF);
                
                int ourAccentColorR = (ourAccentColor & 0x00FF0000) >> 16;
                int ourAccentColorG = (ourAccentColor & 0x0000FF00) >> 8;
                int ourAccentColorB = (ourAccentColor & 0x000000FF);
                
                for (int x = 0; x < bitmapToFix.getWidth(); x++)
		{
		    for (int y = 0; y < bitmapToFix.getHeight(); y++)
		    {
			// Compared against the normalised distance, where sqrt(3) ≈ 1.73 is the largest
			// possible value.
			final double THRESHHOLD = 0.6f;
			int pixel = bitmapToFix.getPixel(x, y);
			int alpha = (pixel & 0xFF000000);
			int pixelR = (pixel & 0x00FF0000) >> 16;
			int pixelG = (pixel & 0x0000FF00) >> 8;
			int pixelB = (pixel & 0x000000FF);
                        
			// Worked case with source (51,181,229) and target (255,64,129): a pixel equal to the
			// source becomes min(255, 51·255/51) = 255, 181·64/181 = 64 and 229·129/229 = 129,
			// which is exactly the target.
			if (Math.sqrt(((Math.abs(pixelR - themeAccentColorR) * Math.abs(pixelR - themeAccentColorR)) +
				   (Math.abs(pixelG - themeAccentColorG) * Math.abs(pixelG - themeAccentColorG)) +
				   (Math.abs(pixelB - themeAccentColorB) * Math.abs(pixelB - themeAccentColorB))) / 255.0f / 255.0f) < THRESHHOLD)
			{
				// Zero channels become 1 so the ratio below never divides by zero. The change to
				// the source channels persists for all later pixels.
				if (pixelR == 0)
		                        pixelR = 1;
		                    if (pixelG == 0)
		                        pixelG = 1;
		                    if (pixelB == 0)
		                        pixelB = 1;
		                    if (themeAccentColorR == 0)
		                        themeAccentColorR = 1;
		                    if (themeAccentColorG == 0)
		                        themeAccentColorG = 1;
		                    if (themeAccentColorB == 0)
		                        themeAccentColorB = 1;
				
				// Integer division truncates, and min caps any channel that the ratio pushes above
				// 255.
				pixelR = Math.min(255, (pixelR * ourAccentColorR) / themeAccentColorR);
				pixelG = Math.min(255, (pixelG * ourAccentColorG) / themeAccentColorG);
				pixelB = Math.min(255, (pixelB * ourAccentColorB) / themeAccentColorB);
				
				// The original alpha byte is kept unchanged.
				int newPixel = (alpha | (pixelR << 16) | (pixelG << 8) | pixelB);
				bitmapToFix.setPixel(x, y, newPixel);
			}
			else
			{
			    bitmapToFix.setPixel(x, y, pixel);
			}
		    }
		}
        }
        
        private void FixBitmapForThemeHSVVersion(Bitmap bitmapToFix, int themeAccentColor, int ourAccentColor, boolean strictColorComparison)
        {
            	// We're converting from themeAccentColor to ourAccentColor
        	float[] hsvColorToConvertTo = new float[3];
        	// The HSV of the source accent; the shift applied to each pixel is measured from this
        	// colour.
        	float[] hsvStartingColor = new float[3];
        	float[] hsvToModify = new float[3];
        	
        	Color.RGBToHSV(((themeAccentColor & 0x00FF0000) >> 16), ((themeAccentColor & 0x0000FF00) >> 8), ((themeAccentColor & 0x000000FF)), hsvStartingColor);
        	Color.RGBToHSV(((ourAccentColor & 0x00FF0000) >> 16), ((ourAccentColor & 0x0000FF00) >> 8), ((ourAccentColor & 0x000000FF)), hsvColorToConvertTo);
        	
        	for (int x = 0; x < bitmapToFix.getWidth(); x++)
		{
		    for (int y = 0; y < bitmapToFix.getHeight(); y++)
		    {
			int pixel = bitmapToFix.getPixel(x, y);
			int alpha = (pixel & 0xFF000000);
			Color.RGBToHSV(((pixel & 0x00FF0000) >> 16), ((pixel & 0x0000FF00) >> 8), (pixel & 0x000000FF), hsvToModify);
			
			// Hue is in degrees. With source hue 200 and target hue 340, a pixel at 195 becomes
			// 195 − 200 + 340 = 335. In non-strict mode a pixel at 250 reaches 390 and wraps to
			// 30. In strict mode the 250 pixel is skipped, because it is more than 6 degrees from
			// the source hue.
			if (!strictColorComparison ||
				(strictColorComparison && Math.abs(hsvToModify[0] - hsvStartingColor[0]) <= 6.0f))
			{
			    // Shift hue and scale saturation and value toward the target accent color
			    hsvToModify[0] = hsvToModify[0] - hsvStartingColor[0] + hsvColorToConvertTo[0];
			    // Java's % keeps the sign of its left operand, so a negative hue stays negative
			    // here until the next step.
			    hsvToModify[0] %= 360.0f;
			    if (hsvToModify[0] < 0.0f)
			        hsvToModify[0] += 360.0f;
			    // The % leaves negative hues negative, so they are wrapped above and this clamp
			    // keeps the result inside 0..359.
			    hsvToModify[0] = Math.max(0.0f, Math.min(359.0f, hsvToModify[0]));
			    // Saturation and value are scaled by target over source and clamped to 0..1. A
			    // pixel with half the source saturation keeps half the target saturation.
			    hsvToModify[1] = hsvToModify[1] * hsvColorToConvertTo[1] / hsvStartingColor[1];
			    hsvToModify[1] = Math.max(0.0f, Math.min(1.0f, hsvToModify[1]));
			    hsvToModify[2] = hsvToModify[2] * hsvColorToConvertTo[2] / hsvStartingColor[2];
			    hsvToModify[2] = Math.max(0.0f, Math.min(1.0f, hsvToModify[2]));
			    
			    // HSVToColor returns an opaque colour, so only its RGB bits are kept and the
			    // pixel's own alpha is put back.
			    int newPixel = (alpha | (Color.HSVToColor(hsvToModify) & 0x00FFFFFF));
			    bitmapToFix.setPixel(x, y, newPixel);
			}
			else
			{
			    // Leave the pixel alone
			    bitmapToFix.setPixel(x, y, pixel);
			}
		    }
		}
        }
        
        /**
         * Converts 0..255 sRGB to CIELAB using the D65 white point. For white, X, Y and Z each
         * come out about 1, so fx, fy and fz are about 1 and L is 100. After the 0.5 offset below,
         * L clamps back to 100, while a and b come out about 0.5.
         */
        public void rgb2lab(int R, int G, int B, float[] labOut)
        {
            float r, g, b, X, Y, Z, fx, fy, fz;
            float Ls, as, bs;
 
            r = R / 255.f; //R 0..1
            g = G / 255.f; //G 0..1
            b = B / 255.f; //B 0..1
 
            // assuming sRGB (D65)
            if (r <= 0.04045)
                    r = r / 12.92f;
            else
                    r = (float) Math.pow((r + 0.055) / 1.055, 2.4);
 
            // Values at or below 0.04045 are on the linear part of the sRGB curve; above it the
            // gamma curve is undone.
            if (g <= 0.04045)
                    g = g / 12.92f;
            else
                    g = (float) Math.pow((g + 0.055) / 1.055, 2.4);
 
            if (b <= 0.04045)
                    b = b / 12.92f;
            else
                    b = (float) Math.pow((b + 0.055) / 1.055, 2.4);
 
            r = r * 100.0f;
            g = g * 100.0f;
            b = b * 100.0f;
 
            // RGB to XYZ, normalized by the D65 reference white
            X = (0.4124f * r + 0.3576f * g + 0.1805f * b) / 95.047f;
            // Dividing by the reference white makes a white pixel produce about 1 on each axis.
            Y = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 100.0f;
            Z = (r * 0.0193f + g * 0.1192f + b * 0.9505f) / 108.883f;
 
            // XYZ to Lab
	    if (X > 0.008856)
                    fx =  (float) Math.pow(X, 1.0f / 3.0f);
            else
                    fx = X * 7.787f + 16.0f / 116.0f;
 
            // Below 0.008856 the cube root is replaced by a straight line, so very dark values
            // stay finite and continuous.
            if (Y > 0.008856)
                    fy =  (float) Math.pow(Y, 1.0f / 3.0f);
            else
                    fy = Y * 7.787f + 16.0f / 116.0f;
 
            if (Z > 0.008856)
                    fz =  (float) Math.pow(Z, 1.0f / 3.0f);
            else
                    fz = Z * 7.787f + 16.0f / 116.0f;
 
 
            // With fy = 1 this gives 116 − 16 = 100, the top of the L range.
            Ls = (116 * fy) - 16;
            as = 500*(fx-fy);
            bs = 200*(fy-fz);
	    
	    // The same 0.5 offset is added to all three channels, and only L is clamped afterwards, to
	    // 0..100. The a and b values keep whatever range the formula gives.
	    labOut[0] = (Ls) + 0.5f;
	    labOut[1] = (as) + 0.5f;
	    labOut[2] = (bs) + 0.5f;
	    labOut[0] = Math.min(100, Math.max(0, labOut[0]));
        }
        
        /**
         * Inverse of rgb2lab without its 0.5 offset. It goes from Lab through XYZ and linear RGB
         * to sRGB and writes three 0..255 ints into rgbOut.
         */
        private void lab2rgb(float L, float a, float b, int[] rgbOut)
        {
            float fy = (L + 16.0f) / 116.0f;
            float fx = a / 500.0f + fy;
            float fz = fy - b / 200.0f;
            
            float xr = 0.0f;
            float yr = 0.0f;
            float zr = 0.0f;
            
            // The cube of each f value is compared with the same 0.008856 threshold that rgb2lab
            // uses; below it the linear part is inverted instead.
            if (Math.pow(fy, 3.0f) > 0.008856)
            	yr = (float) Math.pow(fy, 3.0f);
            else
            	yr = (fy - 16.0f / 116.0f) / 7.787f;
            
            if (Math.pow(fx, 3.0f) > 0.008856)
            	xr = (float) Math.pow(fx, 3.0f);
            else
            	xr = (fx - 16.0f / 116.0f) / 7.787f;
            
            if (Math.pow(fz, 3.0f) > 0.008856)
            	zr = (float) Math.pow(fz, 3.0f);
            else
            	zr = (fz - 16.0f / 116.0f) / 7.787f;
            
            // Multiplying by the reference white undoes the normalisation done in rgb2lab; Y's
            // factor is 100/100, so it is unchanged.
            float X = xr * 95.047f / 100.0f;   
	    float Y = yr * 100.0f / 100.0f;  
	    float Z = zr * 108.883f / 100.0f;
	   	
	    // Colours outside sRGB can give negative or above-1 channels here; they are clamped after
	    // gamma encoding.
	    float r = 3.2406f * X + -1.5372f * Y + -0.4986f * Z;  
	    float g = -0.9689f * X + 1.8758f * Y + 0.0415f * Z;  
	    float b2 = 0.0557f * X + -0.204f * Y + 1.057f * Z;
	    
	    // Applies the sRGB gamma, with the linear part below 0.0031308.
	    if (r > 0.0031308)
            	r = 1.055f * (float)Math.pow((double)r, 1.0 / 2.4) - 0.055f;
            else
            	r = 12.92f * r;

            if (g > 0.0031308)
            	g = 1.055f * (float)Math.pow((double)g, 1.0 / 2.4) - 0.055f;
            else
            	g = 12.92f * g;

            if (b2 > 0.0031308)
            	b2 = 1.055f * (float)Math.pow((double)b2, 1.0 / 2.4) - 0.055f;
            else
            	b2 = 12.92f * b2;
            
            // The int cast truncates toward zero, so 0.999 · 255 = 254.7 becomes 254, and the
            // results are then clamped to 0..255.
            int R = (int)(r * 255);
            if (R < 0) R = 0;
            if (R > 255) R = 255;
            int G = (int)(g * 255);
            if (G < 0) G = 0;
            if (G > 255) G = 255;
            int B = (int)(b2 * 255);
            if (B < 0) B = 0;
            if (B > 255) B = 255;
        	
        	rgbOut[0] = R;
        	rgbOut[1] = G;
        	rgbOut[2] = B;
        }
        
        private void FixBitmapForThemeLabVersion(Bitmap bitmapToFix, int themeAccentColor, int ourAccentColor)
        {
            	// We're converting from themeAccentColor to ourAccentColor
        	float[] labColorToConvertTo = new float[4];
        	// Lab of the source accent; each pixel's distance is measured from this value.
        	float[] labStartingColor = new float[4];
        	float[] labToModify = new float[4];
        	int[] rgbTmp = new int[4];
        	
        	// The colour arguments are split into 0..255 channels the same way as in the HSV
        	// version.
        	rgb2lab(((themeAccentColor & 0x00FF0000) >> 16), ((themeAccentColor & 0x0000FF00) >> 8), ((themeAccentColor & 0x000000FF)), labStartingColor);
        	rgb2lab(((ourAccentColor & 0x00FF0000) >> 16), ((ourAccentColor & 0x0000FF00) >> 8), ((ourAccentColor & 0x000000FF)), labColorToConvertTo);
        	
        	for (int x = 0; x < bitmapToFix.getWidth(); x++)
		{
		    for (int y = 0; y < bitmapToFix.getHeight(); y++)
		    {
			int pixel = bitmapToFix.getPixel(x, y);
			int alpha = (pixel & 0xFF000000);
			rgb2lab(((pixel & 0x00FF0000) >> 16), ((pixel & 0x0000FF00) >> 8), (pixel & 0x000000FF), labToModify);
			
			// Euclidean distance in Lab space, which includes the 0.5 offset that rgb2lab adds to
			// each channel.
			final float THRESHHOLD = 60.3f;
			double distance = Math.sqrt((Math.abs(labToModify[0] - labStartingColor[0]) * Math.abs(labToModify[0] - labStartingColor[0])) +
				   (Math.abs(labToModify[1] - labStartingColor[1]) * Math.abs(labToModify[1] - labStartingColor[1])) +
				   (Math.abs(labToModify[2] - labStartingColor[2]) * Math.abs(labToModify[2] - labStartingColor[2])));
			
			// Pixels within the threshold are moved onto the target hue; all other pixels are
			// written back unchanged.
			if (distance <= THRESHHOLD)
			{
			    // Scale lightness and take the target color's a/b channels
				labToModify[0] = (labToModify[0] == 0 ? 1 : labToModify[0]) * labColorToConvertTo[0] / (labStartingColor[0] == 0.0f ? 1.0f : labStartingColor[0]);
				// The pixel's own a and b are discarded, so every matched pixel takes the target's
				// chroma and keeps only its scaled lightness. With source L 60 and target L 30, a
				// pixel of L 80 becomes 40.
				labToModify[1] = labColorToConvertTo[1];
				labToModify[2] = labColorToConvertTo[2];
			    // Keeps lightness within 0..100 before converting back.
			    labToModify[0] = Math.min(100, Math.max(0, labToModify[0]));
			    
			    // rgbTmp receives clamped 0..255 channels, so the shifts below cannot spill into
			    // neighbouring bytes.
			    lab2rgb(labToModify[0], labToModify[1], labToModify[2], rgbTmp);
			    
			    // The pixel's original alpha is kept alongside the new RGB.
			    int newPixel = (alpha | (rgbTmp[0] << 16) | (rgbTmp[1] << 8) | rgbTmp[2]);
			    bitmapToFix.setPixel(x, y, newPixel);
			}
			else
			{
			    // Leave the pixel alone
			    bitmapToFix.setPixel(x, y, pixel);
			}
		    }
		}
        }
    }
}
