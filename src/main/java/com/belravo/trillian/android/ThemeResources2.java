/*
 * Gives central access to resources and theme state through the application context. It covers
 * strings, colours, dimensions, drawables and bitmaps, localized status and network names,
 * placeholder formatting, grayscale filters, and the accent colour for the current light or dark
 * theme. Its lazily created singleton registers a GlobalPersistentStorage listener in its
 * constructor. When the app theme or either accent index changes, that listener posts a task to
 * ActivityQueue which calls every ThemeChangeListener in a static list. Each listener's failure is
 * logged separately so the remaining listeners still run.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Vector;

public class ThemeResources2
{
    private static ThemeResources2 instance; 
    /**
     * Shared by all instances; addThemeListener skips a listener already contained, judged by
     * equals.
     */
    private static Vector listeners = new Vector(3);

    public static interface ThemeChangeListener {
        void onThemeChanged();
    }
    
    protected ThemeResources2()
    {
        GlobalPersistentStorage.getInstance().addListener( new GlobalPersistentStorage.ValueListener() 
        { 
            @Override
            public void onValueChanged(String key, String value) 
            { 
                // Changes to any other key are ignored.
                if (!StringUtils.isSameKey(key, "GLOBAL_OPTION_APP_THEME") &&
                    !StringUtils.isSameKey(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME") &&
                    !StringUtils.isSameKey(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME")) {
                    return;
                }

                // Notification happens in a task posted to ActivityQueue, not inside the storage
                // callback.
                ActivityQueue.getInstance().post(new Runnable()
                {

                    @Override
                    public void run() 
                    {
                        try 
                        {
							ColorTintUtils.noOp();
						} 
                        catch (Throwable e) 
						{
						}
                        notifyThemeChanged();
                    }
                    
                });

            } 
        } );        
    }
    
    /**
     * Replaces each %key% in the string with the value that follows the key in the
     * key/value array.
     */
    private String formatPlaceholders(String s, String replacements[])
    {
        // A null string or null replacement array returns the input unchanged. For "Hi %name%!"
        // with {"name", "Bob"}, the result is "Hi Bob!".
        if(s != null && replacements != null)
        {
            try
            {
                StringBuilder stringbuilder = new StringBuilder();
                int length = s.length();
                char chars[] = new char[length];
                s.getChars(0, length, chars, 0);
                int pos = 0;
                int start = 0;
                for(; start < length; start = pos)
                {
                    int index = s.indexOf('%', start);
                    if(index < 0)
                        break;
                    // Copies the literal text between the previous placeholder and this '%'.
                    if(index > pos)
                        stringbuilder.append(chars, pos, index - pos);
                    pos = index + 1;
                    index = s.indexOf('%', pos);
                    if(index < 0)
                    {
                        // With no closing '%', stepping back one keeps the lone '%' and the rest
                        // of the text. "100%" therefore stays "100%".
                        pos--;
                        break;
                    }
                    String key = s.substring(pos, index);
                    pos = index + 1;
                    index = 0;
                    while(index < replacements.length) 
                    {
                        // Keys sit at even indexes and values at the following odd index, and the
                        // first match wins. A key with no match produces nothing. An odd-length
                        // array makes index+1 overflow, and the catch then returns the original
                        // string.
                        if(key.compareTo(replacements[index]) == 0)
                        {
                            stringbuilder.append(replacements[index + 1]);
                            break;
                        }
                        index += 2;
                    }
                }
                
                if(length > pos)
                    stringbuilder.append(chars, pos, length - pos);
                s = stringbuilder.toString();
            }
            catch(Throwable throwable)
            {
            }
        }
        return s;
    }

    public static ThemeResources2 getInstance()
    {
        // Creation registers a storage listener, so creating more than one instance would register
        // more than one.
        if(instance == null)
            instance = new ThemeResources2();
        return instance;
    }

    private void notifyThemeChanged()
    {
        // The size is read once, before the loop starts.
        int size = listeners.size();
        for(int i = 0; i < size; i++) {
            try {
                ((ThemeChangeListener) listeners.elementAt(i)).onThemeChanged();
            } catch (Throwable e) {
                LogFile.GetInstance().Write("ResourcesStuff.OnThemeChanged Exception: " + e.toString());
            }
        }
    }

    public final void clearGrayscale(ImageView imageview)
    {
        // Removes any colour filter on the view, not only one set by setGrayscale.
        imageview.clearColorFilter();
    }
    
    public void addThemeListener(ThemeChangeListener listener) 
    {
        if (!listeners.contains(listener)) 
        {
            listeners.addElement(listener);
        }
    }
    
    public final void setGrayscale(ImageView imageview)
    {
        ColorMatrix colormatrix = new ColorMatrix();
        // Saturation 0 maps every colour to its gray level.
        colormatrix.setSaturation(0.0F);

        ColorMatrixColorFilter colormatrixcolorfilter = new ColorMatrixColorFilter(colormatrix);
        imageview.setColorFilter(colormatrixcolorfilter);
    }
    
    public final float dpToPx(float dp)
    {
        // With a display density of 2, an input of 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, TrillianApplication.getAppContext().getResources().getDisplayMetrics());
    }

    public final float spToPx(float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, TrillianApplication.getAppContext().getResources().getDisplayMetrics());
    }

    public final String getAppVersion()
    {
        try
        {
            PackageInfo packageinfo = TrillianApplication.getAppContext().getPackageManager().getPackageInfo("com.belravo.trillian.android", 0);
            return packageinfo.versionName;
        }
        catch(Throwable throwable) 
        {
        }
        // When the package lookup throws, this fixed version string is returned instead.
        return "1.2.0.6";
    }

    public final String getDefaultStatus()
    {
        return getString2(ResourceIds4.defaultStatus);
    }

    public final Bitmap decodeBitmap(int resid)
    {
    	BitmapFactory.Options bitmapoptions;
        bitmapoptions = getBitmapOptions(true);
        return BitmapFactory.decodeResource(TrillianApplication.getAppContext().getResources(), resid, bitmapoptions);
    }

    public final BitmapFactory.Options getBitmapOptions(boolean output)
    {
        BitmapFactory.Options bitmapoptions = null;

        // Both branches make purgeable, input-shareable options. Passing false also turns off
        // density scaling, so resources decode at their stored pixel size; decodeBitmap passes
        // true.
        if (output) {
            bitmapoptions = new BitmapFactory.Options();
            bitmapoptions.inInputShareable = true;
            bitmapoptions.inPurgeable = true;
        } else {
            bitmapoptions = new BitmapFactory.Options();
            bitmapoptions.inScaled = false;
            bitmapoptions.inDensity = 0;
            bitmapoptions.inInputShareable = true;
            bitmapoptions.inPurgeable = true;
        }
        
        return bitmapoptions;
    }

    public final int getColor2(int id)
    {
        return TrillianApplication.getAppContext().getResources().getColor(id);
    }
    
    public String localizeStatus(String s)
    {
        Resources resources;
        if(s == null)
            return null;
        resources = TrillianApplication.getAppContext().getResources();
        // Matching ignores case; "dnd" and "do not disturb" give the same string, and an unknown
        // status is returned unchanged.
        if(s.equalsIgnoreCase("auth"))
            return resources.getString(ResourceIds4.statusAuth);
        if(s.equalsIgnoreCase("away"))
            return resources.getString(ResourceIds4.statusAway);
        if(s.equalsIgnoreCase("do not disturb"))
            return resources.getString(ResourceIds4.statusDoNotDisturb);
        if(s.equalsIgnoreCase("dnd"))
            return resources.getString(ResourceIds4.statusDoNotDisturb);
        if(s.equalsIgnoreCase("free for chat"))
            return resources.getString(ResourceIds4.statusFreeForChat);
        if(s.equalsIgnoreCase("idle"))
            return resources.getString(ResourceIds4.statusIdle);
        if(s.equalsIgnoreCase("invisible"))
            return resources.getString(ResourceIds4.statusInvisible);
        if(s.equalsIgnoreCase("out to lunch"))
            return resources.getString(ResourceIds4.statusOutToLunch);
        if(s.equalsIgnoreCase("mobile"))
            return resources.getString(ResourceIds4.statusMobile);
        if(s.equalsIgnoreCase("extended away"))
            return resources.getString(ResourceIds4.statusExtendedAway);
        if(s.equalsIgnoreCase("not available"))
            return resources.getString(ResourceIds4.statusNotAvailable);
        if(s.equalsIgnoreCase("busy"))
            return resources.getString(ResourceIds4.statusBusy);
        if(s.equalsIgnoreCase("occupied"))
            return resources.getString(ResourceIds4.statusOccupied);
        if(s.equalsIgnoreCase("offline"))
            return resources.getString(ResourceIds4.statusOffline);
        if(s.equalsIgnoreCase("online"))
            return resources.getString(ResourceIds4.statusOnline);
        if(s.equalsIgnoreCase("orphaned"))
            return resources.getString(ResourceIds4.statusOrphaned);
        if(s.equalsIgnoreCase("on the phone"))
            return resources.getString(ResourceIds4.statusOnThePhone);
        if(s.equalsIgnoreCase("webcam"))
            return resources.getString(ResourceIds4.statusWebcam);
        return s;
    }
    
    public final float getDimension2(int id)
    {
        return TrillianApplication.getAppContext().getResources().getDimension(id);
    }

    public final int getDimensionPixelOffset2(int id)
    {
        return TrillianApplication.getAppContext().getResources().getDimensionPixelOffset(id);
    }

    public final Drawable getDrawable2(int id)
    {
        Drawable drawable;
        try
        {
            drawable = TrillianApplication.getAppContext().getResources().getDrawable(id);
        }
        catch(Throwable throwable) 
        {
        	drawable = null;
        }
        
        return drawable;
    }

    public final Drawable getTintedDrawable(Context context, int id) 
    {
        Drawable drawable;
        
        try
        {
            // The drawable is resolved through the given context rather than the application
            // context, and null is returned on any failure.
            drawable = androidx.core.content.ContextCompat.getDrawable(context, id);
        }
        catch(Throwable throwable) 
        {
        	drawable = null;
        }
        
        return drawable;
    }

    public final Drawable getMutableDrawable(int id)
    {
        Drawable drawable = null;
        
        try
        {
            Resources resources = TrillianApplication.getAppContext().getResources();
            // A new drawable from the constant state, then mutated, lets the caller change it
            // without affecting other drawables that share that state.
            Drawable.ConstantState constantstate = resources.getDrawable(id).getConstantState();
            Drawable d = constantstate.newDrawable();
            drawable = d.mutate();
        }
        catch(Throwable throwable)
        {
        	drawable = null;
        }
        return drawable;
    }

    public final String getStringForLocale(Locale locale, int i)
    {
        Context context = TrillianApplication.getAppContext();
        Resources resources1 = context.getResources();
        // Works on a copy of the configuration, so the application's own resources keep their
        // locale.
        Configuration configuration = new Configuration(resources1.getConfiguration());
        configuration.setLocale(locale);
        Context context1 = context.createConfigurationContext(configuration);
        CharSequence charsequence = context1.getText(i);
        return charsequence.toString();
    }
    
    public String localizeNetworkName(String s)
    {
        if(s == null)
            return null;
        Resources resources = TrillianApplication.getAppContext().getResources();
        // Matching ignores case, and an unrecognised network name is returned unchanged.
        if(s.equalsIgnoreCase("AB_CONTACT"))
            return resources.getString(ResourceIds4.networkNameAbContact);
        if(s.equalsIgnoreCase("ASTRA"))
            return resources.getString(ResourceIds4.networkNameAstra);
        if(s.equalsIgnoreCase("JABBER"))
            return resources.getString(ResourceIds4.networkNameJabber);
        if(s.equalsIgnoreCase("OLARK"))
            return resources.getString(ResourceIds4.networkNameOlark);
        if(s.equalsIgnoreCase("METACONTACT"))
            return resources.getString(ResourceIds4.networkNameMetacontact);
        return s;
    }
    
    public String localizeNetworkLabel(String s)
    {
        if(s == null)
            return null;
        
        Resources resources = TrillianApplication.getAppContext().getResources();
        
        if(s.equalsIgnoreCase("AB_CONTACT"))
            return resources.getString(ResourceIds4.networkLabelAbContact);
        if(s.equalsIgnoreCase("ASTRA"))
            return resources.getString(ResourceIds4.networkLabelAstra);
        if(s.equalsIgnoreCase("JABBER"))
            return resources.getString(ResourceIds4.networkLabelJabber);
        if(s.equalsIgnoreCase("OLARK"))
            return resources.getString(ResourceIds4.networkLabelOlark);
        if(s.equalsIgnoreCase("METACONTACT"))
            return resources.getString(ResourceIds4.networkLabelMetacontact);
        return s;
    }

    public final String getString2(int id)
    {
        return TrillianApplication.getAppContext().getResources().getString(id);
    }

    public final String getFormattedString(int i, String as[])
    {
        return formatPlaceholders(TrillianApplication.getAppContext().getResources().getString(i), as);
    }

    public final int getAccentColor() {
        int i;
        int j;
        int k;
        
        // Under follow_system, the stored index is read for whichever mode isDarkTheme reports,
        // and the light or dark colour list is chosen to match.
        if (StringUtils.equalStrings(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_APP_THEME"), "follow_system")) 
        {
            k = GlobalPersistentStorage.getInstance().getInt(isDarkTheme() ? "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME" : "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME");
            if (!isDarkTheme()) 
            {
                i = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, k);
                return i;
            }

            i = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, k);
            return i;
        }

        
        if (!isDarkTheme()) 
        {
            
            // For an explicit light theme with no stored index, the fixed default index 5 is used
            // in the light list.
            if (GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME") == null) 
            {
            	j = 5;
                j = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, j);
                return j;
            }

            k = GlobalPersistentStorage.getInstance().getInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME");
            j = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, k);
            return j;
            
        }

        // For the dark theme with no stored index, the fixed default index 14 is used in the dark
        // list.
        if (GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME") == null) 
        {
        	k = 14;
            k = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, k);
            return k;
        }

        j = GlobalPersistentStorage.getInstance().getInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME");
        k = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, j);
        return k;

    }

    public final boolean isDefaultStatus(String s)
    {
        // An exact comparison with the localized default status string.
        return StringUtils.equalStrings(s, TrillianApplication.getAppContext().getResources().getString(ResourceIds4.defaultStatus));
    }

    public final boolean isDarkTheme()
    {
        try
        {
            String s = GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_APP_THEME");
            if (StringUtils.equalStrings("black", s)) {
                return true;
            }

            if (StringUtils.equalStrings("light", s)) {
                return false;
            }

            // 0x30 is the night-mode mask of uiMode, 32 means night mode is on
            if (StringUtils.equalStrings("follow_system", s)) {
                return (TrillianApplication.getAppContext().getResources().getConfiguration().uiMode & 0x30) == 32;
            }
        }
        catch(Throwable throwable) 
        {
        }
        // A null or unrecognised setting, or any exception while reading it, falls back to the
        // light theme.
        return false;
    }
}
