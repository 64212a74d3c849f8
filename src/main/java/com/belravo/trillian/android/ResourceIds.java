/*
 * Holds a table of named int ids as public static fields, read by other classes through the class
 * name. Most fields are integer literals in groups by letter and suffix. The last group instead
 * copies values from R.drawable fields when the class is initialized. No methods are declared, and
 * nothing in the class ties one field to another.
 */
package com.belravo.trillian.android;

/**
 * Abstract with no abstract members, so it cannot be created with new, while its static fields
 * stay reachable as ResourceIds.name.
 */
public abstract class ResourceIds
{
	/**
	 * The fields are static but not final, so they are not compile-time constants: any code can
	 * reassign them at run time, and none can serve as a switch case label. resourceIdA through
	 * resourceIdZ run one apart, 2131230974 to 2131230999, a span of 25 for 26 letters.
	 */
	public static int resourceIdA = 2131230974;
	public static int resourceIdB = 2131230975;
	public static int resourceIdC = 2131230976;
	public static int resourceIdD = 2131230977;
	public static int resourceIdE = 2131230978;
	public static int resourceIdF = 2131230979;
	public static int resourceIdG = 2131230980;
	public static int resourceIdH = 2131230981;
	public static int resourceIdI = 2131230982;
	public static int resourceIdJ = 2131230983;
	public static int resourceIdK = 2131230984;
	public static int resourceIdL = 2131230985;
	public static int resourceIdM = 2131230986;
	public static int resourceIdN = 2131230987;
	public static int resourceIdO = 2131230988;
	public static int resourceIdP = 2131230989;
	public static int resourceIdQ = 2131230990;
	public static int resourceIdR = 2131230991;
	public static int resourceIdS = 2131230992;
	public static int resourceIdT = 2131230993;
	public static int resourceIdU = 2131230994;
	public static int resourceIdV = 2131230995;
	public static int resourceIdW = 2131230996;
	public static int resourceIdX = 2131230997;
	public static int resourceIdY = 2131230998;
	public static int resourceIdZ = 2131230999;
	
	/**
	 * This group does not step by one throughout: LowerA and LowerB are 2131230916 and 2131230917,
	 * then LowerC jumps to 2131230921, LowerE to 2131230924 and LowerG to 2131230954; from LowerG
	 * on, values run consecutively to 2131230973, one below resourceIdA. Code must not find a
	 * neighbour by adding 1.
	 */
	public static int resourceIdLowerA = 2131230916;
	public static int resourceIdLowerB = 2131230917;
	public static int resourceIdLowerC = 2131230921;
	public static int resourceIdLowerD = 2131230922;
	public static int resourceIdLowerE = 2131230924;
	public static int resourceIdLowerF = 2131230925;
	public static int resourceIdLowerG = 2131230954;
	public static int resourceIdLowerH = 2131230955;
	public static int resourceIdLowerI = 2131230956;
	public static int resourceIdLowerJ = 2131230957;
	public static int resourceIdLowerK = 2131230958;
	public static int resourceIdLowerL = 2131230959;
	public static int resourceIdLowerM = 2131230960;
	public static int resourceIdLowerN = 2131230961;
	public static int resourceIdLowerO = 2131230962;
	public static int resourceIdLowerP = 2131230963;
	public static int resourceIdLowerQ = 2131230964;
	public static int resourceIdLowerR = 2131230965;
	public static int resourceIdLowerS = 2131230966;
	public static int resourceIdLowerT = 2131230967;
	public static int resourceIdLowerU = 2131230968;
	public static int resourceIdLowerV = 2131230969;
	public static int resourceIdLowerW = 2131230970;
	public static int resourceIdLowerX = 2131230971;
	public static int resourceIdLowerY = 2131230972;
	public static int resourceIdLowerZ = 2131230973;
	
	/**
	 * Consecutive from 2131231026 to 2131231051, directly after resourceIdLowerZ0 at 2131231025,
	 * so the two suffix-0 groups form one run with the lower-case group first.
	 */
	public static int resourceIdA0 = 2131231026;
	public static int resourceIdB0 = 2131231027;
	public static int resourceIdC0 = 2131231028;
	public static int resourceIdD0 = 2131231029;
	public static int resourceIdE0 = 2131231030;
	public static int resourceIdF0 = 2131231031;
	public static int resourceIdG0 = 2131231032;
	public static int resourceIdH0 = 2131231033;
	public static int resourceIdI0 = 2131231034;
	public static int resourceIdJ0 = 2131231035;
	public static int resourceIdK0 = 2131231036;
	public static int resourceIdL0 = 2131231037;
	public static int resourceIdM0 = 2131231038;
	public static int resourceIdN0 = 2131231039;
	public static int resourceIdO0 = 2131231040;
	public static int resourceIdP0 = 2131231041;
	public static int resourceIdQ0 = 2131231042;
	public static int resourceIdR0 = 2131231043;
	public static int resourceIdS0 = 2131231044;
	public static int resourceIdT0 = 2131231045;
	public static int resourceIdU0 = 2131231046;
	public static int resourceIdV0 = 2131231047;
	public static int resourceIdW0 = 2131231048;
	public static int resourceIdX0 = 2131231049;
	public static int resourceIdY0 = 2131231050;
	public static int resourceIdZ0 = 2131231051;
	
