/*
 * Holds Android animation resource ids in mutable static int fields for callers such as
 * FloatingScrollButton to pass to AnimationUtils.loadAnimation. The static block fills the
 * numbered fields with int literals, then the field initializers below copy ids from R.anim.
 */
package com.belravo.trillian.android;

public abstract class AnimationResIds {
	
    public static int anim_7f01000c;
    public static int anim_7f01000d;
    public static int anim_7f01000e;

    /**
     * FloatingScrollButton loads these five, as its press, hide, slide-out and show animations.
     */
    public static int pressOutAnimRes;
    public static int pressInAnimRes;
    public static int hideAnimRes;
    public static int slideOutAnimRes;
    public static int showAnimRes;
    public static int anim_7f010044;
    public static int anim_7f010045;
    public static int anim_7f010046;
    public static int anim_7f010047;
    public static int anim_7f010048;
    public static int anim_7f010049;
    public static int anim_7f01004a;
    public static int anim_7f01004b;

    static {
    	anim_7f01000c = 2130771980;
    	anim_7f01000d = 2130771981;
    	anim_7f01000e = 2130771982;
    	pressOutAnimRes = 2130772030;
    	pressInAnimRes = 2130772031;
    	hideAnimRes = 2130772032;
    	slideOutAnimRes = 2130772033;
    	showAnimRes = 2130772034;
    	anim_7f010044 = 2130772036;
    	anim_7f010045 = 2130772037;
    	anim_7f010046 = 2130772038;
    	anim_7f010047 = 2130772039;
    	anim_7f010048 = 2130772040;
    	anim_7f010049 = 2130772041;
    	anim_7f01004a = 2130772042;
    	anim_7f01004b = 2130772043;
    }
	
    /**
     * Forward wizard steps reuse the enter and exit ids, while only the return pair takes the pop
     * variants.
     */
    public static int enterAnimation = R.anim.m3_shared_axis_x_enter;
    public static int exitAnimation = R.anim.m3_shared_axis_x_exit;
    public static int wizardForwardEnter = R.anim.m3_shared_axis_x_enter;
    public static int wizardForwardExit = R.anim.m3_shared_axis_x_exit;
    public static int wizardReturnEnter = R.anim.m3_shared_axis_x_pop_enter;
    public static int wizardReturnExit = R.anim.m3_shared_axis_x_pop_exit;
}
