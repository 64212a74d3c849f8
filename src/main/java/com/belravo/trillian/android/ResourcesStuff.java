/*
 * Gives the app one shared place to read colors, strings, drawables, dimensions and version text
 * from the application's Resources, and to work out the light or dark theme and the accent color
 * from options in GlobalPersistentStorage. The constructor subscribes to storage changes. When one
 * of the three theme options is written, work is posted to the UI thread, ThemeUI preloads the
 * theme resources, and then every registered EventListener is notified. The class also maps raw
 * status and medium identifiers to localized text, and expands %key% placeholders in string
 * resources.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Vector;

/**
 * Reach it only through GetInstance, because the constructor is private and is what hooks the
 * theme-change notifications into storage.
 */
public class ResourcesStuff {
    /**
     * Called on the UI thread after a theme or accent option changes and the theme resources have
     * been preloaded.
     */
    public interface EventListener {
        void OnThemeChanged();
    }
    /**
     * Static, so one list is shared by every caller. Vector keeps insertion order, which is the
     * order listeners are notified in.
     */
    private static Vector<EventListener> listeners_ = new Vector<EventListener>(3);
    /**
     * Duplicates are rejected using equals, so registering the same listener twice still gives one
     * callback per theme change.
     */
    public void AddListener(EventListener listener) {
        if (!listeners_.contains(listener)) {
            listeners_.addElement(listener);
        }
    }
    public void RemoveListener(EventListener listener) {
        listeners_.removeElement(listener);
    }

    private static ResourcesStuff singelton_;

