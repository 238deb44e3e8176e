/*
 * Holds a fixed table of 315 named int constants whose values climb by one in declaration order,
 * from 2131230720 to 2131231034, with the names ordered as plain character strings. Most get their
 * value in their own declaration and so are compile-time constants. Nineteen are blank finals that
 * receive their values in the static block at the end, still in the same numeric sequence. There
 * are no methods and no mutable state, so reading a field is the only use of the class.
 */
package app.processing;

/**
 * Carries only static members, so nothing here depends on an instance; declaration order is what
 * ties each name to its value, because the values rise by one from line to line.
 */
public final class ViewIds {

    /**
     * ALT opens the sequence at 2131230720, and the five names after it take 2131230721 through
     * 2131230725 because uppercase letters sort ahead of lowercase ones in character-code order.
     */
    public static final int ALT = 2131230720;
    public static final int CTRL = 2131230721;
    public static final int FUNCTION = 2131230722;
    public static final int META = 2131230723;
    public static final int SHIFT = 2131230724;
    public static final int SYM = 2131230725;
    /**
     * Fields initialized in their declarations are constant variables, so the compiler copies
     * their numbers into any code that uses them; changing one also means recompiling that code.
     */
    public static final int accessibility_action_clickable_span = 2131230726;
    /**
     * Suffixes here are compared as text, not as numbers: _0 is 2131230727 and _1 is 2131230728,
     * then _10 through _19 take 2131230729 to 2131230738 before _2 appears, so adding a suffix
     * number to a base value does not land on the matching name.
     */
    public static final int accessibility_custom_action_0 = 2131230727;
    public static final int accessibility_custom_action_1 = 2131230728;
    public static final int accessibility_custom_action_10 = 2131230729;
    public static final int accessibility_custom_action_11 = 2131230730;
    public static final int accessibility_custom_action_12 = 2131230731;
    public static final int accessibility_custom_action_13 = 2131230732;
    public static final int accessibility_custom_action_14 = 2131230733;
    public static final int accessibility_custom_action_15 = 2131230734;
    public static final int accessibility_custom_action_16 = 2131230735;
    public static final int accessibility_custom_action_17 = 2131230736;
    public static final int accessibility_custom_action_18 = 2131230737;
    public static final int accessibility_custom_action_19 = 2131230738;
    /**
     * accessibility_custom_action_2 = 2131230739 directly follows _19 at 2131230738, _3 follows
     * _29 and _4 follows _31, so only _4 through _9 step by one in both suffix and value.
     */
    public static final int accessibility_custom_action_2 = 2131230739;
    public static final int accessibility_custom_action_20 = 2131230740;
    public static final int accessibility_custom_action_21 = 2131230741;
    public static final int accessibility_custom_action_22 = 2131230742;
    public static final int accessibility_custom_action_23 = 2131230743;
    public static final int accessibility_custom_action_24 = 2131230744;
    public static final int accessibility_custom_action_25 = 2131230745;
    public static final int accessibility_custom_action_26 = 2131230746;
    public static final int accessibility_custom_action_27 = 2131230747;
    public static final int accessibility_custom_action_28 = 2131230748;
    public static final int accessibility_custom_action_29 = 2131230749;
    public static final int accessibility_custom_action_3 = 2131230750;
    public static final int accessibility_custom_action_30 = 2131230751;
    public static final int accessibility_custom_action_31 = 2131230752;
    public static final int accessibility_custom_action_4 = 2131230753;
    public static final int accessibility_custom_action_5 = 2131230754;
    public static final int accessibility_custom_action_6 = 2131230755;
    public static final int accessibility_custom_action_7 = 2131230756;
    public static final int accessibility_custom_action_8 = 2131230757;
    public static final int accessibility_custom_action_9 = 2131230758;
    /**
     * The action_ group runs from 2131230759 to 2131230776 without gaps; since every integer
     * between the table's two ends is already taken, editing any single number here makes it
     * collide with some other name.
     */
    public static final int action_bar = 2131230759;
    public static final int action_bar_activity_content = 2131230760;
    public static final int action_bar_container = 2131230761;
    public static final int action_bar_root = 2131230762;
    public static final int action_bar_spinner = 2131230763;
    public static final int action_bar_subtitle = 2131230764;
    public static final int action_bar_title = 2131230765;
    public static final int action_container = 2131230766;
    public static final int action_context_bar = 2131230767;
    public static final int action_divider = 2131230768;
    public static final int action_image = 2131230769;
    public static final int action_menu_divider = 2131230770;
    public static final int action_menu_presenter = 2131230771;
    public static final int action_mode_bar = 2131230772;
    public static final int action_mode_bar_stub = 2131230773;
    public static final int action_mode_close_button = 2131230774;
    public static final int action_text = 2131230775;
    public static final int actions = 2131230776;
    public static final int activity_chooser_view_content = 2131230777;
    public static final int add = 2131230778;
    public static final int adjust_height = 2131230779;
    public static final int adjust_width = 2131230780;
    /**
     * alertTitle (2131230781) sorts before all (2131230782) because the comparison is
     * case-sensitive character by character: 'e' precedes 'l' at the third position, and the
     * capital T plays no part.
     */
    public static final int alertTitle = 2131230781;
    public static final int all = 2131230782;
    public static final int always = 2131230783;
    public static final int any = 2131230784;
    public static final int async = 2131230785;
    public static final int auto = 2131230786;
    public static final int back = 2131230787;
    public static final int barrier = 2131230788;
    public static final int beginning = 2131230789;
    public static final int blocking = 2131230790;
    public static final int bottom = 2131230791;
    /**
     * The browser_ entries occupy 2131230792 through 2131230802 in one block; browser_button_ok at
     * 2131230795 comes just before browser_button_ok_newfile at 2131230796 because a name sorts
     * before any longer name it prefixes.
     */
    public static final int browser_action_createdir = 2131230792;
    public static final int browser_button_cancel = 2131230793;
    public static final int browser_button_container = 2131230794;
    public static final int browser_button_ok = 2131230795;
    public static final int browser_button_ok_newfile = 2131230796;
    public static final int browser_buttons_container = 2131230797;
    public static final int browser_current_dir = 2131230798;
    public static final int browser_item_container = 2131230799;
    public static final int browser_newfile_button_container = 2131230800;
    public static final int browser_picker_toolbar = 2131230801;
    public static final int browser_text_filename = 2131230802;
    public static final int button = 2131230803;
    public static final int buttonPanel = 2131230804;
    public static final int center = 2131230805;
    public static final int center_horizontal = 2131230806;
    public static final int center_vertical = 2131230807;
    public static final int chains = 2131230808;
    public static final int checkbox = 2131230809;
    public static final int checked = 2131230810;
    public static final int chronometer = 2131230811;
    public static final int clip_horizontal = 2131230812;
    public static final int clip_vertical = 2131230813;
    public static final int collapseActionView = 2131230814;
    public static final int containerVideoFile = 2131230815;
    public static final int content = 2131230816;
    public static final int contentPanel = 2131230817;
    public static final int custom = 2131230818;
    public static final int customPanel = 2131230819;
    public static final int dark = 2131230820;
    /**
     * Declared blank, this field gets 2131230821 in the static block, exactly the slot between
     * dark (2131230820) and decor_content_parent (2131230822); unlike its neighbours it is not a
     * constant expression, so it cannot serve as a case label in a switch.
     */
    public static final int dateTimeText;
    public static final int decor_content_parent = 2131230822;
    public static final int default_activity_button = 2131230823;
    public static final int dialog_button = 2131230824;
    public static final int dialog_imageview = 2131230825;
    public static final int dialog_play_icon = 2131230826;
    public static final int dimensions = 2131230827;
    public static final int direct = 2131230828;
    public static final int disableHome = 2131230829;
    /**
     * Also blank here; the static block sets it to 2131230830, between disableHome at 2131230829
     * and divider at 2131230831.
     */
    public static final int distanceCtrlButton;
    public static final int divider = 2131230831;
    public static final int edit_query = 2131230832;
    public static final int edit_text = 2131230833;
    public static final int empty = 2131230834;
    public static final int end = 2131230835;
    public static final int expand_activities_button = 2131230836;
    public static final int expanded_menu = 2131230837;
    public static final int fill = 2131230838;
    public static final int fill_horizontal = 2131230839;
    public static final int fill_vertical = 2131230840;
    public static final int forever = 2131230841;
    public static final int fragment = 2131230842;
    public static final int front = 2131230843;
    public static final int gone = 2131230844;
    /**
     * These four blank finals get 2131230845 to 2131230848 at class initialization, filling the
     * run that ends at gps_switch = 2131230849; gpsWrapper precedes gps_switch because 'W' comes
     * before '_'.
     */
    public static final int gpsButton;
    public static final int gpsLabelText;
    public static final int gpsSpeedText;
    public static final int gpsWrapper;
    public static final int gps_switch = 2131230849;
    public static final int group_divider = 2131230850;
    public static final int groups = 2131230851;
    /**
     * histImage0 to histImage7 hold 2131230852 to 2131230859, so within this block histImageN
     * equals histImage0 plus N for N from 0 to 7; that holds only because the eight names sit next
     * to each other here.
     */
    public static final int histImage0 = 2131230852;
    public static final int histImage1 = 2131230853;
    public static final int histImage2 = 2131230854;
    public static final int histImage3 = 2131230855;
    public static final int histImage4 = 2131230856;
    public static final int histImage5 = 2131230857;
    public static final int histImage6 = 2131230858;
    public static final int histImage7 = 2131230859;
    public static final int home = 2131230860;
    public static final int homeAsUp = 2131230861;
    public static final int icon = 2131230862;
    public static final int icon_frame = 2131230863;
    public static final int icon_group = 2131230864;
    public static final int icon_only = 2131230865;
    public static final int ifRoom = 2131230866;
    public static final int image = 2131230867;
    /**
     * Blank here; assigned 2131230868 later, between image at 2131230867 and info at 2131230869.
     */
    public static final int imageTips;
    public static final int info = 2131230869;
    public static final int input = 2131230870;
    public static final int invisible = 2131230871;
    public static final int italic = 2131230872;
    public static final int item_icon = 2131230873;
    public static final int item_touch_helper_previous_elevation = 2131230874;
    /**
     * Blank here and set to 2131230875 in the static block, one below lanesImg at 2131230876.
     */
    public static final int lanesButton;
    public static final int lanesImg = 2131230876;
    public static final int left = 2131230877;
    public static final int light = 2131230878;
    public static final int line1 = 2131230879;
    /**
     * line3 takes 2131230880, right after line1 at 2131230879, so the digits in a name are not
     * offsets from a base.
     */
    public static final int line3 = 2131230880;
    public static final int listMode = 2131230881;
    public static final int list_item = 2131230882;
    /**
     * Blank; receives 2131230883 at class initialization, between list_item and m10l.
     */
    public static final int locationText;
    /**
     * These names are ordered as text, so m10l (2131230884) comes first, and m5l and m5t close the
     * group at 2131230890 and 2131230891, after m40l and m40t.
     */
    public static final int m10l = 2131230884;
    public static final int m10t = 2131230885;
    public static final int m20l = 2131230886;
    public static final int m20t = 2131230887;
    public static final int m40l = 2131230888;
    public static final int m40t = 2131230889;
    public static final int m5l = 2131230890;
    public static final int m5t = 2131230891;
    public static final int mainFps = 2131230892;
    public static final int mainView = 2131230893;
    public static final int message = 2131230894;
    public static final int middle = 2131230895;
    public static final int minDstl = 2131230896;
    public static final int minDstt = 2131230897;
    public static final int multiply = 2131230898;
    public static final int never = 2131230899;
    public static final int none = 2131230900;
    public static final int normal = 2131230901;
    public static final int notification_background = 2131230902;
    public static final int notification_main_column = 2131230903;
    public static final int notification_main_column_container = 2131230904;
    public static final int obstacleView = 2131230905;
    public static final int off = 2131230906;
    public static final int on = 2131230907;
    public static final int packed = 2131230908;
    public static final int parent = 2131230909;
    public static final int parentPanel = 2131230910;
    public static final int percent = 2131230911;
    public static final int pitch = 2131230912;
    public static final int progress_circular = 2131230913;
    public static final int progress_horizontal = 2131230914;
    public static final int radio = 2131230915;
    /**
     * Blank here; the static block gives it 2131230916, between radio (2131230915) and record_icon
     * (2131230917).
     */
    public static final int recordButton;
    public static final int record_icon = 2131230917;
    /**
     * recyclerView (2131230918) precedes recycler_view (2131230919) because 'V' has a smaller
     * character code than '_'; the two names differ only there, yet hold distinct values.
     */
    public static final int recyclerView = 2131230918;
    public static final int recycler_view = 2131230919;
    public static final int remove_all = 2131230920;
    public static final int right = 2131230921;
    public static final int right_icon = 2131230922;
    public static final int right_side = 2131230923;
    public static final int roadView = 2131230924;
    public static final int roll = 2131230925;
    public static final int safeZoneScale = 2131230926;
    public static final int screen = 2131230927;
    public static final int scrollIndicatorDown = 2131230928;
    public static final int scrollIndicatorUp = 2131230929;
    public static final int scrollView = 2131230930;
    public static final int search_badge = 2131230931;
    public static final int search_bar = 2131230932;
    public static final int search_button = 2131230933;
    public static final int search_close_btn = 2131230934;
    public static final int search_edit_frame = 2131230935;
    public static final int search_go_btn = 2131230936;
    public static final int search_mag_icon = 2131230937;
    public static final int search_plate = 2131230938;
    public static final int search_src_text = 2131230939;
    public static final int search_voice_btn = 2131230940;
    public static final int seekbar = 2131230941;
    public static final int seekbar_value = 2131230942;
    public static final int select_dialog_listview = 2131230943;
    /**
     * Blank; set to 2131230944 at class initialization, just before share_video_button at
     * 2131230945.
     */
    public static final int settingsButton;
    public static final int share_video_button = 2131230945;
    public static final int shortcut = 2131230946;
    public static final int showCustom = 2131230947;
    public static final int showHome = 2131230948;
    public static final int showTitle = 2131230949;
    public static final int show_detected_sign = 2131230950;
    public static final int showcase_button = 2131230951;
    public static final int showcase_sub_hide = 2131230952;
    public static final int showcase_sub_next = 2131230953;
    public static final int showcase_sub_prev = 2131230954;
    public static final int showcase_sub_text = 2131230955;
    public static final int showcase_title_text = 2131230956;
    /**
     * Blank; receives 2131230957 at class initialization, between showcase_title_text and
     * signHistory.
     */
    public static final int signButton;
    public static final int signHistory = 2131230958;
    public static final int signsFps = 2131230959;
    public static final int sound_switch = 2131230960;
    public static final int spacer = 2131230961;
    public static final int speedConstImgWrapper = 2131230962;
    public static final int speed_const = 2131230963;
    public static final int speed_notify = 2131230964;
    public static final int speed_notify2 = 2131230965;
    public static final int spinner = 2131230966;
    public static final int split_action_bar = 2131230967;
    public static final int spread = 2131230968;
    public static final int spread_inside = 2131230969;
    public static final int src_atop = 2131230970;
    public static final int src_in = 2131230971;
    public static final int src_over = 2131230972;
    public static final int standard = 2131230973;
    public static final int start = 2131230974;
    public static final int submenuarrow = 2131230975;
    public static final int submit_area = 2131230976;
    public static final int switchWidget = 2131230977;
    public static final int tabMode = 2131230978;
    /**
     * tab_1 is 2131230979, then tab_10 and tab_11 take 2131230980 and 2131230981 before tab_2 at
     * 2131230982, again because the suffixes are ordered as text.
     */
    public static final int tab_1 = 2131230979;
    public static final int tab_10 = 2131230980;
    public static final int tab_11 = 2131230981;
    public static final int tab_2 = 2131230982;
    public static final int tab_3 = 2131230983;
    public static final int tab_4 = 2131230984;
    public static final int tab_5 = 2131230985;
    public static final int tab_6 = 2131230986;
    public static final int tab_7 = 2131230987;
    public static final int tab_8 = 2131230988;
    public static final int tab_9 = 2131230989;
    public static final int tabs = 2131230990;
    public static final int tag_accessibility_actions = 2131230991;
    public static final int tag_accessibility_clickable_spans = 2131230992;
    public static final int tag_accessibility_heading = 2131230993;
    public static final int tag_accessibility_pane_title = 2131230994;
    public static final int tag_screen_reader_focusable = 2131230995;
    public static final int tag_transition_group = 2131230996;
    public static final int tag_unhandled_key_event_manager = 2131230997;
    public static final int tag_unhandled_key_listeners = 2131230998;
    public static final int text = 2131230999;
    public static final int text2 = 2131231000;
    public static final int textAreaScroller = 2131231001;
    public static final int textSpacerNoButtons = 2131231002;
    public static final int textSpacerNoTitle = 2131231003;
    /**
     * These four blank finals are filled with 2131231004 to 2131231007 in the static block, the
     * gap between textSpacerNoTitle at 2131231003 and textView at 2131231008; like the other blank
     * finals, callers read them from the class at run time instead of having the number copied
     * into their own compiled code.
     */
    public static final int textTips;
    public static final int textTipsClose;
    public static final int textTipsNext;
    public static final int textTipsPrev;
    public static final int textView = 2131231008;
    public static final int textViewInfo = 2131231009;
    public static final int textureView = 2131231010;
    public static final int time = 2131231011;
    /**
     * Blank; becomes 2131231012 at class initialization, just below title at 2131231013.
     */
    public static final int tipsWrapper;
    public static final int title = 2131231013;
    public static final int titleDividerNoCustom = 2131231014;
    public static final int title_template = 2131231015;
    public static final int top = 2131231016;
    public static final int topPanel = 2131231017;
    public static final int top_panel = 2131231018;
    public static final int trajectory = 2131231019;
    public static final int unchecked = 2131231020;
    public static final int uniform = 2131231021;
    public static final int up = 2131231022;
    public static final int useLogo = 2131231023;
    public static final int vehicleFps = 2131231024;
    public static final int videoIcon = 2131231025;
    public static final int videos = 2131231026;
    /**
     * Blank; the static block sets 2131231027, between videos and visualization.
     */
    public static final int videosPopupButton;
    public static final int visualization = 2131231028;
    /**
     * Blank; set to 2131231029, one below wide at 2131231030.
     */
    public static final int voiceButton;
    public static final int wide = 2131231030;
    public static final int withText = 2131231031;
    public static final int wrap = 2131231032;
    public static final int wrap_content = 2131231033;
    /**
     * wrongCamera closes the table at 2131231034; counting from 2131230720 this spans 315 values,
     * matching the 315 declarations, so each integer in the range belongs to exactly one name.
     */
    public static final int wrongCamera = 2131231034;

    // Assigned at class initialization, so these are not compile-time constants
    static {
        // Each blank final above must be assigned exactly once before initialization ends, or
        // compilation fails; the order of these assignments does not change any result, since none
        // of them reads another field.
        dateTimeText = 2131230821;
        distanceCtrlButton = 2131230830;
        gpsButton = 2131230845;
        gpsLabelText = 2131230846;
        gpsSpeedText = 2131230847;
        gpsWrapper = 2131230848;
        imageTips = 2131230868;
        lanesButton = 2131230875;
        locationText = 2131230883;
        recordButton = 2131230916;
        settingsButton = 2131230944;
        signButton = 2131230957;
        textTips = 2131231004;
        textTipsClose = 2131231005;
        textTipsNext = 2131231006;
        textTipsPrev = 2131231007;
        tipsWrapper = 2131231012;
        videosPopupButton = 2131231027;
        // voiceButton is the last of the nineteen assignments; once this block has run, every
        // field in the class holds its final value.
        voiceButton = 2131231029;
    }
}
