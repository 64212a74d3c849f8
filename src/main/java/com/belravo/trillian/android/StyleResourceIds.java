/*
 * Holds style resource identifiers as public, reassignable static ints: twenty-six numbered theme
 * styles and sixteen lettered dialog styles, A through P.
 */
package com.belravo.trillian.android;

/**
 * The class is abstract, so it cannot be instantiated directly; its members are all static fields.
 */
public abstract class StyleResourceIds {

    /**
     * These are plain static fields, not final constants, so any code can reassign them at
     * runtime, and readers see whatever value was set last.
     */
    public static int themeStyle1 = 2132017470;

    public static int themeStyle2 = 2132017479;

    public static int themeStyle3 = 2132017480;

    public static int themeStyle4 = 2132017481;

    public static int themeStyle5 = 2132018041;

    public static int themeStyle6 = 2132018042;

    public static int themeStyle7 = 2132018043;

    public static int themeStyle8 = 2132018044;

    public static int themeStyle9 = 2132018045;

    public static int themeStyle10 = 2132018046;

    public static int themeStyle11 = 2132018047;

    public static int themeStyle12 = 2132018048;

    public static int themeStyle13 = 2132018049;

    public static int themeStyle14 = 2132018050;

    public static int themeStyle15 = 2132018051;

    public static int themeStyle16 = 2132018052;

    public static int themeStyle17 = 2132018053;

    public static int themeStyle18 = 2132018054;

    public static int themeStyle19 = 2132018055;

    public static int themeStyle20 = 2132018056;

    public static int themeStyle21 = 2132018057;

    public static int themeStyle22 = 2132018058;

    public static int themeStyle23 = 2132018059;

    public static int themeStyle24 = 2132018060;

    public static int themeStyle25 = 2132018061;

    public static int themeStyle26 = 2132018062;

    /**
     * The lettered dialog styles are declared after the numbered theme styles, and their values
     * continue the same ascending sequence.
     */
    public static int dialogStyleA = 2132018063;

    public static int dialogStyleB = 2132018064;

    public static int dialogStyleC = 2132018065;

    public static int dialogStyleD = 2132018066;

    public static int dialogStyleE = 2132018105;

    public static int dialogStyleF = 2132018106;

    public static int dialogStyleG = 2132018107;

    public static int dialogStyleH = 2132018108;

    public static int dialogStyleI = 2132018109;

    public static int dialogStyleJ = 2132018148;

    public static int dialogStyleK = 2132018149;

    public static int dialogStyleL = 2132018150;

    public static int dialogStyleM = 2132018151;

    public static int dialogStyleN = 2132018152;

    public static int dialogStyleO = 2132018153;

    public static int dialogStyleP = 2132018154;
}
