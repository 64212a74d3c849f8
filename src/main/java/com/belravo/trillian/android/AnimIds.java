/*
 * Holds the animation resource ids for pushing and popping screens and for a fragment's exit, as
 * mutable static fields.
 */
package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class AnimIds {
    public static int pushEnter = R.anim.m3_shared_axis_x_enter;
    public static int pushExit = R.anim.m3_shared_axis_x_exit;
    public static int popEnter = R.anim.m3_shared_axis_x_pop_enter;
    public static int popExit = R.anim.m3_shared_axis_x_pop_exit;
    public static int fragmentExit = R.anim.fragment_exit;
}