	/**
	 * Only A1 through J1 are consecutive, 2131231078 to 2131231087, following resourceIdLowerZ1 at
	 * 2131231077.
	 */
	public static int resourceIdA1 = 2131231078;
	public static int resourceIdB1 = 2131231079;
	public static int resourceIdC1 = 2131231080;
	public static int resourceIdD1 = 2131231081;
	public static int resourceIdE1 = 2131231082;
	public static int resourceIdF1 = 2131231083;
	public static int resourceIdG1 = 2131231084;
	public static int resourceIdH1 = 2131231085;
	public static int resourceIdI1 = 2131231086;
	public static int resourceIdJ1 = 2131231087;
	/**
	 * From K1 on, the gaps vary, for example 2131231154 then 2131231240, so letters here carry no
	 * arithmetic relation.
	 */
	public static int resourceIdK1 = 2131231154;
	public static int resourceIdL1 = 2131231240;
	public static int resourceIdM1 = 2131231241;
	public static int resourceIdN1 = 2131231245;
	public static int resourceIdO1 = 2131231248;
	public static int resourceIdP1 = 2131231250;
	public static int resourceIdQ1 = 2131231261;
	public static int resourceIdR1 = 2131231263;
	public static int resourceIdS1 = 2131231269;
	public static int resourceIdT1 = 2131231270;
	public static int resourceIdU1 = 2131231272;
	public static int resourceIdV1 = 2131231278;
	public static int resourceIdW1 = 2131231279;
	public static int resourceIdX1 = 2131231282;
	public static int resourceIdY1 = 2131231284;
	public static int resourceIdZ1 = 2131231285;
	
	/**
	 * Only eight fields, A2 to H2, all with gaps between them; the first, 2131231367, follows
	 * resourceIdLowerZ2 at 2131231366 by one.
	 */
	public static int resourceIdA2 = 2131231367;
	public static int resourceIdB2 = 2131231371;
	public static int resourceIdC2 = 2131231414;
	public static int resourceIdD2 = 2131231415;
	public static int resourceIdE2 = 2131231431;
	public static int resourceIdF2 = 2131231445;
	public static int resourceIdG2 = 2131231446;
	public static int resourceIdH2 = 2131231449;
	
	/**
	 * resourceIdLowerA0 at 2131231000 continues directly from resourceIdZ at 2131230999, then goes
	 * up by one per letter to 2131231025.
	 */
	public static int resourceIdLowerA0 = 2131231000;
	public static int resourceIdLowerB0 = 2131231001;
	public static int resourceIdLowerC0 = 2131231002;
	public static int resourceIdLowerD0 = 2131231003;
	public static int resourceIdLowerE0 = 2131231004;
	public static int resourceIdLowerF0 = 2131231005;
	public static int resourceIdLowerG0 = 2131231006;
	public static int resourceIdLowerH0 = 2131231007;
	public static int resourceIdLowerI0 = 2131231008;
	public static int resourceIdLowerJ0 = 2131231009;
	public static int resourceIdLowerK0 = 2131231010;
	public static int resourceIdLowerL0 = 2131231011;
	public static int resourceIdLowerM0 = 2131231012;
	public static int resourceIdLowerN0 = 2131231013;
	public static int resourceIdLowerO0 = 2131231014;
	public static int resourceIdLowerP0 = 2131231015;
	public static int resourceIdLowerQ0 = 2131231016;
	public static int resourceIdLowerR0 = 2131231017;
	public static int resourceIdLowerS0 = 2131231018;
	public static int resourceIdLowerT0 = 2131231019;
	public static int resourceIdLowerU0 = 2131231020;
	public static int resourceIdLowerV0 = 2131231021;
	public static int resourceIdLowerW0 = 2131231022;
	public static int resourceIdLowerX0 = 2131231023;
	public static int resourceIdLowerY0 = 2131231024;
	public static int resourceIdLowerZ0 = 2131231025;
	