    /**
     * Runs once, from the first GetInstance call. From then on, the instance is registered with
     * storage for the life of the process.
     */
    private ResourcesStuff() {
        GlobalPersistentStorage.EventListener globalPersistentStorageListener;
        globalPersistentStorageListener = new GlobalPersistentStorage.EventListener() {
            public void OnGlobalOptionSetValue(String key, String value) {
                // Only the app theme option and the two accent index options matter here. Writes
                // to any other option are ignored.
                if (Utils.strEqual(key, "GLOBAL_OPTION_APP_THEME") || Utils.strEqual(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME") || Utils.strEqual(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME")) {
                    // The storage callback may arrive off the UI thread, so the preload and the
                    // notification are moved onto it.
                    ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                        public void run() {
                            // A failure while preloading is swallowed, so that listeners are still
                            // told about the change.
                            try {
                                ThemeUI.PreloadThemeResources();
                            } catch (Throwable e) {
                            }
                            ResourcesStuff.this.OnThemeChanged();
                        }
                    });
                }
            }
        };
        GlobalPersistentStorage.GetInstance().AddListener(globalPersistentStorageListener);
    }

    /**
     * Created lazily on first use. Every later call returns the same instance.
     */
    public static ResourcesStuff GetInstance() {
        if (singelton_ == null) {
            singelton_ = new ResourcesStuff();
        }
        return singelton_;
    }

    /**
     * Returns the accent color from the light or dark accent list, chosen by IsThemeBlack. In
     * follow_system mode, the light-theme option value is looked up in whichever list matches the
     * current night mode.
     */
    public final int GetThemeAccentColor() {
        int __accentColorForLight;
        int currentGlobalAccentColorBlack;
        String themeName;

        themeName = GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_APP_THEME");

        if (Utils.strEqualIgnoreCase(themeName, "follow_system")) {
            int accentColorForLight = GlobalPersistentStorage.GetInstance().GetOptionValueInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME");
            // Here only the list changes with night mode. The value read from the light-theme
            // option is used in both cases.
            if (!IsThemeBlack()) {
                __accentColorForLight = accentColorForLight;
                return GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, __accentColorForLight);
            }
            currentGlobalAccentColorBlack = accentColorForLight;
            return GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, currentGlobalAccentColorBlack);
        }
        // An explicit light or black theme reads its own option. If that option has never been
        // stored, a fixed value is used instead: 5 for light, 14 for dark.
        if (!IsThemeBlack()) {
            if (GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME") == null) {
                return GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, 5);
            }
            int __accentColorForLight1 = GlobalPersistentStorage.GetInstance().GetOptionValueInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME");
            return GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, __accentColorForLight1);
        }
        if (GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME") == null) {
            return GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, 14);
        }
        int accentColorForDark = GlobalPersistentStorage.GetInstance().GetOptionValueInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME");
        currentGlobalAccentColorBlack = accentColorForDark;
        return GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, currentGlobalAccentColorBlack);
    }

    /**
     * Unlike GetThemeAccentColor, this ignores the stored accent options and reads one of two
     * color resources, chosen only by IsThemeBlack.
     */
    public final int GetThemeAccentColorInResources() {
        int _color;

        if (IsThemeBlack()) {
            _color = GetInstance().GetColor(R.color.Global__HoloThemeMainBlueColor_ThemeBlack);
        } else {
            _color = GetInstance().GetColor(R.color.Global__HoloThemeMainBlueColor_ThemeLight);
        }

        return _color;
    }

    /**
     * "black" gives true and "light" gives false. "follow_system" gives true only when the night
     * bits of the current uiMode are set. Any other value, a missing option, or an exception gives
     * false.
     */
    public final boolean IsThemeBlack() {
        try {
            String appTheme = GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_APP_THEME");

            if (Utils.strEqualIgnoreCase("black", appTheme)) {
                return true;
            } else if (Utils.strEqualIgnoreCase("light", appTheme)) {
                return false;
            } else if (Utils.strEqualIgnoreCase("follow_system", appTheme)) {
                // Follow the system night mode
                if ((TrillianApplication.GetTrillianAppInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    return true;
                }
            }
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * For example, with a display density factor of 2.0, 10 dip becomes 20 px.
     */
    public final float ConvertDipToPixel(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, TrillianApplication.GetTrillianAppInstance().getResources().getDisplayMetrics());
    }
    /**
     * Same as ConvertDipToPixel, except that the user's font scale is also applied on top of the
     * density.
     */
    public final float ConvertSpToPixel(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, TrillianApplication.GetTrillianAppInstance().getResources().getDisplayMetrics());
    }

    /**
     * Falls back to a fixed string when the package lookup throws.
     */
    public final String GetApplicationVersionName() {
        final String __defVer = "1.2.0.6";
        String __s;
        try {
            __s = TrillianApplication.GetTrillianAppInstance().getPackageManager().getPackageInfo("com.belravo.trillian.android", 0 ).versionName;
        }
        catch (Throwable t) {
            __s = __defVer;
        }
        return __s;
    }

    public final String GetAppVersionLocalized() {
        String __s = "1.0.0.1";
        try {
            __s = TrillianApplication.GetTrillianAppInstance().getPackageManager().getPackageInfo("com.belravo.trillian.android", 0 ).versionName;
            // The inner lastIndexOf finds the second-to-last dot. With only one dot it yields -1,
            // so substring throws and the catch returns the raw name.
            String __ver = __s.substring(0/*begin*/, __s.lastIndexOf('.', __s.lastIndexOf('.') - 1));
            String __build = __s.substring(__s.lastIndexOf('.') + 1 /*begin*/);
            return __ver + " " + GetString(R.string.TEXT__LoginScreen__Version__Build) + " " + __build;
        }
        catch (Throwable t) {
            return __s;
        }
    }

    /**
     * With true, the options are left at their defaults, so the decoded bitmap is scaled to the
     * device density. With false, scaling is switched off and the pixel size is kept as stored in
     * the file.
     */
    public final BitmapFactory.Options GetBitmapFactoryOptionsDefault(boolean isRealResourcesSize) {
        if (isRealResourcesSize) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inInputShareable = true;
            opt.inPurgeable = true;
            return opt;
        } else {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false;
            opt.inDensity = 0;
            opt.inInputShareable = true;
            opt.inPurgeable = true;
            return opt;
        }
    }

    /**
     * Always decodes with density scaling, because it passes true.
     */
    public final Bitmap GetBitmap(int res) {
        return BitmapFactory.decodeResource(TrillianApplication.GetTrillianAppInstance().getResources(), res, GetBitmapFactoryOptionsDefault(true));
    }
    /**
     * Returns null instead of throwing when the resource cannot be loaded.
     */
    public final Drawable GetDrawable(int res) {
        Drawable __d = null;
        try {
            __d = TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(res);
        } catch (Throwable t) {};
        return __d;
    }
    /**
     * Resolves through the given context, so that context's theme applies. Returns null on any
     * failure.
     */
    public final Drawable GetDrawable(Context context, int res) {
        Drawable __d = null;
        try {
            __d = ContextCompat.getDrawable(context, res);
        } catch (Throwable t) {};
        return __d;
    }
    /**
     * The copy comes from the shared constant state and is then mutated, so later changes such as
     * a color filter or alpha do not leak into other drawables made from the same resource.
     * Returns null if any step fails.
     */
    public final Drawable GetDrawableClone(int res) {
        Drawable __d = null;
        try {
            __d = TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(res).getConstantState().newDrawable().mutate();
        } catch (Throwable t) {};
        return __d;
    }
    public final int GetColor(int res) {
        return TrillianApplication.GetTrillianAppInstance().getResources().getColor(res);
    }
    /**
     * The format string must use %key% placeholders, and formatArgs must alternate key, value,
     * key, value.
     */
    public final String GetString(int res, String[] formatArgs) {
        String strFormat = TrillianApplication.GetTrillianAppInstance().getResources().getString(res);
        return FormatString(strFormat, formatArgs);
    }
    public final String GetString(int res) {
        return TrillianApplication.GetTrillianAppInstance().getResources().getString(res);
    }

    /**
     * Copies the current configuration before changing its locale, so the application's own
     * configuration is left untouched.
     */
    public final String GetLocaleString(Locale locale, int res) {
        Context c = TrillianApplication.GetTrillianAppInstance();
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale(locale);
        Context localeContext;
        localeContext = c.createConfigurationContext(conf);
        String localeString = localeContext.getText(res).toString();
        return localeString;
    }
    public final float GetDimension(int res) {
        return TrillianApplication.GetTrillianAppInstance().getResources().getDimension(res);
    }
    public final int GetDimensionPixelOffset(int res) {
        return TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelOffset(res);
    }
    /**
     * Returns the number as written in the resource, with no density applied, so 16dp gives 16.
     * References are followed. A value that is not a dimension gives 0.
     */
    public final float GetDimensionRawValue(int res) {
        TypedValue tv = new TypedValue();
        TrillianApplication.GetTrillianAppInstance().getResources().getValue(res, tv, true);
        if (tv.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToFloat(tv.data);
        } else {
            return 0f;
        }
    }

    /**
     * Setting saturation to 0 turns the colors into grayscale.
     */
    public final void ApplyGreyedOutAvatar(ImageView avatarImageView) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        avatarImageView.setColorFilter(new ColorMatrixColorFilter(cm));
    }
    /**
     * Clears any color filter on the view, including ones not set by ApplyGreyedOutAvatar.
     */
    public final void ResetGreyedOutAvatar(ImageView avatarImageView) {
        avatarImageView.clearColorFilter();
    }
    public final void ApplyGreyedOutAvatar(Drawable avatarDrawable) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        avatarDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
    }
    public final void ResetGreyedOutAvatar(Drawable avatarDrawable) {
        avatarDrawable.clearColorFilter();
    }
    /**
     * An exact match against two fixed ARGB values, so any difference in alpha gives false.
     */
    public final boolean IsMaterialThemeDefaultAccentColor(int accentColor) {
        return ((accentColor == 0xFF80CBC4) || (accentColor == 0xFF009688));
    }

    /**
     * Matching ignores case. "do not disturb" and "dnd" both map to the same text. An unknown
     * status is returned unchanged, and null returns null.
     */
    public String GetContactStatusLocalized(String status) {
        if (status == null)
            return null;
        String localizedStatus;
        Resources r = TrillianApplication.GetTrillianAppInstance().getResources();
        if (status.equalsIgnoreCase("auth"))
            localizedStatus = r.getString(R.string.TEXT__Status__Auth);
        else if (status.equalsIgnoreCase("away"))
            localizedStatus = r.getString(R.string.TEXT__Status__Away);
        else if (status.equalsIgnoreCase("do not disturb") || status.equalsIgnoreCase("dnd"))
            localizedStatus = r.getString(R.string.TEXT__Status__Do_Not_Disturb);
        else if (status.equalsIgnoreCase("free for chat"))
            localizedStatus = r.getString(R.string.TEXT__Status__Free_For_Chat);
        else if (status.equalsIgnoreCase("idle"))
            localizedStatus = r.getString(R.string.TEXT__Status__Idle);
        else if (status.equalsIgnoreCase("invisible"))
            localizedStatus = r.getString(R.string.TEXT__Status__Invisible);
        else if (status.equalsIgnoreCase("out to lunch"))
            localizedStatus = r.getString(R.string.TEXT__Status__Out_to_lunch);
        else if (status.equalsIgnoreCase("mobile"))
            localizedStatus = r.getString(R.string.TEXT__Status__Mobile);
        else if (status.equalsIgnoreCase("extended away"))
            localizedStatus = r.getString(R.string.TEXT__Status__Extended_away);
        else if (status.equalsIgnoreCase("not available"))
            localizedStatus = r.getString(R.string.TEXT__Status__Not_available);
        else if (status.equalsIgnoreCase("busy"))
            localizedStatus = r.getString(R.string.TEXT__Status__Busy);
        else if (status.equalsIgnoreCase("occupied"))
            localizedStatus = r.getString(R.string.TEXT__Status__Occupied);
        else if (status.equalsIgnoreCase("offline"))
            localizedStatus = r.getString(R.string.TEXT__Status__Offline);
        else if (status.equalsIgnoreCase("online"))
            localizedStatus = r.getString(R.string.TEXT__Status__Online);
        else if (status.equalsIgnoreCase("orphaned"))
            localizedStatus = r.getString(R.string.TEXT__Status__Orphaned);
        else if (status.equalsIgnoreCase("on the phone"))
            localizedStatus = r.getString(R.string.TEXT__Status__On_the_phone);
        else if (status.equalsIgnoreCase("webcam"))
            localizedStatus = r.getString(R.string.TEXT__Status__Webcam);
        else
            localizedStatus = status;
        return localizedStatus;
    }
    /**
     * Same lookup rules as GetContactStatusLocalized. Unknown mediums are returned as given.
     */
    public String GetMediumShortNameLocalized(String medium) {
        if (medium == null)
            return null;
        String localizedMedium;
        Resources r = TrillianApplication.GetTrillianAppInstance().getResources();
        if (medium.equalsIgnoreCase("AB_CONTACT"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__AddressBook);
        else if (medium.equalsIgnoreCase("ASTRA"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__ASTRA);
        else if (medium.equalsIgnoreCase("JABBER"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__JABBER);
        else if (medium.equalsIgnoreCase("OLARK"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__OLARK);
        else if (medium.equalsIgnoreCase("METACONTACT"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__METACONTACT);
        else
            localizedMedium = medium;
        return localizedMedium;
    }
    /**
     * Takes the same identifiers as GetMediumShortNameLocalized, but maps them to the long-name
     * strings.
     */
    public String GetMediumLongNameLocalized(String medium) {
        if (medium == null)
            return null;
        String localizedMedium;
        Resources r = TrillianApplication.GetTrillianAppInstance().getResources();
        if (medium.equalsIgnoreCase("AB_CONTACT"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__longAddressBook);
        else if (medium.equalsIgnoreCase("ASTRA"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__longASTRA);
        else if (medium.equalsIgnoreCase("JABBER"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__longJABBER);
        else if (medium.equalsIgnoreCase("OLARK"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__longOLARK);
        else if (medium.equalsIgnoreCase("METACONTACT"))
            localizedMedium = r.getString(R.string.TEXT__MEDIUM_NAME__longMETACONTACT);
        else
            localizedMedium = medium;
        return localizedMedium;
    }
    public final String GetAwayStatusMessageLocalized() {
        return GetString(R.string.TEXT__STATUS_MESSAGE__Away);
    }
    /**
     * Compares with the away text in the current locale only, ignoring case. An away message saved
     * under another locale will not match.
     */
    public final boolean IsGetAwayStatusMessageLocalized(String statusMessage) {
        return Utils.strEqualIgnoreCase(statusMessage, TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.TEXT__STATUS_MESSAGE__Away));
    }

    /*string helpers*/
    // Replaces %key% placeholders using key/value pairs from strings
    private String FormatString(String szMsgFormat, String[] strings) {
        // For example, "Hello %name%!" with {"name","Bob"} gives "Hello Bob!". A null format or a
        // null array returns the format unchanged.
        if (szMsgFormat != null && strings != null) {
            try {
                StringBuilder szMsgOut = new StringBuilder();
                int MsgLength = szMsgFormat.length();
                char[] msg = new char[MsgLength];
                szMsgFormat.getChars(0, MsgLength, msg, 0);
                int offset = 0;
                int pos = 0;
                // Each pass copies the literal text before a '%', then consumes one %key% pair.
                while (pos < MsgLength && (pos = szMsgFormat.indexOf('%', pos)) >= 0) {
                    if (pos > offset) {
                        szMsgOut.append(msg, offset, pos - offset);
                    }
                    int posStart = pos + 1;
                    // If there is no closing '%', this gives -1, and the substring below throws.
                    // The catch then returns the original format.
                    offset = szMsgFormat.indexOf('%', posStart);
                    String key = szMsgFormat.substring(posStart, offset);
                    offset += 1;
                    // Keys sit at even indexes and their values at the next odd index. Keys match
                    // case-sensitively. A key with no match is dropped from the output.
                    for (int indx = 0; indx < strings.length; indx += 2) {
                        if (key.compareTo(strings[indx]) == 0) {
                            // A matching key in the last slot of an odd-length array pushes the
                            // index past the end. That throws, and the original format is
                            // returned.
                            ++indx;
                            szMsgOut.append(strings[indx]);
                            break;
                        }
                    }
                    pos = offset;
                }
                // Appends any literal text after the last placeholder, such as the "!" in the
                // example above.
                if (MsgLength > offset) {
                    szMsgOut.append(msg, offset, MsgLength - offset);
                }
                return szMsgOut.toString();
            } catch (Throwable t) {
            }
        }
        return szMsgFormat;
    }

    /**
     * Called on the UI thread from the runnable posted by the storage listener.
     */
    private void OnThemeChanged() {
        int i;
        // The listeners are copied once before the loop. A listener that throws is logged, and the rest
        // are still notified.
        EventListener[] snapshot = listeners_.toArray(new EventListener[0]);
        int size = snapshot.length;
        for (i = 0; i < size; i++) {
            try {
                (snapshot[i]).OnThemeChanged();
            } catch (Throwable t) {
                LogFile.GetInstance().Write("ResourcesStuff.OnThemeChanged Exception: " + t.toString());
            }
        }
    }
}