	/**
	 * Consecutive from 2131231052 to 2131231077, right after resourceIdZ0 at 2131231051.
	 */
	public static int resourceIdLowerA1 = 2131231052;
	public static int resourceIdLowerB1 = 2131231053;
	public static int resourceIdLowerC1 = 2131231054;
	public static int resourceIdLowerD1 = 2131231055;
	public static int resourceIdLowerE1 = 2131231056;
	public static int resourceIdLowerF1 = 2131231057;
	public static int resourceIdLowerG1 = 2131231058;
	public static int resourceIdLowerH1 = 2131231059;
	public static int resourceIdLowerI1 = 2131231060;
	public static int resourceIdLowerJ1 = 2131231061;
	public static int resourceIdLowerK1 = 2131231062;
	public static int resourceIdLowerL1 = 2131231063;
	public static int resourceIdLowerM1 = 2131231064;
	public static int resourceIdLowerN1 = 2131231065;
	public static int resourceIdLowerO1 = 2131231066;
	public static int resourceIdLowerP1 = 2131231067;
	public static int resourceIdLowerQ1 = 2131231068;
	public static int resourceIdLowerR1 = 2131231069;
	public static int resourceIdLowerS1 = 2131231070;
	public static int resourceIdLowerT1 = 2131231071;
	public static int resourceIdLowerU1 = 2131231072;
	public static int resourceIdLowerV1 = 2131231073;
	public static int resourceIdLowerW1 = 2131231074;
	public static int resourceIdLowerX1 = 2131231075;
	public static int resourceIdLowerY1 = 2131231076;
	public static int resourceIdLowerZ1 = 2131231077;
	
	/**
	 * Not consecutive: LowerA2 to LowerF2 skip only the value after LowerB2 (2131231287 to
	 * 2131231289), then the gaps widen up to LowerZ2 at 2131231366.
	 */
	public static int resourceIdLowerA2 = 2131231286;
	public static int resourceIdLowerB2 = 2131231287;
	public static int resourceIdLowerC2 = 2131231289;
	public static int resourceIdLowerD2 = 2131231290;
	public static int resourceIdLowerE2 = 2131231291;
	public static int resourceIdLowerF2 = 2131231292;
	public static int resourceIdLowerG2 = 2131231296;
	public static int resourceIdLowerH2 = 2131231297;
	public static int resourceIdLowerI2 = 2131231298;
	public static int resourceIdLowerJ2 = 2131231299;
	public static int resourceIdLowerK2 = 2131231301;
	public static int resourceIdLowerL2 = 2131231302;
	public static int resourceIdLowerM2 = 2131231307;
	public static int resourceIdLowerN2 = 2131231308;
	public static int resourceIdLowerO2 = 2131231314;
	public static int resourceIdLowerP2 = 2131231319;
	public static int resourceIdLowerQ2 = 2131231322;
	public static int resourceIdLowerR2 = 2131231324;
	public static int resourceIdLowerS2 = 2131231325;
	public static int resourceIdLowerT2 = 2131231326;
	public static int resourceIdLowerU2 = 2131231331;
	public static int resourceIdLowerV2 = 2131231332;
	public static int resourceIdLowerW2 = 2131231336;
	public static int resourceIdLowerX2 = 2131231341;
	public static int resourceIdLowerY2 = 2131231342;
	public static int resourceIdLowerZ2 = 2131231366;
	/**
	 * From here the values come from R.drawable fields instead of literals, each assigned once
	 * when ResourceIds is initialized; reassigning one of these fields changes only what readers
	 * of ResourceIds get.
	 */
	public static int icAccounts = R.drawable.ic_accounts;
	public static int icAdd = R.drawable.ic_add;
	public static int icAddContact = R.drawable.ic_add_contact;
	public static int icBilling = R.drawable.ic_billing;
	public static int icBillingDark = R.drawable.ic_billing_dark;
	public static int icFavorites = R.drawable.ic_favorites;
	public static int icLogout = R.drawable.ic_logout;
	public static int icNewSms = R.drawable.ic_new_sms;
	public static int icSearch = R.drawable.ic_search;
	public static int icSettings = R.drawable.ic_settings;
	public static int icStatus = R.drawable.ic_status;
	public static int icTabContacts = R.drawable.ic_tab_contacts;
	public static int icTabFavorites = R.drawable.ic_tab_favorites;
	public static int icTabMenu = R.drawable.ic_tab_menu;
	public static int icTrillian = R.drawable.ic_trillian;
	/**
	 * Field names do not always mirror the source: loadingSpinner reads
	 * message_screen__image_loading_spinner.
	 */
	public static int loadingSpinner = R.drawable.message_screen__image_loading_spinner;
	public static int notificationIcon = R.drawable.notification_icon;
	public static int replyIcon = R.drawable.reply_icon;
	public static int likeIcon = R.drawable.like_icon;
	public static int hangUpIcon = R.drawable.hang_up_icon;
    /**
     * defaultAvatar reads accounts_default_avatar; a new entry needs its own public static int
     * with an initializer in this class.
     */
    public static int defaultAvatar = R.drawable.accounts_default_avatar;
}
