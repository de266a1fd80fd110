package com.zenrivio.vsm_android_sbm;

// The app's R class: the styleable index and attribute-id tables for the custom
// views, preferences and themes, and the resource ids of every type.
public final class R {
	public static final class styleable {
		public static final int[] ActionFragment = {
		2130771968, 2130771969,
		2130771970, 2130771971,
		2130771972, 2130771973,
		2130771974, 2130771975, 2130771976 };
		public static final int ActionFragment_actionIntent = 0;
		public static final int ActionFragment_actionFragment = 1;
		public static final int ActionFragment_actionFragmentId = 2;
		public static final int ActionFragment_actionFragmentTag = 3;
		public static final int ActionFragment_actionFragmentStack = 4;
		public static final int ActionFragment_actionFragmentRepeatable = 5;
		public static final int ActionFragment_actionFragmentLevel = 6;
		public static final int ActionFragment_actionFragmentClearStack = 7;
		public static final int ActionFragment_actionReport = 8;
		public static final int[] ApplicationsStackLayout = {
		2130771977, 2130771978,
		2130771979, 2130771980,
		2130771981 };
		public static final int ApplicationsStackLayout_stackOrientation = 0;
		public static final int ApplicationsStackLayout_marginLeft = 1;
		public static final int ApplicationsStackLayout_marginTop = 2;
		public static final int ApplicationsStackLayout_marginRight = 3;
		public static final int ApplicationsStackLayout_marginBottom = 4;
		public static final int[] AutoCompleteTextView = {
		16843122 };
		public static final int AutoCompleteTextView_android_completionHint = 0;
		public static final int[] BannerFragment = {
		2130771982 };
		public static final int BannerFragment_bannerCloseable = 0;
		public static final int[] BaseFragment = {
		2130771983, 2130771984,
		2130772042 };
		public static final int BaseFragment_name = 0;
		public static final int BaseFragment_layout = 1;
		public static final int BaseFragment_featureUri = 2;
		public static final int[] BaseRing = {
		2130771985, 2130771986,
		2130771987, 2130771988,
		2130771989, 2130771990,
		2130771991, 2130771992,
		2130771993, 2130771994,
		2130771995, 2130771996,
		2130771997, 2130771998 };
		public static final int BaseRing_ringWidth = 0;
		public static final int BaseRing_ringBackgroundColor = 1;
		public static final int BaseRing_ringDynamicPercentColor = 2;
		public static final int BaseRing_ringStaticPercentColor = 3;
		public static final int BaseRing_ringStartAngle = 4;
		public static final int BaseRing_ringMaxValue = 5;
		public static final int BaseRing_ringText = 6;
		public static final int BaseRing_ringTextDisplay = 7;
		public static final int BaseRing_ringTextColor = 8;
		public static final int BaseRing_ringTextSize = 9;
		public static final int BaseRing_ringTextAlign = 10;
		public static final int BaseRing_ringImage = 11;
		public static final int BaseRing_ringImageDisplay = 12;
		public static final int BaseRing_ringStyle = 13;
		public static final int[] CheckBoxPreference = {
		16843247, 16843248 };
		public static final int CheckBoxPreference_android_summaryOff = 1;
		public static final int CheckBoxPreference_android_summaryOn = 0;
		public static final int[] CircleProgressBar = {
		2130771999, 2130772000,
		2130772001, 2130772002,
		2130772003, 2130772004,
		2130772005, 2130772006,
		2130772007, 2130772008,
		2130772009, 2130772010,
		2130772011, 2130772012,
		2130772013, 2130772014,
		2130772015, 2130772016,
		2130772017, 2130772018 };
		public static final int CircleProgressBar_circleColor = 0;
		public static final int CircleProgressBar_circleSmallColor = 1;
		public static final int CircleProgressBar_ringColor = 2;
		public static final int CircleProgressBar_ringMovingColor = 3;
		public static final int CircleProgressBar_circleUsedColorBig = 4;
		public static final int CircleProgressBar_circleUsedColor = 5;
		public static final int CircleProgressBar_circleProgressColorMoving = 6;
		public static final int CircleProgressBar_cpcRingWidth = 7;
		public static final int CircleProgressBar_movingArcWidth = 8;
		public static final int CircleProgressBar_progressArcWidth = 9;
		public static final int CircleProgressBar_summaryTextColor = 10;
		public static final int CircleProgressBar_summaryTextSize = 11;
		public static final int CircleProgressBar_summaryTextMargin = 12;
		public static final int CircleProgressBar_max = 13;
		public static final int CircleProgressBar_isTextDisplay = 14;
		public static final int CircleProgressBar_style = 15;
		public static final int CircleProgressBar_image = 16;
		public static final int CircleProgressBar_isImageDisplay = 17;
		public static final int CircleProgressBar_summaryTextInSize = 18;
		public static final int CircleProgressBar_summaryTextInPercentage = 19;
		public static final int[] ContextMenuFragment = {
		2130772019 };
		public static final int ContextMenuFragment_menuContext = 0;
		public static final int[] CustomProgressBar = {
		2130772020, 2130772021,
		2130772022, 2130772023,
		2130772024, 2130772025,
		2130772026, 2130772027,
		2130772028 };
		public static final int CustomProgressBar_textColor = 0;
		public static final int CustomProgressBar_textSize = 1;
		public static final int CustomProgressBar_textWidth = 2;
		public static final int CustomProgressBar_textMariginLeft = 3;
		public static final int CustomProgressBar_text = 4;
		public static final int CustomProgressBar_barColor = 5;
		public static final int CustomProgressBar_barHeigh = 6;
		public static final int CustomProgressBar_barProgress = 7;
		public static final int CustomProgressBar_barMax = 8;
		public static final int[] DeviceGroupEntry = {
		2130772029 };
		public static final int DeviceGroupEntry_deviceName = 0;
		public static final int[] DialogPreference = {
		16843250, 16843251,
		16843253, 16843254 };
		public static final int DialogPreference_android_dialogTitle = 0;
		public static final int DialogPreference_android_dialogMessage = 1;
		public static final int DialogPreference_android_positiveButtonText = 2;
		public static final int DialogPreference_android_negativeButtonText = 3;
		public static final int[] EntryFragment = {
		2130772030, 2130772031,
		2130772032, 2130772033 };
		public static final int EntryFragment_entryBackground = 0;
		public static final int EntryFragment_entryIcon = 1;
		public static final int EntryFragment_entryTitle = 2;
		public static final int EntryFragment_entrySummary = 3;
		public static final int[] EntryPreference = {
		2130772034, 2130772035,
		2130772036, 2130772037,
		2130772038 };
		public static final int EntryPreference_ActionFragment = 0;
		public static final int EntryPreference_ActionFragmentId = 1;
		public static final int EntryPreference_ActionFragmentTag = 2;
		public static final int EntryPreference_ActionFragmentStack = 3;
		public static final int EntryPreference_ActionFragmentClearStack = 4;
		public static final int[] ExpandableListView = {
		16843019, 16843020 };
		public static final int ExpandableListView_android_groupIndicator = 0;
		public static final int ExpandableListView_android_childIndicator = 1;
		public static final int[] FeatureFragment = {
		2130772039, 2130772040,
		2130772041 };
		public static final int FeatureFragment_disabledIcon = 0;
		public static final int FeatureFragment_disabledIntent = 1;
		public static final int FeatureFragment_disabledFragment = 2;
		public static final int[] FeaturePreference = {
		2130772042 };
		public static final int FeaturePreference_featureUri = 0;
		public static final int[] Fragment = {
		16842755, 16842960,
		16842961 };
		public static final int Fragment_android_name = 0;
		public static final int Fragment_android_id = 1;
		public static final int Fragment_android_tag = 2;
		public static final int[] FrameLayout = {
		16843017 };
		public static final int FrameLayout_android_foreground = 0;
		public static final int[] ImageView = {
		16843033 };
		public static final int ImageView_android_src = 0;
		public static final int[] ListGroupFragment = {
		2130772043 };
		public static final int ListGroupFragment_adjustItemBackground = 0;
		public static final int[] ListPreference = {
		16842930, 16843256 };
		public static final int ListPreference_android_entries = 0;
		public static final int ListPreference_android_entryValues = 1;
		public static final int[] ListView = {
		16842930, 16843049 };
		public static final int ListView_android_entries = 0;
		public static final int ListView_android_divider = 1;
		public static final int[] LoadingImageView = {
		2130772044, 2130772045,
		2130772046 };
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;
		public static final int[] MTheme = {
		2130772047, 2130772048,
		2130772049, 2130772050,
		2130772051, 2130772052,
		2130772053, 2130772054,
		2130772055, 2130772056,
		2130772057, 2130772058,
		2130772059, 2130772060,
		2130772061, 2130772062,
		2130772063, 2130772064,
		2130772065, 2130772066,
		2130772067, 2130772068,
		2130772069, 2130772070,
		2130772071, 2130772072,
		2130772073, 2130772074,
		2130772075, 2130772076,
		2130772077, 2130772078,
		2130772079, 2130772080,
		2130772081, 2130772082,
		2130772083, 2130772084,
		2130772085, 2130772086,
		2130772087, 2130772088,
		2130772089, 2130772090,
		2130772091, 2130772092,
		2130772093, 2130772094,
		2130772095, 2130772096,
		2130772097, 2130772098,
		2130772099, 2130772100,
		2130772101, 2130772102,
		2130772103, 2130772104,
		2130772105, 2130772106,
		2130772107, 2130772108,
		2130772109, 2130772110,
		2130772111, 2130772112,
		2130772113, 2130772114,
		2130772115, 2130772116,
		2130772117, 2130772118 };
		public static final int MTheme_preferenceCustomLeftSpace = 0;
		public static final int MTheme_preferenceCustomRightSpace = 1;
		public static final int MTheme_actionbarTitleStyle = 2;
		public static final int MTheme_actionbarButtonStyle = 3;
		public static final int MTheme_progressBarStyleH = 4;
		public static final int MTheme_mediumTextAppearance = 5;
		public static final int MTheme_largeTextAppearance = 6;
		public static final int MTheme_xlargeTextAppearance = 7;
		public static final int MTheme_xxlargeTextAppearance = 8;
		public static final int MTheme_smallTextAppearance = 9;
		public static final int MTheme_tinyTextAppearance = 10;
		public static final int MTheme_emphaticTextColor = 11;
		public static final int MTheme_normalTextColor = 12;
		public static final int MTheme_linkTextColor = 13;
		public static final int MTheme_nextDrawable = 14;
		public static final int MTheme_lineDividerColor = 15;
		public static final int MTheme_mainPaneFillBackgroundDrawable = 16;
		public static final int MTheme_mainPaneEntryBackgroundDrawable = 17;
		public static final int MTheme_mainPaneEmphaticEntryTextColor = 18;
		public static final int MTheme_mainPaneNormalEntryTextColor = 19;
		public static final int MTheme_mainPaneEntryNextDrawable = 20;
		public static final int MTheme_entryBackgroundDrawable = 21;
		public static final int MTheme_entryNextDrawable = 22;
		public static final int MTheme_entryEmphaticTextColor = 23;
		public static final int MTheme_entryNormalTextColor = 24;
		public static final int MTheme_entrySafeTextColor = 25;
		public static final int MTheme_entryRiskTextColor = 26;
		public static final int MTheme_entryRemindingTextColor = 27;
		public static final int MTheme_entryMinimumHeight = 28;
		public static final int MTheme_pageMargin = 29;
		public static final int MTheme_pageBackgroundDrawable = 30;
		public static final int MTheme_pageTopBackgroundDrawable = 31;
		public static final int MTheme_pageBottomBackgroundDrawable = 32;
		public static final int MTheme_pageNotchBackgroundDrawable = 33;
		public static final int MTheme_pageEmphaticTextColor = 34;
		public static final int MTheme_pageNormalTextColor = 35;
		public static final int MTheme_pageSafeTextColor = 36;
		public static final int MTheme_pageRiskTextColor = 37;
		public static final int MTheme_pageRemindingTextColor = 38;
		public static final int MTheme_notificationBackgroundDrawable = 39;
		public static final int MTheme_notificationEmphaticTextColor = 40;
		public static final int MTheme_notificationNormalTextColor = 41;
		public static final int MTheme_notificationNextDrawable = 42;
		public static final int MTheme_notificationClearDrawable = 43;
		public static final int MTheme_topMenubarBackgroundDrawable = 44;
		public static final int MTheme_bottomMenubarBackgroundDrawable = 45;
		public static final int MTheme_leftMenubarBackgroundDrawable = 46;
		public static final int MTheme_rightMenubarBackgroundDrawable = 47;
		public static final int MTheme_horizontalMenubarMinimumHeight = 48;
		public static final int MTheme_horizontalMenubarDivider = 49;
		public static final int MTheme_verticalMenubarMinimumWidth = 50;
		public static final int MTheme_verticalMenubarDivider = 51;
		public static final int MTheme_menubarItemBackgroundDrawable = 52;
		public static final int MTheme_menubarEmphaticTextColor = 53;
		public static final int MTheme_menubarNormalTextColor = 54;
		public static final int MTheme_menubarNextDrawable = 55;
		public static final int MTheme_bannerBackgroundDrawable = 56;
		public static final int MTheme_bannerEmphaticTextColor = 57;
		public static final int MTheme_bannerNormalTextColor = 58;
		public static final int MTheme_bannerCloseDrawable = 59;
		public static final int MTheme_bannerMinimumHeight = 60;
		public static final int MTheme_preferenceHelpCategoryStyle = 61;
		public static final int MTheme_onOffPreferenceStyle = 62;
		public static final int MTheme_preferenceScreenBackgroundDrawable = 63;
		public static final int MTheme_preferenceEmphaticTextColor = 64;
		public static final int MTheme_preferenceNormalTextColor = 65;
		public static final int MTheme_preferenceNextDrawable = 66;
		public static final int MTheme_preferenceEntryBackgroundDrawable = 67;
		public static final int MTheme_preferenceEntryTextColor = 68;
		public static final int MTheme_preferenceEntryNextDrawable = 69;
		public static final int MTheme_preferenceLayoutGrandChild = 70;
		public static final int MTheme_EntryPreferenceStyle = 71;
		public static final int[] MapAttrs = {
		2130772119, 2130772120,
		2130772121, 2130772122,
		2130772123, 2130772124,
		2130772125, 2130772126,
		2130772127, 2130772128,
		2130772129, 2130772130,
		2130772131, 2130772132,
		2130772133, 2130772134 };
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_uiCompass = 7;
		public static final int MapAttrs_uiRotateGestures = 8;
		public static final int MapAttrs_uiScrollGestures = 9;
		public static final int MapAttrs_uiTiltGestures = 10;
		public static final int MapAttrs_uiZoomControls = 11;
		public static final int MapAttrs_uiZoomGestures = 12;
		public static final int MapAttrs_useViewLifecycle = 13;
		public static final int MapAttrs_zOrderOnTop = 14;
		public static final int MapAttrs_uiMapToolbar = 15;
		public static final int[] MenuFragment = {
		2130772135, 2130772136,
		2130772137, 2130772138,
		2130772139, 2130772140 };
		public static final int MenuFragment_menuRes = 0;
		public static final int MenuFragment_menuId = 1;
		public static final int MenuFragment_menuGroup = 2;
		public static final int MenuFragment_menuOrder = 3;
		public static final int MenuFragment_menuIcon = 4;
		public static final int MenuFragment_menuTitle = 5;
		public static final int[] MenuItem = {
		16842960, 16843233,
		16843234 };
		public static final int MenuItem_android_id = 0;
		public static final int MenuItem_android_title = 1;
		public static final int MenuItem_android_titleCondensed = 2;
		public static final int[] MultiSelectListPreference = {
		16842930, 16843256 };
		public static final int MultiSelectListPreference_android_entries = 0;
		public static final int MultiSelectListPreference_android_entryValues = 1;
		public static final int[] OnOffPreference = {
		2130772141, 2130772142,
		2130772143, 2130772144,
		2130772145 };
		public static final int OnOffPreference_titleFormat = 0;
		public static final int OnOffPreference_onText = 1;
		public static final int OnOffPreference_offText = 2;
		public static final int OnOffPreference_onColor = 3;
		public static final int OnOffPreference_offColor = 4;
		public static final int[] PaneFragment = {
		2130772146 };
		public static final int PaneFragment_paneMenuGroup = 0;
		public static final int[] Preference = {
		16843233, 16843240,
		16843241, 16843244 };
		public static final int Preference_android_title = 0;
		public static final int Preference_android_key = 1;
		public static final int Preference_android_summary = 2;
		public static final int Preference_android_dependency = 3;
		public static final int[] PreferenceFragment = {
		2130771983, 2130771984,
		2130772147, 2130772148 };
		public static final int PreferenceFragment_name = 0;
		public static final int PreferenceFragment_layout = 1;
		public static final int PreferenceFragment_prefTitle = 2;
		public static final int PreferenceFragment_prefXml = 3;
		public static final int[] PreferenceHeader = {
		16843233, 16843241,
		16843523, 16843524 };
		public static final int PreferenceHeader_android_title = 0;
		public static final int PreferenceHeader_android_summary = 1;
		public static final int PreferenceHeader_android_breadCrumbTitle = 2;
		public static final int PreferenceHeader_android_breadCrumbShortTitle = 3;
		public static final int[] PreferenceHelpCategory = {
		16843253, 16843255,
		2130772149, 2130772150,
		2130772151 };
		public static final int PreferenceHelpCategory_android_positiveButtonText = 0;
		public static final int PreferenceHelpCategory_android_dialogLayout = 1;
		public static final int PreferenceHelpCategory_help = 2;
		public static final int PreferenceHelpCategory_xml_help = 3;
		public static final int PreferenceHelpCategory_xml_feature_id = 4;
		public static final int[] RadioEntryFragment = {
		2130772152 };
		public static final int RadioEntryFragment_modeclickable = 0;
		public static final int[] SlideLayout = {
		2130772153, 2130772154,
		2130772155, 2130772156,
		2130772157, 2130772158 };
		public static final int SlideLayout_subviewup = 0;
		public static final int SlideLayout_subviewdown = 1;
		public static final int SlideLayout_mainview = 2;
		public static final int SlideLayout_handleup = 3;
		public static final int SlideLayout_handledown = 4;
		public static final int SlideLayout_withanimation = 5;
		public static final int[] SlidingDrawer = {
		16842948, 16843351,
		16843352, 16843353,
		16843354, 16843355,
		16843356 };
		public static final int SlidingDrawer_android_orientation = 0;
		public static final int SlidingDrawer_android_bottomOffset = 1;
		public static final int SlidingDrawer_android_topOffset = 2;
		public static final int SlidingDrawer_android_allowSingleTap = 3;
		public static final int SlidingDrawer_android_handle = 4;
		public static final int SlidingDrawer_android_content = 5;
		public static final int SlidingDrawer_android_animateOnClick = 6;
		public static final int[] StatusFeatureFragment = {
		2130772159, 2130772160 };
		public static final int StatusFeatureFragment_statusIndicator = 0;
		public static final int StatusFeatureFragment_statusRating = 1;
		public static final int[] Switch = {
		16843044, 16843045 };
		public static final int Switch_android_textOn = 0;
		public static final int Switch_android_textOff = 1;
		public static final int[] SwitchPreference = {
		16843247, 16843248,
		16843627, 16843628 };
		public static final int SwitchPreference_android_summaryOn = 0;
		public static final int SwitchPreference_android_summaryOff = 1;
		public static final int SwitchPreference_android_switchTextOn = 2;
		public static final int SwitchPreference_android_switchTextOff = 3;
		public static final int[] TabPagerIndicator = {
		2130772161, 2130772162,
		2130772163, 2130772164,
		2130772165, 2130772166,
		2130772167, 2130772168,
		2130772169, 2130772170 };
		public static final int TabPagerIndicator_tabBackground = 0;
		public static final int TabPagerIndicator_tabPaddingLeft = 1;
		public static final int TabPagerIndicator_tabPaddingRight = 2;
		public static final int TabPagerIndicator_tabPaddingTop = 3;
		public static final int TabPagerIndicator_tabPaddingBottom = 4;
		public static final int TabPagerIndicator_tabTextSize = 5;
		public static final int TabPagerIndicator_tabMaxLines = 6;
		public static final int TabPagerIndicator_tabTextAppearance = 7;
		public static final int TabPagerIndicator_tabTextStyleNormal = 8;
		public static final int TabPagerIndicator_tabTextStyleSelected = 9;
		public static final int[] TextView = {
		16843087, 16843088,
		16843110, 16843112 };
		public static final int TextView_android_text = 0;
		public static final int TextView_android_hint = 1;
		public static final int TextView_android_digits = 2;
		public static final int TextView_android_inputMethod = 3;
		public static final int[] ToggleButton = {
		16843044, 16843045 };
		public static final int ToggleButton_android_textOn = 0;
		public static final int ToggleButton_android_textOff = 1;
		public static final int[] View = {
		16842964 };
		public static final int View_android_background = 0;
		public static final int[] ViewPagerExtensions = {
		2130772171, 2130772172,
		2130772173, 2130772174,
		2130772175, 2130772176,
		2130772177, 2130772178,
		2130772179, 2130772180,
		2130772181, 2130772182 };
		public static final int ViewPagerExtensions_fadeOutDelay = 0;
		public static final int ViewPagerExtensions_fadeOutDuration = 1;
		public static final int ViewPagerExtensions_textColorSelected = 2;
		public static final int ViewPagerExtensions_lineColor = 3;
		public static final int ViewPagerExtensions_lineColorSelected = 4;
		public static final int ViewPagerExtensions_lineHeight = 5;
		public static final int ViewPagerExtensions_lineHeightSelected = 6;
		public static final int ViewPagerExtensions_dividerColor = 7;
		public static final int ViewPagerExtensions_dividerMarginTop = 8;
		public static final int ViewPagerExtensions_dividerMarginBottom = 9;
		public static final int ViewPagerExtensions_dividerDrawable = 10;
		public static final int ViewPagerExtensions_outsideOffset = 11;
		public static final int[] VsmInstrumentationProvider = {
		2130772183 };
		public static final int VsmInstrumentationProvider_app_id = 0;
		public static final int[] WraperLayout = {
		2130772184, 2130772185 };
		public static final int WraperLayout_horizontalGap = 0;
		public static final int WraperLayout_verticalGap = 1;
		public static final int[] WraperLayout_Layout = {
		2130772186, 2130772187,
		2130772188 };
		public static final int WraperLayout_Layout_layout_notAppend = 0;
		public static final int WraperLayout_Layout_layout_horizontalGap = 1;
		public static final int WraperLayout_Layout_layout_verticalGap = 2;
	}
	public static final class string {
		public static final int Wearables_iot = 2131165215;
		public static final int aa_entry_app_mgr = 2131165216;
		public static final int about_app_description = 2131165217;
		public static final int about_app_header = 2131165218;
		public static final int about_copyright = 2131165219;
		public static final int about_feedback_url = 2131165220;
		public static final int about_green_description = 2131165221;
		public static final int about_green_label = 2131165222;
		public static final int about_grey_description = 2131165223;
		public static final int about_grey_label = 2131165224;
		public static final int about_hackersafe_description = 2131165225;
		public static final int about_hackersafe_label = 2131165226;
		public static final int about_header_title = 2131165227;
		public static final int about_header_title_register = 2131165228;
		public static final int about_msg = 2131165229;
		public static final int about_msg_simplified_version = 2131165230;
		public static final int about_red_description = 2131165231;
		public static final int about_red_label = 2131165232;
		public static final int about_secure_search = 2131165233;
		public static final int about_secure_search_description = 2131165234;
		public static final int about_secure_search_label = 2131165235;
		public static final int about_site_annotations = 2131165236;
		public static final int about_site_rating_description = 2131165237;
		public static final int about_site_rating_label = 2131165238;
		public static final int about_title = 2131165239;
		public static final int about_yellow_description = 2131165240;
		public static final int about_yellow_label = 2131165241;
		public static final int accessibility_notification_summary = 2131165242;
		public static final int accessibility_notification_ticker = 2131165243;
		public static final int accessibility_notification_title = 2131165244;
		public static final int accessibility_service_desc = 2131165245;
		public static final int accessibility_service_desc_v23 = 2131165246;
		public static final int account_creation_main_msg = 2131165247;
		public static final int account_pin_create = 2131165248;
		public static final int account_pin_sub = 2131165249;
		public static final int aceept_string = 2131165250;
		public static final int action_about = 2131167220;
		public static final int action_guide = 2131167221;
		public static final int action_help = 2131167222;
		public static final int action_settings = 2131167223;
		public static final int action_wizard = 2131167224;
		public static final int activate_now = 2131165251;
		public static final int activate_ntf_summary = 2131165252;
		public static final int activate_ntf_title = 2131165253;
		public static final int al_btn_enter = 2131165254;
		public static final int al_title = 2131165255;
		public static final int alarm_setting_item = 2131167225;
		public static final int alert_desc = 2131167226;
		public static final int allow_modify_system_setting = 2131167227;
		public static final int analytics_privacy_block_calls_action = 2131165256;
		public static final int analytics_privacy_block_calls_category = 2131165257;
		public static final int analytics_privacy_block_calls_label = 2131165258;
		public static final int analytics_privacy_lock_apps_action = 2131165259;
		public static final int analytics_privacy_lock_apps_label = 2131165260;
		public static final int analytics_privacy_set_profile_action = 2131165261;
		public static final int analytics_privacy_set_profile_selected_label = 2131165262;
		public static final int analytics_privacy_title_category = 2131165263;
		public static final int analytics_security_scan_category = 2131165264;
		public static final int analytics_security_scan_update_virus_action = 2131165265;
		public static final int analytics_security_scan_update_virus_label = 2131165266;
		public static final int analytics_web_security_action = 2131165267;
		public static final int analytics_web_security_category = 2131165268;
		public static final int analytics_web_security_label = 2131165269;
		public static final int ap_alert_btn_skip = 2131165270;
		public static final int ap_alert_keep_notable_app = 2131165271;
		public static final int ap_alert_keep_notable_app_title = 2131165272;
		public static final int ap_alert_summary = 2131165273;
		public static final int ap_alert_title = 2131165274;
		public static final int ap_all_app_list_empty = 2131165275;
		public static final int ap_app_list_review_summary = 2131165276;
		public static final int ap_app_list_review_title = 2131165277;
		public static final int ap_auto_security_reminder_dialog_msg = 2131165278;
		public static final int ap_btn_deselect_all = 2131165279;
		public static final int ap_btn_keep = 2131165280;
		public static final int ap_btn_select_all = 2131165281;
		public static final int ap_category_review = 2131165282;
		public static final int ap_category_tool = 2131165283;
		public static final int ap_category_unknown = 2131165284;
		public static final int ap_details_adlib_title = 2131165285;
		public static final int ap_details_category_risk_title = 2131165286;
		public static final int ap_details_desc_default = 2131165287;
		public static final int ap_details_desc_default_link = 2131165288;
		public static final int ap_details_desc_default_need_not_rate = 2131165289;
		public static final int ap_details_desc_point = 2131165290;
		public static final int ap_details_desc_title = 2131165291;
		public static final int ap_details_menu_details = 2131165292;
		public static final int ap_details_reminder = 2131165293;
		public static final int ap_details_risk_title = 2131165294;
		public static final int ap_details_version = 2131165295;
		public static final int ap_entry_review_app = 2131165296;
		public static final int ap_entry_review_app_summary = 2131165297;
		public static final int ap_initial_scan_no_network = 2131165298;
		public static final int ap_loading = 2131165299;
		public static final int ap_menu_scan = 2131165300;
		public static final int ap_module_autoscan_status = 2131165301;
		public static final int ap_module_desc = 2131165302;
		public static final int ap_module_message_never = 2131165303;
		public static final int ap_module_message_none = 2131165304;
		public static final int ap_notable_desc_default = 2131165305;
		public static final int ap_notable_desc_kept = 2131165306;
		public static final int ap_notable_desc_system_app = 2131165307;
		public static final int ap_notable_desc_whitelist = 2131165308;
		public static final int ap_notification_summary = 2131165309;
		public static final int ap_notification_ticker = 2131165310;
		public static final int ap_notification_title = 2131165311;
		public static final int ap_notify_risk_level_prefix = 2131165312;
		public static final int ap_popup_disabled = 2131165313;
		public static final int ap_popup_settings_msg = 2131165314;
		public static final int ap_popup_settings_pref_title = 2131165315;
		public static final int ap_popup_settings_title = 2131165316;
		public static final int ap_process_wait = 2131165317;
		public static final int ap_remove_system_app_tip = 2131165318;
		public static final int ap_risk_rating_high = 2131165319;
		public static final int ap_risk_rating_high_with_category = 2131165320;
		public static final int ap_risk_rating_low = 2131165321;
		public static final int ap_risk_rating_medium = 2131165322;
		public static final int ap_risk_rating_not_rated = 2131165323;
		public static final int ap_risk_rating_safe = 2131165324;
		public static final int ap_risky_app_list_empty = 2131165325;
		public static final int ap_risky_list_review_title = 2131165326;
		public static final int ap_scan_app_cancel = 2131165327;
		public static final int ap_scan_app_count = 2131165328;
		public static final int ap_scan_app_hide = 2131165329;
		public static final int ap_scan_app_sub_title = 2131165330;
		public static final int ap_scan_app_title = 2131165331;
		public static final int ap_scan_canceled = 2131165332;
		public static final int ap_scan_completed = 2131165333;
		public static final int ap_scan_in_progress = 2131165334;
		public static final int ap_scan_never = 2131165335;
		public static final int ap_scan_preparing = 2131165336;
		public static final int ap_scan_reminder_in_main = 2131165337;
		public static final int ap_scan_reminder_summary_in_main = 2131165338;
		public static final int ap_scan_reminder_title_in_main = 2131165339;
		public static final int ap_scan_summary_title = 2131165340;
		public static final int ap_scan_tip_failed_other = 2131165341;
		public static final int ap_settings_end_protection = 2131165342;
		public static final int ap_settings_end_protection_category_title = 2131165343;
		public static final int ap_settings_end_protection_summary = 2131165344;
		public static final int ap_settings_general_title = 2131165345;
		public static final int ap_settings_oss_interval = 2131165346;
		public static final int ap_settings_oss_interval_dialog_title = 2131165347;
		public static final int ap_settings_oss_interval_summary = 2131165348;
		public static final int ap_settings_oss_title = 2131165349;
		public static final int ap_settings_realtimescan = 2131165350;
		public static final int ap_settings_realtimescan_summary = 2131165351;
		public static final int ap_share_dialog_content = 2131165352;
		public static final int ap_share_dialog_summary = 2131165353;
		public static final int ap_share_dialog_tip = 2131165354;
		public static final int ap_share_dialog_title = 2131165355;
		public static final int ap_share_notable_apps_body = 2131165356;
		public static final int ap_share_notable_apps_sl = 2131165357;
		public static final int ap_sort_app_by_a_z = 2131165358;
		public static final int ap_sort_app_by_access = 2131165359;
		public static final int ap_sort_app_by_category = 2131165360;
		public static final int ap_sort_app_by_rating = 2131165361;
		public static final int ap_sort_app_tip = 2131165362;
		public static final int ap_tab_all_app = 2131165363;
		public static final int ap_tab_risky_app = 2131165364;
		public static final int ap_tutorial_above_summary = 2131165365;
		public static final int ap_tutorial_above_title = 2131165366;
		public static final int ap_tutorial_adlib_summary = 2131165367;
		public static final int ap_tutorial_adlib_title = 2131165368;
		public static final int ap_tutorial_details_staysafe_summary = 2131165369;
		public static final int ap_tutorial_get_start = 2131165370;
		public static final int ap_tutorial_notrated_summary = 2131165371;
		public static final int ap_tutorial_notrated_title = 2131165372;
		public static final int ap_tutorial_privacy_issue_summary = 2131165373;
		public static final int ap_tutorial_privacy_issue_title = 2131165374;
		public static final int ap_tutorial_protect_privacy_summary = 2131165375;
		public static final int ap_tutorial_protect_privacy_title = 2131165376;
		public static final int ap_tutorial_risk_high_summary = 2131165377;
		public static final int ap_tutorial_risk_high_title = 2131165378;
		public static final int ap_tutorial_risk_low_summary = 2131165379;
		public static final int ap_tutorial_risk_low_title = 2131165380;
		public static final int ap_tutorial_risk_medium_summary = 2131165381;
		public static final int ap_tutorial_risk_medium_title = 2131165382;
		public static final int ap_tutorial_risk_none_summary = 2131165383;
		public static final int ap_tutorial_risk_summary = 2131165384;
		public static final int ap_tutorial_risk_title = 2131165385;
		public static final int ap_tutorial_risk_unverify_summary = 2131165386;
		public static final int ap_tutorial_risk_unverify_title = 2131165387;
		public static final int ap_tutorial_riskyapp_cando_summary = 2131165388;
		public static final int ap_tutorial_riskyapp_cando_title = 2131165389;
		public static final int ap_tutorial_staysafe_summary = 2131165390;
		public static final int ap_tutorial_staysafe_title = 2131165391;
		public static final int ap_tutorial_systemapp_summary = 2131165392;
		public static final int ap_tutorial_systemapp_title = 2131165393;
		public static final int ap_tutorial_trustbymcafee_summary = 2131165394;
		public static final int ap_tutorial_trustbymcafee_title = 2131165395;
		public static final int ap_tutorial_within_summary = 2131165396;
		public static final int ap_tutorial_within_title = 2131165397;
		public static final int apllication_extend_time = 2131167228;
		public static final int apllication_extend_time_horizontal = 2131167229;
		public static final int app_access_device = 2131165398;
		public static final int app_additional_info_title = 2131165399;
		public static final int app_battery_url = 2131167230;
		public static final int app_blocked = 2131165400;
		public static final int app_name = 2131165401;
		public static final int app_risk_rating_high = 2131165402;
		public static final int app_risk_rating_medium = 2131165403;
		public static final int app_risk_rating_safe = 2131165404;
		public static final int app_risk_rating_unknown = 2131165405;
		public static final int app_short_name = 2131165406;
		public static final int applock_as_guide_description = 2131165407;
		public static final int applock_as_guide_title = 2131165408;
		public static final int applock_btn_clear_all = 2131165409;
		public static final int applock_btn_lock_selected = 2131165410;
		public static final int applock_btn_select_all = 2131165411;
		public static final int applock_btn_unlock_selected = 2131165412;
		public static final int applock_loading = 2131165413;
		public static final int applock_locked_app_list_empty = 2131165414;
		public static final int applock_module_desc = 2131165415;
		public static final int applock_tab_all = 2131165416;
		public static final int applock_tab_locked = 2131165417;
		public static final int applock_title = 2131165418;
		public static final int applock_toast_1app_locked = 2131165419;
		public static final int applock_toast_1app_unlocked = 2131165420;
		public static final int applock_toast_napp_locked = 2131165421;
		public static final int applock_toast_napp_unlocked = 2131165422;
		public static final int applock_unlocked_app_list_empty = 2131165423;
		public static final int appprofile_fragment_summary = 2131165424;
		public static final int apps_access_device = 2131165425;
		public static final int apps_blocked = 2131165426;
		public static final int as_ntf_activated_summary = 2131165427;
		public static final int as_ntf_activated_title = 2131165428;
		public static final int as_ntf_ftue_summary = 2131165429;
		public static final int as_ntf_ftue_title = 2131165430;
		public static final int assistant_ba_bt_turning_off = 2131167231;
		public static final int assistant_ba_charge_battery = 2131167232;
		public static final int assistant_ba_charging = 2131167233;
		public static final int assistant_ba_data_turning_off = 2131167234;
		public static final int assistant_ba_full_charge = 2131167235;
		public static final int assistant_ba_good_battery = 2131167236;
		public static final int assistant_ba_icon_desc_charging = 2131167237;
		public static final int assistant_ba_low_battery = 2131167238;
		public static final int assistant_ba_off = 2131167239;
		public static final int assistant_ba_screen_brightness_auto = 2131167240;
		public static final int assistant_ba_screen_brightness_changed = 2131167241;
		public static final int assistant_ba_screen_brightness_full = 2131167242;
		public static final int assistant_ba_screen_timeout = 2131167243;
		public static final int assistant_ba_screen_timeout_minutes = 2131167244;
		public static final int assistant_ba_screen_timeout_seconds = 2131167245;
		public static final int assistant_ba_sensor_title = 2131167246;
		public static final int assistant_ba_sync_turning_off = 2131167247;
		public static final int assistant_ba_system_settings_summary = 2131167248;
		public static final int assistant_ba_system_settings_title = 2131167249;
		public static final int assistant_ba_system_settings_toast = 2131167250;
		public static final int assistant_ba_time_header = 2131167251;
		public static final int assistant_ba_time_hour = 2131167252;
		public static final int assistant_ba_time_min = 2131167253;
		public static final int assistant_ba_tip_charge = 2131167254;
		public static final int assistant_ba_tip_charging = 2131167255;
		public static final int assistant_ba_tip_estimate = 2131167256;
		public static final int assistant_ba_vibration_turning_off = 2131167257;
		public static final int assistant_ba_wifi_turning_off = 2131167258;
		public static final int assistant_battery_label = 2131167259;
		public static final int assistant_bo_optimize = 2131167260;
		public static final int assistant_bo_optimizing = 2131167261;
		public static final int assistant_checkup_finished = 2131167262;
		public static final int assistant_checkup_label = 2131167263;
		public static final int assistant_checkup_running = 2131167264;
		public static final int assistant_cleanup_label_freed = 2131167265;
		public static final int assistant_cleanup_label_freeing = 2131167266;
		public static final int assistant_close_app_tip=0x7f070823;
		public static final int assistant_csf_label=0x7f070824;
		public static final int assistant_hogapps_label=0x7f070825;
		public static final int assistant_hogapps_label_1=0x7f070826;
		public static final int assistant_hogapps_label_n=0x7f070827;
		public static final int assistant_keep_all=0x7f070828;
		public static final int assistant_memory_cleanup=0x7f070829;
		public static final int assistant_memory_kill_all=0x7f07082a;
		public static final int assistant_more_info=0x7f07082b;
		public static final int assistant_no_issue=0x7f07082c;
		public static final int assistant_no_memory_cleanup=0x7f07082d;
		public static final int assistant_notable_apps_1=0x7f07082e;
		public static final int assistant_notable_apps_n=0x7f07082f;
		public static final int assistant_ntf_label=0x7f070830;
		public static final int assistant_one_click=0x7f070831;
		public static final int assistant_permission_not_now=0x7f070832;
		public static final int assistant_permission_toast_error=0x7f070833;
		public static final int assistant_permission_turn_on=0x7f070834;
		public static final int assistant_pref_category_title=0x7f070835;
		public static final int assistant_pref_enable_float_window_summary=0x7f070836;
		public static final int assistant_pref_enable_float_window_title=0x7f070837;
		public static final int assistant_pref_title=0x7f070838;
		public static final int assistant_remove_all=0x7f070839;
		public static final int assistant_sc_storage_permission_summary=0x7f07083a;
		public static final int assistant_sc_storage_permission_title=0x7f07083b;
		public static final int assistant_share_battery_body=0x7f07083c;
		public static final int assistant_share_battery_sl=0x7f07083d;
		public static final int assistant_share_content_battery=0x7f07083e;
		public static final int assistant_share_content_notable_apps=0x7f07083f;
		public static final int assistant_share_content_optimize=0x7f070840;
		public static final int assistant_share_content_vsm=0x7f070841;
		public static final int assistant_share_disable=0x7f070842;
		public static final int assistant_share_notable_apps_body=0x7f070843;
		public static final int assistant_share_notable_apps_sl=0x7f070844;
		public static final int assistant_share_optimize_body=0x7f070845;
		public static final int assistant_share_optimize_sl=0x7f070846;
		public static final int assistant_share_summary_battery=0x7f070847;
		public static final int assistant_share_summary_notable_apps=0x7f070848;
		public static final int assistant_share_summary_optimize=0x7f070849;
		public static final int assistant_share_summary_vsm=0x7f07084a;
		public static final int assistant_share_tip_for_popup=0x7f07084b;
		public static final int assistant_share_tips=0x7f07084c;
		public static final int assistant_share_title_battery=0x7f07084d;
		public static final int assistant_share_title_notable_apps=0x7f07084e;
		public static final int assistant_share_title_optimize=0x7f07084f;
		public static final int assistant_share_title_vsm=0x7f070850;
		public static final int assistant_share_vsm_body=0x7f070851;
		public static final int assistant_share_vsm_sl=0x7f070852;
		public static final int assistant_storage_label=0x7f070853;
		public static final int assistant_storage_label_percent=0x7f070854;
		public static final int assistant_threat_found_1=0x7f070855;
		public static final int assistant_threat_found_n=0x7f070856;
		public static final int assistant_trust_all=0x7f070857;
		public static final int assistant_uninstall_all=0x7f070858;
		public static final int auto_extend_summary=0x7f0700f7;
		public static final int auto_extend_threshold_1=0x7f070859;
		public static final int auto_extend_threshold_2=0x7f07085a;
		public static final int auto_extend_threshold_3=0x7f07085b;
		public static final int auto_extend_threshold_4=0x7f07085c;
		public static final int auto_extend_threshold_summary=0x7f07085d;
		public static final int auto_extend_threshold_title=0x7f0700f8;
		public static final int auto_extend_title=0x7f07085e;
		public static final int auto_extend_title_option=0x7f07085f;
		public static final int auto_security_reminder_dialog_btn_later=0x7f0700f9;
		public static final int auto_security_reminder_dialog_btn_no=0x7f0700fa;
		public static final int auto_security_reminder_dialog_msg=0x7f0700fb;
		public static final int autolock_setting_item=0x7f070860;
		public static final int ba_item_name_brightness=0x7f070861;
		public static final int ba_item_name_bt=0x7f070862;
		public static final int ba_item_name_data=0x7f070863;
		public static final int ba_item_name_sync=0x7f070864;
		public static final int ba_item_name_timeout=0x7f070865;
		public static final int ba_item_name_vibrate=0x7f070866;
		public static final int ba_item_name_wifi=0x7f070867;
		public static final int ba_no_app_hint=0x7f070868;
		public static final int balloon_notification_text=0x7f0700fc;
		public static final int banner_error_message=0x7f0700fd;
		public static final int battery_charging_time=0x7f070869;
		public static final int battery_charging_time_desc=0x7f07086a;
		public static final int battery_discharging_time_desc=0x7f07086b;
		public static final int battery_drop=0x7f07086c;
		public static final int battery_extend=0x7f07086d;
		public static final int battery_extend_more=0x7f07086e;
		public static final int battery_fully_charged_desc=0x7f07086f;
		public static final int battery_fully_charged_sub_desc=0x7f070870;
		public static final int battery_life_left=0x7f070871;
		public static final int battery_need_to_charge=0x7f070872;
		public static final int battery_optimized=0x7f070873;
		public static final int battery_remaining_time=0x7f070874;
		public static final int bo_auto_extend_reminder_dialog_msg=0x7f070875;
		public static final int bo_menu_rate_app=0x7f070876;
		public static final int bo_menu_rate_our_app_title=0x7f070877;
		public static final int bo_page_summary=0x7f070878;
		public static final int bo_page_title=0x7f070879;
		public static final int bo_settings_title=0x7f0700fe;
		public static final int btn_cancel=0x7f0700ff;
		public static final int btn_close=0x7f070100;
		public static final int btn_done=0x7f070101;
		public static final int btn_let_on=0x7f070102;
		public static final int btn_submit=0x7f070103;
		public static final int btn_turn_off=0x7f070104;
		public static final int btn_use_data=0x7f070105;
		public static final int build_version=0x7f07087a;
		public static final int buy_button=0x7f070106;
		public static final int call_helper_battery_life_left=0x7f07087b;
		public static final int call_helper_extend=0x7f07087c;
		public static final int call_helper_extend_by=0x7f07087d;
		public static final int call_helper_extended_by=0x7f07087e;
		public static final int call_helper_threshold_labels_1=0x7f07087f;
		public static final int call_helper_threshold_labels_2=0x7f070880;
		public static final int call_helper_threshold_labels_3=0x7f070881;
		public static final int call_helper_threshold_labels_4=0x7f070882;
		public static final int call_helper_threshold_labels_5=0x7f070883;
		public static final int call_helper_threshold_summary=0x7f070884;
		public static final int call_helper_threshold_title=0x7f070885;
		public static final int call_reminder_threshold=0x7f070886;
		public static final int cancel=0x7f070887;
		public static final int cdc_app_id_key=0x7f070888;
		public static final int cdc_caller_type_key=0x7f070889;
		public static final int cdc_caller_type_value=0x7f07088a;
		public static final int cdc_error_no_internet=0x7f07088b;
		public static final int cdc_generic_error_message=0x7f07088c;
		public static final int cdc_generic_error_title=0x7f07088d;
		public static final int cdc_handle_text=0x7f07088e;
		public static final int cdc_my_account_id_key=0x7f07088f;
		public static final int cdc_progress_dialog_message=0x7f070890;
		public static final int cdc_server_connection_timeout=0x7f070891;
		public static final int change_mode_title=0x7f070107;
		public static final int charge_it_now_text=0x7f070892;
		public static final int charge_your_device=0x7f070893;
		public static final int charging_complete_notification_text=0x7f070894;
		public static final int charging_notification_text=0x7f070895;
		public static final int charging_notification_threshold_1=0x7f070896;
		public static final int charging_notification_threshold_2=0x7f070897;
		public static final int charging_notification_threshold_3=0x7f070898;
		public static final int charging_notification_threshold_4=0x7f070899;
		public static final int charging_notification_threshold_5=0x7f07089a;
		public static final int charging_notification_threshold_summary=0x7f07089b;
		public static final int charging_notification_threshold_title=0x7f07089c;
		public static final int common_android_wear_notification_needs_update_text=0x7f070000;
		public static final int common_android_wear_update_text=0x7f070001;
		public static final int common_android_wear_update_title=0x7f070002;
		public static final int common_google_play_services_enable_button=0x7f070003;
		public static final int common_google_play_services_enable_text=0x7f070004;
		public static final int common_google_play_services_enable_title=0x7f070005;
		public static final int common_google_play_services_error_notification_requested_by_msg=0x7f070006;
		public static final int common_google_play_services_install_button=0x7f070007;
		public static final int common_google_play_services_install_text_phone=0x7f070008;
		public static final int common_google_play_services_install_text_tablet=0x7f070009;
		public static final int common_google_play_services_install_title=0x7f07000a;
		public static final int common_google_play_services_invalid_account_text=0x7f07000b;
		public static final int common_google_play_services_invalid_account_title=0x7f07000c;
		public static final int common_google_play_services_needs_enabling_title=0x7f07000d;
		public static final int common_google_play_services_network_error_text=0x7f07000e;
		public static final int common_google_play_services_network_error_title=0x7f07000f;
		public static final int common_google_play_services_notification_needs_installation_title=0x7f070010;
		public static final int common_google_play_services_notification_needs_update_title=0x7f070011;
		public static final int common_google_play_services_notification_ticker=0x7f070012;
		public static final int common_google_play_services_sign_in_failed_text=0x7f070013;
		public static final int common_google_play_services_sign_in_failed_title=0x7f070014;
		public static final int common_google_play_services_unknown_issue=0x7f070015;
		public static final int common_google_play_services_unsupported_text=0x7f070016;
		public static final int common_google_play_services_unsupported_title=0x7f070017;
		public static final int common_google_play_services_update_button=0x7f070018;
		public static final int common_google_play_services_update_text=0x7f070019;
		public static final int common_google_play_services_update_title=0x7f07001a;
		public static final int common_open_on_phone=0x7f07001b;
		public static final int common_signin_button_text=0x7f07001c;
		public static final int common_signin_button_text_long=0x7f07001d;
		public static final int commono_google_play_services_api_unavailable_text=0x7f07001e;
		public static final int company_name=0x7f070108;
		public static final int config_about=0x7f070109;
		public static final int config_about_summary=0x7f07010a;
		public static final int config_help_support=0x7f07010b;
		public static final int config_help_support_summary=0x7f07010c;
		public static final int csf_apply_to_phone_calls=0x7f07010d;
		public static final int csf_apply_to_sms=0x7f07010e;
		public static final int csf_black_list=0x7f07010f;
		public static final int csf_black_list_is_empty=0x7f070110;
		public static final int csf_btn_add_number=0x7f070111;
		public static final int csf_btn_cancel=0x7f070112;
		public static final int csf_bwlist_note_missed=0x7f070113;
		public static final int csf_conflictwithnolist=0x7f070114;
		public static final int csf_conflictwithyeslist=0x7f070115;
		public static final int csf_deny_anonymous=0x7f070116;
		public static final int csf_des_blacklist=0x7f070117;
		public static final int csf_des_blacklist_with_no_sms=0x7f070118;
		public static final int csf_des_deny_anonymous=0x7f070119;
		public static final int csf_des_keywords=0x7f07011a;
		public static final int csf_des_log=0x7f07011b;
		public static final int csf_des_log_with_no_sms=0x7f07011c;
		public static final int csf_des_whitelist=0x7f07011d;
		public static final int csf_des_whitelist_with_no_sms=0x7f07011e;
		public static final int csf_disable_white_black_wipe_in_progress=0x7f07011f;
		public static final int csf_filter_notify_me=0x7f070120;
		public static final int csf_filter_rules=0x7f070121;
		public static final int csf_filter_rules_title=0x7f070122;
		public static final int csf_filter_rules_title_with_no_sms=0x7f070123;
		public static final int csf_keyword_input_hint=0x7f070124;
		public static final int csf_keyword_list=0x7f070125;
		public static final int csf_keyword_list_is_empty=0x7f070126;
		public static final int csf_log=0x7f070127;
		public static final int csf_log_annoymous_call=0x7f070128;
		public static final int csf_log_list_is_empty=0x7f070129;
		public static final int csf_menu_add_new_number=0x7f07012a;
		public static final int csf_menu_add_to_black_list=0x7f07012b;
		public static final int csf_menu_add_to_white_list=0x7f07012c;
		public static final int csf_menu_call=0x7f07012d;
		public static final int csf_menu_clear=0x7f07012e;
		public static final int csf_menu_delete_item=0x7f07012f;
		public static final int csf_menu_delete_items=0x7f070130;
		public static final int csf_menu_edit_item=0x7f070131;
		public static final int csf_menu_import_from_call_log=0x7f070132;
		public static final int csf_menu_import_from_contacts=0x7f070133;
		public static final int csf_menu_import_from_sms_inbox=0x7f070134;
		public static final int csf_menu_remove_from_log=0x7f070135;
		public static final int csf_menu_restore_message=0x7f070136;
		public static final int csf_menu_select_all=0x7f070137;
		public static final int csf_menu_send_text_message=0x7f070138;
		public static final int csf_module_desc=0x7f070139;
		public static final int csf_module_desc_with_no_sms=0x7f07013a;
		public static final int csf_module_name=0x7f07013b;
		public static final int csf_module_name_with_no_sms=0x7f07013c;
		public static final int csf_no=0x7f07013d;
		public static final int csf_no_reminder=0x7f07013e;
		public static final int csf_no_reminder_alert=0x7f07013f;
		public static final int csf_note=0x7f070140;
		public static final int csf_notify_me=0x7f070141;
		public static final int csf_notify_me_summary=0x7f070142;
		public static final int csf_notify_me_title=0x7f070143;
		public static final int csf_permission_tutorial_desc=0x7f070144;
		public static final int csf_permission_tutorial_desc_one=0x7f070145;
		public static final int csf_permission_tutorial_title=0x7f070146;
		public static final int csf_phone_number=0x7f070147;
		public static final int csf_popup_add_number_to_blacklist=0x7f070148;
		public static final int csf_rules_allow_all_calls=0x7f070149;
		public static final int csf_rules_allow_whitelist=0x7f07014a;
		public static final int csf_rules_block_all_calls=0x7f07014b;
		public static final int csf_rules_deny_blacklist=0x7f07014c;
		public static final int csf_rules_options_incoming_calls=0x7f07014d;
		public static final int csf_rules_options_outgoing_calls=0x7f07014e;
		public static final int csf_rules_options_roaming_calls=0x7f07014f;
		public static final int csf_rules_options_sms_mms=0x7f070150;
		public static final int csf_sms_no_subject=0x7f070151;
		public static final int csf_toast_add_to_black_list=0x7f070152;
		public static final int csf_toast_incoming_call_blocked=0x7f070153;
		public static final int csf_toast_mms_blocked=0x7f070154;
		public static final int csf_toast_outgoing_call_blocked=0x7f070155;
		public static final int csf_toast_sms_blocked=0x7f070156;
		public static final int csf_toast_unknown_number=0x7f070157;
		public static final int csf_white_list=0x7f070158;
		public static final int csf_white_list_is_empty=0x7f070159;
		public static final int csf_whitelist_include_contacts=0x7f07015a;
		public static final int csf_wildcard_description=0x7f07015b;
		public static final int csf_yes=0x7f07015c;
		public static final int csp_aff_id=0x7f07089d;
		public static final int csp_branding_id_key=0x7f07089e;
		public static final int csp_client_id_key=0x7f07089f;
		public static final int csp_encryption_key=0x7f0708a0;
		public static final int csp_encryption_value=0x7f0708a1;
		public static final int csp_my_account_id_key=0x7f0708a2;
		public static final int csp_package_id_key=0x7f0708a3;
		public static final int csp_product_id_key=0x7f0708a4;
		public static final int csp_provision_id_key=0x7f0708a5;
		public static final int csp_sub_ref_id_key=0x7f0708a6;
		public static final int csp_user_info=0x7f0708a7;
		public static final int csp_vendor_key=0x7f0708a8;
		public static final int current_mode=0x7f07015d;
		public static final int dc_all_blocked_desc=0x7f07015e;
		public static final int dc_block_all=0x7f07015f;
		public static final int dc_btn_i_know=0x7f070160;
		public static final int dc_entry_name=0x7f070161;
		public static final int dc_fc_content=0x7f070162;
		public static final int dc_fc_title=0x7f070163;
		public static final int dc_module_desc=0x7f070164;
		public static final int dc_module_disclaimer=0x7f070165;
		public static final int dc_module_name=0x7f070166;
		public static final int dc_reset=0x7f070167;
		public static final int dc_toast_blocked=0x7f070168;
		public static final int default_subscription_text=0x7f070169;
		public static final int default_value=0x7f0708a9;
		public static final int desc_enable_accessibility=0x7f07016a;
		public static final int desc_enable_accessibility_511=0x7f07016b;
		public static final int destructive_detection_text=0x7f07016c;
		public static final int detection_banner_text=0x7f07016d;
		public static final int detection_info_title=0x7f07016e;
		public static final int detection_name_title=0x7f07016f;
		public static final int detection_text=0x7f070170;
		public static final int device_control_bluetooth=0x7f0708aa;
		public static final int device_control_brightness=0x7f0708ab;
		public static final int device_control_data=0x7f0708ac;
		public static final int device_control_sync=0x7f0708ad;
		public static final int device_control_timeout=0x7f0708ae;
		public static final int device_control_vibrate=0x7f0708af;
		public static final int device_control_wifi=0x7f0708b0;
		public static final int device_desc_audio_1=0x7f070171;
		public static final int device_desc_audio_2=0x7f070172;
		public static final int device_desc_camera_1=0x7f070173;
		public static final int device_desc_camera_2=0x7f070174;
		public static final int device_desc_location_1=0x7f070175;
		public static final int device_desc_location_2=0x7f070176;
		public static final int device_desc_phone_1=0x7f070177;
		public static final int device_desc_phone_2=0x7f070178;
		public static final int device_desc_privinfo_1=0x7f070179;
		public static final int device_desc_privinfo_2=0x7f07017a;
		public static final int device_desc_screencap_1=0x7f07017b;
		public static final int device_desc_screencap_2=0x7f07017c;
		public static final int device_desc_text_1=0x7f07017d;
		public static final int device_desc_text_2=0x7f07017e;
		public static final int device_eula_decline_button=0x7f07017f;
		public static final int device_eula_title=0x7f070180;
		public static final int device_found_share_body=0x7f070181;
		public static final int device_found_share_sl=0x7f070182;
		public static final int device_found_share_summary=0x7f070183;
		public static final int device_found_share_title=0x7f070184;
		public static final int device_name_audio=0x7f070185;
		public static final int device_name_bluetooth=0x7f070186;
		public static final int device_name_calendar=0x7f070187;
		public static final int device_name_call_phone=0x7f070188;
		public static final int device_name_calllog=0x7f070189;
		public static final int device_name_camera=0x7f07018a;
		public static final int device_name_contacts=0x7f07018b;
		public static final int device_name_location=0x7f07018c;
		public static final int device_name_microphone=0x7f07018d;
		public static final int device_name_screencapture=0x7f07018e;
		public static final int device_name_sms=0x7f07018f;
		public static final int device_name_volume=0x7f070190;
		public static final int dialog_feature_descrpition=0x7f0708b1;
		public static final int digits=0x7f070191;
		public static final int discharging_notification_text=0x7f0708b2;
		public static final int disconnect_lock_message=0x7f070192;
		public static final int disconnect_string=0x7f070193;
		public static final int discount_text=0x7f070194;
		public static final int dlg_loading=0x7f070195;
		public static final int dlg_saving=0x7f070196;
		public static final int dm_btn_my_limit=0x7f0708b3;
		public static final int dm_btn_set_limit=0x7f0708b4;
		public static final int dm_detail_background_name=0x7f0708b5;
		public static final int dm_detail_downlink_name=0x7f0708b6;
		public static final int dm_detail_foreground_name=0x7f0708b7;
		public static final int dm_detail_summary=0x7f0708b8;
		public static final int dm_detail_uplink_name=0x7f0708b9;
		public static final int dm_detail_used_content=0x7f0708ba;
		public static final int dm_main_content_limit_color=0x7f0708bb;
		public static final int dm_main_content_used_color=0x7f0708bc;
		public static final int dm_main_data_used=0x7f0708bd;
		public static final int dm_main_indicate_content=0x7f0708be;
		public static final int dm_main_limit_title=0x7f0708bf;
		public static final int dm_main_list_app_data=0x7f0708c0;
		public static final int dm_main_no_data=0x7f0708c1;
		public static final int dm_main_used_title=0x7f0708c2;
		public static final int dm_notify_data_used=0x7f0708c3;
		public static final int dm_notify_title=0x7f0708c4;
		public static final int dm_settings_alert_title=0x7f0708c5;
		public static final int dm_settings_billing_date_label=0x7f0708c6;
		public static final int dm_settings_billing_date_summary=0x7f0708c7;
		public static final int dm_settings_billing_date_title=0x7f0708c8;
		public static final int dm_settings_cancel=0x7f0708c9;
		public static final int dm_settings_limit_label=0x7f0708ca;
		public static final int dm_settings_limit_summary=0x7f0708cb;
		public static final int dm_settings_limit_summary_not_set=0x7f0708cc;
		public static final int dm_settings_limit_title=0x7f0708cd;
		public static final int dm_settings_never=0x7f0708ce;
		public static final int dm_settings_notify_label=0x7f0708cf;
		public static final int dm_settings_notify_summary=0x7f0708d0;
		public static final int dm_settings_notify_title=0x7f0708d1;
		public static final int dm_settings_ok=0x7f0708d2;
		public static final int dm_settings_title=0x7f0708d3;
		public static final int dm_spinner_plan_other_period=0x7f0708d4;
		public static final int dm_spinner_plan_period=0x7f0708d5;
		public static final int dm_spinner_plan_this_month=0x7f0708d6;
		public static final int dm_spinner_plan_today=0x7f0708d7;
		public static final int dm_summary=0x7f0708d8;
		public static final int dm_title=0x7f0708d9;
		public static final int dm_total_usage=0x7f0708da;
		public static final int dm_unit_B=0x7f0708db;
		public static final int dm_unit_GB=0x7f0708dc;
		public static final int dm_unit_KB=0x7f0708dd;
		public static final int dm_unit_MB=0x7f0708de;
		public static final int down_header_rep_apiname=0x7f0708df;
		public static final int down_header_rep_apiname_value=0x7f0708e0;
		public static final int down_header_stading_value=0x7f0708e1;
		public static final int down_header_staging=0x7f0708e2;
		public static final int down_header_version=0x7f0708e3;
		public static final int down_header_version_value=0x7f0708e4;
		public static final int draw_over_apps_tip=0x7f070197;
		public static final int empty=0x7f0708e5;
		public static final int enable_access_guide_title=0x7f070198;
		public static final int enable_access_to_this_feature=0x7f070199;
		public static final int end_protection_btn_details=0x7f07019a;
		public static final int end_protection_btn_skip=0x7f07019b;
		public static final int end_protection_settins_link=0x7f07019c;
		public static final int end_protection_summary=0x7f07019d;
		public static final int end_protection_whoa=0x7f07019e;
		public static final int enter_pin=0x7f07019f;
		public static final int enter_pin_1=0x7f0701a0;
		public static final int enter_pin_2=0x7f0701a1;
		public static final int estimating_notification_text=0x7f0708e6;
		public static final int eula_btn_next=0x7f0701a2;
		public static final int eula_data_charge_warnning=0x7f0701a3;
		public static final int eula_text=0x7f0701a4;
		public static final int eula_title=0x7f0701a5;
		public static final int eula_url=0x7f0701a6;
		public static final int extend=0x7f0708e7;
		/**
		* For Settings title for extend settings.
		* @stringRes
		*/
		public static final int extend_settings_title = 0x7f0701a7;
		/**
		* @stringRes Below String IDs are for Feature Name
		*/
		public static final int feature_applock = 0x7f0708ea;
		public static final int feature_applock_only = 0x7f0708eb;
		public static final int feature_backup = 0x7f0708ec;
		public static final int feature_bo = 0x7f0708ed;
		public static final int feature_csf = 0x7f0708ee;
		public static final int feature_csf_mainpage = 0x7f0708ef;
		public static final int feature_desc_string = 0x7f0708f0;
		public static final int feature_dm = 0x7f0708f2;
		public static final int feature_dp_mainpage = 0x7f0708f3;
		public static final int feature_expired_subtext = 0x7f0701a8;
		public static final int feature_lock = 0x7f0708f4;
		public static final int feature_mc = 0x7f0708f5;
		public static final int feature_md_mainpage = 0x7f0708f6;
		public static final int feature_mmc = 0x7f0701a9;
		public static final int feature_modes = 0x7f0708f7;
		public static final int feature_mugshot = 0x7f0708f8;
		public static final int feature_privacy_mainpage = 0x7f0708f9;
		public static final int feature_restore = 0x7f0708fa;
		public static final int feature_sa = 0x7f0708fb;
		public static final int feature_sa_mainpage = 0x7f0708fc;
		public static final int feature_sc = 0x7f0708fd;
		public static final int feature_so = 0x7f0708fe;
		public static final int feature_so_settings = 0x7f0708ff;
		public static final int feature_track = 0x7f070900;
		public static final int feature_track_sim = 0x7f070901;
		public static final int feature_vsm_mainpage = 0x7f070903;
		public static final int feature_wifi_protection = 0x7f070905;
		public static final int feature_wipe = 0x7f070906;
		public static final int feature_ws = 0x7f070907;
		public static final int feature_dialerprotection = 0x7f0708f1;
		public static final int feature_wear_mainpage = 0x7f070904;
		public static final int feature_vsm = 0x7f070902;
		/**
		* @stringRes
		*/
		public static final int flex_home_footer = 0x7f0701aa;
		/**
		* @stringRes
		*/
		public static final int flex_home_item_mac = 0x7f0701ab;
		/**
		* @stringRes
		*/
		public static final int flex_home_item_mobile = 0x7f0701ac;
		/**
		* @stringRes
		*/
		public static final int flex_home_item_pc = 0x7f0701ad;
		/**
		* @stringRes
		*/
		public static final int flex_home_title = 0x7f0701ae;
		/**
		* @stringRes
		*/
		public static final int flex_popup_footer = 0x7f0701af;
		/**
		* @stringRes
		*/
		public static final int flex_popup_sub_title = 0x7f0701b0;
		/**
		* @stringRes
		*/
		public static final int flex_popup_title = 0x7f0701b1;
		/**
		* @stringRes
		*/
		public static final int forgot_pin = 0x7f0701b2;
		/**
		* @stringRes
		*/
		public static final int ftue_pin_pop_up_account_creation_main_msg = 0x7f0701b3;
		/**
		* @stringRes
		*/
		public static final int ftue_pin_popup_device_admin_desc = 0x7f0701b4;
		/**
		* @stringRes
		*/
		public static final int ftue_pin_popup_device_admin_title = 0x7f0701b5;
		/**
		* @stringRes
		*/
		public static final int ftue_pin_popup_main_title = 0x7f0701b6;
		/**
		* @stringRes
		*/
		public static final int full_eula_title = 0x7f0701b7;
		/**
		* ****String for Google Analytics Start****.
		*/
		/**
		* @comment Screen
		*/
		public static final int ga_screen_help = 0x7f070941;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_home = 0x7f070943;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_launch = 0x7f070944;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_splash = 0x7f070948;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_tutorial = 0x7f070949;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_menu = 0x7f070945;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_settings_feature = 0x7f070946;
		/**
		* @comment Screen
		*/
		public static final int ga_screen_settings_screen = 0x7f070947;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_first_launch = 0x7f070940;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_settings_screen = 0x7f070930;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_settings_feature = 0x7f07092c;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_settings_category = 0x7f07092b;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_settings_label_on = 0x7f07092e;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_settings_label_off = 0x7f07092d;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_settings_label_threshold = 0x7f07092f;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_launch = 0x7f070936;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_tutorial = 0x7f070937;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_first_launch = 0x7f070934;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_help = 0x7f070935;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_eula = 0x7f07093a;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_eula = 0x7f070932;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_action_offer = 0x7f070914;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_call_helper_action = 0x7f070924;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_trigger_notification_low_battery = 0x7f07091f;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_extend_battery = 0x7f07093b;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_extend_manually = 0x7f07093f;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_extend_manually = 0x7f070933;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_tracking_item_removing_hogs = 0x7f07094b;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_call_extend = 0x7f070939;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_tracking_item_notification_call = 0x7f07094a;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_battery_hog_apps = 0x7f070938;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_id = 0x7f070918;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_category = 0x7f070916;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_feature = 0x7f070917;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_label = 0x7f070919;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_trigger_application = 0x7f07091d;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_trigger_auto = 0x7f07091e;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_action = 0x7f070913;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_applied = 0x7f070915;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_offered = 0x7f07091b;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_auto_extend_action = 0x7f070920;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_auto_extend_id = 0x7f070921;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_lable_notificaiton_call = 0x7f07092a;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_battery_life_notification_id = 0x7f070923;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_battery_life_notification_action = 0x7f070922;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_charge_notification_id = 0x7f070927;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_charge_notification_action = 0x7f070926;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_call_helper_id = 0x7f070925;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_extend_life_screen = 0x7f07091c;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_sync_data_action = 0x7f070928;
		/**
		* @comment Event
		* @string
		*/
		public static final int ga_event_battery_settings_sync_data_id = 0x7f070929;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_extend_battery_life_screen = 0x7f07093d;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_extend_battery_life_feature = 0x7f07093c;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_extend_battery_life_trigger = 0x7f07093e;
		/**
		* @comment Feature
		* @string
		*/
		public static final int ga_feature_battery_life = 0x7f070931;
		/**
		* @comment Screen
		* @string
		*/
		public static final int ga_screen_hog_detail = 0x7f070942;
		/**
		* @comment Trigger
		* @string
		*/
		public static final int ga_trigger_application = 0x7f07094c;
		/**
		* @comment Trigger
		* @string
		*/
		public static final int ga_trigger_launcher = 0x7f07094e;
		public static final int ga_event_battery_extend_life_not_available = 0x7f07091a;
		public static final int ga_trigger_cloud_lookup = 0x7f07094d;
		public static final int ga_trigger_notification_call = 0x7f070950;
		public static final int ga_trigger_life_remaining = 0x7f07094f;
		/**
		* @comment Trigger
		* @string
		*/
		public static final int ga_trigger_notification_life_remaining = 0x7f070951;
		/**
		* @UID
		* @string
		*/
		public static final int ga_unique_id_launch = 0x7f070956;
		/**
		* @UID
		* @string
		*/
		public static final int ga_unique_id_battery_hog_show = 0x7f070953;
		/**
		* @UID
		* @string
		*/
		public static final int ga_unique_id_battery_remove_hog = 0x7f070954;
		/**
		* @UID
		* @string
		*/
		public static final int ga_unique_id_battery_extend_life = 0x7f070952;
		/**
		* @UID
		* @string
		*/
		public static final int ga_unique_id_extend_manually = 0x7f070955;
		/**
		* @comment Category
		* @string
		*/
		public static final int ga_category_extend_battery_life = 0x7f070910;
		/**
		* @comment Category
		* @string
		*/
		public static final int ga_category_hog_apps = 0x7f070912;
		/**
		* @comment Category
		* @string
		*/
		public static final int ga_category_extend_manually = 0x7f070911;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_offer = 0x7f07090f;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_extend = 0x7f07090a;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_em_gps = 0x7f070908;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_em_nfc = 0x7f070909;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_ha_exists = 0x7f07090b;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_ha_show = 0x7f07090c;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_ha_stop = 0x7f07090d;
		/**
		* @comment Action
		* @string
		*/
		public static final int ga_action_ha_uninstall = 0x7f07090e;
		public static final int giab_confirm_dialog_button_cancel = 0x7f0701b8;
		public static final int giab_confirm_dialog_button_ok = 0x7f0701b9;
		public static final int giab_confirm_dialog_message = 0x7f0701ba;
		public static final int giab_setup_dialog_message = 0x7f0701bb;
		public static final int go_to_main_menu = 0x7f0701bc;
		public static final int got_it = 0x7f0701bd;
		public static final int header_enrichment_url = 0x7f0701be;
		public static final int header_notification = 0x7f0701bf;
		public static final int header_recommendations = 0x7f0701c0;
		public static final int heading_for_unlimited_free_bullet = 0x7f0701c1;
		public static final int help_error_no_config = 0x7f0701c2;
		public static final int help_error_text = 0x7f0701c3;
		public static final int help_error_title = 0x7f0701c4;
		public static final int help_no_connection = 0x7f0701c5;
		public static final int help_no_connection_msg_tutorial_link = 0x7f0701c6;
		public static final int help_no_connection_msg_with_tutorial = 0x7f0701c7;
		public static final int help_no_connection_msg_without_tutorial = 0x7f0701c8;
		public static final int help_wait = 0x7f0701c9;
		/**********
		* String Field for Hogs rule . **
		*/
		/**
		* @stringRes
		*/
		public static final int hog_app_available_text = 0x7f07095a;
		/**
		* @stringRes
		*/
		public static final int hog_app_unavailable_text = 0x7f07095b;
		/**
		* @stringRes
		*/
		public static final int general_share_sl = 0x7f070958;
		public static final int general_share_body = 0x7f070957;
		public static final int none_string = 0x7f07021e;
		public static final int optimization = 0x7f070984;
		public static final int optimization_dialog_auto_extend = 0x7f070985;
		public static final int optimization_dialog_content = 0x7f070986;
		public static final int optimization_dialog_title = 0x7f070987;
		public static final int optimize_notification_content = 0x7f070988;
		public static final int optimize_notification_title = 0x7f070989;
		public static final int optimize_toast_title = 0x7f07098a;
		public static final int percent_sign = 0x7f07098c;
		/**
		* @string String ID for get started.
		*/
		public static final int get_started = 0x7f070959;
		public static final int ignore_optimization_ntf_summary = 0x7f0701ca;
		public static final int ignore_optimization_ntf_title = 0x7f0701cb;
		public static final int ignore_optimization_ntf_toast_ignored = 0x7f0701cc;
		public static final int ignore_optimization_ntf_toast_not_ignored = 0x7f0701cd;
		public static final int ignore_optimization_ntf_tutorial_summary = 0x7f0701ce;
		public static final int ignore_optimization_ntf_tutorial_title = 0x7f0701cf;
		public static final int initial_scan = 0x7f0701d0;
		public static final int initial_scan_ap = 0x7f0701d1;
		public static final int initial_scan_vsm = 0x7f0701d2;
		/**
		* @comment State
		* @string
		*/
		public static final int is_in_airplane_mode = 0x7f0701d3;
		/**
		* @string
		*/
		public static final int menu_update = 0x7f070977;
		public static final int last_connected = 0x7f07095e;
		public static final int last_date_memory_clear = 0x7f07095f;
		public static final int last_wrong_answer_attempt = 0x7f0701df;
		public static final int last_wrong_pin_warning_n_hr_left = 0x7f0701e0;
		public static final int last_wrong_pin_warning_n_hr_n_min_left = 0x7f0701e1;
		public static final int last_wrong_pin_warning_n_hr_one_min_left = 0x7f0701e2;
		public static final int last_wrong_pin_warning_n_min_left = 0x7f0701e3;
		public static final int last_wrong_pin_warning_one_hr_left = 0x7f0701e4;
		public static final int last_wrong_pin_warning_one_hr_n_min_left = 0x7f0701e5;
		public static final int last_wrong_pin_warning_one_hr_one_min_left = 0x7f0701e6;
		public static final int last_wrong_pin_warning_one_min_left = 0x7f0701e7;
		public static final int least_record = 0x7f070960;
		public static final int legal_url = 0x7f0701ed;
		/**
		* @stringRes
		*/
		public static final int lg_premium_backup_title = 0x7f0701ee;
		public static final int loading = 0x7f0701ef;
		/**
		* @stringRes
		*/
		public static final int lockapps_string = 0x7f0701f0;
		/**
		* @stringRes
		*/
		public static final int lockdevice_as_guide_description = 0x7f0701f1;
		/**
		* @stringRes
		*/
		public static final int lockdevice_as_guide_title = 0x7f0701f2;
		/**
		* @stringRes
		*/
		public static final int main_menu_login = 0x7f0701f3;
		/**
		* @stringRes
		*/
		public static final int main_menu_quicktour = 0x7f0701f4;
		public static final int manual_setting_close_tips = 0x7f070961;
		public static final int manual_setting_nfc = 0x7f070962;
		public static final int manual_setting_nfc_detail = 0x7f070963;
		public static final int manual_setting_no_optimize_item = 0x7f070964;
		public static final int manual_settings_gps = 0x7f070965;
		public static final int manual_settings_gps_detail = 0x7f070966;
		public static final int memory_resident_notification = 0x7f0701f5;
		public static final int menu_about = 0x7f0701f6;
		/**
		* @stringRes
		*/
		public static final int menu_help = 0x7f0701f7;
		public static final int notification_settings_title = 0x7f07097f;
		/**
		* @stringRes
		*/
		public static final int menu_notifications = 0x7f0701f8;
		/**
		* @comment Action
		* @string
		*/
		public static final int optimized = 0x7f07098b;
		/**
		* @stringRes
		*/
		public static final int menu_open_source_licenses = 0x7f0701f9;
		/**
		* @stringRes
		*/
		public static final int menu_security_report = 0x7f0701fa;
		/**
		* @stringRes
		*/
		public static final int menu_settings = 0x7f0701fb;
		public static final int mobile_setting_header = 0x7f070978;
		/**
		* @stringRes
		*/
		public static final int menu_tutorial = 0x7f0701fc;
		/**
		* @stringRes
		*/
		public static final int mms_application_terminate_title = 0x7f070201;
		/**
		* @stringRes
		*/
		public static final int mms_entry_summary = 0x7f070202;
		public static final int keys_remaining_minutes = 0x7f07095c;
		public static final int keys_remaining_percent = 0x7f07095d;
		/**
		* @stringRes
		*/
		public static final int missing_permission = 0x7f0701fd;
		/**
		* @stringRes
		*/
		public static final int mls_server_error_msg = 0x7f0701fe;
		/**
		* @stringRes
		*/
		public static final int mmc_module_name = 0x7f0701ff;
		/**
		* @stringRes
		*/
		public static final int mmc_module_summary = 0x7f070200;
		/**
		* @stringRes
		*/
		public static final int mms_loopback_dismiss_btn = 0x7f070203;
		/**
		* @stringRes
		*/
		public static final int mms_loopback_notification_msg = 0x7f070204;
		/**
		* @stringRes
		*/
		public static final int mms_loopback_notification_title = 0x7f070205;
		/**
		* @stringRes
		*/
		public static final int mms_main_current = 0x7f070206;
		/**
		* @stringRes
		*/
		public static final int mms_main_intro = 0x7f070207;
		/**
		* @stringRes
		*/
		public static final int mms_main_sa_wp_intro = 0x7f070208;
		/**
		* @stringRes
		*/
		public static final int mms_main_wp_intro = 0x7f070209;
		/**
		* @stringRes
		*/
		public static final int mms_sa_dialog_help = 0x7f07020a;
		/**
		* @stringRes
		*/
		public static final int mms_sa_main_title = 0x7f07020b;
		/**
		* @stringRes
		*/
		public static final int mms_wifi_main_title = 0x7f07020c;
		/**
		* @comment Mode
		* @string
		*/
		public static final int label_mode_name = 0x7f0701db;
		/**
		* @stringRes
		*/
		public static final int mms_wifi_protectedByte = 0x7f07020d;
		/**
		* @stringRes
		*/
		public static final int mms_wifi_substring_plural = 0x7f07020e;
		public static final int label_setmode = 0x7f0701de;
		/**
		* @comment Mode
		* @string
		*/
		public static final int label_change_mode = 0x7f0701d9;
		/**
		* @comment Action
		* @string
		*/
		public static final int label_rename_mode = 0x7f0701dc;
		public static final int label_rename_mode_title = 0x7f0701dd;
		public static final int lbl_rename_mode = 0x7f0701eb;
		public static final int label_chkbox_password = 0x7f0701da;
		public static final int label_btn_activate = 0x7f0701d4;
		/**
		* @comment Action
		* @string
		*/
		public static final int label_btn_cancel = 0x7f0701d5;
		/**
		* @comment Action
		* @string
		*/
		public static final int label_btn_save = 0x7f0701d7;
		public static final int ok = 0x7f070229;
		public static final int lbl_save_success = 0x7f0701ec;
		public static final int lbl_mode_activated = 0x7f0701e9;
		public static final int lbl_mode_not_activated = 0x7f0701ea;
		public static final int label_btn_deselect = 0x7f0701d6;
		public static final int label_btn_select_all = 0x7f0701d8;
		public static final int lbl_admin_mode_activated = 0x7f0701e8;
		public static final int pin_creation_alert = 0x7f070248;
		public static final int mode_kid = 0x7f070212;
		public static final int mode_guest = 0x7f070211;
		public static final int mode_main = 0x7f070213;
		public static final int mode_office = 0x7f070214;
		/**
		* @comment Mode
		* @string
		*/
		public static final int mode_critical = 0x7f070979;
		/**
		* @stringRes
		*/
		public static final int mms_wifi_substring_singular = 0x7f07020f;
		/**
		* @stringRes
		*/
		public static final int mms_wp_dialog_help = 0x7f070210;
		public static final int model_battery_url = 0x7f07097c;
		public static final int monthly_subscription_text = 0x7f070215;
		public static final int mue_dialog_message = 0x7f070216;
		public static final int multi_license_popup_footer = 0x7f070217;
		/**
		* @stringRes
		*/
		public static final int multi_license_popup_point_one = 0x7f070218;
		/**
		* @stringRes
		*/
		public static final int multi_license_popup_point_two = 0x7f070219;
		/**
		* @stringRes
		*/
		public static final int multi_license_popup_sub_title = 0x7f07021a;
		/**
		* @stringRes
		*/
		public static final int multi_license_popup_title = 0x7f07021b;
		/**
		* @stringRes
		*/
		public static final int never = 0x7f07097d;
		/**
		* @comment State
		* @string
		*/
		public static final int network_not_available_mode = 0x7f07021c;
		public static final int one_hour = 0x7f070983;
		/**
		* @comment Mode
		* @string
		*/
		public static final int mode_saving = 0x7f07097a;
		/**
		* @comment Action
		* @string
		*/
		public static final int notification_accept = 0x7f07097e;
		public static final int permission_storage = 0x7f070238;
		/**
		* @stringRes
		*/
		public static final int no_wifi_title = 0x7f07021d;
		/**
		* @comment Mode
		* @string
		*/
		public static final int mode_status = 0x7f07097b;
		/**
		* @stringRes
		*/
		public static final int notification_content_recent = 0x7f070220;
		public static final int permission_phone = 0x7f070237;
		/**
		* @stringRes
		*/
		public static final int notification_guideline_multiple = 0x7f070221;
		/**
		* @stringRes
		*/
		public static final int notification_guideline_one = 0x7f070222;
		/**
		* @stringRes
		*/
		public static final int notification_multiple = 0x7f070223;
		public static final int permission_SMS = 0x7f070231;
		/**
		* @stringRes
		*/
		public static final int notification_none = 0x7f070224;
		/**
		* @stringRes
		*/
		public static final int notification_one = 0x7f070225;
		/**
		* @stringRes
		*/
		public static final int notification_title = 0x7f070226;
		public static final int notification_usage_status_changed = 0x7f070980;
		public static final int permission_location = 0x7f070235;
		/**
		* @stringRes
		*/
		public static final int notification_user_message = 0x7f070227;
		/**
		* @stringRes
		*/
		public static final int notification_user_title = 0x7f070228;
		public static final int notify_setting_item = 0x7f070981;
		public static final int not_now = 0x7f07021f;
		public static final int permission_contacts = 0x7f070234;
		/**
		* @stringRes
		*/
		public static final int ok_string = 0x7f07022a;
		/**
		* @stringRes
		*/
		public static final int on_your_wrist = 0x7f070982;
		public static final int one_click_banner_ntf_title = 0x7f07022b;
		public static final int one_click_banner_summary = 0x7f07022c;
		public static final int one_click_dialog_error_content = 0x7f07022d;
		public static final int one_click_dialog_error_title = 0x7f07022e;
		public static final int one_click_menu_text = 0x7f07022f;
		public static final int one_click_ntf_summary = 0x7f070230;
		public static final int permission_toast_write_setting = 0x7f07098d;
		public static final int permission_tutorial_description_battery_one = 0x7f070991;
		public static final int permission_tutorial_description_battery = 0x7f070990;
		public static final int permission_tutorial_description_optimize_one = 0x7f070993;
		public static final int permission_tutorial_description_optimize = 0x7f070992;
		public static final int permission_tutorial_description_ba_one = 0x7f07098f;
		public static final int permission_tutorial_description_ba = 0x7f07098e;
		/* AA String */
		public static final int feature_aa = 0x7f0708e8;
		public static final int feature_aa_mainpage = 0x7f0708e9;
		/* MC */
		public static final int mc_summary = 0x7f070975;
		public static final int mc_title = 0x7f070976;
		public static final int mc_applist_empty = 0x7f070967;
		public static final int mc_clean_memory = 0x7f070968;
		public static final int mc_clean_memory_tip = 0x7f070969;
		public static final int mc_loading = 0x7f07096b;
		public static final int mc_memory_GB = 0x7f07096c;
		public static final int mc_memory_MB = 0x7f07096d;
		public static final int mc_memory_percent = 0x7f070973;
		public static final int mc_memory_used = 0x7f070974;
		public static final int mc_item_name_memory = 0x7f07096a;
		public static final int mc_memory_clean_inprogress = 0x7f070970;
		public static final int mc_memory_clean_finished = 0x7f07096f;
		public static final int mc_memory_clean_finish_summary = 0x7f07096e;
		public static final int mc_memory_clean_result = 0x7f070971;
		public static final int mc_memory_clean_result_GB = 0x7f070972;
		/**
		* @stringRes
		*/
		public static final int pin_title = 0x7f070249;
		/**
		* @stringRes
		*/
		public static final int pkg_name_title = 0x7f07024a;
		public static final int permission_next = 0x7f070236;
		public static final int permission_account = 0x7f070232;
		public static final int permission_camera = 0x7f070233;
		public static final int phone_permission_confirm_dialog_text = 0x7f070244;
		public static final int phone_permission_denied_dialog_text = 0x7f070246;
		public static final int phone_permission_confirm_dialog_title = 0x7f070245;
		public static final int phone_permission_notification_text = 0x7f070247;
		public static final int popup_battery_comsuption = 0x7f0709c9;
		public static final int popup_battery_consuming = 0x7f0709ca;
		public static final int popup_consum_level_high = 0x7f0709cb;
		public static final int popup_consum_level_low = 0x7f0709cc;
		public static final int popup_consum_level_middle = 0x7f0709cd;
		public static final int popup_consuming_level = 0x7f0709ce;
		public static final int popup_cpu_comsuption = 0x7f0709cf;
		public static final int popup_cpu_consuming = 0x7f0709d0;
		public static final int popup_float_window_text = 0x7f0709d3;
		public static final int popup_float_window_text1 = 0x7f0709d4;
		public static final int popup_float_window_text_no_estimate = 0x7f0709d5;
		public static final int popup_extend_time = 0x7f0709d1;
		public static final int popup_float_window_force_stop = 0x7f0709d2;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_title_scan_file = 0x7f070240;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_description_scan_file = 0x7f07023b;
		public static final int permission_tutorial_title_battery = 0x7f070995;
		public static final int permission_tutorial_title_ba = 0x7f070994;
		public static final int permission_tutorial_title_optimize = 0x7f070996;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_title_scan_sms = 0x7f070241;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_description_scan_sms = 0x7f07023c;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_title_scan_sms_file = 0x7f070242;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_description_scan_sms_file = 0x7f07023d;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_title_initial_scan_sms = 0x7f07023e;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_description_initial_scan_sms = 0x7f070239;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_title_initial_scan_sms_file = 0x7f07023f;
		/**
		* @stringRes
		*/
		public static final int permission_tutorial_description_initial_scan_sms_file = 0x7f07023a;
		/**
		* @stringRes
		*/
		public static final int permission_write_system_settings = 0x7f070243;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_1 = 0x7f070997;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_10 = 0x7f070998;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_11 = 0x7f070999;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_12 = 0x7f07099a;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_13 = 0x7f07099b;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_14 = 0x7f07099c;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_15 = 0x7f07099d;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_16 = 0x7f07099e;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_17 = 0x7f07099f;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_18 = 0x7f0709a0;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_19 = 0x7f0709a1;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_2 = 0x7f0709a2;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_20 = 0x7f0709a3;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_21 = 0x7f0709a4;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_22 = 0x7f0709a5;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_23 = 0x7f0709a6;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_24 = 0x7f0709a7;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_25 = 0x7f0709a8;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_26 = 0x7f0709a9;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_27 = 0x7f0709aa;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_28 = 0x7f0709ab;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_29 = 0x7f0709ac;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_3 = 0x7f0709ad;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_30 = 0x7f0709ae;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_31 = 0x7f0709af;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_32 = 0x7f0709b0;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_33 = 0x7f0709b1;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_34 = 0x7f0709b2;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_35 = 0x7f0709b3;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_36 = 0x7f0709b4;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_37 = 0x7f0709b5;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_38 = 0x7f0709b6;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_39 = 0x7f0709b7;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_4 = 0x7f0709b8;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_40 = 0x7f0709b9;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_41 = 0x7f0709ba;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_42 = 0x7f0709bb;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_43 = 0x7f0709bc;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_44 = 0x7f0709bd;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_45 = 0x7f0709be;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_46 = 0x7f0709bf;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_47 = 0x7f0709c0;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_48 = 0x7f0709c1;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_49 = 0x7f0709c2;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_5 = 0x7f0709c3;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_50 = 0x7f0709c4;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_6 = 0x7f0709c5;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_7 = 0x7f0709c6;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_8 = 0x7f0709c7;
		/**
		* @stringRes
		*/
		public static final int plugin_reserved_9 = 0x7f0709c8;
		public static final int popup_toast_extend_time=0x7f0709d6;
		public static final int popup_toast_extend_time1=0x7f0709d7;
		public static final int power_consuming_no_item=0x7f0709d8;
		public static final int pre_install_threat_details_message=0x7f07024b;
		public static final int pre_install_threat_details_message_desc=0x7f07024c;
		public static final int pre_install_threat_security_alert=0x7f07024d;
		public static final int privacy_string=0x7f07024e;
		public static final int profile_as_guide_description=0x7f07024f;
		public static final int profile_as_guide_title=0x7f070250;
		public static final int purchase_screen_bullets_for_unlimited_free=0x7f070251;
		public static final int qt_banner_text=0x7f070252;
		public static final int qt_general_content_text=0x7f070253;
		public static final int qt_general_content_text_one_license=0x7f070254;
		public static final int qt_general_title_text=0x7f070255;
		public static final int qt_left_arrow_text=0x7f070256;
		public static final int qt_missing_device_content_text=0x7f070257;
		public static final int qt_missing_device_title_text=0x7f070258;
		public static final int qt_more_device_content_text=0x7f070259;
		public static final int qt_more_device_title_text=0x7f07025a;
		public static final int qt_performance_content_text=0x7f07025b;
		public static final int qt_performance_title_text=0x7f07025c;
		public static final int qt_preview_content_text=0x7f07025d;
		public static final int qt_preview_content_title=0x7f07025e;
		public static final int qt_preview_see_quick_tour_text=0x7f07025f;
		public static final int qt_preview_sign_in_label=0x7f070260;
		public static final int qt_preview_title=0x7f070261;
		public static final int qt_privacy_content_text=0x7f070262;
		public static final int qt_privacy_title_text=0x7f070263;
		public static final int qt_right_arrow_text=0x7f070264;
		public static final int qt_safe_browsing_content_text=0x7f070265;
		public static final int qt_safe_browsing_title_text=0x7f070266;
		public static final int qt_security_content_text=0x7f070267;
		public static final int qt_security_title_text=0x7f070268;
		public static final int question_mark=0x7f0709d9;
		public static final int quick_access_summary=0x7f0709da;
		public static final int quick_access_title=0x7f0709db;
		public static final int rank_battery_percent=0x7f0709dc;
		public static final int rank_cpu_percent=0x7f0709dd;
		public static final int rank_extend_time=0x7f0709de;
		public static final int rank_sort_tips1=0x7f0709df;
		public static final int rank_sort_tips2=0x7f0709e0;
		public static final int rank_sort_tips3=0x7f0709e1;
		public static final int rank_sort_tips4=0x7f0709e2;
		public static final int rank_sort_tips5=0x7f0709e3;
		public static final int rank_sort_tips6=0x7f0709e4;
		public static final int rank_sort_tips7=0x7f0709e5;
		public static final int rate_msg=0x7f0709e6;
		public static final int rate_no=0x7f0709e7;
		public static final int rate_yes=0x7f0709e8;
		public static final int recommend_optimization=0x7f0709e9;
		public static final int recommend_optimization_describtion=0x7f0709ea;
		public static final int recommend_optimization_hog_apps_descibtion=0x7f0709eb;
		public static final int recommend_optimization_hog_apps_title=0x7f0709ec;
		public static final int recommend_optimization_manual_settring_title=0x7f0709ed;
		public static final int refresh_string=0x7f070269;
		public static final int report_state_days_1=0x7f07026a;
		public static final int report_state_days_other=0x7f07026b;
		public static final int report_state_hours_ago=0x7f07026c;
		public static final int report_state_lessthan_an_hour_ago=0x7f07026d;
		public static final int report_state_over_six_months=0x7f07026e;
		public static final int report_state_uptodate=0x7f07026f;
		public static final int restore_toast_title=0x7f0709ee;
		public static final int riskbanner_safe_title=0x7f070270;
		public static final int sa_as_guide_description=0x7f070271;
		public static final int sa_as_guide_title=0x7f070272;
		public static final int sa_browser_notification=0x7f070273;
		public static final int sa_permission_tutorial_wifi_desc=0x7f070274;
		public static final int sa_permission_tutorial_wifi_desc_one=0x7f070275;
		public static final int sa_permission_tutorial_wifi_title=0x7f070276;
		public static final int sa_popup_disabled=0x7f070277;
		public static final int sa_popup_settings_msg=0x7f070278;
		public static final int sa_popup_settings_pref_title=0x7f070279;
		public static final int sa_popup_settings_title=0x7f07027a;
		public static final int sa_pref_protection_alert_on_summary=0x7f07027b;
		public static final int sa_pref_protection_alert_on_title=0x7f07027c;
		public static final int sa_pref_protection_alert_title=0x7f07027d;
		public static final int sa_pref_protection_on_summary=0x7f07027e;
		public static final int sa_pref_protection_on_title=0x7f07027f;
		public static final int sa_pref_protection_settings_title=0x7f070280;
		public static final int sa_security_reminder_dialog_btn_later=0x7f070281;
		public static final int sa_security_reminder_dialog_btn_no=0x7f070282;
		public static final int safe_dial_main_screen_summary=0x7f070283;
		public static final int safe_dial_main_screen_title=0x7f070284;
		public static final int safe_dial_module_title=0x7f070285;
		public static final int safe_dial_module_title_category=0x7f070286;
		public static final int sc_all_app_list_empty=0x7f0709ef;
		public static final int sc_ap_memory_MB=0x7f0709f0;
		public static final int sc_app_date=0x7f0709f1;
		public static final int sc_category_app_cache=0x7f0709f2;
		public static final int sc_category_big_file=0x7f0709f3;
		public static final int sc_category_download_files=0x7f0709f4;
		public static final int sc_category_file_count_1=0x7f0709f5;
		public static final int sc_category_file_count_n=0x7f0709f6;
		public static final int sc_category_thumnail=0x7f0709f7;
		public static final int sc_category_title_app_manager=0x7f0709f8;
		public static final int sc_category_title_junk_files=0x7f0709f9;
		public static final int sc_category_title_user_data=0x7f0709fa;
		public static final int sc_category_useless_apks=0x7f0709fb;
		public static final int sc_delete=0x7f0709fc;
		public static final int sc_empty_all_files_cleaned=0x7f0709fd;
		public static final int sc_empty_or=0x7f0709fe;
		public static final int sc_empty_other_tabs_size=0x7f0709ff;
		public static final int sc_empty_tips_deleting_others=0x7f070a00;
		public static final int sc_empty_tips_uninstalling_others=0x7f070a01;
		public static final int sc_empty_title=0x7f070a02;
		public static final int sc_file_details_dialog_delete=0x7f070a03;
		public static final int sc_file_details_dialog_filelocation=0x7f070a04;
		public static final int sc_file_details_dialog_filename=0x7f070a05;
		public static final int sc_file_details_dialog_filesize=0x7f070a06;
		public static final int sc_file_details_dialog_title=0x7f070a07;
		public static final int sc_item_name_storage=0x7f070a08;
		public static final int sc_last_used_days_ago=0x7f070a09;
		public static final int sc_last_used_months_ago=0x7f070a0a;
		public static final int sc_last_used_one_day_ago=0x7f070a0b;
		public static final int sc_last_used_one_month_ago=0x7f070a0c;
		public static final int sc_last_used_one_year_ago=0x7f070a0d;
		public static final int sc_last_used_today=0x7f070a0e;
		public static final int sc_last_used_yesterday=0x7f070a0f;
		public static final int sc_loading=0x7f070a10;
		public static final int sc_memory_MB=0x7f070a11;
		public static final int sc_save_storage_usage=0x7f070a12;
		public static final int sc_scan_result_with_percentage=0x7f070a13;
		public static final int sc_scan_result_without_percentage=0x7f070a14;
		public static final int sc_scanning_tips=0x7f070a15;
		public static final int sc_settings_big_file_summary=0x7f070a16;
		public static final int sc_settings_big_file_title=0x7f070a17;
		public static final int sc_settings_storage_low_summary=0x7f070a18;
		public static final int sc_settings_storage_low_title=0x7f070a19;
		public static final int sc_settings_title=0x7f070a1a;
		public static final int sc_sort_app_date=0x7f070a1b;
		public static final int sc_sort_app_size=0x7f070a1c;
		public static final int sc_space_indicator_deleting_finish=0x7f070a1d;
		public static final int sc_space_indicator_deleting_finish_1=0x7f070a1e;
		public static final int sc_space_indicator_deleting_summary=0x7f070a1f;
		public static final int sc_space_indicator_free_up_summary=0x7f070a20;
		public static final int sc_space_indicator_free_up_summary_1=0x7f070a21;
		public static final int sc_space_indicator_free_up_summary_ap=0x7f070a22;
		public static final int sc_space_indicator_free_up_summary_ap_1=0x7f070a23;
		public static final int sc_space_indicator_in_use_percent=0x7f070a24;
		public static final int sc_space_indicator_in_use_size=0x7f070a25;
		public static final int sc_space_indicator_loading_apps_summary=0x7f070a26;
		public static final int sc_space_indicator_no_apps_to_close=0x7f070a27;
		public static final int sc_space_indicator_no_files_to_delete=0x7f070a28;
		public static final int sc_space_indicator_scaning_summary=0x7f070a29;
		public static final int sc_space_indicator_selected_summary=0x7f070a2a;
		public static final int sc_space_indicator_tab_name_apps=0x7f070a2b;
		public static final int sc_space_indicator_tab_name_junk_files=0x7f070a2c;
		public static final int sc_space_indicator_tab_name_user_data=0x7f070a2d;
		public static final int sc_summary=0x7f070a2e;
		public static final int sc_title=0x7f070a2f;
		public static final int sc_uninstall_confirm_btn_cancel=0x7f070a30;
		public static final int sc_uninstall_confirm_title=0x7f070a31;
		public static final int sc_uninstall_confirm_title_single=0x7f070a32;
		public static final int sc_uninstall_confirm_total_size=0x7f070a33;
		public static final int search_using_bing=0x7f070287;
		public static final int search_using_google=0x7f070288;
		public static final int search_using_title=0x7f070289;
		public static final int search_using_yahoo=0x7f07028a;
		public static final int security_report_summary=0x7f07028b;
		public static final int securityscan_string=0x7f07028c;
		public static final int send_interval=0x7f070a34;
		public static final int service_url=0x7f07028d;
		public static final int settings_restored=0x7f070a35;
		public static final int settings_screen=0x7f070a36;
		public static final int share_content=0x7f07028e;
		public static final int share_dialog_content=0x7f070a37;
		public static final int share_dialog_summary=0x7f070a38;
		public static final int share_dialog_tip=0x7f070a39;
		public static final int share_dialog_title=0x7f070a3a;
		public static final int share_disable=0x7f070a3b;
		public static final int share_later=0x7f070a3c;
		public static final int share_menu_text=0x7f07028f;
		public static final int share_message_download=0x7f070290;
		public static final int share_tip=0x7f070291;
		public static final int slow_connection_alert=0x7f070292;
		public static final int so_acitivty_report_last_date_battery_extended=0x7f070a3d;
		public static final int so_acitivty_report_not_optimized=0x7f070a3e;
		public static final int so_acitivty_report_optimized=0x7f070a3f;
		public static final int so_acitivty_report_part_optimized=0x7f070a40;
		public static final int so_acitivty_report_time_at=0x7f070a41;
		public static final int so_auto_extend_popup_summary=0x7f070a42;
		public static final int so_auto_extend_popup_title=0x7f070a43;
		public static final int so_ba_entry_hour_left=0x7f070a44;
		public static final int so_ba_entry_hours_left=0x7f070a45;
		public static final int so_ba_entry_result=0x7f070a46;
		public static final int so_ba_entry_results=0x7f070a47;
		public static final int so_ba_entry_summary=0x7f070a48;
		public static final int so_dm_entry_summary=0x7f070a49;
		public static final int so_label_Optimize=0x7f070a4a;
		public static final int so_label_Optimizing=0x7f070a4b;
		public static final int so_main_entry_summary=0x7f070a4c;
		public static final int so_mainpage_summary=0x7f070a4d;
		public static final int so_memory_in_use=0x7f070a4e;
		public static final int so_remind_auto_extend=0x7f070a4f;
		public static final int so_remind_auto_extend_short=0x7f070a50;
		public static final int so_remind_not_optimize=0x7f070a51;
		public static final int so_remind_optimized=0x7f070a52;
		public static final int so_sc_entry_storage_freed=0x7f070a53;
		public static final int so_sc_entry_summary=0x7f070a54;
		public static final int so_share_body=0x7f070a55;
		public static final int so_share_dialog_content=0x7f070a56;
		public static final int so_share_dialog_summary=0x7f070a57;
		public static final int so_share_dialog_tip=0x7f070a58;
		public static final int so_share_dialog_title=0x7f070a59;
		public static final int so_share_sl=0x7f070a5a;
		public static final int so_status_optimize_start=0x7f070a5b;
		public static final int so_status_optimized=0x7f070a5c;
		public static final int so_status_optimizing=0x7f070a5d;
		public static final int so_title=0x7f070a5e;
		public static final int start_accessibility=0x7f070293;
		public static final int start_browsing_browse_button=0x7f070294;
		public static final int start_browsing_title=0x7f070295;
		public static final int state_connected=0x7f070a5f;
		public static final int state_disconnected=0x7f070a60;
		public static final int state_off=0x7f070296;
		public static final int state_on=0x7f070297;
		public static final int steps_enable_accessibility=0x7f070298;
		public static final int str_dialer_important=0x7f070299;
		public static final int str_dialer_learnmore=0x7f07029a;
		public static final int str_dialer_name=0x7f07029b;
		public static final int str_dialer_turn_on=0x7f07029c;
		public static final int str_learnmore_description=0x7f07029d;
		public static final int str_learnmore_note=0x7f07029e;
		public static final int str_learnmore_step_1=0x7f07029f;
		public static final int str_learnmore_step_2=0x7f0702a0;
		public static final int str_learnmore_step_3=0x7f0702a1;
		public static final int str_learnmore_title=0x7f0702a2;
		public static final int str_reset_dialer_guide=0x7f0702a3;
		public static final int sub_query_checking_subscription=0x7f0702a4;
		public static final int sub_query_flow_invalid1=0x7f0702a5;
		public static final int sub_query_flow_invalid2=0x7f0702a6;
		public static final int sub_query_lic_key_enter=0x7f0702a7;
		public static final int sub_query_license_key_enter_again=0x7f0702a8;
		public static final int sub_query_subscription_expired=0x7f0702a9;
		public static final int submit=0x7f0702aa;
		public static final int survey_accept=0x7f0702ab;
		public static final int survey_desc=0x7f0702ac;
		public static final int survey_reject=0x7f0702ad;
		public static final int survey_title=0x7f0702ae;
		public static final int sync_data_threshold_labels_1=0x7f070a61;
		public static final int sync_data_threshold_labels_2=0x7f070a62;
		public static final int sync_data_threshold_labels_3=0x7f070a63;
		public static final int sync_data_threshold_labels_4=0x7f070a64;
		public static final int sync_data_threshold_summary=0x7f0702af;
		public static final int sync_data_threshold_title=0x7f0702b0;
		public static final int system_settings_toast=0x7f0702b1;
		public static final int text_editmode_summary=0x7f0702b2;
		public static final int text_home_screen_wizard=0x7f0702b3;
		public static final int text_setmode_content=0x7f0702b4;
		public static final int thirty_mins=0x7f070a65;
		public static final int threat_details_app_desc=0x7f0702b5;
		public static final int threat_details_desc_title=0x7f0702b6;
		public static final int threat_details_file_desc=0x7f0702b7;
		public static final int threat_details_message_desc=0x7f0702b8;
		public static final int threat_details_point=0x7f0702b9;
		public static final int threat_details_reminder_app=0x7f0702ba;
		public static final int threat_details_reminder_file=0x7f0702bb;
		public static final int threat_details_reminder_message=0x7f0702bc;
		public static final int threat_details_reminder_sys_app=0x7f0702bd;
		public static final int threat_details_url_desc1=0x7f0702be;
		public static final int threat_details_url_desc2=0x7f0702bf;
		public static final int threat_details_url_title=0x7f0702c0;
		public static final int time_invalid_value=0x7f070a66;
		public static final int time_unit_day=0x7f070a67;
		public static final int time_unit_day_short=0x7f070a68;
		public static final int time_unit_days=0x7f070a69;
		public static final int time_unit_hour=0x7f070a6a;
		public static final int time_unit_hour_short=0x7f070a6b;
		public static final int time_unit_hours=0x7f070a6c;
		public static final int time_unit_min=0x7f070a6d;
		public static final int time_unit_min_short=0x7f070a6e;
		public static final int time_unit_mins=0x7f070a6f;
		public static final int title_enable_accessibility=0x7f0702c1;
		public static final int title_enable_accessibility_511=0x7f0702c2;
		public static final int title_enable_accessibility_511_one=0x7f0702c3;
		public static final int title_enable_accessibility_one=0x7f0702c4;
		public static final int toast_accessibility=0x7f0702c5;
		public static final int toast_logging_enabled=0x7f0702c6;
		public static final int toast_logging_stopped=0x7f0702c7;
		public static final int toast_tap_on_permission_in=0x7f0702c8;
		public static final int toast_tap_on_permission_out=0x7f0702c9;
		public static final int today_at=0x7f070a70;
		public static final int toolbar_hidden_text=0x7f0702ca;
		public static final int toolbar_hidden_title=0x7f0702cb;
		public static final int turn_off_auto_sync=0x7f070a71;
		public static final int turn_off_bluetooth=0x7f070a72;
		public static final int turn_off_brightness=0x7f070a73;
		public static final int turn_off_data=0x7f070a74;
		public static final int turn_off_screen_timeout=0x7f070a75;
		public static final int turn_off_vibrate=0x7f070a76;
		public static final int turn_off_wifi=0x7f070a77;
		public static final int tutorial_1_description_v2=0x7f0702cc;
		public static final int tutorial_2_caution=0x7f0702cd;
		public static final int tutorial_2_description_1=0x7f0702ce;
		public static final int tutorial_2_description_2=0x7f0702cf;
		public static final int tutorial_2_description_v2=0x7f0702d0;
		public static final int tutorial_2_or=0x7f0702d1;
		public static final int tutorial_2_risky=0x7f0702d2;
		public static final int tutorial_2_safe=0x7f0702d3;
		public static final int tutorial_2_unrated=0x7f0702d4;
		public static final int tutorial_3_description_1=0x7f0702d5;
		public static final int tutorial_3_description_2=0x7f0702d6;
		public static final int tutorial_3_description_v2=0x7f0702d7;
		public static final int tutorial_4_caution=0x7f0702d8;
		public static final int tutorial_4_description_1=0x7f0702d9;
		public static final int tutorial_4_description_v2=0x7f0702da;
		public static final int tutorial_4_risky=0x7f0702db;
		public static final int tutorial_4_safe=0x7f0702dc;
		public static final int tutorial_4_unrated=0x7f0702dd;
		public static final int tutorial_5_description_1=0x7f0702de;
		public static final int tutorial_5_description_2=0x7f0702df;
		public static final int tutorial_5_description_v2=0x7f0702e0;
		public static final int tutorial_performance_summary=0x7f0702e1;
		public static final int tutorial_performance_title=0x7f0702e2;
		public static final int two_hours=0x7f070a78;
		public static final int txt_cancel=0x7f0702e3;
		public static final int txt_profile_exist=0x7f0702e4;
		public static final int txt_search=0x7f0702e5;
		public static final int uinstall_protection_desc_step_1=0x7f0702e6;
		public static final int uinstall_protection_desc_step_2=0x7f0702e7;
		public static final int uinstall_protection_desc_step_2_wo_capturecam=0x7f0702e8;
		public static final int uinstall_protection_desc_step_3=0x7f0702e9;
		public static final int uinstall_protection_desc_step_3_1=0x7f0702ea;
		public static final int uinstall_protection_desc_step_3_2=0x7f0702eb;
		public static final int uinstall_protection_desc_step_3_3=0x7f0702ec;
		public static final int uinstall_protection_desc_step_3_4=0x7f0702ed;
		public static final int uinstall_protection_desc_step_3_5=0x7f0702ee;
		public static final int uinstall_protection_desc_step_3_6=0x7f0702ef;
		public static final int uinstall_protection_title=0x7f0702f0;
		public static final int uncompleted=0x7f070a79;
		public static final int uninstall_string=0x7f0702f1;
		public static final int unit_byte=0x7f070a7a;
		public static final int unit_gb=0x7f070a7b;
		public static final int unit_kb=0x7f070a7c;
		public static final int unit_mb=0x7f070a7d;
		public static final int unlicensed_dialog_body=0x7f0702f2;
		public static final int update_error_msg=0x7f0702f3;
		public static final int update_msg=0x7f0702f4;
		public static final int upsell_bar_title=0x7f0702f5;
		public static final int upsell_notification_title=0x7f0702f6;
		public static final int upsell_page_subheading=0x7f0702f7;
		public static final int upsell_premium_label=0x7f0702f8;
		public static final int upsell_screen_description=0x7f0702f9;
		public static final int upsell_screen_description_multi_license=0x7f0702fa;
		public static final int upsell_screen_title=0x7f0702fb;
		public static final int use_wifi_alert=0x7f0702fc;
		public static final int use_wifi_text=0x7f0702fd;
		public static final int user_feedback_dialog_button_rate_now=0x7f0702fe;
		public static final int user_feedback_dialog_button_remind_later=0x7f0702ff;
		public static final int user_feedback_dialog_liked_no=0x7f070300;
		public static final int user_feedback_dialog_liked_yes=0x7f070301;
		public static final int user_feedback_dialog_text=0x7f070302;
		public static final int user_feedback_thanks_msg=0x7f070303;
		public static final int user_tip_dialog_description=0x7f070304;
		public static final int user_tip_later=0x7f070305;
		public static final int user_tip_never_remind=0x7f070306;
		public static final int user_tip_notification_description=0x7f070307;
		public static final int user_tip_set_now=0x7f070308;
		public static final int vibrate_setting_item=0x7f070a7e;
		public static final int vibrate_watch=0x7f070a7f;
		public static final int view_all_apps=0x7f070a80;
		public static final int vsm_auto_scan_settings_group_name=0x7f070309;
		public static final int vsm_auto_scan_status=0x7f07030a;
		public static final int vsm_auto_security_reminder_dialog_msg=0x7f07030b;
		public static final int vsm_custom_scan_browse_summary=0x7f07030c;
		public static final int vsm_custom_scan_browse_title=0x7f07030d;
		public static final int vsm_custom_scan_done=0x7f07030e;
		public static final int vsm_custom_scan_folder_summary=0x7f07030f;
		public static final int vsm_custom_scan_folder_summary_ex=0x7f070310;
		public static final int vsm_custom_scan_folder_title=0x7f070311;
		public static final int vsm_custom_scan_full_summary=0x7f070312;
		public static final int vsm_custom_scan_full_title=0x7f070313;
		public static final int vsm_custom_scan_media_summary=0x7f070314;
		public static final int vsm_custom_scan_media_title=0x7f070315;
		public static final int vsm_custom_scan_none_summary=0x7f070316;
		public static final int vsm_custom_scan_none_title=0x7f070317;
		public static final int vsm_custom_scan_sdcard_summary=0x7f070318;
		public static final int vsm_custom_scan_sdcard_title=0x7f070319;
		public static final int vsm_extension=0x7f070a81;
		public static final int vsm_infection_type_exploit=0x7f07031a;
		public static final int vsm_infection_type_malware=0x7f07031b;
		public static final int vsm_infection_type_phishing=0x7f07031c;
		public static final int vsm_infection_type_pup=0x7f07031d;
		public static final int vsm_infection_type_spam=0x7f07031e;
		public static final int vsm_infection_type_suspicious=0x7f07031f;
		public static final int vsm_infection_type_trojan=0x7f070320;
		public static final int vsm_infection_type_virus=0x7f070321;
		public static final int vsm_initialscan_type_performance=0x7f070322;
		public static final int vsm_initialscan_type_performance_tip=0x7f070323;
		public static final int vsm_initialscan_type_security=0x7f070324;
		public static final int vsm_initialscan_type_security_tip=0x7f070325;
		public static final int vsm_initialscan_type_selection_content=0x7f070326;
		public static final int vsm_initialscan_type_selection_help=0x7f070327;
		public static final int vsm_initialscan_type_selection_tip=0x7f070328;
		public static final int vsm_initialscan_type_selection_title=0x7f070329;
		public static final int vsm_manual_scan_group_name=0x7f07032a;
		public static final int vsm_manual_scan_title=0x7f07032b;
		public static final int vsm_module_summary=0x7f07032c;
		public static final int vsm_oas_group_name=0x7f07032d;
		public static final int vsm_oas_on_boot_scan_summary=0x7f07032e;
		public static final int vsm_oas_on_boot_scan_title=0x7f07032f;
		public static final int vsm_oas_on_insertion_scan_summary=0x7f070330;
		public static final int vsm_oas_on_insertion_scan_title=0x7f070331;
		public static final int vsm_oas_switch_summary=0x7f070332;
		public static final int vsm_oas_switch_title=0x7f070333;
		public static final int vsm_ods_app_scan_summary=0x7f070334;
		public static final int vsm_ods_app_scan_title=0x7f070335;
		public static final int vsm_ods_custom_scan_abbr=0x7f070336;
		public static final int vsm_ods_custom_scan_summary=0x7f070337;
		public static final int vsm_ods_custom_scan_title=0x7f070338;
		public static final int vsm_ods_dialog_title=0x7f070339;
		public static final int vsm_ods_file_scan_summary=0x7f07033a;
		public static final int vsm_ods_file_scan_title=0x7f07033b;
		public static final int vsm_ods_full_scan_abbr=0x7f07033c;
		public static final int vsm_ods_full_scan_summary=0x7f07033d;
		public static final int vsm_ods_full_scan_title=0x7f07033e;
		public static final int vsm_ods_group_name=0x7f07033f;
		public static final int vsm_ods_msg_scan_summary=0x7f070340;
		public static final int vsm_ods_msg_scan_title=0x7f070341;
		public static final int vsm_ods_quick_scan_abbr=0x7f070342;
		public static final int vsm_ods_quick_scan_summary=0x7f070343;
		public static final int vsm_ods_quick_scan_summary_no_sim=0x7f070344;
		public static final int vsm_ods_quick_scan_title=0x7f070345;
		public static final int vsm_off=0x7f070346;
		public static final int vsm_on=0x7f070347;
		public static final int vsm_on_off_status=0x7f070348;
		public static final int vsm_popup_settings_msg=0x7f070349;
		public static final int vsm_popup_settings_msg_link=0x7f07034a;
		public static final int vsm_popup_settings_pref_oas_title=0x7f07034b;
		public static final int vsm_popup_settings_pref_oss_title=0x7f07034c;
		public static final int vsm_popup_settings_pref_osu_title=0x7f07034d;
		public static final int vsm_popup_settings_title=0x7f07034e;
		public static final int vsm_quarantine_group_name=0x7f07034f;
		public static final int vsm_quarantine_summary=0x7f070350;
		public static final int vsm_quarantine_title=0x7f070351;
		public static final int vsm_query_oas_off_dialog_msg=0x7f070352;
		public static final int vsm_query_oss_off_dialog_msg=0x7f070353;
		public static final int vsm_query_osu_off_dialog_msg=0x7f070354;
		public static final int vsm_real_time_scan_summary=0x7f070355;
		public static final int vsm_real_time_scan_title=0x7f070356;
		public static final int vsm_report_str_scan_ompleted=0x7f070357;
		public static final int vsm_review_now=0x7f070358;
		public static final int vsm_scan_action_group_name=0x7f070359;
		public static final int vsm_scan_action_summary=0x7f07035a;
		public static final int vsm_scan_action_title=0x7f07035b;
		public static final int vsm_scan_profile=0x7f07035c;
		public static final int vsm_scan_profile_applying=0x7f07035d;
		public static final int vsm_scan_profile_custom=0x7f07035e;
		public static final int vsm_scan_profile_custom_s=0x7f07035f;
		public static final int vsm_scan_profile_custom_tip=0x7f070360;
		public static final int vsm_scan_profile_group_name=0x7f070361;
		public static final int vsm_scan_profile_performance=0x7f070362;
		public static final int vsm_scan_profile_performance_s=0x7f070363;
		public static final int vsm_scan_profile_performance_tip=0x7f070364;
		public static final int vsm_scan_profile_security=0x7f070365;
		public static final int vsm_scan_profile_security_s=0x7f070366;
		public static final int vsm_scan_profile_security_tip=0x7f070367;
		public static final int vsm_scan_profile_selection_content=0x7f070368;
		public static final int vsm_scan_profile_selection_help=0x7f070369;
		public static final int vsm_scan_profile_selection_tip=0x7f07036a;
		public static final int vsm_scan_profile_selection_title=0x7f07036b;
		public static final int vsm_scan_profile_title=0x7f07036c;
		public static final int vsm_scheduled_dayly_dialog_title=0x7f07036d;
		public static final int vsm_scheduled_scan_summary=0x7f07036e;
		public static final int vsm_scheduled_scan_switch_summary=0x7f07036f;
		public static final int vsm_scheduled_scan_switch_title=0x7f070370;
		public static final int vsm_scheduled_scan_title=0x7f070371;
		public static final int vsm_scheduled_summary_daily=0x7f070372;
		public static final int vsm_scheduled_summary_never=0x7f070373;
		public static final int vsm_scheduled_summary_weekly=0x7f070374;
		public static final int vsm_scheduled_type_custom=0x7f070375;
		public static final int vsm_scheduled_type_custom_scan_desc=0x7f070376;
		public static final int vsm_scheduled_type_custom_update_desc=0x7f070377;
		public static final int vsm_scheduled_type_smart=0x7f070378;
		public static final int vsm_scheduled_type_smart_scan_desc=0x7f070379;
		public static final int vsm_scheduled_type_smart_update_desc=0x7f07037a;
		public static final int vsm_scheduled_type_title=0x7f07037b;
		public static final int vsm_scheduled_update_summary=0x7f07037c;
		public static final int vsm_scheduled_update_switch_summary=0x7f07037d;
		public static final int vsm_scheduled_update_title=0x7f07037e;
		public static final int vsm_scheduled_update_title_off=0x7f07037f;
		public static final int vsm_scheduled_update_title_on=0x7f070380;
		public static final int vsm_selected=0x7f070381;
		public static final int vsm_settings_app_scan_summary=0x7f070382;
		public static final int vsm_settings_app_scan_title=0x7f070383;
		public static final int vsm_settings_file_scan_summary=0x7f070384;
		public static final int vsm_settings_file_scan_title=0x7f070385;
		public static final int vsm_settings_message_scan_summary=0x7f070386;
		public static final int vsm_settings_message_scan_title=0x7f070387;
		public static final int vsm_settings_pup_scan_summary=0x7f070388;
		public static final int vsm_settings_pup_scan_title=0x7f070389;
		public static final int vsm_share_dialog_content=0x7f07038a;
		public static final int vsm_share_dialog_summary=0x7f07038b;
		public static final int vsm_share_dialog_tip=0x7f07038c;
		public static final int vsm_share_dialog_title=0x7f07038d;
		public static final int vsm_share_for_email_body=0x7f07038e;
		public static final int vsm_share_for_email_sl=0x7f07038f;
		public static final int vsm_state_limited=0x7f070390;
		public static final int vsm_str_1_threat_found=0x7f070391;
		public static final int vsm_str_alert_details=0x7f070392;
		public static final int vsm_str_alert_details_issues_desc=0x7f070393;
		public static final int vsm_str_app_scan_exception=0x7f070394;
		public static final int vsm_str_btn_clearall=0x7f070395;
		public static final int vsm_str_btn_ignore=0x7f070396;
		public static final int vsm_str_btn_ignore_all=0x7f070397;
		public static final int vsm_str_btn_keep=0x7f070398;
		public static final int vsm_str_btn_quarantine=0x7f070399;
		public static final int vsm_str_btn_remove=0x7f07039a;
		public static final int vsm_str_btn_restore=0x7f07039b;
		public static final int vsm_str_btn_selectall=0x7f07039c;
		public static final int vsm_str_btn_uninstall=0x7f07039d;
		public static final int vsm_str_button_disable=0x7f07039e;
		public static final int vsm_str_button_disabled=0x7f07039f;
		public static final int vsm_str_button_remove=0x7f0703a0;
		public static final int vsm_str_cancel_remove_threat=0x7f0703a1;
		public static final int vsm_str_detected_one_threat=0x7f0703a2;
		public static final int vsm_str_detected_threats=0x7f0703a3;
		public static final int vsm_str_detected_threats_description=0x7f0703a4;
		public static final int vsm_str_empty_value=0x7f0703a5;
		public static final int vsm_str_fail_to_quarantine_threat=0x7f0703a6;
		public static final int vsm_str_fail_to_remove_quarantined_threat=0x7f0703a7;
		public static final int vsm_str_fail_to_remove_threat=0x7f0703a8;
		public static final int vsm_str_fail_to_restore_quarantined_threat=0x7f0703a9;
		public static final int vsm_str_fe=0x7f0703aa;
		public static final int vsm_str_file_explorer_alert_cannot_open_cur_dir=0x7f0703ab;
		public static final int vsm_str_file_explorer_alert_is_topmost_dir=0x7f0703ac;
		public static final int vsm_str_file_explorer_cur_path=0x7f0703ad;
		public static final int vsm_str_file_explorer_to_upper=0x7f0703ae;
		public static final int vsm_str_first_launch_update_confirm=0x7f0703af;
		public static final int vsm_str_hide_to_background=0x7f0703b0;
		public static final int vsm_str_infected_Attached=0x7f0703b1;
		public static final int vsm_str_infected_by=0x7f0703b2;
		public static final int vsm_str_infected_by_app=0x7f0703b3;
		public static final int vsm_str_infected_file=0x7f0703b4;
		public static final int vsm_str_infected_message=0x7f0703b5;
		public static final int vsm_str_infected_package=0x7f0703b6;
		public static final int vsm_str_infection_alert=0x7f0703b7;
		public static final int vsm_str_init_scan_in_progress=0x7f0703b8;
		public static final int vsm_str_init_scan_in_progress_apps=0x7f0703b9;
		public static final int vsm_str_init_update_in_progress=0x7f0703ba;
		public static final int vsm_str_keep_confirm_no=0x7f0703bb;
		public static final int vsm_str_keep_confirm_title=0x7f0703bc;
		public static final int vsm_str_keep_confirm_warning=0x7f0703bd;
		public static final int vsm_str_keep_confirm_yes=0x7f0703be;
		public static final int vsm_str_keep_infected_fail=0x7f0703bf;
		public static final int vsm_str_keep_infected_invalid=0x7f0703c0;
		public static final int vsm_str_last_scan_date=0x7f0703c1;
		public static final int vsm_str_log_empty=0x7f0703c2;
		public static final int vsm_str_log_on_boot_full_scan_started=0x7f0703c3;
		public static final int vsm_str_log_record_cloud_detect_pkg=0x7f0703c4;
		public static final int vsm_str_log_record_cloud_scanned_pkg=0x7f0703c5;
		public static final int vsm_str_log_record_delete_quarantine_failed=0x7f0703c6;
		public static final int vsm_str_log_record_delete_quarantine_success=0x7f0703c7;
		public static final int vsm_str_log_record_file_delete_failed=0x7f0703c8;
		public static final int vsm_str_log_record_file_deleted=0x7f0703c9;
		public static final int vsm_str_log_record_initial_scan_canceled=0x7f0703ca;
		public static final int vsm_str_log_record_initial_scan_completed=0x7f0703cb;
		public static final int vsm_str_log_record_initial_scan_started=0x7f0703cc;
		public static final int vsm_str_log_record_initial_update_canceled=0x7f0703cd;
		public static final int vsm_str_log_record_initial_update_canceled_new=0x7f0703ce;
		public static final int vsm_str_log_record_initial_update_completed_new_pacakge=0x7f0703cf;
		public static final int vsm_str_log_record_initial_update_completed_no_new_pacakge=0x7f0703d0;
		public static final int vsm_str_log_record_initial_update_failed=0x7f0703d1;
		public static final int vsm_str_log_record_initial_update_failed_new=0x7f0703d2;
		public static final int vsm_str_log_record_initial_update_started=0x7f0703d3;
		public static final int vsm_str_log_record_manual_scan_canceled=0x7f0703d4;
		public static final int vsm_str_log_record_manual_scan_completed=0x7f0703d5;
		public static final int vsm_str_log_record_manual_scan_started=0x7f0703d6;
		public static final int vsm_str_log_record_manual_update_canceled_new=0x7f0703d7;
		public static final int vsm_str_log_record_manual_update_completed_new_pacakge=0x7f0703d8;
		public static final int vsm_str_log_record_manual_update_completed_no_new_pacakge=0x7f0703d9;
		public static final int vsm_str_log_record_manual_update_failed=0x7f0703da;
		public static final int vsm_str_log_record_manual_update_failed_new=0x7f0703db;
		public static final int vsm_str_log_record_manual_update_started=0x7f0703dc;
		public static final int vsm_str_log_record_message_delete_failed=0x7f0703dd;
		public static final int vsm_str_log_record_message_deleted=0x7f0703de;
		public static final int vsm_str_log_record_on_boot_scan_canceled=0x7f0703df;
		public static final int vsm_str_log_record_on_boot_scan_completed=0x7f0703e0;
		public static final int vsm_str_log_record_on_boot_scan_failed=0x7f0703e1;
		public static final int vsm_str_log_record_on_boot_scan_started=0x7f0703e2;
		public static final int vsm_str_log_record_on_insertion_scan_canceled=0x7f0703e3;
		public static final int vsm_str_log_record_on_insertion_scan_completed=0x7f0703e4;
		public static final int vsm_str_log_record_on_insertion_scan_failed=0x7f0703e5;
		public static final int vsm_str_log_record_on_insertion_scan_started=0x7f0703e6;
		public static final int vsm_str_log_record_package_delete_failed=0x7f0703e7;
		public static final int vsm_str_log_record_package_deleted=0x7f0703e8;
		public static final int vsm_str_log_record_package_ignored=0x7f0703e9;
		public static final int vsm_str_log_record_package_quarantine_failed=0x7f0703ea;
		public static final int vsm_str_log_record_package_quarantine_success=0x7f0703eb;
		public static final int vsm_str_log_record_preinstall_scan_allow=0x7f0703ec;
		public static final int vsm_str_log_record_preinstall_scan_reject=0x7f0703ed;
		public static final int vsm_str_log_record_restore_quarantine_failed=0x7f0703ee;
		public static final int vsm_str_log_record_restore_quarantine_success=0x7f0703ef;
		public static final int vsm_str_log_record_scan_infected_attach=0x7f0703f0;
		public static final int vsm_str_log_record_scan_infected_file=0x7f0703f1;
		public static final int vsm_str_log_record_scan_infected_msg=0x7f0703f2;
		public static final int vsm_str_log_record_scan_infected_pkg=0x7f0703f3;
		public static final int vsm_str_log_record_scanned_pkg=0x7f0703f4;
		public static final int vsm_str_log_record_schedule_scan_canceled=0x7f0703f5;
		public static final int vsm_str_log_record_schedule_scan_completed=0x7f0703f6;
		public static final int vsm_str_log_record_schedule_scan_failed=0x7f0703f7;
		public static final int vsm_str_log_record_schedule_scan_started=0x7f0703f8;
		public static final int vsm_str_log_record_schedule_update_canceled=0x7f0703f9;
		public static final int vsm_str_log_record_schedule_update_canceled_new=0x7f0703fa;
		public static final int vsm_str_log_record_schedule_update_completed_new_pacakge=0x7f0703fb;
		public static final int vsm_str_log_record_schedule_update_completed_no_new_pacakge=0x7f0703fc;
		public static final int vsm_str_log_record_schedule_update_failed=0x7f0703fd;
		public static final int vsm_str_log_record_schedule_update_failed_new=0x7f0703fe;
		public static final int vsm_str_log_record_schedule_update_started=0x7f0703ff;
		public static final int vsm_str_log_scan_after_update_started=0x7f070400;
		public static final int vsm_str_malware_handled=0x7f070401;
		public static final int vsm_str_menu_item_cancel=0x7f070402;
		public static final int vsm_str_menu_item_check_upgrade=0x7f070403;
		public static final int vsm_str_menu_item_clean_log=0x7f070404;
		public static final int vsm_str_menu_item_log=0x7f070405;
		public static final int vsm_str_menu_item_scan_now=0x7f070406;
		public static final int vsm_str_menu_item_scan_summary=0x7f070407;
		public static final int vsm_str_menu_item_update_now=0x7f070408;
		public static final int vsm_str_name_app_management=0x7f070409;
		public static final int vsm_str_no=0x7f07040a;
		public static final int vsm_str_no_threats_found=0x7f07040b;
		public static final int vsm_str_notify_threat_summary=0x7f07040c;
		public static final int vsm_str_notify_virus_detected=0x7f07040d;
		public static final int vsm_str_on_boot_scan=0x7f07040e;
		public static final int vsm_str_on_insert_scan=0x7f07040f;
		public static final int vsm_str_pup_handled=0x7f070410;
		public static final int vsm_str_quarantine_fail=0x7f070411;
		public static final int vsm_str_quarantine_invalid=0x7f070412;
		public static final int vsm_str_quarantined_entry_desc=0x7f070413;
		public static final int vsm_str_quarantined_entry_title=0x7f070414;
		public static final int vsm_str_quarantined_list_empty=0x7f070415;
		public static final int vsm_str_quarantined_list_summary=0x7f070416;
		public static final int vsm_str_quarantined_list_title=0x7f070417;
		public static final int vsm_str_query_uninstall_pup=0x7f070418;
		public static final int vsm_str_remote_scan=0x7f070419;
		public static final int vsm_str_sbm_sub_buy_now=0x7f07041a;
		public static final int vsm_str_sbm_sub_outof_range=0x7f07041b;
		public static final int vsm_str_sbm_sub_renew_now=0x7f07041c;
		public static final int vsm_str_scan=0x7f07041d;
		public static final int vsm_str_scan_action_delete=0x7f07041e;
		public static final int vsm_str_scan_action_detect=0x7f07041f;
		public static final int vsm_str_scan_in_progress=0x7f070420;
		public static final int vsm_str_scan_progress_scanning=0x7f070421;
		public static final int vsm_str_scan_progress_title=0x7f070422;
		public static final int vsm_str_scan_report=0x7f070423;
		public static final int vsm_str_scan_result_canceled=0x7f070424;
		public static final int vsm_str_scan_result_completed=0x7f070425;
		public static final int vsm_str_scan_result_failed=0x7f070426;
		public static final int vsm_str_scan_status_canceled=0x7f070427;
		public static final int vsm_str_scan_status_canceling=0x7f070428;
		public static final int vsm_str_scan_status_fullscan_require=0x7f070429;
		public static final int vsm_str_scan_status_never_safe=0x7f07042a;
		public static final int vsm_str_scan_status_scanning=0x7f07042b;
		public static final int vsm_str_scan_summary_deleted=0x7f07042c;
		public static final int vsm_str_scan_summary_detected=0x7f07042d;
		public static final int vsm_str_scan_summary_elapsed=0x7f07042e;
		public static final int vsm_str_scan_summary_failed=0x7f07042f;
		public static final int vsm_str_scan_summary_scanned=0x7f070430;
		public static final int vsm_str_scan_summary_title_safe=0x7f070431;
		public static final int vsm_str_scanning_files=0x7f070432;
		public static final int vsm_str_scanning_media_files=0x7f070433;
		public static final int vsm_str_scanning_messages=0x7f070434;
		public static final int vsm_str_scanning_packages=0x7f070435;
		public static final int vsm_str_scanning_sdcard=0x7f070436;
		public static final int vsm_str_scanning_sdcard_contents=0x7f070437;
		public static final int vsm_str_schedule_daily=0x7f070438;
		public static final int vsm_str_schedule_interval=0x7f070439;
		public static final int vsm_str_schedule_scan=0x7f07043a;
		public static final int vsm_str_schedule_weekly=0x7f07043b;
		public static final int vsm_str_sdb_ver_lable=0x7f07043c;
		public static final int vsm_str_settings_schedule_trigger_day=0x7f07043d;
		public static final int vsm_str_settings_schedule_trigger_time=0x7f07043e;
		public static final int vsm_str_settings_scheduled_scan_options=0x7f07043f;
		public static final int vsm_str_settings_scheduled_update_options=0x7f070440;
		public static final int vsm_str_statusbar_notify_package_is_clean=0x7f070441;
		public static final int vsm_str_statusbar_notify_package_is_scanning=0x7f070442;
		public static final int vsm_str_threat_list_empty=0x7f070443;
		public static final int vsm_str_threats_found=0x7f070444;
		public static final int vsm_str_title_ods_summary=0x7f070445;
		public static final int vsm_str_trust_application_warning=0x7f070446;
		public static final int vsm_str_trusted_app_list_empty=0x7f070447;
		public static final int vsm_str_trusted_app_summary=0x7f070448;
		public static final int vsm_str_trusted_app_title=0x7f070449;
		public static final int vsm_str_trusted_list_desc=0x7f07044a;
		public static final int vsm_str_trusted_list_title=0x7f07044b;
		public static final int vsm_str_uninstall_pup=0x7f07044c;
		public static final int vsm_str_update=0x7f07044d;
		public static final int vsm_str_update_item_alert=0x7f07044e;
		public static final int vsm_str_update_item_later=0x7f07044f;
		public static final int vsm_str_update_item_no_update_avaialbe=0x7f070450;
		public static final int vsm_str_update_item_update=0x7f070451;
		public static final int vsm_str_update_last_check_date=0x7f070452;
		public static final int vsm_str_update_last_update_date_dialog=0x7f070453;
		public static final int vsm_str_update_never_update=0x7f070454;
		public static final int vsm_str_update_notification=0x7f070455;
		public static final int vsm_str_update_result_canceled=0x7f070456;
		public static final int vsm_str_update_result_canceled_new=0x7f070457;
		public static final int vsm_str_update_result_failed=0x7f070458;
		public static final int vsm_str_update_result_failed_new=0x7f070459;
		public static final int vsm_str_update_result_new_package=0x7f07045a;
		public static final int vsm_str_update_result_no_new_package=0x7f07045b;
		public static final int vsm_str_update_status_canceling=0x7f07045c;
		public static final int vsm_str_update_status_connecting=0x7f07045d;
		public static final int vsm_str_update_status_downloading=0x7f07045e;
		public static final int vsm_str_update_status_installing=0x7f07045f;
		public static final int vsm_str_update_status_ready=0x7f070460;
		public static final int vsm_str_updating=0x7f070461;
		public static final int vsm_str_wait_for_cloud=0x7f070462;
		public static final int vsm_str_waiting_for_cloudscan_result=0x7f070463;
		public static final int vsm_str_week_day_friday=0x7f070464;
		public static final int vsm_str_week_day_monday=0x7f070465;
		public static final int vsm_str_week_day_saturday=0x7f070466;
		public static final int vsm_str_week_day_sunday=0x7f070467;
		public static final int vsm_str_week_day_thursday=0x7f070468;
		public static final int vsm_str_week_day_tuesday=0x7f070469;
		public static final int vsm_str_week_day_wednesday=0x7f07046a;
		public static final int vsm_str_yes=0x7f07046b;
		public static final int vsm_threat_list_help_content_1=0x7f07046c;
		public static final int vsm_threat_list_help_content_3=0x7f07046d;
		public static final int vsm_threat_list_help_title_1=0x7f07046e;
		public static final int vsm_threat_list_help_title_2=0x7f07046f;
		public static final int vsm_threat_list_help_title_3=0x7f070470;
		public static final int watch_setting_header=0x7f070a82;
		public static final int wear_addtional_settings=0x7f070a83;
		public static final int wear_device_disconnect_settings=0x7f070a84;
		public static final int wear_disconnect_lock_summary=0x7f070a85;
		public static final int wear_disconnect_lock_title=0x7f070a86;
		public static final int wear_disconnect_sound_summary=0x7f070a87;
		public static final int ws_dp_state_uninstall_protection_prefix=0x7f0705b7;
		public static final int ws_dp_state_uninstall_protection_prefix2=0x7f0705b8;
		public static final int ws_dp_warn_summary_activate_admin=0x7f0705b9;
		public static final int ws_dp_warn_summary_turn_on_gps=0x7f0705ba;
		public static final int ws_dp_warn_title_activate_admin=0x7f0705bb;
		public static final int ws_dp_warn_title_turn_on_gps=0x7f0705bc;
		public static final int ws_ebiz_ssl_error=0x7f0705bd;
		public static final int ws_ebiz_sub_sync_error=0x7f0705be;
		public static final int ws_ecard_key_enter=0x7f0705bf;
		public static final int ws_ecard_key_error_ebizexists=0x7f0705c0;
		public static final int ws_ecard_key_error_invalid=0x7f0705c1;
		public static final int ws_ecard_key_error_lower_order=0x7f0705c2;
		public static final int ws_ecard_key_error_too_long=0x7f0705c3;
		public static final int ws_ecard_key_error_used=0x7f0705c4;
		public static final int ws_ecard_key_server_check=0x7f0705c5;
		public static final int ws_ecard_key_title=0x7f0705c6;
		public static final int ws_edit_pw_device_label=0x7f0705c7;
		public static final int ws_edit_pw_mms_label=0x7f0705c8;
		public static final int ws_email_duplicate_error=0x7f0705c9;
		public static final int ws_email_invalid_error=0x7f0705ca;
		public static final int ws_emergency_select=0x7f0705cb;
		public static final int ws_enter_email_after_act=0x7f0705cc;
		public static final int ws_enter_email_not_valid=0x7f0705cd;
		public static final int ws_enter_pin=0x7f0705ce;
		public static final int ws_enter_pin_clear_data=0x7f0705cf;
		public static final int ws_error_airplane_mode_on=0x7f0705d0;
		public static final int ws_error_device_not_supported=0x7f0705d1;
		public static final int ws_error_export_compliant_block=0x7f0705d2;
		public static final int ws_error_invalid_sim_state=0x7f0705d3;
		public static final int ws_error_no_internet=0x7f0705d4;
		public static final int ws_error_no_permission=0x7f0705d5;
		public static final int ws_eula_accept=0x7f0705d6;
		public static final int ws_eula_refuse=0x7f0705d7;
		public static final int ws_eula_title=0x7f0705d8;
		public static final int ws_expand_dialog_no=0x7f0705d9;
		public static final int ws_expand_dialog_yes=0x7f0705da;
		public static final int ws_expires_on=0x7f0705db;
		public static final int ws_factory_reset_ack=0x7f0705dc;
		public static final int ws_factory_reset_fail_ack=0x7f0705dd;
		public static final int ws_factory_reset_lock_msg=0x7f0705de;
		public static final int ws_feature_backup_text=0x7f0705df;
		public static final int ws_feature_backup_title=0x7f0705e0;
		public static final int ws_feature_br=0x7f0705e1;
		public static final int ws_feature_lock_text=0x7f0705e2;
		public static final int ws_feature_lock_title=0x7f0705e3;
		public static final int ws_feature_lt=0x7f0705e4;
		public static final int ws_feature_lw=0x7f0705e5;
		public static final int ws_feature_restore_text=0x7f0705e6;
		public static final int ws_feature_restore_title=0x7f0705e7;
		public static final int ws_feature_sa=0x7f0705e8;
		public static final int ws_feature_sa_text=0x7f0705e9;
		public static final int ws_feature_sa_title=0x7f0705ea;
		public static final int ws_feature_vsm=0x7f0705eb;
		public static final int ws_feature_vsm_text=0x7f0705ec;
		public static final int ws_feature_wipe_text=0x7f0705ed;
		public static final int ws_feature_wipe_title=0x7f0705ee;
		public static final int ws_feauter_upgrade=0x7f0705ef;
		public static final int ws_fileinfo_success=0x7f0705f0;
		public static final int ws_fileinfo_waiting_for_resource=0x7f0705f1;
		public static final int ws_find_device_title=0x7f0705f2;
		public static final int ws_forgot_pin_message=0x7f0705f3;
		public static final int ws_forgot_pin_msg=0x7f0705f4;
		public static final int ws_forgot_pin_temp_sent_msg=0x7f0705f5;
		public static final int ws_forgot_pin_temp_sent_title=0x7f0705f6;
		public static final int ws_free_label=0x7f0705f7;
		public static final int ws_go_to_complete_tutorial=0x7f0705f8;
		public static final int ws_go_to_complete_tutorial_subtext=0x7f0705f9;
		public static final int ws_go_to_main_menu=0x7f0705fa;
		public static final int ws_google_subscriptions_description=0x7f0705fb;
		public static final int ws_google_subscriptions_title=0x7f0705fc;
		public static final int ws_goto_setting=0x7f0705fd;
		public static final int ws_incorrect_pin_or_format_ack=0x7f0705fe;
		public static final int ws_initial_auto_backup_sub_title=0x7f0705ff;
		public static final int ws_initial_backup_btn_backup_now=0x7f070600;
		public static final int ws_initial_backup_in_progress=0x7f070601;
		public static final int ws_initial_backup_sub_title=0x7f070602;
		public static final int ws_initial_backup_title=0x7f070603;
		public static final int ws_initial_backup_to_see_more=0x7f070604;
		public static final int ws_item_activate_now=0x7f070605;
		public static final int ws_item_activated=0x7f070606;
		public static final int ws_last_auto_backup=0x7f070607;
		public static final int ws_last_backup=0x7f070608;
		public static final int ws_last_backup_complete=0x7f070609;
		public static final int ws_last_backup_days_1_main=0x7f07060a;
		public static final int ws_last_backup_days_other_main=0x7f07060b;
		public static final int ws_last_backup_hours_ago_main=0x7f07060c;
		public static final int ws_last_backup_lessthan_an_hour_ago_main=0x7f07060d;
		public static final int ws_last_backup_never=0x7f07060e;
		public static final int ws_last_backup_over_six_months_main=0x7f07060f;
		public static final int ws_last_wrong_answer_attempt=0x7f070610;
		public static final int ws_license_status=0x7f070611;
		public static final int ws_limit_pt_retry_attempt_ack=0x7f070612;
		public static final int ws_loc_notification_msg=0x7f070613;
		public static final int ws_loc_notification_msg_rec=0x7f070614;
		public static final int ws_loc_notification_title=0x7f070615;
		public static final int ws_loc_notification_title_rec=0x7f070616;
		public static final int ws_locate=0x7f070617;
		public static final int ws_locate_device_header_text=0x7f070618;
		public static final int ws_locate_entry_title=0x7f070619;
		public static final int ws_locate_header_1=0x7f07061a;
		public static final int ws_locate_header_2=0x7f07061b;
		public static final int ws_locate_info_step_1=0x7f07061c;
		public static final int ws_locate_info_step_1_link=0x7f07061d;
		public static final int ws_locate_info_step_2=0x7f07061e;
		public static final int ws_locate_info_step_2_1=0x7f07061f;
		public static final int ws_locate_info_step_2_2=0x7f070620;
		public static final int ws_locate_info_step_3=0x7f070621;
		public static final int ws_locate_info_step_4=0x7f070622;
		public static final int ws_locate_info_step_5=0x7f070623;
		public static final int ws_locate_popup_title=0x7f070624;
		public static final int ws_location_sms_body=0x7f070625;
		public static final int ws_lock=0x7f070626;
		public static final int ws_lock_answer_call=0x7f070627;
		public static final int ws_lock_device_confirm_subtitle=0x7f070628;
		public static final int ws_lock_device_confirm_title=0x7f070629;
		public static final int ws_lock_device_permission_desc=0x7f07062a;
		public static final int ws_lock_device_permission_desc_one=0x7f07062b;
		public static final int ws_lock_device_permission_title=0x7f07062c;
		public static final int ws_lock_emergency_dial=0x7f07062d;
		public static final int ws_lock_entry_title=0x7f07062e;
		public static final int ws_lock_forgot_pin=0x7f07062f;
		public static final int ws_lock_header=0x7f070630;
		public static final int ws_lock_improper_pin=0x7f070631;
		public static final int ws_lock_permit_draw_over=0x7f070632;
		public static final int ws_lock_pin=0x7f070633;
		public static final int ws_lock_pin_msg=0x7f070634;
		public static final int ws_lock_sms_plain_text_ack=0x7f070635;
		public static final int ws_lock_sms_plain_text_alarm_ack=0x7f070636;
		public static final int ws_lock_tutorial_desc=0x7f070637;
		public static final int ws_lock_tutorial_desc_one=0x7f070638;
		public static final int ws_lock_tutorial_title=0x7f070639;
		public static final int ws_main_dp_state_track_sim_prefix=0x7f07063a;
		public static final int ws_manage_data_permission_desc=0x7f07063b;
		public static final int ws_manage_data_permission_desc_one=0x7f07063c;
		public static final int ws_manage_data_permission_title=0x7f07063d;
		public static final int ws_memory_card=0x7f07063e;
		public static final int ws_memory_card_display_msg=0x7f07063f;
		public static final int ws_menu_Wearable_sub=0x7f070640;
		public static final int ws_menu_appalert_sub=0x7f070641;
		public static final int ws_menu_backup=0x7f070642;
		public static final int ws_menu_backup_call_logs=0x7f070643;
		public static final int ws_menu_backup_call_logs_in_progress=0x7f070644;
		public static final int ws_menu_backup_contacts=0x7f070645;
		public static final int ws_menu_backup_contacts_in_progress=0x7f070646;
		public static final int ws_menu_backup_media=0x7f070647;
		public static final int ws_menu_backup_sms=0x7f070648;
		public static final int ws_menu_backup_sms_in_progress=0x7f070649;
		public static final int ws_menu_bkup_and_wipe_data_toast_msg=0x7f07064a;
		public static final int ws_menu_bkup_and_wipe_data_toast_msg_canceled=0x7f07064b;
		public static final int ws_menu_bkup_and_wipe_data_toast_msg_no_network=0x7f07064c;
		public static final int ws_menu_csf=0x7f07064d;
		public static final int ws_menu_csf_no_texts=0x7f07064e;
		public static final int ws_menu_csf_sub=0x7f07064f;
		public static final int ws_menu_csf_sub_no_texts=0x7f070650;
		public static final int ws_menu_manage_data_with_wipe=0x7f070651;
		public static final int ws_menu_manage_data_with_wipe_sub=0x7f070652;
		public static final int ws_menu_rate_app=0x7f070653;
		public static final int ws_menu_restore=0x7f070654;
		public static final int ws_menu_restore_contacts=0x7f070655;
		public static final int ws_menu_restore_sms=0x7f070656;
		public static final int ws_menu_site_advisor=0x7f070657;
		public static final int ws_menu_site_advisor_sub=0x7f070658;
		public static final int ws_menu_site_advisor_wifi_protection=0x7f070659;
		public static final int ws_menu_site_advisor_wifi_protection_sub=0x7f07065a;
		public static final int ws_menu_vsm_scan_sub=0x7f07065b;
		public static final int ws_menu_wifi_protection=0x7f07065c;
		public static final int ws_menu_wifi_protection_sub=0x7f07065d;
		public static final int ws_menu_wipe_data_already_running=0x7f07065e;
		public static final int ws_menu_wipe_data_notification_small=0x7f07065f;
		public static final int ws_menu_wipe_data_question=0x7f070660;
		public static final int ws_menu_wipe_data_toast_msg=0x7f070661;
		public static final int ws_missing_device_content=0x7f070662;
		public static final int ws_missing_device_content_kindle_firstgen=0x7f070663;
		public static final int ws_missing_device_permission_desc=0x7f070664;
		public static final int ws_missing_device_permission_desc_one=0x7f070665;
		public static final int ws_missing_device_permission_draw_over_apps_tip=0x7f070666;
		public static final int ws_missing_device_permission_title=0x7f070667;
		public static final int ws_missing_device_setting_permission_desc=0x7f070668;
		public static final int ws_missing_device_setting_permission_desc_one=0x7f070669;
		public static final int ws_missing_device_setting_permission_title=0x7f07066a;
		public static final int ws_missing_device_site=0x7f07066b;
		public static final int ws_missing_device_sub=0x7f07066c;
		public static final int ws_missing_device_title=0x7f07066d;
		public static final int ws_msisdn_format_error_msg=0x7f07066e;
		public static final int ws_msisdn_format_error_title=0x7f07066f;
		public static final int ws_msisdn_mismatch=0x7f070670;
		public static final int ws_msisdn_zero_prefix_error_msg=0x7f070671;
		public static final int ws_mugshot=0x7f070672;
		public static final int ws_mugshot_device_admin_already_enabled=0x7f070673;
		public static final int ws_mugshot_entry_title=0x7f070674;
		public static final int ws_mugshot_info=0x7f070675;
		public static final int ws_mugshot_link=0x7f070676;
		public static final int ws_mugshot_web_account=0x7f070677;
		public static final int ws_next=0x7f070678;
		public static final int ws_next_pt_retry_attempt_ack=0x7f070679;
		public static final int ws_no=0x7f07067a;
		public static final int ws_no_buddy_num_error_msg=0x7f07067b;
		public static final int ws_no_buddy_num_error_title=0x7f07067c;
		public static final int ws_no_network_msg=0x7f07067d;
		public static final int ws_no_permissions_tips=0x7f07067e;
		public static final int ws_not_activated_ack=0x7f07067f;
		public static final int ws_note=0x7f070680;
		public static final int ws_ntf_missing_per_summary=0x7f070681;
		public static final int ws_ntf_missing_per_title=0x7f070682;
		public static final int ws_oem_activation_activate_now=0x7f070683;
		public static final int ws_oem_activation_welcome_bullet=0x7f070684;
		public static final int ws_oem_activation_welcome_bullettext1=0x7f070685;
		public static final int ws_oem_activation_welcome_bullettext2=0x7f070686;
		public static final int ws_oem_activation_welcome_bullettext3=0x7f070687;
		public static final int ws_oem_activation_welcome_bullettext4=0x7f070688;
		public static final int ws_oem_activation_welcome_bullettext5=0x7f070689;
		public static final int ws_oem_activation_welcome_bullettext6=0x7f07068a;
		public static final int ws_oem_activation_welcome_final=0x7f07068b;
		public static final int ws_oem_activation_welcome_sub_title=0x7f07068c;
		public static final int ws_oem_activation_welcome_title=0x7f07068d;
		public static final int ws_package_added_event_notification=0x7f07068e;
		public static final int ws_package_added_event_trial_notification=0x7f07068f;
		public static final int ws_password_mismatch=0x7f070690;
		public static final int ws_payment_buy_now_interim=0x7f070691;
		public static final int ws_payment_check_for_update=0x7f070692;
		public static final int ws_payment_current_license=0x7f070693;
		public static final int ws_payment_days_left=0x7f070694;
		public static final int ws_payment_ebiz_card_key=0x7f070695;
		public static final int ws_payment_expire_message_1=0x7f070696;
		public static final int ws_payment_expire_message_more=0x7f070697;
		public static final int ws_payment_expired_message=0x7f070698;
		public static final int ws_payment_feature_unavailable=0x7f070699;
		public static final int ws_payment_go_to_pc=0x7f07069a;
		public static final int ws_payment_license_free=0x7f07069b;
		public static final int ws_payment_license_full=0x7f07069c;
		public static final int ws_payment_license_trial=0x7f07069d;
		public static final int ws_payment_renew_now=0x7f07069e;
		public static final int ws_payment_sub_days=0x7f07069f;
		public static final int ws_payment_sub_info=0x7f0706a0;
		public static final int ws_payment_sub_key=0x7f0706a1;
		public static final int ws_payment_trial_info_1day=0x7f0706a2;
		public static final int ws_payment_trial_info_days=0x7f0706a3;
		public static final int ws_payment_trial_info_expired=0x7f0706a4;
		public static final int ws_payment_trial_info_today=0x7f0706a5;
		public static final int ws_payment_unlimited=0x7f0706a6;
		public static final int ws_payment_update=0x7f0706a7;
		public static final int ws_payment_update_error=0x7f0706a8;
		public static final int ws_payment_update_success=0x7f0706a9;
		public static final int ws_payment_ws_feature_unavailable=0x7f0706aa;
		public static final int ws_payment_ws_mug_shot_feature_unavailable=0x7f0706ab;
		public static final int ws_photos=0x7f0706ac;
		public static final int ws_pin_changed_sync_later=0x7f0706ad;
		public static final int ws_pin_format_error_msg=0x7f0706ae;
		public static final int ws_pin_format_error_title=0x7f0706af;
		public static final int ws_pin_incorrect_msg=0x7f0706b0;
		public static final int ws_pin_incorrect_title=0x7f0706b1;
		public static final int ws_pin_sms_description_msg=0x7f0706b2;
		public static final int ws_pin_sms_description_title=0x7f0706b3;
		public static final int ws_pin_sms_not_accepted_msg=0x7f0706b4;
		public static final int ws_pin_sms_not_accepted_title=0x7f0706b5;
		public static final int ws_pin_temp_confirmation=0x7f0706b6;
		public static final int ws_pin_temp_error=0x7f0706b7;
		public static final int ws_pin_temp_expired_msg=0x7f0706b8;
		public static final int ws_pin_temp_expired_title=0x7f0706b9;
		public static final int ws_pin_temp_invalid_sim=0x7f0706ba;
		public static final int ws_pin_temp_send_sms_body=0x7f0706bb;
		public static final int ws_pin_temp_send_sms_name_body=0x7f0706bc;
		public static final int ws_pin_temp_sent_msg=0x7f0706bd;
		public static final int ws_pin_temp_sent_title=0x7f0706be;
		public static final int ws_pinmanager_forgot_pin_msg=0x7f0706bf;
		public static final int ws_popup_auto_backup_off=0x7f0706c0;
		public static final int ws_popup_finish_msg=0x7f0706c1;
		public static final int ws_popup_settings_msg=0x7f0706c2;
		public static final int ws_popup_settings_pref_title=0x7f0706c3;
		public static final int ws_popup_settings_title=0x7f0706c4;
		public static final int ws_pref_airplane_lock_summary=0x7f0706c5;
		public static final int ws_pref_airplane_lock_title=0x7f0706c6;
		public static final int ws_pref_alarm_summary=0x7f0706c7;
		public static final int ws_pref_alarm_title=0x7f0706c8;
		public static final int ws_pref_appalert_settings=0x7f070aa2;
		public static final int ws_pref_auto_backup_call_logs_summary=0x7f0706c9;
		public static final int ws_pref_auto_backup_call_logs_title=0x7f0706ca;
		public static final int ws_pref_auto_backup_contacts_summary=0x7f0706cb;
		public static final int ws_pref_auto_backup_contacts_title=0x7f0706cc;
		public static final int ws_pref_auto_backup_enabled_summary=0x7f0706cd;
		public static final int ws_pref_auto_backup_enabled_title=0x7f0706ce;
		public static final int ws_pref_auto_backup_notification_summary=0x7f0706cf;
		public static final int ws_pref_auto_backup_notification_title=0x7f0706d0;
		public static final int ws_pref_auto_backup_reminder_summary=0x7f0706d1;
		public static final int ws_pref_auto_backup_reminder_summary_nosms=0x7f0706d2;
		public static final int ws_pref_auto_backup_reminder_title=0x7f0706d3;
		public static final int ws_pref_auto_backup_settings=0x7f0706d4;
		public static final int ws_pref_auto_backup_settings_key=0x7f0706d5;
		public static final int ws_pref_auto_backup_sms_summary=0x7f0706d6;
		public static final int ws_pref_auto_backup_sms_title=0x7f0706d7;
		public static final int ws_pref_auto_send_location_low_battery_summary=0x7f0706d8;
		public static final int ws_pref_auto_send_location_low_battery_title=0x7f0706d9;
		public static final int ws_pref_auto_send_location_summary=0x7f0706da;
		public static final int ws_pref_auto_send_location_title=0x7f0706db;
		public static final int ws_pref_backup_notification=0x7f0706dc;
		public static final int ws_pref_backup_notification_key=0x7f0706dd;
		public static final int ws_pref_backup_settings=0x7f0706de;
		public static final int ws_pref_capture_cam_group_title=0x7f0706df;
		public static final int ws_pref_capture_cam_summary=0x7f0706e0;
		public static final int ws_pref_capture_cam_title=0x7f0706e1;
		public static final int ws_pref_change_pin_summary=0x7f0706e2;
		public static final int ws_pref_change_pin_title=0x7f0706e3;
		public static final int ws_pref_edit_buddy_summary=0x7f0706e4;
		public static final int ws_pref_edit_buddy_title=0x7f0706e5;
		public static final int ws_pref_edit_name_summary=0x7f0706e6;
		public static final int ws_pref_edit_name_title=0x7f0706e7;
		public static final int ws_pref_find_dev_lock_options_group_title=0x7f0706e8;
		public static final int ws_pref_general=0x7f0706e9;
		public static final int ws_pref_general_settings=0x7f0706ea;
		public static final int ws_pref_lock=0x7f0706eb;
		public static final int ws_pref_lock_key=0x7f0706ec;
		public static final int ws_pref_lock_msg_summary=0x7f0706ed;
		public static final int ws_pref_lock_msg_title=0x7f0706ee;
		public static final int ws_pref_manage_notification_summary=0x7f0706ef;
		public static final int ws_pref_manage_notification_title=0x7f0706f0;
		public static final int ws_pref_pw_lock_attempts_dialog_entry=0x7f0706f1;
		public static final int ws_pref_pw_lock_attempts_dialog_title=0x7f0706f2;
		public static final int ws_pref_pw_lock_attempts_summary=0x7f0706f3;
		public static final int ws_pref_pw_lock_attempts_title=0x7f0706f4;
		public static final int ws_pref_set_admin_summary=0x7f0706f5;
		public static final int ws_pref_set_gps_summary=0x7f0706f6;
		public static final int ws_pref_set_gps_title=0x7f0706f7;
		public static final int ws_pref_tab_lock_msg_summary=0x7f0706f8;
		public static final int ws_pref_vsm_settings=0x7f0706f9;
		public static final int ws_pref_wifi_summary=0x7f0706fa;
		public static final int ws_pref_wifi_title=0x7f0706fb;
		public static final int ws_premium_label=0x7f0706fc;
		public static final int ws_protect_other_devices=0x7f0706fd;
		public static final int ws_protect_using_ws=0x7f0706fe;
		public static final int ws_pt_locked_out_ack=0x7f0706ff;
		public static final int ws_purchase_error_common=0x7f070700;
		public static final int ws_purchase_error_entitled=0x7f070701;
		public static final int ws_purchase_error_gotopc=0x7f070702;
		public static final int ws_purchase_error_mms_server=0x7f070703;
		public static final int ws_purchase_error_network=0x7f070704;
		public static final int ws_purchase_error_title=0x7f070705;
		public static final int ws_purchase_wait_text=0x7f070706;
		public static final int ws_purchase_wait_title=0x7f070707;
		public static final int ws_re_upload_text=0x7f070708;
		public static final int ws_register_now=0x7f070709;
		public static final int ws_remove_buddy=0x7f07070a;
		public static final int ws_renew_to_remove_threat=0x7f07070b;
		public static final int ws_renewal_subscription_summary=0x7f07070c;
		public static final int ws_renewal_subscription_summary_expired=0x7f07070d;
		public static final int ws_renewal_subscription_title_expired=0x7f07070e;
		public static final int ws_renewal_subscription_title_one=0x7f07070f;
		public static final int ws_renewal_subscription_title_other=0x7f070710;
		public static final int ws_renewal_succeed_rate=0x7f070711;
		public static final int ws_renewal_succeed_summary=0x7f070712;
		public static final int ws_renewal_succeed_title=0x7f070713;
		public static final int ws_renewal_trial_btn_buy=0x7f070714;
		public static final int ws_renewal_trial_summary=0x7f070715;
		public static final int ws_renewal_trial_summary_expired=0x7f070716;
		public static final int ws_renewal_trial_summary_expired_mssb=0x7f070717;
		public static final int ws_renewal_trial_title_expired=0x7f070718;
		public static final int ws_renewal_trial_title_expired_mssb = 0x7f070719;
		public static final int ws_renewal_trial_title_one = 0x7f07071a;
		public static final int ws_renewal_trial_title_other = 0x7f07071b;
		public static final int ws_reset_mms_server_error = 0x7f07071c;
		public static final int ws_reset_mms_server_fail_client_success = 0x7f07071d;
		public static final int ws_reset_mms_server_success_client_success = 0x7f07071e;
		public static final int ws_restore_cancelled_with_stats = 0x7f07071f;
		public static final int ws_restore_cancelled_without_stats = 0x7f070720;
		public static final int ws_restore_cancelling = 0x7f070721;
		public static final int ws_restore_detail_page_content = 0x7f070722;
		public static final int ws_restore_duplicate_prompt = 0x7f070723;
		public static final int ws_restore_finished = 0x7f070724;
		public static final int ws_restore_fragment_title = 0x7f070725;
		public static final int ws_restore_getting_data = 0x7f070726;
		public static final int ws_restore_getting_stats = 0x7f070727;
		public static final int ws_restore_got_stats = 0x7f070728;
		public static final int ws_restore_idle = 0x7f070729;
		public static final int ws_restore_network_error = 0x7f07072a;
		public static final int ws_restore_nothing_to_restore = 0x7f07072b;
		public static final int ws_rooted_lock_lock_msg = 0x7f07072c;
		public static final int ws_save = 0x7f07072d;
		public static final int ws_sdcard_event_notification = 0x7f07072e;
		public static final int ws_sdcard_event_trial_notification = 0x7f07072f;
		public static final int ws_search = 0x7f070730;
		public static final int ws_search_wifi_text = 0x7f070731;
		public static final int ws_searching_text = 0x7f070732;
		public static final int ws_security_empty_answer = 0x7f070733;
		public static final int ws_security_invalid_answer = 0x7f070734;
		public static final int ws_security_invalid_selection = 0x7f070735;
		public static final int ws_send_reset_pin_message = 0x7f070736;
		public static final int ws_send_reset_pin_message_for_locked_app = 0x7f070737;
		public static final int ws_send_reset_pin_to_yourself = 0x7f070738;
		public static final int ws_send_temporary_pin_to_buddy = 0x7f070739;
		public static final int ws_set_security_question = 0x7f07073a;
		public static final int ws_set_security_question_sub = 0x7f07073b;
		public static final int ws_sim_imsi_added_msg = 0x7f07073c;
		public static final int ws_sim_imsi_added_title = 0x7f07073d;
		public static final int ws_skip = 0x7f07073e;
		public static final int ws_sms = 0x7f07073f;
		public static final int ws_sms_event_notification = 0x7f070740;
		public static final int ws_sms_event_trial_notification = 0x7f070741;
		public static final int ws_sms_name = 0x7f070742;
		public static final int ws_sms_plain_text_alarm_ack = 0x7f070743;
		public static final int ws_sms_plain_text_alarm_phone_busy_ack = 0x7f070744;
		public static final int ws_sms_plain_text_alarm_phone_lock_ack = 0x7f070745;
		public static final int ws_sms_plain_text_alarm_phone_lock_alarm_ack = 0x7f070746;
		public static final int ws_sms_plain_text_mugshot_ack = 0x7f070747;
		public static final int ws_sms_plain_text_mugshot_ack_no_front_cam = 0x7f070748;
		public static final int ws_sms_plain_text_mugshot_ack_not_supported_geo = 0x7f070749;
		public static final int ws_state_active = 0x7f07074a;
		public static final int ws_state_inactive = 0x7f07074b;
		public static final int ws_status = 0x7f07074c;
		public static final int ws_stop_alarm = 0x7f07074d;
		public static final int ws_storage_full = 0x7f07074e;
		public static final int ws_sub_key_enter = 0x7f07074f;
		public static final int ws_sub_key_error_ebizexists = 0x7f070750;
		public static final int ws_sub_key_error_invalid = 0x7f070751;
		public static final int ws_sub_key_error_license_mismatch = 0x7f070752;
		public static final int ws_sub_key_error_lower_order = 0x7f070753;
		public static final int ws_sub_key_error_too_long = 0x7f070754;
		public static final int ws_sub_key_error_used = 0x7f070755;
		public static final int ws_sub_key_server_check = 0x7f070756;
		public static final int ws_sub_key_title = 0x7f070757;
		public static final int ws_submit = 0x7f070758;
		public static final int ws_subscription = 0x7f070759;
		public static final int ws_subscription_email = 0x7f07075a;
		public static final int ws_subscription_info_status_expired = 0x7f07075b;
		public static final int ws_subscription_info_title = 0x7f07075c;
		public static final int ws_subscription_phone_number = 0x7f07075d;
		public static final int ws_subscription_registration_site = 0x7f07075e;
		public static final int ws_subscription_status_about_to_expire = 0x7f07075f;
		public static final int ws_subscription_status_about_to_expire_day_left = 0x7f070760;
		public static final int ws_subscription_status_about_to_expire_days_left = 0x7f070761;
		public static final int ws_subscription_status_active = 0x7f070762;
		public static final int ws_subscription_status_active_day_left = 0x7f070763;
		public static final int ws_subscription_status_active_days_left = 0x7f070764;
		public static final int ws_subscription_status_active_premium = 0x7f070765;
		public static final int ws_subscription_status_expired = 0x7f070766;
		public static final int ws_subscription_status_inactive = 0x7f070767;
		public static final int ws_success_message = 0x7f070768;
		public static final int ws_success_message_renistall = 0x7f070769;
		public static final int ws_support_contact_msg = 0x7f07076a;
		public static final int ws_tablet_activation_error_4_duplicate_imei = 0x7f07076b;
		public static final int ws_telco_not_supported = 0x7f07076c;
		public static final int ws_time_left = 0x7f07076d;
		public static final int ws_track = 0x7f07076e;
		public static final int ws_track_sim = 0x7f07076f;
		public static final int ws_tracksim_activate_desc = 0x7f070770;
		public static final int ws_tracksim_activate_restrict_desc = 0x7f070771;
		public static final int ws_tracksim_activate_warning = 0x7f070772;
		public static final int ws_tutorial_open_menu = 0x7f070773;
		public static final int ws_type = 0x7f070774;
		public static final int ws_type_free = 0x7f070775;
		public static final int ws_type_full = 0x7f070776;
		public static final int ws_type_trial = 0x7f070777;
		public static final int ws_uninstall_body = 0x7f070778;
		public static final int ws_uninstall_header = 0x7f070779;
		public static final int ws_uninstall_listener_removed_lock_message = 0x7f07077a;
		public static final int ws_unistall_protection = 0x7f07077b;
		public static final int ws_unlock = 0x7f07077c;
		public static final int ws_unlock_ack = 0x7f07077d;
		public static final int ws_unlock_sms_pin_not_accepted_ack = 0x7f07077e;
		public static final int ws_unsafe_sim_sms_body = 0x7f07077f;
		public static final int ws_upa_notifcation = 0x7f070780;
		public static final int ws_uploadmedia_all_media = 0x7f070781;
		public static final int ws_uploadmedia_cancel_all = 0x7f070782;
		public static final int ws_uploadmedia_cancelled = 0x7f070783;
		public static final int ws_uploadmedia_cancelling = 0x7f070784;
		public static final int ws_uploadmedia_cannot_backup_file_to_big = 0x7f070785;
		public static final int ws_uploadmedia_cannot_read_file = 0x7f070786;
		public static final int ws_uploadmedia_file_info = 0x7f070787;
		public static final int ws_uploadmedia_file_not_found = 0x7f070788;
		public static final int ws_uploadmedia_finish_upload_allnew = 0x7f070789;
		public static final int ws_uploadmedia_finish_upload_selected = 0x7f07078a;
		public static final int ws_uploadmedia_finished = 0x7f07078b;
		public static final int ws_uploadmedia_fragment_title = 0x7f07078c;
		public static final int ws_uploadmedia_idle = 0x7f07078d;
		public static final int ws_uploadmedia_network_error = 0x7f07078e;
		public static final int ws_uploadmedia_no_media = 0x7f07078f;
		public static final int ws_uploadmedia_sending_data = 0x7f070790;
		public static final int ws_uploadmedia_sort_by_a_z = 0x7f070791;
		public static final int ws_uploadmedia_sort_by_date = 0x7f070792;
		public static final int ws_uploadmedia_sort_by_size = 0x7f070793;
		public static final int ws_uploadmedia_sort_by_type = 0x7f070794;
		public static final int ws_uploadmedia_sort_by_z_a = 0x7f070795;
		public static final int ws_uploadmedia_upload_allnew = 0x7f070796;
		public static final int ws_uploadmedia_upload_select = 0x7f070797;
		public static final int ws_upsell_android_notification = 0x7f070798;
		public static final int ws_upsell_head_backup = 0x7f070799;
		public static final int ws_upsell_head_iot = 0x7f07079a;
		public static final int ws_upsell_head_missing_device = 0x7f07079b;
		public static final int ws_upsell_head_optimizer = 0x7f07079c;
		public static final int ws_upsell_head_privacy_manager = 0x7f07079d;
		public static final int ws_upsell_head_safe_browsing = 0x7f07079e;
		public static final int ws_upsell_head_security = 0x7f07079f;
		public static final int ws_upsell_screen_title = 0x7f0707a0;
		public static final int ws_upsell_sub_app_profile = 0x7f0707a1;
		public static final int ws_upsell_sub_av_scan = 0x7f0707a2;
		public static final int ws_upsell_sub_backup_and_restore = 0x7f0707a3;
		public static final int ws_upsell_sub_call_and_sms_filter = 0x7f0707a4;
		public static final int ws_upsell_sub_call_filter = 0x7f0707a5;
		public static final int ws_upsell_sub_data_exposure_risk_check = 0x7f0707a6;
		public static final int ws_upsell_sub_delete_data = 0x7f0707a7;
		public static final int ws_upsell_sub_factory_reset = 0x7f0707a8;
		public static final int ws_upsell_sub_iot_alert = 0x7f0707a9;
		public static final int ws_upsell_sub_iot_prevention = 0x7f0707aa;
		public static final int ws_upsell_sub_locate_device = 0x7f0707ab;
		public static final int ws_upsell_sub_lock_device = 0x7f0707ac;
		public static final int ws_upsell_sub_mugshot = 0x7f0707ad;
		public static final int ws_upsell_sub_op_bo = 0x7f0707ae;
		public static final int ws_upsell_sub_op_dm = 0x7f0707af;
		public static final int ws_upsell_sub_op_mc = 0x7f0707b0;
		public static final int ws_upsell_sub_op_sc = 0x7f0707b1;
		public static final int ws_upsell_sub_safe_dialer = 0x7f0707b2;
		public static final int ws_upsell_sub_sound_alarm = 0x7f0707b3;
		public static final int ws_upsell_sub_unsecure_wifi = 0x7f0707b4;
		public static final int ws_upsell_sub_upload_media = 0x7f0707b5;
		public static final int ws_upsell_sub_wipe_all_data = 0x7f0707b6;
		public static final int ws_user_being_tracked_toast = 0x7f0707b7;
		public static final int ws_user_feedback_edit_hint = 0x7f0707b8;
		public static final int ws_user_feedback_error_msg = 0x7f0707b9;
		public static final int ws_user_feedback_general_reason_1 = 0x7f0707ba;
		public static final int ws_user_feedback_general_reason_2 = 0x7f0707bb;
		public static final int ws_user_feedback_general_reason_3 = 0x7f0707bc;
		public static final int ws_user_feedback_general_reason_4 = 0x7f0707bd;
		public static final int ws_user_feedback_general_reason_5 = 0x7f0707be;
		public static final int ws_user_feedback_general_reason_6 = 0x7f0707bf;
		public static final int ws_user_feedback_never = 0x7f0707c0;
		public static final int ws_user_feedback_rate_mms_msg_amazon = 0x7f0707c1;
		public static final int ws_user_feedback_rate_mms_msg_playstore = 0x7f0707c2;
		public static final int ws_user_feedback_reason_other = 0x7f0707c3;
		public static final int ws_user_feedback_send = 0x7f0707c4;
		public static final int ws_user_feedback_sub = 0x7f0707c5;
		public static final int ws_user_feedback_subtext = 0x7f0707c6;
		public static final int ws_user_feedback_uninstall_reason_1 = 0x7f0707c7;
		public static final int ws_user_feedback_uninstall_reason_2 = 0x7f0707c8;
		public static final int ws_user_feedback_uninstall_reason_3 = 0x7f0707c9;
		public static final int ws_user_feedback_uninstall_reason_4 = 0x7f0707ca;
		public static final int ws_user_feedback_uninstall_reason_5 = 0x7f0707cb;
		public static final int ws_user_feedback_uninstall_reason_6 = 0x7f0707cc;
		public static final int ws_user_feedback_uninstall_sub = 0x7f0707cd;
		public static final int ws_videos = 0x7f0707ce;
		public static final int ws_view_buddy_sms_details = 0x7f0707cf;
		public static final int ws_warning_n_attempts_left = 0x7f0707d0;
		public static final int ws_wear_disconnect_notification_content_location = 0x7f070aa3;
		public static final int ws_wear_disconnect_notification_content_time = 0x7f070aa4;
		public static final int ws_wear_disconnect_notification_title = 0x7f070aa5;
		public static final int ws_welcome_csf_1 = 0x7f0707d1;
		public static final int ws_welcome_csf_with_no_sms_1 = 0x7f0707d2;
		public static final int ws_welcome_location_text_1 = 0x7f0707d3;
		public static final int ws_welcome_lock_intro_text = 0x7f0707d4;
		public static final int ws_welcome_login = 0x7f0707d5;
		public static final int ws_welcome_login_free = 0x7f0707d6;
		public static final int ws_welcome_login_reinstall = 0x7f0707d7;
		public static final int ws_welcome_mcafee_link = 0x7f0707d8;
		public static final int ws_welcome_popup_lock_step_2 = 0x7f0707d9;
		public static final int ws_welcome_popup_lock_step_3 = 0x7f0707da;
		public static final int ws_welcome_popup_lock_step_4 = 0x7f0707db;
		public static final int ws_welcome_popup_manage_data_header = 0x7f0707dc;
		public static final int ws_welcome_sa_1 = 0x7f0707dd;
		public static final int ws_welcome_userid = 0x7f0707de;
		public static final int ws_welcome_userid_pin = 0x7f0707df;
		public static final int ws_welcome_wp_1 = 0x7f0707e0;
		public static final int ws_wifi_required_for_backup = 0x7f0707e1;
		public static final int ws_wifi_required_for_restore = 0x7f0707e2;
		public static final int ws_wipe = 0x7f0707e3;
		public static final int ws_wipe_ack = 0x7f0707e4;
		public static final int ws_wipe_all_data_completed = 0x7f0707e5;
		public static final int ws_wipe_all_data_confirm_popup_title = 0x7f0707e6;
		public static final int ws_wipe_all_data_confirm_subtitle = 0x7f0707e7;
		public static final int ws_wipe_all_entry_enter_pin = 0x7f0707e8;
		public static final int ws_wipe_all_entry_title = 0x7f0707e9;
		public static final int ws_wipe_cancelled = 0x7f0707ea;
		public static final int ws_wipe_data_question_and = 0x7f0707eb;
		public static final int ws_wipe_fragment_title = 0x7f0707ec;
		public static final int ws_wipe_no_bkup = 0x7f0707ed;
		public static final int ws_wipe_selected_data_question_main = 0x7f0707ee;
		public static final int ws_wipe_selected_data_question_sub = 0x7f0707ef;
		public static final int ws_wipe_sub_text = 0x7f0707f0;
		public static final int ws_wipeall_no_bkup = 0x7f0707f1;
		public static final int ws_yes = 0x7f0707f2;
		public static final int yearly_subscription_text = 0x7f0707f3;
		public static final int yesterday_at = 0x7f070aa6;
	}
	public static final class style {
		public static final int ActionBarButton = 2131492867;
		public static final int ActionBarStyle = 2131492868;
		public static final int ActionBarTitle = 2131492869;
		public static final int ActionBarWindowTitle = 2131492878;
		public static final int AnimationPopFromBottom = 2131492879;
		public static final int AnimationPopFromEnd = 2131492880;
		public static final int AppBaseTheme = 2131492870;
		public static final int AppTheme = 2131492881;
		public static final int AssistantAnimationPopFromEnd = 2131492882;
		public static final int AssistantAnimationPopFromStart = 2131492883;
		public static final int AssistantIcon = 2131492884;
		public static final int AssistantLabelBase = 2131492885;
		public static final int AssistantLabelText = 2131492886;
		public static final int AssistantProgressBar = 2131492887;
		public static final int AssistantProgressBar_Left = 2131492888;
		public static final int AssistantProgressBar_Right = 2131492889;
		public static final int AssistantView = 2131492890;
		public static final int BADialog = 2131492891;
		public static final int BackupReminderTextStyle = 2131492892;
		public static final int CheckBox = 2131492893;
		public static final int DarkListView = 2131492871;
		public static final int FavoriteImageButton = 2131492894;
		public static final int ImageCellStyle = 2131492864;
		public static final int LightListView = 2131492872;
		public static final int MDialogTheme = 2131492873;
		public static final int MDialogTheme_Light = 2131492895;
		public static final int MMS_SA_MAIN_Link = 2131492896;
		public static final int MMS_SA_Main_Status = 2131492897;
		public static final int MTheme = 2131492874;
		public static final int MTheme_ActionBar = 2131492875;
		public static final int MTheme_ActionBar_Translucent = 2131492898;
		public static final int MTheme_Light = 2131492876;
		public static final int MTheme_Light_ActionBar = 2131492877;
		public static final int MTheme_Light_NoTitleBar = 2131492899;
		public static final int MTheme_NoTitleBar = 2131492900;
		public static final int MTheme_NoTitleBar_Translucent = 2131492901;
		public static final int Preference = 2131492902;
		public static final int Preference_Category = 2131492903;
		public static final int Preference_Category_Help = 2131492904;
		public static final int Preference_CheckBoxPreference = 2131492905;
		public static final int Preference_DialogPreference = 2131492906;
		public static final int Preference_DialogPreference_EditTextPreference = 2131492907;
		public static final int Preference_DialogPreference_YesNoPreference = 2131492908;
		public static final int Preference_OnOffPreference = 2131492909;
		public static final int Preference_PreferenceScreen = 2131492910;
		public static final int PrimaryButton = 2131492911;
		public static final int PrimaryButtonCustomPadding = 2131492915;
		public static final int PrimaryButton_Large = 2131492912;
		public static final int PrimaryButton_Small = 2131492913;
		public static final int PrimaryButton_Tiny = 2131492914;
		public static final int ProgressBar_Mini = 2131492916;
		public static final int ProgressHorizonal = 2131492917;
		public static final int RejectReminderTextStyle = 2131492918;
		public static final int SALiveBaseTutorialText = 2131492919;
		public static final int SALiveLargeLayoutDescriptionText = 2131492920;
		public static final int SALiveLargeLayoutHeaderText = 2131492921;
		public static final int SALiveLargeLayoutTableText = 2131492922;
		public static final int SALiveLargeText = 2131492923;
		public static final int SALiveLargeTextCentred = 2131492924;
		public static final int SALiveLargeTextRed = 2131492925;
		public static final int SALiveMediumLayoutDescriptionText = 2131492926;
		public static final int SALiveMediumLayoutDescriptionTextBold = 2131492927;
		public static final int SALiveMediumLayoutHeaderText = 2131492928;
		public static final int SALiveMediumLayoutTableText = 2131492929;
		public static final int SALiveMediumPlusText = 2131492930;
		public static final int SALiveMediumText = 2131492931;
		public static final int SALiveMediumTextCentred = 2131492932;
		public static final int SALiveNormalText = 2131492933;
		public static final int SALiveNormalTextCentred = 2131492934;
		public static final int SALiveSmallLayoutDescriptionText = 2131492935;
		public static final int SALiveSmallLayoutHeaderText = 2131492936;
		public static final int SALiveSmallLayoutTableText = 2131492937;
		public static final int SALiveXLargeLayoutDescriptionText = 2131492938;
		public static final int SALiveXLargeLayoutHeaderText = 2131492939;
		public static final int SALiveXLargeLayoutTableText = 2131492940;
		public static final int SecondaryButton = 2131492941;
		public static final int SecondaryButton_Large = 2131492942;
		public static final int SecondaryButton_Small = 2131492943;
		public static final int SecondaryButton_Tiny = 2131492944;
		public static final int SurveyDisabledButton = 2131492945;
		public static final int TextAppearance = 2131492946;
		public static final int TextAppearance_Large = 2131492947;
		public static final int TextAppearance_Medium = 2131492948;
		public static final int TextAppearance_Medium_Light = 2131492949;
		public static final int TextAppearance_Small = 2131492950;
		public static final int TextAppearance_Tiny = 2131492951;
		public static final int TextAppearance_XLarge = 2131492952;
		public static final int TextAppearance_XXLarge = 2131492953;
		public static final int TextModeLabel = 2131492954;
		public static final int TextViewCellStyle = 2131492865;
		public static final int Theme_CustomDialog = 2131492955;
		public static final int Theme_Transparent = 2131492956;
		public static final int ViewCellStyle = 2131492866;
		public static final int different_button_style = 2131492957;
		public static final int different_text_style = 2131492958;
	}
	public static final class xml {
		public static final int accessibility_service_config = 2131034112;
		public static final int ba_preference_settings = 2131034113;
		public static final int ba_settings_autoswitch_popup = 2131034114;
		public static final int compressed_strings = 2131034115;
		public static final int csf_filter_rules = 2131034116;
		public static final int device_admin = 2131034117;
		public static final int framework = 2131034118;
		public static final int plugin_reserved_1 = 2131034119;
		public static final int plugin_reserved_10 = 2131034120;
		public static final int plugin_reserved_2 = 2131034121;
		public static final int plugin_reserved_3 = 2131034122;
		public static final int plugin_reserved_4 = 2131034123;
		public static final int plugin_reserved_5 = 2131034124;
		public static final int plugin_reserved_6 = 2131034125;
		public static final int plugin_reserved_7 = 2131034126;
		public static final int plugin_reserved_8 = 2131034127;
		public static final int plugin_reserved_9 = 2131034128;
		public static final int preference_ap = 2131034129;
		public static final int preference_ap_popup = 2131034130;
		public static final int preference_assistant = 2131034131;
		public static final int preference_backup = 2131034132;
		public static final int preference_general = 2131034133;
		public static final int preference_lock = 2131034134;
		public static final int preference_sa_popup = 2131034135;
		public static final int preference_wear_settings = 2131034136;
		public static final int preference_wifi_popup = 2131034137;
		public static final int preference_ws_popup = 2131034138;
		public static final int sa_mms_pref_settings = 2131034139;
		public static final int string_overrides = 2131034140;
		public static final int vsm_settings_autoscan_popup = 2131034141;
		public static final int vsm_settings_main = 2131034142;
		public static final int vsm_settings_schedule_scan = 2131034143;
		public static final int vsm_settings_update = 2131034144;
		public static final int wearable_app_desc = 2131034145;
	}
	public static final class layout {
		public static final int accessibility_guide_layout = 0x7f030000;
		public static final int account_message_banner = 0x7f030001;
		public static final int account_message_banner_lg = 0x7f030002;
		public static final int actionbar = 0x7f030003;
		public static final int actionbar_menuitem = 0x7f030004;
		public static final int activation_auto_verify = 0x7f030005;
		public static final int activation_device_details_and_pin = 0x7f030006;
		public static final int activation_device_details_and_pin_tablet = 0x7f030007;
		public static final int activation_web_page = 0x7f030008;
		public static final int activity_create_pin = 0x7f030009;
		public static final int activity_decor = 0x7f03000a;
		public static final int activity_decor_floating = 0x7f03000b;
		public static final int activity_home = 0x7f03000c;
		public static final int activity_home_chooser = 0x7f03000d;
		public static final int activity_lock = 0x7f03000e;
		public static final int activity_main = 0x7f03000f;
		public static final int activity_main_multi_pane = 0x7f030010;
		public static final int activity_main_single_pane = 0x7f030011;
		public static final int activity_mode_view = 0x7f030012;
		public static final int activity_modeselector = 0x7f030013;
		public static final int add_buddy_view = 0x7f030014;
		public static final int al_menus = 0x7f030015;
		public static final int al_menus_in_multi = 0x7f030016;
		public static final int al_menus_in_single = 0x7f030017;
		public static final int alert_dialog_horizontal = 0x7f030018;
		public static final int alert_dialog_vertical = 0x7f030019;
		public static final int anim_number = 0x7f03001a;
		public static final int ap_all_app_list_fragment = 0x7f03001b;
		public static final int ap_app_details_adlib = 0x7f03001c;
		public static final int ap_app_details_desc_default = 0x7f03001d;
		public static final int ap_app_details_desc_item = 0x7f03001e;
		public static final int ap_app_detatils = 0x7f03001f;
		public static final int ap_app_detatils_capttion_not_notable = 0x7f030020;
		public static final int ap_app_detatils_capttion_notable = 0x7f030021;
		public static final int ap_app_detatils_capttion_pane = 0x7f030022;
		public static final int ap_app_detatils_capttion_risk = 0x7f030023;
		public static final int ap_app_fragment_tabs = 0x7f030024;
		public static final int ap_app_list_group = 0x7f030025;
		public static final int ap_app_list_header = 0x7f030026;
		public static final int ap_app_list_item = 0x7f030027;
		public static final int ap_bottom_2_btn_panel = 0x7f030028;
		public static final int ap_bottom_3_btn_panel = 0x7f030029;
		public static final int ap_main = 0x7f03002a;
		public static final int ap_main_entries = 0x7f03002b;
		public static final int ap_main_in_multi_pane = 0x7f03002c;
		public static final int ap_main_in_single_pane = 0x7f03002d;
		public static final int ap_menus_in_actionbar = 0x7f03002e;
		public static final int ap_menus_in_menubar = 0x7f03002f;
		public static final int ap_menus_in_overflow = 0x7f030030;
		public static final int ap_menus_other_level = 0x7f030031;
		public static final int ap_menus_top_level = 0x7f030032;
		public static final int ap_popup_auto_preference = 0x7f030033;
		public static final int ap_review_apps = 0x7f030034;
		public static final int ap_risky_app = 0x7f030035;
		public static final int ap_risky_app_list_fragment = 0x7f030036;
		public static final int ap_scan_entry_fragment = 0x7f030037;
		public static final int ap_scan_progress = 0x7f030038;
		public static final int ap_tutorial = 0x7f030039;
		public static final int ap_tutorial_adlib = 0x7f03003a;
		public static final int ap_tutorial_app_type = 0x7f03003b;
		public static final int ap_tutorial_cloud = 0x7f03003c;
		public static final int ap_tutorial_notrated = 0x7f03003d;
		public static final int ap_tutorial_rated = 0x7f03003e;
		public static final int ap_tutorial_start = 0x7f03003f;
		public static final int ap_tutorial_with_category = 0x7f030040;
		public static final int app_footer_view = 0x7f030041;
		public static final int app_rating_view = 0x7f030042;
		public static final int appinfo_list_item = 0x7f030043;
		public static final int applock_askpin = 0x7f030044;
		public static final int applock_entry_fragment = 0x7f030045;
		public static final int applock_fragment_tabs = 0x7f030046;
		public static final int applock_list_header = 0x7f030047;
		public static final int applock_locked_apps_list_item = 0x7f030048;
		public static final int applock_locked_list = 0x7f030049;
		public static final int applock_main=0x7f03004a;
		public static final int appprofile_main=0x7f03004b;
		public static final int apps_reminder_item=0x7f03004c;
		public static final int apps_reminder_view=0x7f03004d;
		public static final int area_battery_status=0x7f03004e;
		public static final int asf_preintsall_alert=0x7f03004f;
		public static final int ask_security_question_view=0x7f030050;
		public static final int assistant_app_list_item=0x7f030051;
		public static final int assistant_ba_time=0x7f030052;
		public static final int assistant_bo_sliding_down_panel=0x7f030053;
		public static final int assistant_bo_view=0x7f030054;
		public static final int assistant_cleanmem_view=0x7f030055;
		public static final int assistant_csf_screen=0x7f030056;
		public static final int assistant_floating_icon=0x7f030057;
		public static final int assistant_floating_remove=0x7f030058;
		public static final int assistant_floating_window_items=0x7f030059;
		public static final int assistant_floating_window_left=0x7f03005a;
		public static final int assistant_floating_window_right=0x7f03005b;
		public static final int assistant_hog_apps_or_in_app_notification=0x7f03005c;
		public static final int assistant_hog_apps_view=0x7f03005d;
		public static final int assistant_in_app_notification_view=0x7f03005e;
		public static final int assistant_oneclick_view=0x7f03005f;
		public static final int assistant_sc_screen=0x7f030060;
		public static final int assistant_scan_view=0x7f030061;
		public static final int assistant_sensor_item_view=0x7f030062;
		public static final int assistant_sensors_list_item=0x7f030063;
		public static final int assistant_share_detail_window=0x7f030064;
		public static final int assistant_sliding_down_panel=0x7f030065;
		public static final int assistant_status_bar_view_left=0x7f030066;
		public static final int assistant_status_bar_view_right=0x7f030067;
		public static final int assistant_storage_view=0x7f030068;
		public static final int assistant_title=0x7f030069;
		public static final int auto_extend_off_popup=0x7f03006a;
		public static final int auto_extend_preference=0x7f03006b;
		public static final int ba_main=0x7f03006c;
		public static final int ba_main_in_multi=0x7f03006d;
		public static final int ba_main_in_single=0x7f03006e;
		public static final int ba_menus_in_multi=0x7f03006f;
		public static final int ba_menus_in_single=0x7f030070;
		public static final int baloon_view=0x7f030071;
		public static final int banner_fragment=0x7f030072;
		public static final int banner_success_info=0x7f030073;
		public static final int battery_health_tip=0x7f030074;
		public static final int battery_status_view=0x7f030075;
		public static final int battery_view=0x7f030076;
		public static final int bkup_list_layout=0x7f030077;
		public static final int bkup_restore_wipe=0x7f030078;
		public static final int bkup_restore_wipe_in_multi=0x7f030079;
		public static final int bkup_restore_wipe_in_single=0x7f03007a;
		public static final int bo_sensor_item_view=0x7f03007b;
		public static final int bo_sensors_list_item=0x7f03007c;
		public static final int buddy_list_item=0x7f03007d;
		public static final int c2dm_registration_view=0x7f03007e;
		public static final int cdc_fragment=0x7f03007f;
		public static final int cdc_slider=0x7f030080;
		public static final int change_pin_view=0x7f030081;
		public static final int clear_data=0x7f030082;
		public static final int confirmation_pin_popup=0x7f030083;
		public static final int contact_row=0x7f030084;
		public static final int country_drop_list_tablet=0x7f030085;
		public static final int csf_bw_edit=0x7f030086;
		public static final int csf_bw_item=0x7f030087;
		public static final int csf_call_log_item=0x7f030088;
		public static final int csf_keyword_item=0x7f030089;
		public static final int csf_list_with_blacklist=0x7f03008a;
		public static final int csf_list_with_done=0x7f03008b;
		public static final int csf_list_with_keyword=0x7f03008c;
		public static final int csf_list_with_loglist=0x7f03008d;
		public static final int csf_list_with_progress=0x7f03008e;
		public static final int csf_list_with_whitelist=0x7f03008f;
		public static final int csf_main=0x7f030090;
		public static final int csf_main_entries=0x7f030091;
		public static final int csf_menus_in_actionbar=0x7f030092;
		public static final int csf_menus_in_actionbar_blacklist=0x7f030093;
		public static final int csf_menus_in_actionbar_keyword=0x7f030094;
		public static final int csf_menus_in_actionbar_loglist=0x7f030095;
		public static final int csf_menus_in_menubar=0x7f030096;
		public static final int csf_menus_in_overflow=0x7f030097;
		public static final int csf_menus_in_overflow_blacklist=0x7f030098;
		public static final int csf_menus_in_overflow_keyword=0x7f030099;
		public static final int csf_menus_in_overflow_loglist=0x7f03009a;
		public static final int csf_menus_other_level=0x7f03009b;
		public static final int csf_menus_other_level_blacklist=0x7f03009c;
		public static final int csf_menus_other_level_keyword=0x7f03009d;
		public static final int csf_menus_other_level_loglist=0x7f03009e;
		public static final int csf_menus_top_level=0x7f03009f;
		public static final int csf_pick_bw_item=0x7f0300a0;
		public static final int csf_pick_call_log_item=0x7f0300a1;
		public static final int csf_pick_contact_item=0x7f0300a2;
		public static final int csf_pick_sms_item=0x7f0300a3;
		public static final int dashboard_fragment=0x7f0300a4;
		public static final int data_switch_alert=0x7f0300a5;
		public static final int dc_app_list_item=0x7f0300a6;
		public static final int dc_group_list_item=0x7f0300a7;
		public static final int dc_group_main=0x7f0300a8;
		public static final int dc_group_summary=0x7f0300a9;
		public static final int dc_main=0x7f0300aa;
		public static final int dc_summary=0x7f0300ab;
		public static final int device_admin_launcher=0x7f0300ac;
		public static final int device_admin_launcher_dialog=0x7f0300ad;
		public static final int dialer_learnmore=0x7f0300ae;
		public static final int dialerprotection_list_header=0x7f0300af;
		public static final int dialog_rename_mode=0x7f0300b0;
		public static final int dm_app_detail=0x7f0300b1;
		public static final int dm_app_detail_ratiobars=0x7f0300b2;
		public static final int dm_app_list_item=0x7f0300b3;
		public static final int dm_base_circles=0x7f0300b4;
		public static final int dm_circle_diagram=0x7f0300b5;
		public static final int dm_fragment=0x7f0300b6;
		public static final int dm_main=0x7f0300b7;
		public static final int dm_main_in_multi=0x7f0300b8;
		public static final int dm_main_in_single=0x7f0300b9;
		public static final int dm_menus_in_multi=0x7f0300ba;
		public static final int dm_menus_in_single=0x7f0300bb;
		public static final int dm_plan_choice=0x7f0300bc;
		public static final int dm_preference_day_picker=0x7f0300bd;
		public static final int dm_preference_editor=0x7f0300be;
		public static final int dm_preference_number_picker=0x7f0300bf;
		public static final int dm_set_data_limit=0x7f0300c0;
		public static final int dm_settings_alert_details=0x7f0300c1;
		public static final int dp_popup_warn=0x7f0300c2;
		public static final int dummy_layout=0x7f0300c3;
		public static final int ebizpayment=0x7f0300c4;
		public static final int edit_buddy_view=0x7f0300c5;
		public static final int edit_text_pin=0x7f0300c6;
		public static final int end_protection=0x7f0300c7;
		public static final int enter_sub_key=0x7f0300c8;
		public static final int entry_fragment=0x7f0300c9;
		public static final int entry_fragment_custom=0x7f0300ca;
		public static final int feature_fragment=0x7f0300cb;
		public static final int feature_plain_fragment=0x7f0300cc;
		public static final int features_limited=0x7f0300cd;
		public static final int features_list=0x7f0300ce;
		public static final int features_list_item=0x7f0300cf;
		public static final int file_scan_pref_dialog_layout=0x7f0300d0;
		public static final int file_scan_pref_dialog_master=0x7f0300d1;
		public static final int file_scan_pref_dialog_minor=0x7f0300d2;
		public static final int flex_home_footer_message_item=0x7f0300d3;
		public static final int flex_purchase_home=0x7f0300d4;
		public static final int flex_purchase_sub=0x7f0300d5;
		public static final int force_email_view=0x7f0300d6;
		public static final int fragment_battery=0x7f0300d7;
		public static final int fragment_hog_apps_list=0x7f0300d8;
		public static final int fragment_hog_apps_main=0x7f0300d9;
		public static final int fragment_horizontal_rank=0x7f0300da;
		public static final int fragment_horizontallist_item=0x7f0300db;
		public static final int fragment_manual_settings=0x7f0300dc;
		public static final int fragment_vertical_rank=0x7f0300dd;
		public static final int fragment_vertical_rank_item=0x7f0300de;
		public static final int frame_activity=0x7f0300df;
		public static final int general_menus_in_actionbar=0x7f0300e0;
		public static final int google_subscriptions=0x7f0300e1;
		public static final int help_preference_category_dialog=0x7f0300e2;
		public static final int help_view=0x7f0300e3;
		public static final int home=0x7f0300e4;
		public static final int home_grid_item=0x7f0300e5;
		public static final int intermediate_lock_screen=0x7f0300e6;
		public static final int launchscreen=0x7f0300e7;
		public static final int layout_toast=0x7f0300e8;
		public static final int list_content=0x7f0300e9;
		public static final int list_layout_for_bkgrnd=0x7f0300ea;
		public static final int list_layout_for_bkgrnd_tablet=0x7f0300eb;
		public static final int lock_view=0x7f0300ec;
		public static final int lock_view_emergency_list=0x7f0300ed;
		public static final int lock_view_emergency_list_item=0x7f0300ee;
		public static final int loopback_msg_activity=0x7f0300ef;
		public static final int main_bottom_banner=0x7f0300f0;
		public static final int main_entries=0x7f0300f1;
		public static final int main_flow=0x7f0300f2;
		public static final int main_menu_list_row=0x7f0300f3;
		public static final int main_menu_list_row_popup=0x7f0300f4;
		public static final int main_menu_pin_view=0x7f0300f5;
		public static final int main_menu_popup_list=0x7f0300f6;
		public static final int main_menus_in_multi=0x7f0300f7;
		public static final int main_menus_in_single=0x7f0300f8;
		public static final int main_pane_in_multi=0x7f0300f9;
		public static final int main_pane_in_single=0x7f0300fa;
		public static final int main_postboard=0x7f0300fb;
		public static final int main_screen=0x7f0300fc;
		public static final int main_screen_multi_pane=0x7f0300fd;
		public static final int main_screen_single_pane=0x7f0300fe;
		public static final int mc_fragment=0x7f0300ff;
		public static final int mc_main=0x7f030100;
		public static final int mc_main_in_multi=0x7f030101;
		public static final int mc_main_in_single=0x7f030102;
		public static final int mc_menus_in_multi=0x7f030103;
		public static final int mc_menus_in_single=0x7f030104;
		public static final int md_menus=0x7f030105;
		public static final int md_menus_in_multi=0x7f030106;
		public static final int md_menus_in_single=0x7f030107;
		public static final int menubar_bottomalign=0x7f030108;
		public static final int menubar_item_horizontal=0x7f030109;
		public static final int menubar_item_vertical=0x7f03010a;
		public static final int message_banner=0x7f03010b;
		public static final int message_banner_tablet=0x7f03010c;
		public static final int missing_device=0x7f03010d;
		public static final int mls_quick_tour_web_page=0x7f03010e;
		public static final int mm_menus=0x7f03010f;
		public static final int mm_menus_in_multi=0x7f030110;
		public static final int mm_menus_in_single=0x7f030111;
		public static final int mm_reason_pin=0x7f030112;
		public static final int mmclayout=0x7f030113;
		public static final int mode_entries=0x7f030114;
		public static final int modeview_grid_item=0x7f030115;
		public static final int mugshot_deviceadmin_popup_warn=0x7f030116;
		public static final int mugshot_dialog=0x7f030117;
		public static final int no_connection=0x7f030118;
		public static final int no_wifi_popup=0x7f030119;
		public static final int notification_default_content=0x7f03011a;
		public static final int notification_item=0x7f03011b;
		public static final int notifications_fragment=0x7f03011c;
		public static final int notifications_screen=0x7f03011d;
		public static final int one_click_banner=0x7f03011e;
		public static final int one_click_download=0x7f03011f;
		public static final int open_wifi_query_view=0x7f030120;
		public static final int optimization_dialog=0x7f030121;
		public static final int optimization_itemview=0x7f030122;
		public static final int page_header=0x7f030123;
		public static final int page_header_simple=0x7f030124;
		public static final int pager_fragment=0x7f030125;
		public static final int permission_guide=0x7f030126;
		public static final int permission_guide_item=0x7f030127;
		public static final int plugin_reserved_1=0x7f030128;
		public static final int plugin_reserved_10=0x7f030129;
		public static final int plugin_reserved_11=0x7f03012a;
		public static final int plugin_reserved_12=0x7f03012b;
		public static final int plugin_reserved_13=0x7f03012c;
		public static final int plugin_reserved_14=0x7f03012d;
		public static final int plugin_reserved_15=0x7f03012e;
		public static final int plugin_reserved_2=0x7f03012f;
		public static final int plugin_reserved_3=0x7f030130;
		public static final int plugin_reserved_4=0x7f030131;
		public static final int plugin_reserved_5=0x7f030132;
		public static final int plugin_reserved_6=0x7f030133;
		public static final int plugin_reserved_7=0x7f030134;
		public static final int plugin_reserved_8=0x7f030135;
		public static final int plugin_reserved_9=0x7f030136;
		public static final int pm_exclamation_message_banner=0x7f030137;
		public static final int popup_float_window=0x7f030138;
		public static final int preference=0x7f030139;
		public static final int preference_category=0x7f03013a;
		public static final int preference_child=0x7f03013b;
		public static final int preference_custom_left_space=0x7f03013c;
		public static final int preference_custom_right_space=0x7f03013d;
		public static final int preference_dialog_edittext=0x7f03013e;
		public static final int preference_for_dialog=0x7f03013f;
		public static final int preference_fragment=0x7f030140;
		public static final int preference_fragment_multi_pane=0x7f030141;
		public static final int preference_fragment_popup=0x7f030142;
		public static final int preference_fragment_single_pane=0x7f030143;
		public static final int preference_help_category=0x7f030144;
		public static final int preference_widget_checkbox=0x7f030145;
		public static final int preference_widget_next=0x7f030146;
		public static final int preference_widget_switchbutton=0x7f030147;
		public static final int preferences_entry=0x7f030148;
		public static final int preferences_entry_multi_pane=0x7f030149;
		public static final int preferences_entry_single_pane=0x7f03014a;
		public static final int premium_label=0x7f03014b;
		public static final int premium_label_sub=0x7f03014c;
		public static final int privacy_control_pane_title=0x7f03014d;
		public static final int profile_entry_fragment=0x7f03014e;
		public static final int progress_feature_fragment=0x7f03014f;
		public static final int progress_fragment=0x7f030150;
		public static final int progress_overlay=0x7f030151;
		public static final int progress_vertical=0x7f030152;
		public static final int promotion_bottom_banner_view=0x7f030153;
		public static final int promotion_bottom_banner_view_local=0x7f030154;
		public static final int promotion_quicktour_banner=0x7f030155;
		public static final int protect_more=0x7f030156;
		public static final int quicktour_banner=0x7f030157;
		public static final int quicktour_radio_button_holder=0x7f030158;
		public static final int quicktour_welcome_border=0x7f030159;
		public static final int quicktour_welcome_screen=0x7f03015a;
		public static final int radio_fragment_layout=0x7f03015b;
		public static final int reminder_popup=0x7f03015c;
		public static final int renewal_banner=0x7f03015d;
		public static final int renewal_succeed_banner=0x7f03015e;
		public static final int restore_list_layout=0x7f03015f;
		public static final int result_toast=0x7f030160;
		public static final int running_app_list_item=0x7f030161;
		public static final int sa_browser_toast_layout=0x7f030162;
		public static final int sa_main_entries=0x7f030163;
		public static final int sa_menus=0x7f030164;
		public static final int sa_menus_in_multi=0x7f030165;
		public static final int sa_menus_in_single=0x7f030166;
		public static final int sa_mms_main=0x7f030167;
		public static final int sa_popup_auto_preference=0x7f030168;
		public static final int sa_salive_about_nosearchbar=0x7f030169;
		public static final int sa_siteadvisor_notification=0x7f03016a;
		public static final int sbm_clear_data=0x7f03016b;
		public static final int sc_app_list_header=0x7f03016c;
		public static final int sc_app_uninstall_confirm=0x7f03016d;
		public static final int sc_app_uninstall_confirm_item=0x7f03016e;
		public static final int sc_bottom_3_btn_panel=0x7f03016f;
		public static final int sc_file_delete_confirmation=0x7f030170;
		public static final int sc_file_scan=0x7f030171;
		public static final int sc_list_child_item=0x7f030172;
		public static final int sc_list_child_item_apps=0x7f030173;
		public static final int sc_list_child_item_junkfiles=0x7f030174;
		public static final int sc_list_child_item_with_padding=0x7f030175;
		public static final int sc_list_empty=0x7f030176;
		public static final int sc_list_group_item=0x7f030177;
		public static final int sc_main=0x7f030178;
		public static final int sc_main_in_multi=0x7f030179;
		public static final int sc_main_in_single=0x7f03017a;
		public static final int sc_menus_in_multi=0x7f03017b;
		public static final int sc_menus_in_single=0x7f03017c;
		public static final int sc_space_indicator=0x7f03017d;
		public static final int sc_tab_page=0x7f03017e;
		public static final int sc_tab_page_scanning=0x7f03017f;
		public static final int schedule_type_item=0x7f030180;
		public static final int search_box_list=0x7f030181;
		public static final int security_question_user_tip_dialog=0x7f030182;
		public static final int security_question_view=0x7f030183;
		public static final int security_report=0x7f030184;
		public static final int security_report_entries=0x7f030185;
		public static final int security_report_menus_in_multi=0x7f030186;
		public static final int security_report_menus_in_single=0x7f030187;
		public static final int security_report_multi_pane=0x7f030188;
		public static final int security_report_single_pane=0x7f030189;
		public static final int settings_entries=0x7f03018a;
		public static final int settings_main=0x7f03018b;
		public static final int settings_restored_info_bar=0x7f03018c;
		public static final int settings_screen=0x7f03018d;
		public static final int settings_screen_multi_pane=0x7f03018e;
		public static final int settings_screen_single_pane=0x7f03018f;
		public static final int share_item=0x7f030190;
		public static final int share_view=0x7f030191;
		public static final int shortcut_toast=0x7f030192;
		public static final int so_ba_entry=0x7f030193;
		public static final int so_ba_entry_optimize_item=0x7f030194;
		public static final int so_dm_entry=0x7f030195;
		public static final int so_main=0x7f030196;
		public static final int so_main_entries=0x7f030197;
		public static final int so_main_in_multi_pane=0x7f030198;
		public static final int so_main_in_single_pane=0x7f030199;
		public static final int so_mc_entry=0x7f03019a;
		public static final int so_menus_in_multi=0x7f03019b;
		public static final int so_menus_in_single=0x7f03019c;
		public static final int so_sc_entry=0x7f03019d;
		public static final int so_sensor_item_view=0x7f03019e;
		public static final int so_summary=0x7f03019f;
		public static final int spinner_dropdown_item=0x7f0301a0;
		public static final int spinner_item=0x7f0301a1;
		public static final int spinner_layout=0x7f0301a2;
		public static final int spinner_light_dropdown_item=0x7f0301a3;
		public static final int spinner_light_item=0x7f0301a4;
		public static final int splash_flow=0x7f0301a5;
		public static final int splash_screen=0x7f0301a6;
		public static final int splash_screen_only_ui=0x7f0301a7;
		public static final int stop_alarm=0x7f0301a8;
		public static final int sub_query_editbox=0x7f0301a9;
		public static final int subscription_fragment=0x7f0301aa;
		public static final int subscription_screen=0x7f0301ab;
		public static final int subscription_screen_flex=0x7f0301ac;
		public static final int subscription_screen_license_info=0x7f0301ad;
		public static final int summary_fragment=0x7f0301ae;
		public static final int summary_fragment_multi_pane=0x7f0301af;
		public static final int summary_fragment_single_pane=0x7f0301b0;
		public static final int survey_layout=0x7f0301b1;
		public static final int tab_indicator=0x7f0301b2;
		public static final int threat_detatils=0x7f0301b3;
		public static final int toast_layout=0x7f0301b4;
		public static final int tool_tip_text=0x7f0301b5;
		public static final int track_sim_view_relative=0x7f0301b6;
		public static final int trusted_list_view=0x7f0301b7;
		public static final int tutorial_bottom=0x7f0301b8;
		public static final int tutorial_entries=0x7f0301b9;
		public static final int tutorial_screen=0x7f0301ba;
		public static final int two_line_dialog=0x7f0301bb;
		public static final int two_line_progressdialog=0x7f0301bc;
		public static final int uninstall=0x7f0301bd;
		public static final int uninstall_feedback_view=0x7f0301be;
		public static final int uninstall_protection_view_relative=0x7f0301bf;
		public static final int update_progress_fragment=0x7f0301c0;
		public static final int upload_media_menu=0x7f0301c1;
		public static final int upload_media_menu_multi=0x7f0301c2;
		public static final int upload_media_menu_row=0x7f0301c3;
		public static final int upload_media_menu_single=0x7f0301c4;
		public static final int upsell_screen=0x7f0301c5;
		public static final int upsell_screen_price_item=0x7f0301c6;
		public static final int upsell_view_list_item=0x7f0301c7;
		public static final int user_feedback_view=0x7f0301c8;
		public static final int vsm_alert_item=0x7f0301c9;
		public static final int vsm_entry_fragment=0x7f0301ca;
		public static final int vsm_file_explorer=0x7f0301cb;
		public static final int vsm_file_explorer_item=0x7f0301cc;
		public static final int vsm_infection_listview=0x7f0301cd;
		public static final int vsm_initialscan_setting=0x7f0301ce;
		public static final int vsm_log=0x7f0301cf;
		public static final int vsm_log_record=0x7f0301d0;
		public static final int vsm_main=0x7f0301d1;
		public static final int vsm_main_entries=0x7f0301d2;
		public static final int vsm_main_multi_pane=0x7f0301d3;
		public static final int vsm_main_single_pane=0x7f0301d4;
		public static final int vsm_menus_other_level_in_multi=0x7f0301d5;
		public static final int vsm_menus_other_level_in_single=0x7f0301d6;
		public static final int vsm_menus_top_level_in_multi=0x7f0301d7;
		public static final int vsm_menus_top_level_in_single=0x7f0301d8;
		public static final int vsm_ods_summary=0x7f0301d9;
		public static final int vsm_popup_auto_preference=0x7f0301da;
		public static final int vsm_preference_widget_radiobutton=0x7f0301db;
		public static final int vsm_progress=0x7f0301dc;
		public static final int vsm_quarantined=0x7f0301dd;
		public static final int vsm_quarantined_item=0x7f0301de;
		public static final int vsm_scan=0x7f0301df;
		public static final int vsm_scan_profile_dialog=0x7f0301e0;
		public static final int vsm_scan_profile_item=0x7f0301e1;
		public static final int vsm_threat_list_dialog=0x7f0301e2;
		public static final int vsm_threat_listview=0x7f0301e3;
		public static final int vsm_trusted_app_list_item=0x7f0301e4;
		public static final int vsm_update=0x7f0301e5;
		public static final int wear_main_entries=0x7f0301e6;
		public static final int wear_menus=0x7f0301e7;
		public static final int wear_menus_in_multi=0x7f0301e8;
		public static final int wear_menus_in_single=0x7f0301e9;
		public static final int wear_mms_main=0x7f0301ea;
		public static final int wear_new_feature=0x7f0301eb;
		public static final int welcome_actionbar=0x7f0301ec;
		public static final int welcome_menu_list_row=0x7f0301ed;
		public static final int welcome_quicktour_general=0x7f0301ee;
		public static final int welcome_quicktour_missing_device=0x7f0301ef;
		public static final int welcome_quicktour_more_devices=0x7f0301f0;
		public static final int welcome_quicktour_performance=0x7f0301f1;
		public static final int welcome_quicktour_privacy=0x7f0301f2;
		public static final int welcome_quicktour_safe_browsing=0x7f0301f3;
		public static final int welcome_quicktour_security=0x7f0301f4;
		public static final int welcome_screen=0x7f0301f5;
		public static final int welcome_screen_land=0x7f0301f6;
		public static final int welcome_screen_port=0x7f0301f7;
		public static final int welcome_success_banner=0x7f0301f8;
		public static final int whats_new_feature=0x7f0301f9;
		public static final int whats_new_screen=0x7f0301fa;
		public static final int wifi_popup_auto_preference=0x7f0301fb;
		public static final int wifi_sa_popup_auto_preference=0x7f0301fc;
		public static final int wipe_footer=0x7f0301fd;
		public static final int wipe_list_item=0x7f0301fe;
		public static final int wipe_view=0x7f0301ff;
		public static final int ws_eula_dialog=0x7f030200;
		public static final int ws_expand_dialog=0x7f030201;
		/**  Backup Specific layouts for initial backup dialog
		*/
		public static final int ws_initial_backup_dialog=0x7f030202;
		public static final int ws_locate_device=0x7f030203;
		/**
		* Menu layout files
		*/
		public static final int ws_menus_in_actionbar=0x7f030204;
		public static final int ws_menus_in_actionbar_restore=0x7f030205;
		public static final int ws_menus_in_actionbar_upload=0x7f030206;
		public static final int ws_menus_in_actionbar_wipe=0x7f030207;
		public static final int ws_menus_in_menubar=0x7f030208;
		public static final int ws_menus_in_overflow=0x7f030209;
		public static final int ws_menus_in_overflow_restore=0x7f03020a;
		public static final int ws_menus_in_overflow_upload=0x7f03020b;
		public static final int ws_menus_in_overflow_wipe=0x7f03020c;
		public static final int ws_menus_other_level=0x7f03020d;
		public static final int ws_menus_other_level_restore=0x7f03020e;
		public static final int ws_menus_other_level_upload=0x7f03020f;
		public static final int ws_menus_other_level_wipe=0x7f030210;
		public static final int ws_menus_top_level=0x7f030211;
		public static final int ws_popup_auto_preference=0x7f030212;
	}
	public static final class raw {
		public static final int alarm = 0x7f060000;
		public static final int ap_settings_general_help = 0x7f060001;
		public static final int attributes_mms = 0x7f060002;
		public static final int attributes_ol = 0x7f060003;
		public static final int beep = 0x7f060004;
		public static final int build_config = 0x7f060005;
		public static final int csf_default_settings = 0x7f060006;
		public static final int gtm_analytics = 0x7f060007;
		public static final int help_contextual_ap = 0x7f060008;
		public static final int help_contextual_csf = 0x7f060009;
		public static final int help_contextual_csf_notification = 0x7f06000a;
		public static final int help_contextual_csf_notification_only_calls = 0x7f06000b;
		public static final int help_contextual_csf_only_calls = 0x7f06000c;
		public static final int help_contextual_sa_wp = 0x7f06000d;
		public static final int help_contextual_vsm = 0x7f06000e;
		public static final int help_contextual_wear = 0x7f06000f;
		public static final int help_legal = 0x7f060010;
		public static final int help_online_ap = 0x7f060011;
		public static final int help_online_backup = 0x7f060012;
		public static final int help_online_find = 0x7f060013;
		public static final int help_online_master = 0x7f060014;
		public static final int help_online_mms = 0x7f060015;
		public static final int help_online_optimize = 0x7f060016;
		public static final int help_online_smscmd = 0x7f060017;
		public static final int help_online_vsm = 0x7f060018;
		public static final int help_online_wearables = 0x7f060019;
		public static final int help_online_webacct = 0x7f06001a;
		public static final int help_online_ws = 0x7f06001b;
		public static final int help_tutorial_backup = 0x7f06001c;
		public static final int help_tutorial_csf = 0x7f06001d;
		public static final int help_tutorial_md = 0x7f06001e;
		public static final int help_tutorial_optimizedevice = 0x7f06001f;
		public static final int help_tutorial_privacy = 0x7f060020;
		public static final int help_tutorial_securityscan = 0x7f060021;
		public static final int help_tutorial_wearable = 0x7f060022;
		public static final int help_tutorial_websecurity = 0x7f060023;
		public static final int help_xsl_contextual = 0x7f060024;
		public static final int help_xsl_online = 0x7f060025;
		public static final int help_xsl_tutorial = 0x7f060026;
		public static final int mdmconfig = 0x7f060027;
		public static final int mdmkeystore = 0x7f060028;
		public static final int plugin_reserved_1 = 0x7f060029;
		public static final int plugin_reserved_2 = 0x7f06002a;
		public static final int plugin_reserved_3 = 0x7f06002b;
		public static final int plugin_reserved_4 = 0x7f06002c;
		public static final int plugin_reserved_5 = 0x7f06002d;
		public static final int vkblacklist = 0x7f06002e;
		public static final int vsm_appcfg = 0x7f06002f;
		public static final int vsm_auto_scan_settings_help = 0x7f060030;
		public static final int vsm_customization = 0x7f060031;
		public static final int vsm_ext_ro_cfg = 0x7f060032;
		public static final int vsm_manual_scan_detail_help = 0x7f060033;
		public static final int vsm_manual_scan_help = 0x7f060034;
		public static final int vsm_mcscfg = 0x7f060035;
		public static final int vsm_oas_settings_help = 0x7f060036;
		public static final int vsm_performane_profile = 0x7f060037;
		public static final int vsm_quarantine_help = 0x7f060038;
		public static final int vsm_scan_action_help = 0x7f060039;
		public static final int vsm_scheduled_scan_settings_help = 0x7f06003a;
		public static final int vsm_scheduled_update_settings_help = 0x7f06003b;
		public static final int vsm_security_profile = 0x7f06003c;
		public static final int whats_new = 0x7f06003d;
		public static final int ws_feature_list = 0x7f06003e;
	}
	public static final class plurals {
		public static final int ap_module_message_post = 0x7f0a0000;
		public static final int ap_module_message_post_reminder = 0x7f0a0001;
		public static final int ap_untrusted_list_reminder = 0x7f0a0002;
		public static final int hours_text = 0x7f0a0005;
		public static final int minutes_text = 0x7f0a0006;
		public static final int ws_media_photo = 0x7f0a0003;
		public static final int ws_media_video = 0x7f0a0004;
	}
	public static final class menu {
		public static final int dc_reset = 0x7f100000;
		public static final int notifications = 0x7f100001;
		public static final int plugin_reserved_1 = 0x7f100002;
		public static final int plugin_reserved_2 = 0x7f100003;
		public static final int plugin_reserved_3 = 0x7f100004;
		public static final int plugin_reserved_4 = 0x7f100005;
		public static final int plugin_reserved_5 = 0x7f100006;
		public static final int vsm_log = 0x7f100007;
	}
	public static final class integer {
		public static final int accessibility_ntf_id=0x7f0b000f;
		public static final int accessibility_ntf_prior=0x7f0b0010;
		public static final int actionbar_login=0x7f0b0011;
		public static final int ap_bottom_btn_panel_text_lines=0x7f0b0000;
		public static final int ap_ntf_id_as_activated=0x7f0b0012;
		public static final int ap_ntf_id_as_ftue=0x7f0b0013;
		public static final int ap_ntf_new_app_id=0x7f0b0014;
		public static final int ap_ntf_new_app_prior=0x7f0b0015;
		public static final int ap_ntf_prior_as_activated_high=0x7f0b0016;
		public static final int ap_ntf_prior_as_activated_low=0x7f0b0017;
		public static final int ap_ntf_prior_as_ftue=0x7f0b0018;
		public static final int ap_oss_random_range=0x7f0b0019;
		public static final int ap_oss_start_hour=0x7f0b001a;
		public static final int background_level_idle_left=0x7f0b001b;
		public static final int background_level_idle_right=0x7f0b001c;
		public static final int background_level_info_left=0x7f0b001d;
		public static final int background_level_info_right=0x7f0b001e;
		public static final int background_level_reminder_left=0x7f0b001f;
		public static final int background_level_reminder_right=0x7f0b0020;
		public static final int background_level_risk_left=0x7f0b0021;
		public static final int background_level_risk_right=0x7f0b0022;
		public static final int background_level_safe_left=0x7f0b0023;
		public static final int background_level_safe_right=0x7f0b0024;
		public static final int background_level_unknow_left=0x7f0b0025;
		public static final int background_level_unknow_right=0x7f0b0026;
		public static final int command_sequence_number_threshold=0x7f0b0027;
		public static final int dm_ntf_id_as_activated=0x7f0b0028;
		public static final int dm_ntf_id_data_used=0x7f0b0029;
		public static final int dm_ntf_priority_data_used=0x7f0b002a;
		public static final int google_play_services_version=0x7f0b002b;
		public static final int menu_about=0x7f0b002c;
		public static final int menu_dc_reset=0x7f0b002d;
		public static final int menu_help=0x7f0b002e;
		public static final int menu_notifications=0x7f0b002f;
		public static final int menu_open_source_licenses=0x7f0b0030;
		public static final int menu_quicktour=0x7f0b0031;
		public static final int menu_security_report=0x7f0b0032;
		public static final int menu_settings=0x7f0b0033;
		public static final int menu_share=0x7f0b0034;
		public static final int menu_tutorial=0x7f0b0035;
		public static final int menu_update=0x7f0b0036;
		public static final int menu_vsm_log=0x7f0b0037;
		public static final int ntf_high_prior=0x7f0b0038;
		public static final int ntf_low_prior=0x7f0b0039;
		public static final int ntf_normal_prior=0x7f0b003a;
		public static final int ntf_urgent_prior=0x7f0b003b;
		public static final int phone_permission_required_notification_id=0x7f0b003c;
		public static final int sbm_ntf_new_inapp_upgrade=0x7f0b003d;
		public static final int sc_bottom_btn_panel_text_lines=0x7f0b0001;
		public static final int sc_scan_animate_duration=0x7f0b003e;
		public static final int screenOrientation=0x7f0b0002;
		public static final int sub_query_notification_priority=0x7f0b003f;
		public static final int sub_query_result_status_handler_notification_id=0x7f0b0040;
		public static final int vsm_ntf_id_oninsertscan=0x7f0b0041;
		public static final int vsm_ntf_id_package_clean=0x7f0b0042;
		public static final int vsm_ntf_id_virus_detected=0x7f0b0043;
		public static final int vsm_ntf_priority_oninsertscan=0x7f0b0044;
		public static final int vsm_ntf_priority_package_clean=0x7f0b0045;
		public static final int vsm_ntf_priority_scan_finished=0x7f0b0046;
		public static final int vsm_ntf_priority_scan_started=0x7f0b0047;
		public static final int vsm_ntf_priority_update_finished=0x7f0b0048;
		public static final int vsm_ntf_priority_update_started=0x7f0b0049;
		public static final int vsm_ntf_priority_virus_detected=0x7f0b004a;
		public static final int vsm_pref_first_level_left_indent=0x7f0b004b;
		public static final int vsm_pref_first_level_right_indent=0x7f0b004c;
		public static final int vsm_pref_max_summary_line=0x7f0b004d;
		public static final int vsm_pref_second_level_left_indent=0x7f0b004e;
		public static final int vsm_pref_second_level_right_indent=0x7f0b004f;
		public static final int ws_activation_tablet_land_box_bottom_weight=0x7f0b0003;
		public static final int ws_activation_tablet_land_box_h_weight=0x7f0b0004;
		public static final int ws_activation_tablet_land_box_left_weight=0x7f0b0005;
		public static final int ws_activation_tablet_land_box_right_weight=0x7f0b0006;
		public static final int ws_activation_tablet_land_box_top_weight=0x7f0b0007;
		public static final int ws_activation_tablet_land_box_v_weight=0x7f0b0008;
		public static final int ws_activation_tablet_port_box_bottom_weight=0x7f0b0009;
		public static final int ws_activation_tablet_port_box_h_weight=0x7f0b000a;
		public static final int ws_activation_tablet_port_box_left_weight=0x7f0b000b;
		public static final int ws_activation_tablet_port_box_right_weight=0x7f0b000c;
		public static final int ws_activation_tablet_port_box_top_weight=0x7f0b000d;
		public static final int ws_activation_tablet_port_box_v_weight=0x7f0b000e;
		public static final int ws_ntf_3rd_apps_id=0x7f0b0050;
		public static final int ws_ntf_3rd_apps_prior=0x7f0b0051;
		public static final int ws_ntf_activate_id=0x7f0b0052;
		public static final int ws_ntf_activate_prior=0x7f0b0053;
		/**
		* Backup notifications
		*/
		public static final int ws_ntf_autobackup_progress_prior=0x7f0b0054;
		public static final int ws_ntf_backup_id=0x7f0b0055;
		public static final int ws_ntf_backup_prior=0x7f0b0056;
		public static final int ws_ntf_backup_progress_prior=0x7f0b0057;
		public static final int ws_ntf_buddy_id=0x7f0b0058;
		public static final int ws_ntf_buddy_prior=0x7f0b0059;
		public static final int ws_ntf_buy_id=0x7f0b005a;
		public static final int ws_ntf_buy_prior=0x7f0b005b;
		public static final int ws_ntf_cloud_id=0x7f0b005c;
		public static final int ws_ntf_cloud_prior=0x7f0b005d;
		public static final int ws_ntf_corrupt_settings_id=0x7f0b005e;
		public static final int ws_ntf_corrupt_settings_prior=0x7f0b005f;
		public static final int ws_ntf_da_id=0x7f0b0060;
		public static final int ws_ntf_da_prior=0x7f0b0061;
		public static final int ws_ntf_disable_debugging_priority=0x7f0b0062;
		public static final int ws_ntf_disable_debugging_reminder_id=0x7f0b0063;
		public static final int ws_ntf_disconnect_prior=0x7f0b0064;
		public static final int ws_ntf_gps_id=0x7f0b0065;
		public static final int ws_ntf_gps_prior=0x7f0b0066;
		public static final int ws_ntf_ignore_optimizaiton_prior=0x7f0b0067;
		public static final int ws_ntf_ignore_optimization_reminder_id=0x7f0b0068;
		public static final int ws_ntf_lock_id=0x7f0b0069;
		public static final int ws_ntf_lock_prior=0x7f0b006a;
		public static final int ws_ntf_loopback_id=0x7f0b006b;
		public static final int ws_ntf_loopback_prior=0x7f0b006c;
		public static final int ws_ntf_mem_res=0x7f0b006d;
		public static final int ws_ntf_memres_iconid=0x7f0b006e;
		public static final int ws_ntf_missing_per_prior=0x7f0b006f;
		public static final int ws_ntf_missing_permission_id=0x7f0b0070;
		public static final int ws_ntf_one_click_download_id=0x7f0b0071;
		public static final int ws_ntf_one_click_download_prior=0x7f0b0072;
		public static final int ws_ntf_register_now_id=0x7f0b0073;
		public static final int ws_ntf_register_now_prior=0x7f0b0074;
		public static final int ws_ntf_restore_progress_prior=0x7f0b0075;
		public static final int ws_ntf_sbminappupfare_iconid=0x7f0b0076;
		public static final int ws_ntf_security_question_reminder=0x7f0b0077;
		public static final int ws_ntf_security_question_reminder_prior=0x7f0b0078;
		public static final int ws_ntf_upa_enabled_prior=0x7f0b0079;
		public static final int ws_ntf_update_id=0x7f0b007a;
		public static final int ws_ntf_update_prior=0x7f0b007b;
		public static final int ws_ntf_wiped_prior=0x7f0b007c;
	}
	public static final class id {
		public static final int AALayout=0x7f0f02ba;
		public static final int ActivationEditTextNumber1=0x7f0f0055;
		public static final int ActivationLabelCountry=0x7f0f00b0;
		public static final int ActivationLabelEnterNumber=0x7f0f0220;
		public static final int ActivationLabelPhone=0x7f0f00b2;
		public static final int ActivationNumberImage=0x7f0f0053;
		public static final int ActivationPINScreenLabel=0x7f0f0045;
		public static final int ActivationPINScreenSubLabel=0x7f0f0046;
		public static final int ActivationSubLabelError=0x7f0f0056;
		public static final int ActivationViewLayout=0x7f0f003e;
		public static final int AutoAccountText=0x7f0f005a;
		public static final int BackupLayout=0x7f0f02b6;
		public static final int Banner=0x7f0f003f;
		public static final int BtnBacktoManageDataMenu=0x7f0f01f5;
		public static final int Button03=0x7f0f02a5;
		public static final int ButtonAdd=0x7f0f00b7;
		public static final int ButtonBack=0x7f0f0059;
		public static final int ButtonBacktoBackup=0x7f0f04db;
		public static final int ButtonCancel=0x7f0f00b8;
		public static final int ButtonClose=0x7f0f036d;
		public static final int ButtonGoToMainMenu=0x7f0f01e6;
		public static final int ButtonGoToTutorial=0x7f0f01e7;
		public static final int ButtonOk=0x7f0f02af;
		public static final int ButtonRegister=0x7f0f0058;
		public static final int ButtonSelect=0x7f0f0413;
		public static final int ButtonSubmit=0x7f0f02d2;
		public static final int ButtonUploadAllNew=0x7f0f04df;
		public static final int ButtonUploadSelect=0x7f0f04dd;
		public static final int ButtonUseData=0x7f0f036c;
		public static final int ButtonWipe=0x7f0f0574;
		public static final int CSFLayout=0x7f0f02bb;
		public static final int CancelBtn=0x7f0f02a6;
		public static final int CancelButton=0x7f0f032f;
		public static final int ChangePINButtonCancel=0x7f0f0214;
		public static final int ChangePINButtonSubmit=0x7f0f0213;
		public static final int ChangePINEditTextNewPIN1=0x7f0f0210;
		public static final int ChangePINEditTextNewPIN2=0x7f0f0212;
		public static final int ChangePINEditTextOldPIN=0x7f0f020e;
		public static final int ChangePINLabelNewPin1=0x7f0f020f;
		public static final int ChangePINLabelNewPin2=0x7f0f0211;
		public static final int ChangePINLabelOldPIN=0x7f0f020d;
		public static final int ChangePINViewLayout=0x7f0f0040;
		public static final int ConfirmPINEditText=0x7f0f004f;
		public static final int ConfirmPINImage=0x7f0f004d;
		public static final int ConfirmPINView=0x7f0f004e;
		public static final int ContactNumber=0x7f0f0410;
		public static final int ContactRowName=0x7f0f021d;
		public static final int ContactRowNum=0x7f0f021e;
		public static final int Dismiss_Button=0x7f0f0552;
		public static final int EditTextBuddyName=0x7f0f00ad;
		public static final int EditTextEmail=0x7f0f02d0;
		public static final int EditTextPIN=0x7f0f030e;
		public static final int EditTextSubKey=0x7f0f02ae;
		public static final int EnterEmailEditText=0x7f0f0049;
		public static final int EnterEmailImage=0x7f0f0047;
		public static final int EnterEmailView=0x7f0f0048;
		public static final int EnterPINEditText=0x7f0f004c;
		public static final int EnterPINImage=0x7f0f004a;
		public static final int EnterPINView=0x7f0f004b;
		public static final int EnterPhoneNumberView=0x7f0f0054;
		public static final int FILL=0x7f0f0026;
		public static final int FeatureImage=0x7f0f02b7;
		public static final int FeatureLayout=0x7f0f02b5;
		public static final int ForgotPIN=0x7f0f030f;
		public static final int ForgotPinLink=0x7f0f0217;
		public static final int FrameLayout1=0x7f0f03b6;
		public static final int HorizontalList=0x7f0f0193;
		public static final int IncEditTextPIN=0x7f0f0216;
		public static final int LabelClearData=0x7f0f0218;
		public static final int LabelEnterEmail=0x7f0f02d1;
		public static final int LinearLayout01=0x7f0f00a9;
		public static final int LinearLayout02=0x7f0f00af;
		public static final int LinearLayoutId1=0x7f0f03b5;
		public static final int LinearLayoutId2=0x7f0f03b7;
		public static final int ListView01=0x7f0f029f;
		public static final int LocateLayout=0x7f0f02be;
		public static final int LockLayout=0x7f0f02c0;
		public static final int LtArrowImg=0x7f0f03b9;
		public static final int McAfeeLink=0x7f0f01e2;
		public static final int McAfeeLinkText=0x7f0f01e3;
		public static final int MenuProgressBar=0x7f0f032e;
		public static final int MenuRightIcon=0x7f0f032a;
		public static final int NoConnectionText=0x7f0f0369;
		public static final int ProgressLayout=0x7f0f032d;
		public static final int RelativeLayout01=0x7f0f0044;
		public static final int RelativeLayoutInside=0x7f0f0160;
		public static final int RestoreLayout=0x7f0f02bc;
		public static final int RltveLayout=0x7f0f03b8;
		public static final int RtArrowImg=0x7f0f03bb;
		public static final int SALayout=0x7f0f02c2;
		public static final int STROKE=0x7f0f0027;
		public static final int ScreenSubTitle=0x7f0f014b;
		public static final int ScreenTitle=0x7f0f0570;
		public static final int ScrollView01=0x7f0f0043;
		public static final int SecurityQuestionViewLayout=0x7f0f0176;
		public static final int SubTitleLayout=0x7f0f00a8;
		public static final int TextView01=0x7f0f02b8;
		public static final int TrackLayout=0x7f0f02bf;
		public static final int UploadMediaLayout=0x7f0f02bd;
		public static final int UserDetails=0x7f0f01e0;
		public static final int UserDetailsLayout=0x7f0f01df;
		public static final int UserDetailsText=0x7f0f01e1;
		public static final int UserIdAndPin=0x7f0f01e4;
		public static final int UserIdAndPinText=0x7f0f01e5;
		public static final int VSMLayout=0x7f0f02b9;
		public static final int WearLayout=0x7f0f02c3;
		public static final int WipeFooterLayout=0x7f0f0573;
		public static final int WipeLayout=0x7f0f02c1;
		public static final int aa_main_entries=0x7f0f0519;
		public static final int aa_menu_tutorial=0x7f0f00bd;
		public static final int aboutCaption=0x7f0f03da;
		public static final int aboutCaptionText=0x7f0f03dd;
		public static final int aboutCopyright=0x7f0f03dc;
		public static final int aboutFooter=0x7f0f03db;
		public static final int aboutHeader=0x7f0f03d9;
		public static final int aboutSecureSearchLabel=0x7f0f03e6;
		public static final int aboutSecureSearchTable=0x7f0f03e7;
		public static final int aboutSiteAnnotations=0x7f0f03de;
		public static final int aboutSiteAnnotationsTable=0x7f0f03df;
		public static final int aboutSiteRatingGreenLabel=0x7f0f03e2;
		public static final int aboutSiteRatingGreyLabel=0x7f0f03e5;
		public static final int aboutSiteRatingHackersafeLabel=0x7f0f03e0;
		public static final int aboutSiteRatingHackersafeText=0x7f0f03e1;
		public static final int aboutSiteRatingLabel=0x7f0f03e8;
		public static final int aboutSiteRatingRedLabel=0x7f0f03e4;
		public static final int aboutSiteRatingYellowLabel=0x7f0f03e3;
		public static final int accept_survey_centerBtn=0x7f0f04a6;
		public static final int accessibility_centerBtn=0x7f0f0037;
		public static final int accessibility_desc=0x7f0f0035;
		public static final int accessibility_guide=0x7f0f0032;
		public static final int accessibility_guide_content_view=0x7f0f0031;
		public static final int accessibility_icon=0x7f0f0033;
		public static final int accessibility_notNow=0x7f0f0038;
		public static final int accessibility_prompt=0x7f0f039f;
		public static final int accessibility_steps=0x7f0f0036;
		public static final int accessibility_title=0x7f0f0034;
		public static final int accountMsgBanner=0x7f0f0041;
		public static final int action_button=0x7f0f0313;
		public static final int action_done=0x7f0f0162;
		public static final int actionbar_divider=0x7f0f003d;
		public static final int actionbar_home=0x7f0f003a;
		public static final int actionbar_menubar=0x7f0f003c;
		public static final int actionbar_menugroup=0x7f0f0000;
		public static final int actionbar_title=0x7f0f003b;
		public static final int activateWebview=0x7f0f005c;
		public static final int activation_pin_screen_label=0x7f0f005e;
		public static final int activation_pin_screen_sub_label=0x7f0f005f;
		public static final int activity=0x7f0f001f;
		public static final int activity_report_performance=0x7f0f041f;
		public static final int addbuddy_addmanually=0x7f0f02a1;
		public static final int addbuddy_confirmationBtns=0x7f0f02a4;
		public static final int addbuddy_fromcontacts=0x7f0f00b4;
		public static final int adjust_height=0x7f0f0028;
		public static final int adjust_width=0x7f0f0029;
		public static final int adlib_desc1=0x7f0f00db;
		public static final int adlib_desc2=0x7f0f00dc;
		public static final int adlib_desc3=0x7f0f00dd;
		public static final int adlib_desc4=0x7f0f00de;
		public static final int adlib_name=0x7f0f00da;
		public static final int adlib_title=0x7f0f00e8;
		public static final int al_appicon=0x7f0f0152;
		public static final int al_menu_help=0x7f0f00b9;
		public static final int al_menu_tutorial=0x7f0f00bb;
		public static final int al_title=0x7f0f0153;
		public static final int alert_icon=0x7f0f02a9;
		public static final int alert_title=0x7f0f00c2;
		public static final int align=0x7f0f024e;
		public static final int all_apps=0x7f0f02fb;
		public static final int allow=0x7f0f0250;
		public static final int anchor=0x7f0f055a;
		public static final int answer1=0x7f0f0179;
		public static final int answer2=0x7f0f017b;
		public static final int answer3=0x7f0f017d;
		public static final int answer_security_question_description=0x7f0f0177;
		public static final int ap_app_tutorial_container=0x7f0f013d;
		public static final int ap_main_entries=0x7f0f0122;
		public static final int ap_menu_help=0x7f0f0123;
		public static final int ap_menu_settings=0x7f0f0124;
		public static final int ap_menu_tutorial=0x7f0f0126;
		public static final int ap_title=0x7f0f012e;
		public static final int ap_tutorial_how_to_divider=0x7f0f013f;
		public static final int ap_tutorial_risk_high=0x7f0f0145;
		public static final int ap_tutorial_risk_low=0x7f0f0147;
		public static final int ap_tutorial_risk_medium=0x7f0f0146;
		public static final int ap_tutorial_risk_none=0x7f0f0148;
		public static final int appGrid=0x7f0f009f;
		public static final int appIcon=0x7f0f02ee;
		public static final int appName=0x7f0f02f1;
		public static final int appPane=0x7f0f00f8;
		public static final int app_additional_info=0x7f0f0107;
		public static final int app_additional_info_conatiner=0x7f0f0105;
		public static final int app_additional_info_title=0x7f0f0106;
		public static final int app_caption=0x7f0f00f1;
		public static final int app_caption_container=0x7f0f00e2;
		public static final int app_category_risk=0x7f0f00fd;
		public static final int app_category_risk_level_desc=0x7f0f00ff;
		public static final int app_category_risk_title=0x7f0f00fe;
		public static final int app_data_state=0x7f0f0272;
		public static final int app_icon=0x7f0f00f9;
		public static final int app_info_extra=0x7f0f0117;
		public static final int app_info_layout=0x7f0f04a9;
		public static final int app_info_title=0x7f0f04aa;
		public static final int app_list=0x7f0f0253;
		public static final int app_name=0x7f0f00fa;
		public static final int app_pane_container=0x7f0f00f2;
		public static final int app_progress_bar=0x7f0f00fc;
		public static final int app_protection_mode=0x7f0f011d;
		public static final int app_rating_bar=0x7f0f0113;
		public static final int app_rating_text=0x7f0f0115;
		public static final int app_risk=0x7f0f0100;
		public static final int app_risk_level_desc=0x7f0f0102;
		public static final int app_risk_not_rated=0x7f0f0103;
		public static final int app_risk_not_rated_level_desc=0x7f0f0104;
		public static final int app_risk_title=0x7f0f0101;
		public static final int app_shield=0x7f0f03c6;
		public static final int app_version=0x7f0f00fb;
		public static final int applist=0x7f0f009e;
		public static final int applock_as_prompt=0x7f0f0154;
		public static final int appname=0x7f0f0151;
		public static final int apps_list=0x7f0f0161;
		public static final int appsize=0x7f0f03f1;
		public static final int assistant_share_close=0x7f0f01c1;
		public static final int assistant_share_disable=0x7f0f01c4;
		public static final int assistant_share_summary=0x7f0f01c0;
		public static final int assistant_share_tips=0x7f0f01c3;
		public static final int assistant_share_tips_container=0x7f0f01c2;
		public static final int assistant_share_title=0x7f0f01bf;
		public static final int auto_switch=0x7f0f037f;
		public static final int autobkup_indicator=0x7f0f01fd;
		public static final int autobkup_state=0x7f0f01fe;
		public static final int autobkup_statePane=0x7f0f01fc;
		public static final int autoscan_status=0x7f0f0121;
		public static final int autoscan_status_pane=0x7f0f0120;
		public static final int ba_battery=0x7f0f0182;
		public static final int ba_status=0x7f0f018e;
		public static final int ba_time=0x7f0f0183;
		public static final int ba_tip=0x7f0f0181;
		public static final int back=0x7f0f01bb;
		public static final int background_name=0x7f0f0282;
		public static final int backup_header=0x7f0f01f4;
		public static final int banner=0x7f0f0252;
		public static final int banner_bk_lock=0x7f0f0083;
		public static final int base=0x7f0f00ce;
		public static final int baseLine=0x7f0f00f6;
		public static final int baseline=0x7f0f0094;
		public static final int baseline2=0x7f0f02b3;
		public static final int baseline_detail=0x7f0f0270;
		public static final int battery_frame=0x7f0f01f0;
		public static final int battery_health_tip=0x7f0f01d4;
		public static final int battery_health_tip_container=0x7f0f01d3;
		public static final int battery_level=0x7f0f01f1;
		public static final int battery_level_bg=0x7f0f01ef;
		public static final int battery_status=0x7f0f01d1;
		public static final int battery_status_view=0x7f0f0163;
		public static final int battery_view=0x7f0f02d3;
		public static final int bkup_contentid=0x7f0f01fb;
		public static final int main_ap = 2131690271;
		public static final int main_board_buddy = 2131690310;
		public static final int main_board_expired = 2131690307;
		public static final int main_board_initscan = 2131690305;
		public static final int main_board_one_click = 2131690309;
		public static final int main_board_renewal = 2131690308;
		public static final int main_board_risk = 2131690311;
		public static final int main_board_virus = 2131690306;
		public static final int main_default = 2131690279;
		public static final int main_flow_subscriptionQuery = 2131690589;
		public static final int main_footer_promotion = 2131690420;
		public static final int main_footer_quicktour = 2131690419;
		public static final int main_iot = 2131690274;
		public static final int main_lock = 2131690273;
		public static final int main_manageData = 2131690275;
		public static final int main_menu_about = 2131690298;
		public static final int main_menu_help = 2131690228;
		public static final int main_menu_open_source_licenses = 2131690296;
		public static final int main_menu_security_report = 2131690300;
		public static final int main_menu_settings = 2131690229;
		public static final int main_menu_tutorial = 2131690230;
		public static final int main_menu_uninstall = 2131690295;
		public static final int main_mmi = 2131690277;
		public static final int main_sa = 2131690276;
		public static final int main_screen = 2131690289;
		public static final int main_so = 2131690272;
		public static final int main_title_layout = 2131690074;
		public static final int main_view = 2131690514;
		public static final int main_vsm = 2131690270;
		public static final int mainview = 2131689932;
		public static final int map = 2131690243;
		public static final int master_panel = 2131690182;
		public static final int md_entry_backup = 2131689984;
		public static final int md_entry_restore = 2131689985;
		public static final int md_entry_wipe = 2131689986;
		public static final int md_menu_help = 2131690321;
		public static final int md_menu_settings = 2131690322;
		public static final int md_menu_tutorial = 2131690323;
		public static final int mem_applist = 2131690313;
		public static final int mem_applist_title = 2131690314;
		public static final int mem_clean = 2131690320;
		public static final int mem_clean_finish_summary = 2131690315;
		public static final int mem_header = 2131690316;
		public static final int mem_percent = 2131690416;
		public static final int mem_percent_tip = 2131690319;
		public static final int mem_status = 2131690318;
		public static final int mem_status_panel = 2131690317;
		public static final int memoryview = 2131689900;
		public static final int menu_about = 2131690299;
		public static final int menu_help = 2131689658;
		public static final int menu_notifications = 2131690902;
		public static final int menu_open_source_licenses = 2131690297;
		public static final int menu_security_report = 2131690301;
		public static final int menu_settings = 2131689765;
		public static final int menu_tutorial = 2131689660;
		public static final int menubar = 2131689474;
		public static final int menubarDecor = 2131689475;
		public static final int menubar_menugroup = 2131689476;
		public static final int message = 2131689669;
		public static final int min = 2131689869;
		public static final int min1 = 2131689866;
		public static final int min2 = 2131689867;
		public static final int minor_panel = 2131690186;
		public static final int mins = 2131689865;
		public static final int mm_title = 2131690337;
		public static final int mmcLayoutView = 2131690338;
		public static final int modeEditText = 2131690092;
		public static final int modeGroup = 2131689635;
		public static final int mode_entries_first = 2131690340;
		public static final int mode_entries_main = 2131690339;
		public static final int mode_entries_second = 2131690341;
		public static final int mode_entries_third = 2131690342;
		public static final int modenametext = 2131690090;
		public static final int monitor_app_list = 2131690123;
		public static final int monitor_header = 2131690121;
		public static final int monitor_header_detail = 2131690093;
		public static final int moreinfo = 2131689880;
		public static final int msgBanner = 2131689538;
		public static final int msg_panel = 2131689767;
		public static final int mugshot_details = 2131690344;
		public static final int multi_license_info_container = 2131690608;
		public static final int multi_pane_indicator = 2131690710;
		public static final int name = 2131689741;
		public static final int nameSubView = 2131689646;
		public static final int nameView = 2131689644;
		public static final int nametitle = 2131690484;
		public static final int negative = 2131689881;
		public static final int nested = 2131689504;
		public static final int next = 2131689679;
		public static final int no = 2131690435;
		public static final int noWifiText = 2131690347;
		public static final int no_network_msg = 2131690253;
		public static final int no_reminder = 2131690437;
		public static final int none = 2131689514;
		public static final int norated_help_content = 2131689796;
		public static final int norated_help_title = 2131689795;
		public static final int normal = 2131689516;
		public static final int normal_main_panel = 2131689898;
		public static final int normal_panel = 2131689776;
		public static final int notch = 2131689717;
		public static final int note = 2131689708;
		public static final int note_image = 2131689707;
		public static final int note_image_layout = 2131689706;
		public static final int noti_content = 2131690353;
		public static final int notification = 2131690063;
		public static final int notificationIcon = 2131690473;
		public static final int notificationText = 2131690474;
		public static final int notificationText2 = 2131690475;
		public static final int notification_item = 2131690350;
		public static final int notifications = 2131690356;
		public static final int notifications_container = 2131690354;
		public static final int notifications_header = 2131690355;
		public static final int notificationview = 2131689904;
		public static final int notifycount = 2131689911;
		public static final int numberPicker = 2131690130;
		public static final int numberSubView = 2131689651;
		public static final int op_mac = 2131690190;
		public static final int op_mobile = 2131690188;
		public static final int op_pc = 2131690189;
		public static final int operation_panel = 2131689879;
		public static final int optimizables = 2131690564;
		public static final int optimize_progress = 2131690579;
		public static final int optimize_result = 2131690562;
		public static final int optimizedDetails = 2131690560;
		public static final int outerParentManageSpaceLayout = 2131690005;
		public static final int outline_percentage = 2131689894;
		public static final int outline_shield = 2131689892;
		public static final int overlayLayer = 2131689580;
		public static final int padding01 = 2131689672;
		public static final int padding1 = 2131690100;
		public static final int padding12 = 2131689673;
		public static final int padding23 = 2131689675;
		public static final int padding34 = 2131689677;
		public static final int pageBlocked = 2131690069;
		public static final int pageBottom = 2131689621;
		public static final int pageHeader = 2131690044;
		public static final int pageImage = 2131690833;
		public static final int pageNotch = 2131689619;
		public static final int pageNotch_detail = 2131690095;
		public static final int pageStatus = 2131689605;
		public static final int pageSummary = 2131689622;
		public static final int pageSwitch = 2131690068;
		public static final int pageTitle = 2131689623;
		public static final int pageTitleParent = 2131690372;
		public static final int pageTop = 2131689618;
		public static final int pageTop_detail = 2131690094;
		public static final int pager = 2131689588;
		public static final int paginationView1 = 2131689589;
		public static final int paneEntries = 2131689477;
		public static final int paneMenus = 2131689478;
		public static final int pane_container = 2131689719;
		public static final int panel = 2131689905;
		public static final int panel_button = 2131689773;
		public static final int panel_button_container = 2131690501;
		public static final int panel_divider = 2131689908;
		public static final int parallel = 2131689505;
		public static final int parentPanel = 2131689662;
		public static final int password_protect = 2131689625;
		public static final int pb_cpu_progress = 2131690226;
		public static final int percentage = 2131689971;
		public static final int permission = 2131690563;
		public static final int permission_cancelBtn = 2131690381;
		public static final int permission_centerBtn = 2131690380;
		public static final int permission_desc = 2131690377;
		public static final int permission_guide = 2131690375;
		public static final int permission_guide_content_view = 2131690374;
		public static final int permission_summary = 2131690379;
		public static final int permission_title = 2131690376;
		public static final int permissions = 2131690378;
		public static final int phoneText = 2131690612;
		public static final int phone_number_consent = 2131689552;
		public static final int pin_format_error_text = 2131689570;
		public static final int pins_mismatch_error = 2131689573;
		public static final int pkg_name = 2131690667;
		public static final int place_holder = 2131689871;
		public static final int placeholder = 2131689884;
		public static final int plan_detail = 2131690101;
		public static final int plan_period = 2131690125;
		public static final int plan_spinner = 2131690124;
		public static final int plugin_reserved_1 = 2131689479;
		public static final int plugin_reserved_10 = 2131689480;
		public static final int plugin_reserved_11 = 2131689481;
		public static final int plugin_reserved_12 = 2131689482;
		public static final int plugin_reserved_13 = 2131689483;
		public static final int plugin_reserved_14 = 2131689484;
		public static final int plugin_reserved_15 = 2131689485;
		public static final int plugin_reserved_16 = 2131689486;
		public static final int plugin_reserved_17 = 2131689487;
		public static final int plugin_reserved_18 = 2131689488;
		public static final int plugin_reserved_19 = 2131689489;
		public static final int plugin_reserved_2 = 2131689490;
		public static final int plugin_reserved_20 = 2131689491;
		public static final int plugin_reserved_3 = 2131689492;
		public static final int plugin_reserved_4 = 2131689493;
		public static final int plugin_reserved_5 = 2131689494;
		public static final int plugin_reserved_6 = 2131689495;
		public static final int plugin_reserved_7 = 2131689496;
		public static final int plugin_reserved_8 = 2131689497;
		public static final int plugin_reserved_9 = 2131689498;
		public static final int pm_errorText = 2131690383;
		public static final int pm_exclamation = 2131690382;
		public static final int point_container = 2131690640;
		public static final int point_one = 2131690641;
		public static final int point_two = 2131690643;
		public static final int positive = 2131689882;
		public static final int postboard = 2131690303;
		public static final int preference_panel = 2131689769;
		public static final int preference_panel2 = 2131690866;
		public static final int preferences = 2131689499;
		public static final int premium_container = 2131690729;
		public static final int premium_label = 2131689784;
		public static final int price_info_container = 2131690616;
		public static final int price_list_item = 2131690728;
		public static final int primary1 = 2131690482;
		public static final int primary2 = 2131690483;
		public static final int privacy_control_pane_title = 2131689754;
		public static final int product_name = 2131689909;
		public static final int progress = 2131690491;
		public static final int progressContainer = 2131690245;
		public static final int progress_bar = 2131690404;
		public static final int progress_bg = 2131690412;
		public static final int progress_done = 2131690492;
		public static final int progress_free = 2131690414;
		public static final int progress_inner_bg = 2131690413;
		public static final int progress_layout = 2131690408;
		public static final int progress_summary = 2131690496;
		public static final int progress_title = 2131689779;
		public static final int progress_used = 2131690415;
		public static final int progress_view = 2131690799;
		public static final int progressing_view = 2131690513;
		public static final int promotion_image_view = 2131690418;
		public static final int prompt = 2131690160;
		public static final int protect_other_devices = 2131690610;
		public static final int qt_linearlayoutId_md = 2131690844;
		public static final int qt_linearlayoutId_more_device = 2131690845;
		public static final int qt_linearlayoutId_pf = 2131690846;
		public static final int qt_linearlayoutId_pr = 2131690847;
		public static final int qt_linearlayoutId_sa = 2131690848;
		public static final int qt_linearlayoutId_se = 2131690849;
		public static final int qt_linearlayoutId_we = 2131690841;
		public static final int quarantined_list = 2131690775;
		public static final int question1 = 2131690523;
		public static final int radioBtn = 2131690511;
		public static final int radioButton1 = 2131690428;
		public static final int radio_answer_security_questions = 2131690264;
		public static final int radio_buttom = 2131690796;
		public static final int radio_forgot_pin_options = 2131690261;
		public static final int radio_send_email = 2131690262;
		public static final int radio_send_sms = 2131690263;
		public static final int rate = 2131690441;
		public static final int recommendations = 2131690359;
		public static final int recommendations_container = 2131690357;
		public static final int recommendations_header = 2131690358;
		public static final int registrationUrlText = 2131690613;
		public static final int reject_survey_centerBtn = 2131690663;
		public static final int remain_time = 2131689873;
		public static final int remind = 2131690670;
		public static final int remind_layout = 2131690669;
		public static final int reminder = 2131689745;
		public static final int reminder_content = 2131690432;
		public static final int reminder_pane = 2131689759;
		public static final int remove = 2131689856;
		public static final int remove_container = 2131689897;
		public static final int reputation_ad_layout = 2131689703;
		public static final int reputation_ad_layout_content = 2131689705;
		public static final int reputation_desc_default = 2131689695;
		public static final int reputation_desc_details = 2131689702;
		public static final int reputation_desc_item = 2131689696;
		public static final int reputation_desc_title = 2131689701;
		public static final int reputation_descrpiton_layout = 2131689700;
		public static final int result = 2131690505;
		public static final int resultPane = 2131690784;
		public static final int right = 2131689896;
		public static final int rightBannerLayer = 2131689578;
		public static final int rightBtn = 2131690128;
		public static final int right_scan_progress = 2131689889;
		public static final int risk_container = 2131689716;
		public static final int risk_container_layout = 2131689715;
		public static final int risk_level = 2131689746;
		public static final int risk_level_desc = 2131690664;
		public static final int risk_level_image = 2131689831;
		public static final int risk_level_view = 2131689830;
		public static final int rl_app_icon = 2131690206;
		public static final int rl_gps = 2131690211;
		public static final int rl_nfc = 2131690216;
		public static final int root = 2131690248;
		public static final int row_1 = 2131690550;
		public static final int row_2 = 2131690554;
		public static final int sa_browser_toast_app_icon = 2131690444;
		public static final int sa_entry_web = 2131690446;
		public static final int sa_entry_wp = 2131690447;
		public static final int sa_indicator = 2131690452;
		public static final int sa_menu_help = 2131690448;
		public static final int sa_menu_settings = 2131690449;
		public static final int sa_menu_tutorial = 2131690450;
		public static final int sa_state = 2131690453;
		public static final int sa_state_pane = 2131690451;
		public static final int safeDialTitle = 2131689608;
		public static final int safedial_icon = 2131690655;
		public static final int safedial_table_row = 2131690654;
		public static final int safedial_text = 2131690656;
		public static final int satellite = 2131689517;
		public static final int sc_icon = 2131689928;
		public static final int scan = 2131689914;
		public static final int scanContentType = 2131690401;
		public static final int scanCount = 2131690405;
		public static final int scanDesc = 2131690402;
		public static final int scanPane = 2131690400;
		public static final int scanProgress = 2131690403;
		public static final int scan_app_count = 2131689788;
		public static final int scan_app_count_title = 2131689787;
		public static final int scan_app_name = 2131689786;
		public static final int scan_app_phase = 2131689785;
		public static final int scan_app_progress = 2131689780;
		public static final int scan_app_progress_bar = 2131689781;
		public static final int scan_progress = 2131689888;
		public static final int scan_setting_icon = 2131690652;
		public static final int scan_setting_text = 2131690653;
		public static final int scan_summary = 2131689783;
		public static final int scan_title = 2131689778;
		public static final int scanning_animation_view = 2131690508;
		public static final int scanning_container = 2131690490;
		public static final int scanning_panel = 2131689777;
		public static final int scanning_progress_bar = 2131690507;
		public static final int scanning_progress_bar_container = 2131690506;
		public static final int scanning_progress_text = 2131690509;
		public static final int scantime_table_row = 2131690649;
		public static final int scanview = 2131689899;
		public static final int screen_holder = 2131690631;
		public static final int screen_holder1 = 2131690639;
		public static final int screen_holder2 = 2131690642;
		public static final int screen_holder3 = 2131690644;
		public static final int scroll = 2131690164;
		public static final int scrollView = 2131690073;
		public static final int scroll_view = 2131689668;
		public static final int search_panel_divider = 2131689680;
		public static final int securityQuestionCancel = 2131689855;
		public static final int securityQuestionDescription = 2131690524;
		public static final int securityQuestionSubmit = 2131689854;
		public static final int security_alert = 2131689832;
		public static final int security_report_aa = 2131690526;
		public static final int security_report_entries = 2131690530;
		public static final int security_report_managedata = 2131690528;
		public static final int security_report_vsm = 2131690525;
		public static final int selectcheckbox = 2131690015;
		public static final int sensors_pannel = 2131689874;
		public static final int separator = 2131689590;
		public static final int set_data_limit = 2131690102;
		public static final int set_limit = 2131690132;
		public static final int setting_table_row = 2131690651;
		public static final int settings = 2131690366;
		public static final int settings_aa = 2131690534;
		public static final int settings_assistant = 2131690541;
		public static final int settings_backup = 2131690537;
		public static final int settings_csf = 2131690538;
		public static final int settings_day = 2131690137;
		public static final int settings_general = 2131690532;
		public static final int settings_link = 2131690156;
		public static final int settings_lock = 2131690536;
		public static final int settings_sa = 2131690540;
		public static final int settings_sd = 2131690539;
		public static final int settings_so = 2131690535;
		public static final int settings_thresHold = 2131690138;
		public static final int settings_unit = 2131690136;
		public static final int settings_vsm = 2131690533;
		public static final int settings_wearable = 2131690542;
		public static final int share_close = 2131690547;
		public static final int share_disable = 2131690559;
		public static final int share_later = 2131690558;
		public static final int share_panel = 2131690549;
		public static final int share_summary = 2131690546;
		public static final int share_title = 2131690545;
		public static final int shareitem1 = 2131690551;
		public static final int shareitem2 = 2131690552;
		public static final int shareitem3 = 2131690553;
		public static final int shareitem4 = 2131690555;
		public static final int shareitem5 = 2131690556;
		public static final int shareitem6 = 2131690557;
		public static final int shield = 2131689893;
		public static final int shield_click_area = 2131689927;
		public static final int size = 2131690486;
		public static final int sizetitle = 2131690485;
		public static final int slide_content = 2131689906;
		public static final int slide_view = 2131689929;
		public static final int slider = 2131689500;
		public static final int small_window_layout = 2131689887;
		public static final int so_entries = 2131690569;
		public static final int so_menu_help = 2131690570;
		public static final int so_menu_settings = 2131690571;
		public static final int so_menu_tutorial = 2131690572;
		public static final int sort_app_tip = 2131689681;
		public static final int sort_by_container = 2131690503;
		public static final int sp_header = 2131690529;
		public static final int space_free_rpb = 2131690495;
		public static final int space_holder = 2131689684;
		public static final int space_holder2 = 2131690430;
		public static final int space_holder_margin = 2131689686;
		public static final int space_indicator_container = 2131690502;
		public static final int spinner_country_list = 2131689649;
		public static final int spinner_panel = 2131690712;
		public static final int spinner_question_1 = 2131689848;
		public static final int spinner_question_2 = 2131689850;
		public static final int spinner_question_3 = 2131689852;
		public static final int spinner_sort_app = 2131689682;
		public static final int spinner_sort_app_container = 2131690504;
		public static final int spinner_sorttype_list = 2131690713;
		public static final int splash_flow_activate = 2131690590;
		public static final int splash_flow_analytics_initializer = 2131690582;
		public static final int splash_flow_campaign = 2131690594;
		public static final int splash_flow_check_eula = 2131690585;
		public static final int splash_flow_dc_upgrade = 2131690587;
		public static final int splash_flow_dynamicBranding = 2131690583;
		public static final int splash_flow_legal = 2131690584;
		public static final int splash_flow_message_functionability = 2131690581;
		public static final int splash_flow_pin = 2131690592;
		public static final int splash_flow_subKey = 2131690591;
		public static final int splash_flow_sync = 2131690580;
		public static final int splash_flow_upgrade = 2131690586;
		public static final int splash_flow_wear = 2131690588;
		public static final int splash_flow_welcome = 2131690593;
		public static final int splash_flow_whatsnew = 2131690595;
		public static final int status = 2131690407;
		public static final int statusBaseline = 2131690603;
		public static final int statusIndicator = 2131690602;
		public static final int statusPane = 2131690645;
		public static final int statusText = 2131690604;
		public static final int status_bar = 2131689925;
		public static final int status_icon = 2131690574;
		public static final int status_pic = 2131689604;
		public static final int status_text = 2131690575;
		public static final int stop_alarm = 2131690598;
		public static final int stop_button = 2131690600;
		public static final int storage_tab_indicator = 2131690493;
		public static final int storage_view_pager = 2131690494;
		public static final int storageview = 2131689901;
		public static final int subLabel = 2131690288;
		public static final int subPane = 2131689501;
		public static final int subText = 2131690843;
		public static final int sub_query_edit1 = 2131690601;
		public static final int subscriptions_group = 2131690232;
		public static final int subview_up = 2131689934;
		public static final int successMsg = 2131689950;
		public static final int summary = 2131689744;
		public static final int summary1 = 2131690183;
		public static final int summary2 = 2131690184;
		public static final int summaryPane = 2131690162;
		public static final int summaryText = 2131690879;
		public static final int titleDivider = 2131690875;
		public static final int summary_cancel_button = 2131690410;
		public static final int summary_layout = 2131690409;
		public static final int survey_content_view = 2131690657;
		public static final int survey_desc = 2131690660;
		public static final int survey_guide = 2131690658;
		public static final int survey_img = 2131690661;
		public static final int survey_title = 2131690659;
		public static final int suspend = 2131690352;
		public static final int sv_container = 2131690134;
		public static final int switchBlockAll = 2131690070;
		public static final int switch_label = 2131690434;
		public static final int switcher = 2131689891;
		public static final int system_app_help_container = 2131689792;
		public static final int tab_all_app = 2131689737;
		public static final int tab_locked_apps = 2131689813;
		public static final int tab_risky_app = 2131689736;
		public static final int tab_unlocked_apps = 2131689814;
		public static final int tabs_fragment = 2131689771;
		public static final int taskFragment = 2131690597;
		public static final int terrain = 2131689518;
		public static final int text = 2131690445;
		public static final int textView1 = 2131689597;
		public static final int textview_feature_sub = 2131690863;
		public static final int textview_feature_title = 2131690862;
		public static final int threat_desc = 2131689833;
		public static final int threat_desc_layout = 2131689839;
		public static final int threat_status_icon = 2131690647;
		public static final int threat_status_text = 2131690648;
		public static final int threat_summary = 2131690061;
		public static final int threat_table_row = 2131690646;
		public static final int tip_summary = 2131690548;
		public static final int title = 2131689743;
		public static final int titlePane = 2131689742;
		public static final int title_addmanually = 2131690147;
		public static final int title_bar = 2131690429;
		public static final int title_click_area = 2131689926;
		public static final int title_desc = 2131689837;
		public static final int title_divider = 2131689667;
		public static final int title_fromcontacts = 2131689654;
		public static final int title_icon = 2131689834;
		public static final int title_main = 2131690626;
		public final static int title_name= 0x7f0f016c;
		public final static int title_pane= 0x7f0f0430;
		public final static int title_panel= 0x7f0f00bf;
		public final static int title_sub= 0x7f0f048e;
		public final static int title_template= 0x7f0f00c0;
		public final static int title_text= 0x7f0f016b;
		public final static int title_time= 0x7f0f037c;
		public final static int titleframe= 0x7f0f040e;
		public final static int titlepane= 0x7f0f03ee;
		public final static int titletext= 0x7f0f026b;
		public final static int toast_internal_layout= 0x7f0f03cb;
		public final static int toast_layout_root= 0x7f0f03ca;
		public final static int toast_text= 0x7f0f04b0;
		public final static int toggle= 0x7f0f01b3;
		public final static int topBannerLayer= 0x7f0f0067;
		public final static int topmostLayer= 0x7f0f006d;
		public final static int total_diagram= 0x7f0f028a;
		public final static int totalsize= 0x7f0f03ef;
		public final static int trust_by_mcafee_app_help_container= 0x7f0f0141;
		public final static int trust_by_mcafee_app_help_divider= 0x7f0f0142;
		public final static int trusted_app_list_app_icon= 0x7f0f0542;
		public final static int trusted_app_list_delete_icon= 0x7f0f0545;
		public final static int trusted_app_list_item_appname= 0x7f0f0543;
		public final static int trusted_app_list_item_pkgname= 0x7f0f0544;
		public final static int trusted_list= 0x7f0f0518;
		public final static int tutorial_aa= 0x7f0f04b4;
		public final static int tutorial_backup= 0x7f0f04b8;
		public final static int tutorial_bottom= 0x7f0f04bb;
		public final static int tutorial_csf= 0x7f0f04ba;
		public final static int tutorial_entries= 0x7f0f04bc;
		public final static int tutorial_iot= 0x7f0f04b6;
		public final static int tutorial_md= 0x7f0f04b9;
		public final static int tutorial_performance= 0x7f0f04b5;
		public final static int tutorial_sa= 0x7f0f04b7;
		public final static int tutorial_vsm= 0x7f0f04b3;
		public final static int tvName= 0x7f0f02fe;
		public final static int tvUploadMediaProgress= 0x7f0f04e4;
		public final static int tv_battery_consum_hint= 0x7f0f0399;
		public final static int tv_battery_consum_level= 0x7f0f0396;
		public final static int tv_battery_consum_value= 0x7f0f039a;
		public final static int tv_battery_consumlevel_hint= 0x7f0f0395;
		public final static int tv_cpu_consum_hint= 0x7f0f039c;
		public final static int tv_cpu_consum_value= 0x7f0f039d;
		public final static int tv_extend_time= 0x7f0f02f3;
		public final static int tv_hint_text= 0x7f0f02d8;
		public final static int tv_home_change_mode= 0x7f0f0073;
		public final static int tv_home_heading= 0x7f0f0072;
		public final static int tv_no_app_hint= 0x7f0f02d9;
		public final static int tv_no_optimize_hint= 0x7f0f02e2;
		public final static int tv_popup_extend_time= 0x7f0f0393;
		public final static int tv_title= 0x7f0f04b1;
		public final static int tv_toast_test= 0x7f0f0304;
		public final static int twoPaneIndicator= 0x7f0f001e;
		public final static int txtDeviceAdminDesc= 0x7f0f021c;
		public final static int txtView_change_mode= 0x7f0f0098;
		public final static int txt_optimize= 0x7f0f0452;
		public final static int txt_vibrate= 0x7f0f0550;
		public final static int txv_battery_need_to_charge= 0x7f0f01ea;
		public final static int txv_battery_optimal= 0x7f0f01e9;
		public final static int txv_battery_time= 0x7f0f01ec;
		public final static int txv_battery_time_desc= 0x7f0f01ed;
		public final static int txv_hog_app_ext_time= 0x7f0f01d6;
		public final static int txv_hog_app_ext_time_desc= 0x7f0f01d5;
		public final static int type= 0x7f0f03a6;
		public final static int typeText= 0x7f0f046d;
		public final static int uninstallCancelBtn= 0x7f0f04bd;
		public final static int uninstallOKBtn= 0x7f0f04be;
		public final static int uninstallProtectionViewLayout= 0x7f0f0414;
		public final static int unit= 0x7f0f0291;
		public final static int unlimited_free_point= 0x7f0f0477;
		public final static int unlimited_free_point_heading= 0x7f0f0476;
		public final static int untrusted_list_fragment= 0x7f0f012c;
		public final static int upActivate= 0x7f0f04d2;
		public final static int upCancel= 0x7f0f04d1;
		public final static int upDesc_step_3_1= 0x7f0f04cd;
		public final static int upDesc_step_3_2= 0x7f0f04ce;
		public final static int upDesc_step_3_3= 0x7f0f04cf;
		public final static int upDesc_step_3_4= 0x7f0f04d0;
		public final static int upDescription_step_1= 0x7f0f04ca;
		public final static int upDescription_step_2= 0x7f0f04cb;
		public final static int upDescription_step_3= 0x7f0f04cc;
		public final static int upTitle= 0x7f0f04c8;
		public final static int updateDesc= 0x7f0f04fa;
		public final static int updateNow= 0x7f0f047c;
		public final static int updateNowPane= 0x7f0f047b;
		public final static int updatePane= 0x7f0f04f9;
		public final static int updateProgress= 0x7f0f04fb;
		public final static int uplink_name= 0x7f0f027c;
		public final static int uploadBtnPadding= 0x7f0f04de;
		public final static int uploadMediaCheckbox= 0x7f0f04e5;
		public final static int upload_header= 0x7f0f04d7;
		public final static int upload_progress= 0x7f0f04e3;
		public final static int upload_progress_panel= 0x7f0f04e1;
		public final static int upload_progress_view= 0x7f0f04e2;
		public final static int uploadbottom= 0x7f0f04da;
		public final static int uploadbuttons= 0x7f0f04dc;
		public final static int uploadlist= 0x7f0f04e0;
		public final static int urlMarketCampaign= 0x7f0f0329;
		public final static int url_desc= 0x7f0f0175;
		public final static int url_desc_layout= 0x7f0f0174;
		public final static int url_layout= 0x7f0f0172;
		public final static int url_title= 0x7f0f0173;
		public final static int used_content= 0x7f0f0295;
		public final static int used_title= 0x7f0f0293;
		public final static int userTipButtonLayout= 0x7f0f0417;
		public final static int userTipDescription= 0x7f0f0416;
		public final static int userTipLater= 0x7f0f0418;
		public final static int userTipNeverRemind= 0x7f0f041a;
		public final static int userTipSetNow= 0x7f0f0419;
		public final static int userTipTitleText= 0x7f0f0415;
		public final static int user_feedback_general_reason_other= 0x7f0f04c5;
		public final static int vertical= 0x7f0f0023;
		public final static int view_divid= 0x7f0f02dd;
		public final static int view_padding_center= 0x7f0f01d2;
		public final static int view_padding_top_1= 0x7f0f01d0;
		public final static int view_padding_top_2= 0x7f0f01da;
		public final static int vsm_dash_board= 0x7f0f051a;
		public final static int vsm_details= 0x7f0f0086;
		public final static int vsm_details_issues= 0x7f0f0171;
		public final static int vsm_details_issues_prefix= 0x7f0f0170;
		public final static int vsm_icon= 0x7f0f0080;
		public final static int vsm_initialscan_full= 0x7f0f0510;
		public final static int vsm_initialscan_quick= 0x7f0f0511;
		public final static int vsm_main_entries= 0x7f0f051b;
		public final static int vsm_menu_help= 0x7f0f051c;
		public final static int vsm_menu_log= 0x7f0f051f;
		public final static int vsm_menu_settings= 0x7f0f051d;
		public final static int vsm_menu_tutorial= 0x7f0f051e;
		public final static int vsm_ods_summary_deleted_row= 0x7f0f0524;
		public final static int vsm_per_status= 0x7f0f03ab;
		public final static int vsm_scan_now= 0x7f0f0515;
		public final static int vsm_scan_profile_custom= 0x7f0f053e;
		public final static int vsm_scan_profile_full= 0x7f0f053c;
		public final static int vsm_scan_profile_quick= 0x7f0f053d;
		public final static int vsm_summary= 0x7f0f0082;
		public final static int vsm_title= 0x7f0f0081;
		public final static int vsm_update= 0x7f0f0516;
		public final static int wallpaper= 0x7f0f006f;
		public final static int warning= 0x7f0f04b2;
		public final static int wear_entry= 0x7f0f054b;
		public final static int wear_menu_help= 0x7f0f054c;
		public final static int wear_menu_settings= 0x7f0f054d;
		public final static int wear_menu_tutorial= 0x7f0f054e;
		public final static int web_view= 0x7f0f03b1;
		public final static int webview= 0x7f0f0207;
		public final static int wel_container= 0x7f0f056a;
		public final static int welcome_CancelButton= 0x7f0f0556;
		public final static int welcome_MenuProgressBar= 0x7f0f0555;
		public final static int welcome_MenuRightIcon= 0x7f0f0558;
		public final static int welcome_icon= 0x7f0f0553;
		public final static int welcome_label= 0x7f0f0554;
		public final static int welcome_subLabel= 0x7f0f0557;
		public final static int wifiId= 0x7f0f036a;
		public final static int wifi_indicator= 0x7f0f03d7;
		public final static int wifi_state= 0x7f0f03d8;
		public final static int wifi_state_pane= 0x7f0f03d6;
		public final static int wipe_footer= 0x7f0f0579;
		public final static int wipe_header= 0x7f0f0578;
		public final static int wipecheckbox= 0x7f0f0577;
		public final static int wipeimage= 0x7f0f0575;
		public final static int wipetxt= 0x7f0f0576;
		public final static int ws_call_panel= 0x7f0f0310;
		public final static int ws_close= 0x7f0f00a5;
		public final static int ws_emergency_call= 0x7f0f0312;
		public final static int ws_eula_negative_btn= 0x7f0f057e;
		public final static int ws_eula_positive_btn= 0x7f0f057d;
		public final static int ws_eula_text= 0x7f0f057c;
		public final static int ws_eula_title= 0x7f0f057a;
		public final static int ws_google_subscriptions_title= 0x7f0f02f7;
		public final static int ws_hangup_emergency_call= 0x7f0f0311;
		public final static int ws_list= 0x7f0f02c4;
		public final static int ws_locate_header_id1= 0x7f0f0588;
		public final static int ws_locate_manage= 0x7f0f0587;
		public final static int ws_locate_step_1_id= 0x7f0f0589;
		public final static int ws_locate_step_2_id= 0x7f0f058a;
		public final static int ws_locate_step_3_id= 0x7f0f058b;
		public final static int ws_locate_step_4_id= 0x7f0f058c;
		public final static int ws_locate_step_5_id= 0x7f0f058d;
		public final static int ws_locate_tm_header_1_id= 0x7f0f058f;
		public final static int ws_locate_tm_step_1_id= 0x7f0f0590;
		public final static int ws_locate_tm_step_2_id= 0x7f0f0591;
		public final static int ws_locate_track_section_id= 0x7f0f058e;
		public final static int ws_lock_error= 0x7f0f030a;
		public final static int ws_lock_error_msg= 0x7f0f030b;
		public final static int ws_menu_help= 0x7f0f0592;
		public final static int ws_menu_settings= 0x7f0f0593;
		public final static int ws_menu_tutorial= 0x7f0f0594;
		public final static int ws_negative_btn= 0x7f0f0584;
		public final static int ws_positive_btn= 0x7f0f0583;
		public final static int ws_remember_choice= 0x7f0f0379;
		public final static int ws_text= 0x7f0f00a6;
		public final static int ws_text_1= 0x7f0f025c;
		public final static int ws_text_2= 0x7f0f025e;
		public final static int ws_title= 0x7f0f0039;
		public final static int ws_title_1= 0x7f0f025b;
		public final static int ws_title_2= 0x7f0f025d;
		public final static int ws_user_feedback= 0x7f0f04c6;
		public final static int ws_user_feedback_never_btn= 0x7f0f014e;
		public final static int ws_user_feedback_reason1= 0x7f0f04bf;
		public final static int ws_user_feedback_reason2= 0x7f0f04c0;
		public final static int ws_user_feedback_reason3= 0x7f0f04c1;
		public final static int ws_user_feedback_reason4= 0x7f0f04c2;
		public final static int ws_user_feedback_reason5= 0x7f0f04c3;
		public final static int ws_user_feedback_reason6= 0x7f0f04c4;
		public final static int ws_user_feedback_send_btn= 0x7f0f04c7;
		public final static int ws_welcome_close= 0x7f0f056c;
		public final static int ws_welcome_text= 0x7f0f056b;
		public final static int yes= 0x7f0f03c4;
	}
	public static final class drawable {
		public final static int accessibility_icon_applock= 0x7f020000;
		public final static int accessibility_icon_general= 0x7f020001;
		public final static int accessibility_icon_profile= 0x7f020002;
		public final static int accessibility_icon_widget= 0x7f020003;
		public final static int accessibility_notification= 0x7f020004;
		public final static int action_bar_app_icon= 0x7f020005;
		public final static int action_bar_app_icon_white= 0x7f020006;
		public final static int action_bar_watch_icon= 0x7f020007;
		public final static int activation_bg= 0x7f020008;
		public final static int addbuddy_plus= 0x7f020009;
		public final static int ap_bg_notch= 0x7f02000a;
		public final static int ap_bg_notch_high= 0x7f02000b;
		public final static int ap_bg_notch_medium= 0x7f02000c;
		public final static int ap_bg_notch_safe= 0x7f02000d;
		public final static int ap_bg_notch_unknown= 0x7f02000e;
		public final static int ap_entry_device_control= 0x7f02000f;
		public final static int ap_entry_device_control_disabled= 0x7f020010;
		public final static int ap_entry_icon= 0x7f020011;
		public final static int ap_entry_icon_disabled= 0x7f020012;
		public final static int ap_entry_lock_app= 0x7f020013;
		public final static int ap_entry_lock_app_disabled= 0x7f020014;
		public final static int ap_entry_reminder_icon= 0x7f020015;
		public final static int ap_entry_reminder_icon_disabled= 0x7f020016;
		public final static int ap_group_account= 0x7f020017;
		public final static int ap_group_account_gray= 0x7f020018;
		public final static int ap_group_account_orange= 0x7f020019;
		public final static int ap_group_apps= 0x7f02001a;
		public final static int ap_group_apps_gray= 0x7f02001b;
		public final static int ap_group_apps_orange= 0x7f02001c;
		public final static int ap_group_audio= 0x7f02001d;
		public final static int ap_group_audio_gray= 0x7f02001e;
		public final static int ap_group_audio_orange= 0x7f02001f;
		public final static int ap_group_bookmarks= 0x7f020020;
		public final static int ap_group_bookmarks_gray= 0x7f020021;
		public final static int ap_group_bookmarks_orange= 0x7f020022;
		public final static int ap_group_calendar= 0x7f020023;
		public final static int ap_group_calendar_gray= 0x7f020024;
		public final static int ap_group_calendar_orange= 0x7f020025;
		public final static int ap_group_contacts= 0x7f020026;
		public final static int ap_group_contacts_gray= 0x7f020027;
		public final static int ap_group_contacts_orange= 0x7f020028;
		public final static int ap_group_device= 0x7f020029;
		public final static int ap_group_device_gray= 0x7f02002a;
		public final static int ap_group_device_orange= 0x7f02002b;
		public final static int ap_group_location= 0x7f02002c;
		public final static int ap_group_location_gray= 0x7f02002d;
		public final static int ap_group_location_orange= 0x7f02002e;
		public final static int ap_group_messaging= 0x7f02002f;
		public final static int ap_group_messaging_gray= 0x7f020030;
		public final static int ap_group_messaging_orange= 0x7f020031;
		public final static int ap_group_storage= 0x7f020032;
		public final static int ap_group_storage_gray= 0x7f020033;
		public final static int ap_group_storage_orange= 0x7f020034;
		public final static int ap_ic_menu_details= 0x7f020035;
		public final static int ap_ic_menu_rescan= 0x7f020036;
		public final static int ap_ic_search= 0x7f020037;
		public final static int ap_notch_icon_medium= 0x7f020038;
		public final static int ap_notch_icon_risk= 0x7f020039;
		public final static int ap_notch_icon_safe= 0x7f02003a;
		public final static int ap_notch_icon_unknown= 0x7f02003b;
		public final static int app_banner= 0x7f02003c;
		public final static int app_banner_on_dark= 0x7f02003d;
		public final static int app_shield= 0x7f02003e;
		public final static int application_background= 0x7f02003f;
		public final static int application_background_static= 0x7f020040;
		public final static int appprofile= 0x7f020041;
		public final static int appprofile_disabled= 0x7f020042;
		public final static int assistant_anmi_cleanmem= 0x7f020043;
		public final static int assistant_bg_floating_icon_drag= 0x7f020044;
		public final static int assistant_bg_floating_icon_left= 0x7f020045;
		public final static int assistant_bg_floating_icon_right= 0x7f020046;
		public final static int assistant_bg_floating_progress_circle_left= 0x7f020047;
		public final static int assistant_bg_floating_progress_circle_right= 0x7f020048;
		public final static int assistant_bg_in_app_notification= 0x7f020049;
		public final static int assistant_bg_pop_window= 0x7f02004a;
		public final static int assistant_bg_progress_circle= 0x7f02004b;
		public final static int assistant_bg_status_bar_left= 0x7f02004c;
		public final static int assistant_bg_status_bar_right= 0x7f02004d;
		public final static int assistant_bg_trash= 0x7f02004e;
		public final static int assistant_bg_trash_active= 0x7f02004f;
		public final static int assistant_checkup= 0x7f020050;
		public final static int assistant_floating_progress_left= 0x7f020051;
		public final static int assistant_floating_progress_right= 0x7f020052;
		public final static int assistant_hogapps= 0x7f020053;
		public final static int assistant_ic_notifications= 0x7f020054;
		public final static int assistant_ic_remove= 0x7f020055;
		public final static int assistant_in_app_notification= 0x7f020056;
		public final static int assistant_n1= 0x7f020057;
		public final static int assistant_n2= 0x7f020058;
		public final static int assistant_n3= 0x7f020059;
		public final static int assistant_n4= 0x7f02005a;
		public final static int assistant_n5= 0x7f02005b;
		public final static int assistant_n6= 0x7f02005c;
		public final static int assistant_n7= 0x7f02005d;
		public final static int assistant_n8= 0x7f02005e;
		public final static int assistant_n9= 0x7f02005f;
		public final static int assistant_protectmore= 0x7f020060;
		public final static int assistant_share= 0x7f020061;
		public final static int assistant_shield_drag_info= 0x7f020062;
		public final static int assistant_shield_drag_reminder= 0x7f020063;
		public final static int assistant_shield_drag_risk= 0x7f020064;
		public final static int assistant_shield_drag_safe= 0x7f020065;
		public final static int assistant_shield_info_left= 0x7f020066;
		public final static int assistant_shield_info_right= 0x7f020067;
		public final static int assistant_shield_reminder_blank_left= 0x7f020068;
		public final static int assistant_shield_reminder_blank_right= 0x7f020069;
		public final static int assistant_shield_reminder_left= 0x7f02006a;
		public final static int assistant_shield_reminder_right= 0x7f02006b;
		public final static int assistant_shield_risk_blank_left= 0x7f02006c;
		public final static int assistant_shield_risk_blank_right= 0x7f02006d;
		public final static int assistant_shield_risk_left= 0x7f02006e;
		public final static int assistant_shield_risk_right= 0x7f02006f;
		public final static int assistant_shield_safe_blank_left= 0x7f020070;
		public final static int assistant_shield_safe_blank_right= 0x7f020071;
		public final static int assistant_shield_safe_left= 0x7f020072;
		public final static int assistant_shield_safe_right= 0x7f020073;
		public final static int assistant_trash_active= 0x7f020074;
		public final static int assistant_trash_normal= 0x7f020075;
		public final static int assistant_white_checkup_left= 0x7f020076;
		public final static int assistant_white_checkup_right= 0x7f020077;
		public final static int assistant_white_outline= 0x7f020078;
		public final static int assistant_white_shield= 0x7f020079;
		public final static int ba_entry_icon= 0x7f02007a;
		public final static int ba_entry_icon_disabled= 0x7f02007b;
		public final static int battery_charging= 0x7f02007c;
		public final static int battery_frame= 0x7f02007d;
		public final static int battery_full= 0x7f02007e;
		public final static int battery_level= 0x7f02007f;
		public final static int battery_low= 0x7f020080;
		public final static int battery_low_charge= 0x7f020081;
		public final static int battery_not_full= 0x7f020082;
		public final static int batteryoptimizer= 0x7f020083;
		public final static int batteryoptimizer_charging= 0x7f020084;
		public final static int bell_animation= 0x7f020085;
		public final static int bg_accessibility_rounded_shape= 0x7f020086;
		public final static int bg_actionbar_item= 0x7f020087;
		public final static int bg_banner= 0x7f020088;
		public final static int bg_banner_info= 0x7f020089;
		public final static int bg_banner_reminder= 0x7f02008a;
		public final static int bg_banner_risk= 0x7f02008b;
		public final static int bg_banner_safe= 0x7f02008c;
		public final static int bg_banner_upsell= 0x7f02008d;
		public final static int bg_black_toast= 0x7f02008e;
		public final static int bg_button_gray= 0x7f02008f;
		public final static int bg_button_primary= 0x7f020090;
		public final static int bg_button_secondary= 0x7f020091;
		public final static int bg_dialog_button= 0x7f020092;
		public final static int bg_disabled_button_primary= 0x7f020093;
		public final static int bg_entry= 0x7f020094;
		public final static int bg_entry_first= 0x7f020095;
		public final static int bg_entry_first_normal= 0x7f020096;
		public final static int bg_entry_first_pressed= 0x7f020097;
		public final static int bg_entry_last= 0x7f020098;
		public final static int bg_entry_last_nc= 0x7f020099;
		public final static int bg_entry_last_normal= 0x7f02009a;
		public final static int bg_entry_last_pressed= 0x7f02009b;
		public final static int bg_entry_mid= 0x7f02009c;
		public final static int bg_entry_mid_normal= 0x7f02009d;
		public final static int bg_entry_mid_pressed= 0x7f02009e;
		public final static int bg_entry_nc= 0x7f02009f;
		public final static int bg_entry_reminder= 0x7f0200a0;
		public final static int bg_entry_reminder_first= 0x7f0200a1;
		public final static int bg_entry_reminder_first_normal= 0x7f0200a2;
		public final static int bg_entry_reminder_first_pressed= 0x7f0200a3;
		public final static int bg_entry_reminder_last= 0x7f0200a4;
		public final static int bg_entry_reminder_last_normal= 0x7f0200a5;
		public final static int bg_entry_reminder_last_pressed= 0x7f0200a6;
		public final static int bg_entry_reminder_mid= 0x7f0200a7;
		public final static int bg_entry_reminder_mid_normal= 0x7f0200a8;
		public final static int bg_entry_reminder_mid_pressed= 0x7f0200a9;
		public final static int bg_entry_reminder_single= 0x7f0200aa;
		public final static int bg_entry_reminder_single_normal= 0x7f0200ab;
		public final static int bg_entry_reminder_single_pressed= 0x7f0200ac;
		public final static int bg_entry_single= 0x7f0200ad;
		public final static int bg_entry_single_nc= 0x7f0200ae;
		public final static int bg_entry_single_normal= 0x7f0200af;
		public final static int bg_entry_single_pressed= 0x7f0200b0;
		public final static int bg_feature= 0x7f0200b1;
		public final static int bg_feature_disabled= 0x7f0200b2;
		public final static int bg_feature_disabled_plain= 0x7f0200b3;
		public final static int bg_feature_none_plain= 0x7f0200b4;
		public final static int bg_feature_normal= 0x7f0200b5;
		public final static int bg_feature_plain= 0x7f0200b6;
		public final static int bg_feature_plain_normal= 0x7f0200b7;
		public final static int bg_feature_plain_pressed= 0x7f0200b8;
		public final static int bg_feature_pressed= 0x7f0200b9;
		public final static int bg_feature_reminder= 0x7f0200ba;
		public final static int bg_feature_risk= 0x7f0200bb;
		public final static int bg_feature_safe= 0x7f0200bc;
		public final static int bg_feature_shadow_normal= 0x7f0200bd;
		public final static int bg_feature_shadow_pressed= 0x7f0200be;
		public final static int bg_focusable_view= 0x7f0200bf;
		public final static int bg_focusable_view2= 0x7f0200c0;
		public final static int bg_grid_cell= 0x7f0200c1;
		public final static int bg_helper= 0x7f0200c2;
		public final static int bg_hogapps_button= 0x7f0200c3;
		public final static int bg_label_disabled_normal= 0x7f0200c4;
		public final static int bg_label_disabled_pressed= 0x7f0200c5;
		public final static int bg_label_none_normal= 0x7f0200c6;
		public final static int bg_label_none_pressed= 0x7f0200c7;
		public final static int bg_label_reminder_normal= 0x7f0200c8;
		public final static int bg_label_reminder_pressed= 0x7f0200c9;
		public final static int bg_label_risk_normal= 0x7f0200ca;
		public final static int bg_label_risk_pressed= 0x7f0200cb;
		public final static int bg_label_safe_normal= 0x7f0200cc;
		public final static int bg_label_safe_pressed= 0x7f0200cd;
		public final static int bg_level_green= 0x7f0200ce;
		public final static int bg_level_orange= 0x7f0200cf;
		public final static int bg_level_red= 0x7f0200d0;
		public final static int bg_mainpane= 0x7f0200d1;
		public final static int bg_mainpane_entry= 0x7f0200d2;
		public final static int bg_mainpane_entry_normal= 0x7f0200d3;
		public final static int bg_mainpane_entry_pressed= 0x7f0200d4;
		public static final int bg_mainpane_entry_selected_normal=0x7f0200d5;
		public static final int bg_mainpane_entry_selected_pressed=0x7f0200d6;
		public static final int bg_menubar_bottomalign=0x7f0200d7;
		public static final int bg_menubar_item=0x7f0200d8;
		public static final int bg_menubar_leftalign=0x7f0200d9;
		public static final int bg_menubar_rightalign=0x7f0200da;
		public static final int bg_menubar_topalign=0x7f0200db;
		public static final int bg_none=0x7f0200dc;
		public static final int bg_notch=0x7f0200dd;
		public static final int bg_notch_disabled=0x7f0200de;
		public static final int bg_notch_disabled_normal=0x7f0200df;
		public static final int bg_notch_disabled_pressed=0x7f0200e0;
		public static final int bg_notch_reminder          =0x7f0200e5;
		public static final int bg_notch_none   =0x7f0200e1;
		public static final int bg_notch_none_normal        =0x7f0200e2;
		public static final int bg_notch_none_pressed       =0x7f0200e3;
		public static final int bg_notch_plain  =0x7f0200e4;
		public static final int bg_notch_reminder_normal        =0x7f0200e6;
		public static final int bg_notch_reminder_pressed       =0x7f0200e7;
		public static final int bg_notch_risk=0x7f0200e8;
		public static final int bg_notch_risk_normal    =0x7f0200e9;
		public static final int bg_notch_risk_pressed   =0x7f0200ea;
		public static final int bg_notch_safe   =0x7f0200eb;
		public static final int bg_notch_safe_normal        =0x7f0200ec;
		public static final int bg_notch_safe_pressed       =0x7f0200ed;
		public static final int bg_notification_entry=0x7f0200ee;
		public static final int bg_notification_entry_normal    =0x7f0200ef;
		public static final int bg_notification_entry_pressed   =0x7f0200f0;
		public static final int bg_page=0x7f0200f1;
		public static final int bg_page_bottom  =0x7f0200f2;
		public static final int bg_page_notch   =0x7f0200f3;
		public static final int bg_page_notch_multi_pane        =0x7f0200f4;
		public static final int bg_page_notch_single_pane       =0x7f0200f5;
		public static final int bg_page_top     =0x7f0200f6;
		public static final int bg_preference_category=0x7f0200f7;
		public static final int bg_premium_label=0x7f0200f8;
		public static final int bg_recovery     =0x7f0200f9;
		public static final int bg_reminder_title=0x7f0200fa;
		public static final int bg_rounded_shape        =0x7f0200fb;
		public static final int bg_screen	=0x7f0200fc;
		public static final int bg_screen_grain	        =0x7f0200fd;
		public static final int bg_settings	=0x7f0200fe;
		public static final int bg_shadow	=0x7f0200ff;
		public static final int bg_slider	=0x7f020100;
		public static final int bg_splash_screen        =0x7f020101;
		public static final int bg_tab_indicator        =0x7f020102;
		public static final int bg_tab_indicator_selected_holo          =0x7f020103;
		public static final int bg_tab_indicator_selected_pressed_holo  =0x7f020104;
		public static final int bg_tab_indicator_unselected_holo        =0x7f020105;
		public static final int bg_tab_indicator_unselected_pressed_holo=0x7f020106;
		public static final int bg_toast	        =0x7f020107;
		public static final int bg_welcome_screen       =0x7f020108;
		public static final int big_icon_device_bluetooth_off           =0x7f020109;
		public static final int big_icon_device_bluetooth_on            =0x7f02010a;
		public static final int big_icon_device_brightness_auto         =0x7f02010b;
		public static final int big_icon_device_brightness_high         =0x7f02010c;
		public static final int big_icon_device_brightness_low          =0x7f02010d;
		public static final int big_icon_device_brightness_middle       =0x7f02010e;
		public static final int big_icon_device_data_off                =0x7f02010f;
		public static final int big_icon_device_data_on =0x7f020110;
		public static final int big_icon_device_fly_off =0x7f020111;
		public static final int big_icon_device_fly_on  =0x7f020112;
		public static final int big_icon_device_gps_off =0x7f020113;
		public static final int big_icon_device_gps_on  =0x7f020114;
		public static final int big_icon_device_lock_15 =0x7f020115;
		public static final int big_icon_device_lock_30 =0x7f020116;
		public static final int big_icon_device_lock_60 =0x7f020117;
		public static final int big_icon_device_nfc_off =0x7f020118;
		public static final int big_icon_device_nfc_on  =0x7f020119;
		public static final int big_icon_device_rotate_off      =0x7f02011a;
		public static final int big_icon_device_rotate_on       =0x7f02011b;
		public static final int big_icon_device_sync_off        =0x7f02011c;
		public static final int big_icon_device_sync_on =0x7f02011d;
		public static final int big_icon_device_vibrate_off     =0x7f02011e;
		public static final int big_icon_device_vibrate_on      =0x7f02011f;
		public static final int big_icon_device_volume_middle   =0x7f020120;
		public static final int big_icon_device_volume_off      =0x7f020121;
		public static final int big_icon_device_volume_on       =0x7f020122;
		public static final int big_icon_device_wifi_off        =0x7f020123;
		public static final int big_icon_device_wifi_on =0x7f020124;
		public static final int border_red=0x7f020125;
		public static final int bottom_left_corner      =0x7f020126;
		public static final int bottom_right_corner     =0x7f020127;
		public static final int btn_check=0x7f020128;
		public static final int btn_checked_disabled    =0x7f020129;
		public static final int btn_checked_enabled     =0x7f02012a;
		public static final int btn_switch_off  =0x7f02012b;
		public static final int btn_switch_off_disable  =0x7f02012c;
		public static final int btn_switch_off_pressed  =0x7f02012d;
		public static final int btn_switch_on   =0x7f02012e;
		public static final int btn_switch_on_disable   =0x7f02012f;
		public static final int btn_switch_on_pressed   =0x7f020130;
		public static final int btn_swtich=0x7f020131;
		public static final int btn_unchecked_disabled  =0x7f020132;
		public static final int btn_unchecked_enabled   =0x7f020133;
		public static final int checkbox_off=0x7f020134;
		public static final int checkbox_on=0x7f020135;
		public static final int checkup_progress=0x7f020136;
		public static final int cleanmem1=0x7f020137;
		public static final int cleanmem2=0x7f020138;
		public static final int cleanmem3=0x7f020139;
		public static final int cleanmem4=0x7f02013a;
		public static final int cleanmem5=0x7f02013b;
		public static final int cleanmem6=0x7f02013c;
		public static final int clock_off       =0x7f02013d;
		public static final int clock_on=0x7f02013e;
		public static final int close=0x7f02013f;
		public static final int common_full_open_on_phone                =0x7f020140;
		public static final int common_ic_googleplayservices             =0x7f020141;
		public static final int common_signin_btn_icon_dark              =0x7f020142;
		public static final int common_signin_btn_icon_disabled_dark     =0x7f020143;
		public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020144;
		public static final int common_signin_btn_icon_disabled_focus_light=0x7f020145;
		public static final int common_signin_btn_icon_disabled_light    =0x7f020146;
		public static final int common_signin_btn_icon_focus_dark        =0x7f020147;
		public static final int common_signin_btn_icon_focus_light       =0x7f020148;
		public static final int common_signin_btn_icon_light             =0x7f020149;
		public static final int common_signin_btn_icon_normal_dark       =0x7f02014a;
		public static final int common_signin_btn_icon_normal_light      =0x7f02014b;
		public static final int common_signin_btn_icon_pressed_dark      =0x7f02014c;
		public static final int common_signin_btn_icon_pressed_light     =0x7f02014d;
		public static final int common_signin_btn_text_dark              =0x7f02014e;
		public static final int common_signin_btn_text_disabled_dark     =0x7f02014f;
		public static final int common_signin_btn_text_disabled_focus_dark=0x7f020150;
		public static final int common_signin_btn_text_disabled_focus_light=0x7f020151;
		public static final int common_signin_btn_text_disabled_light    =0x7f020152;
		public static final int common_signin_btn_text_focus_dark        =0x7f020153;
		public static final int common_signin_btn_text_focus_light       =0x7f020154;
		public static final int common_signin_btn_text_light             =0x7f020155;
		public static final int common_signin_btn_text_normal_dark       =0x7f020156;
		public static final int common_signin_btn_text_normal_light      =0x7f020157;
		public static final int common_signin_btn_text_pressed_dark      =0x7f020158;
		public static final int common_signin_btn_text_pressed_light     =0x7f020159;
		public static final int csf_black_list                =0x7f02015a;
		public static final int csf_call                      =0x7f02015b;
		public static final int csf_call_list                 =0x7f02015c;
		public static final int csf_call_type_incoming        =0x7f02015d;
		public static final int csf_call_type_missed          =0x7f02015e;
		public static final int csf_call_type_outgoing        =0x7f02015f;
		public static final int csf_default_contact_photo     =0x7f020160;
		public static final int csf_input_add                 =0x7f020161;
		public static final int csf_keyword_list              =0x7f020162;
		public static final int csf_log                       =0x7f020163;
		public static final int csf_mark                      =0x7f020164;
		public static final int csf_sms                       =0x7f020165;
		public static final int csf_sms_list                  =0x7f020166;
		public static final int csf_white_list                =0x7f020167;
		public static final int dc_audio_volume                  =0x7f020168;
		public static final int dc_bluetooth                     =0x7f020169;
		public static final int dc_calendar                      =0x7f02016a;
		public static final int dc_call_log                      =0x7f02016b;
		public static final int dc_camera                        =0x7f02016c;
		public static final int dc_contacts                      =0x7f02016d;
		public static final int dc_location                      =0x7f02016e;
		public static final int dc_microphone                    =0x7f02016f;
		public static final int dc_phone                         =0x7f020170;
		public static final int dc_play_audio                    =0x7f020171;
		public static final int dc_screen_capture                =0x7f020172;
		public static final int dc_sms                           =0x7f020173;
		public static final int dialerblocked=0x7f020174;
		public static final int dialerprotected=0x7f020175;
		public static final int dialerprotected_disabled=0x7f020176;
		public static final int divider_dark    =0x7f020177;
		public static final int divider_gray=0x7f020178;
		public static final int divider_light   =0x7f020179;
		public static final int divider_menubar_horizontal       =0x7f02017a;
		public static final int divider_menubar_vertical        =0x7f02017b;
		public static final int dm_entry_icon                   =0x7f02017c;
		public static final int dm_entry_icon_disabled          =0x7f02017d;
		public static final int drawer_error_icon               =0x7f02017e;
		public static final int drawer_handle_arrowdown =0x7f02017f;
		public static final int drawer_handle_arrowup   =0x7f020180;
		public static final int drawer_handle_background                =0x7f020181;
		public static final int drawer_handle_scoreline         =0x7f020182;
		public static final int drawer_handle_top       =0x7f020183;
		public static final int drawer_handle_top_left_edge              =0x7f020184;
		public static final int drawer_handle_top_right_edge            =0x7f020185;
		public static final int email   =0x7f020186;
		public static final int error_exclamation=0x7f020187;
		public static final int expander_close  =0x7f020188;
		public static final int expander_ic_maximized                   =0x7f020189;
		public static final int expander_ic_minimized                   =0x7f02018a;
		public static final int expander_open   =0x7f02018b;
		public static final int fg_feature=0x7f02018c;
		public static final int file_scanning=0x7f02018d;
		public static final int file_scanning_01                        =0x7f02018e;
		public static final int file_scanning_02                        =0x7f02018f;
		public static final int file_scanning_03                        =0x7f020190;
		public static final int file_scanning_04                        =0x7f020191;
		public static final int file_scanning_05                        =0x7f020192;
		public static final int file_scanning_06                        =0x7f020193;
		public static final int focused_application_background_static   =0x7f020194;
		public static final int grid_selector                              =0x7f020195;
		public static final int guestprofile                    =0x7f020196;
		public static final int guestprofile_home               =0x7f020197;
		public static final int guestprofile_locked             =0x7f020198;
		public static final int handle_image    =0x7f020199;
		public static final int hint_image_blue =0x7f02019a;
		public static final int hint_image_gray =0x7f02019b;
		public static final int home_done       =0x7f02019c;
		public static final int ic_activate_more_secure=0x7f02019d;
		public static final int ic_apps         =0x7f02019e;
		public static final int ic_arrow_up     =0x7f02019f;
		public static final int ic_as_ntf       =0x7f0201a0;
		public static final int ic_as_status    =0x7f0201a1;
		public static final int ic_backup_watermark=0x7f0201a2;
		public static final int ic_camera       =0x7f0201a3;
		public static final int ic_clear        =0x7f0201a4;
		public static final int ic_contacts     =0x7f0201a5;
		public static final int ic_csf          =0x7f0201a6;
		public static final int ic_csf_disabled =0x7f0201a7;
		public static final int ic_delete       =0x7f0201a8;
		public static final int ic_dp_watermark =0x7f0201a9;
		public static final int ic_flex_mac_home        =0x7f0201aa;
		public static final int ic_flex_mac_sub  =0x7f0201ab;
		public static final int ic_flex_mob_home        =0x7f0201ac;
		public static final int ic_flex_mob_sub =0x7f0201ad;
		public static final int ic_flex_pc_home =0x7f0201ae;
		public static final int ic_flex_pc_sub  =0x7f0201af;
		public static final int ic_gridview_active              =0x7f0201b0;
		public static final int ic_gridview_check=0x7f0201b1;
		public static final int ic_gridview_inactive=0x7f0201b2;
		public static final int ic_gridview_uncheck             =0x7f0201b3;
		public static final int ic_info_hl      =0x7f0201b4;
		public static final int ic_info_square  =0x7f0201b5;
		public static final int ic_launcher_allhide             =0x7f0201b6;
		public static final int ic_launcher_allshow             =0x7f0201b7;
		public static final int ic_listview_active              =0x7f0201b8;
		public static final int ic_listview_inactive            =0x7f0201b9;
		public static final int ic_location     =0x7f0201ba;
		public static final int ic_maa          =0x7f0201bb;
		public static final int ic_menu_about   =0x7f0201bc;
		public static final int ic_menu_help    =0x7f0201bd;
		public static final int ic_menu_legal                =0x7f0201be;
		public static final int ic_menu_notifications                =0x7f0201bf;
		public static final int ic_menu_notifications_1                =0x7f0201c0;
		public static final int ic_menu_notifications_2                =0x7f0201c1;
		public static final int ic_menu_notifications_3                =0x7f0201c2;
		public static final int ic_menu_notifications_4                =0x7f0201c3;
		public static final int ic_menu_notifications_5                =0x7f0201c4;
		public static final int ic_menu_notifications_6                =0x7f0201c5;
		public static final int ic_menu_notifications_7                =0x7f0201c6;
		public static final int ic_menu_notifications_8                =0x7f0201c7;
		public static final int ic_menu_notifications_9                =0x7f0201c8;
		public static final int ic_menu_security_report         =0x7f0201c9;
		public static final int ic_menu_settings                =0x7f0201ca;
		public static final int ic_menu_tutorial             =0x7f0201cb;
		public static final int ic_mmi          =0x7f0201cc;
		public static final int ic_modify_settings=0x7f0201cd;
		public static final int ic_next_dark    =0x7f0201ce;
		public static final int ic_next_light   =0x7f0201cf;
		public static final int ic_next_on_dark =0x7f0201d0;
		public static final int ic_next_on_light=0x7f0201d1;
		public static final int ic_phone        =0x7f0201d2;
		public static final int ic_plusone_medium_off_client            =0x7f0201d3;
		public static final int ic_plusone_small_off_client             =0x7f0201d4;
		public static final int ic_plusone_standard_off_client          =0x7f0201d5;
		public static final int ic_plusone_tall_off_client              =0x7f0201d6;
		public static final int ic_preference_category_help             =0x7f0201d7;
		public static final int ic_protection_watermark=0x7f0201d8;
		public static final int ic_protectmore  =0x7f0201d9;
		public static final int ic_radio_selected               =0x7f0201da;
		public static final int ic_radio_unselected=0x7f0201db;
		public static final int ic_reminder     =0x7f0201dc;
		public static final int ic_reminder_hl  =0x7f0201dd;
		public static final int ic_reminder_mark=0x7f0201de;
		public static final int ic_reminder_square              =0x7f0201df;
		public static final int ic_right_arrow  =0x7f0201e0;
		public static final int ic_risk =0x7f0201e1;
		public static final int ic_risk_hl      =0x7f0201e2;
		public static final int ic_risk_mark    =0x7f0201e3;
		public static final int ic_risk_square  =0x7f0201e4;
		public static final int ic_safe =0x7f0201e5;
		public static final int ic_safe_hl      =0x7f0201e6;
		public static final int ic_safe_square  =0x7f0201e7;
		public static final int ic_scan_watermark=0x7f0201e8;
		public static final int ic_search       =0x7f0201e9;
		public static final int ic_settings     =0x7f0201ea;
		public static final int ic_sms          =0x7f0201eb;
		public static final int ic_so_watermark =0x7f0201ec;
		public static final int ic_state        =0x7f0201ed;
		public static final int ic_state_hl     =0x7f0201ee;
		public static final int ic_state_square =0x7f0201ef;
		public static final int ic_storage      =0x7f0201f0;
		public static final int ic_wear         =0x7f0201f1;
		public static final int ic_wear_disabled=0x7f0201f2;
		public static final int ic_wear_watermark=0x7f0201f3;
		public static final int ic_web_protect  =0x7f0201f4;
		public static final int ic_web_protect_disabled =0x7f0201f5;
		public static final int ic_web_watermark =0x7f0201f6;
		public static final int ic_widget_settings	        =0x7f0201f7;
		public static final int ic_wifi_protect =0x7f0201f8;
		public static final int ic_wifi_protect_disabled=0x7f0201f9;
		public static final int icon_apk=0x7f0201fa;
		public static final int icon_appcache   =0x7f0201fb;
		public static final int icon_back_white =0x7f0201fc;
		public static final int icon_bigfile    =0x7f0201fd;
		public static final int icon_cancel     =0x7f0201fe;
		public static final int icon_cancel_white               =0x7f0201ff;
		public static final int icon_charge     =0x7f020200;
		public static final int icon_charge_completed           =0x7f020201;
		public static final int icon_charge_white=0x7f020202;
		public static final int icon_chargecompleted_white      =0x7f020203;
		public static final int icon_chargestate=0x7f020204;
		public static final int icon_chargestate_actived        =0x7f020205;
		public static final int icon_charging   =0x7f020206;
		public static final int icon_charging_white             =0x7f020207;
		public static final int icon_close      =0x7f020208;
		public static final int icon_close_white=0x7f020209;
		public static final int icon_confirm    =0x7f02020a;
		public static final int icon_confirm_white              =0x7f02020b;
		public static final int icon_device_bluetooth_off       =0x7f02020c;
		public static final int icon_device_bluetooth_on                =0x7f02020d;
		public static final int icon_device_brightness_auto     =0x7f02020e;
		public static final int icon_device_brightness_high     =0x7f02020f;
		public static final int icon_device_brightness_low      =0x7f020210;
		public static final int icon_device_brightness_middle           =0x7f020211;
		public static final int icon_device_data_off            =0x7f020212;
		public static final int icon_device_data_on     =0x7f020213;
		public static final int icon_device_fly_off     =0x7f020214;
		public static final int icon_device_fly_on      =0x7f020215;
		public static final int icon_device_gps_off     =0x7f020216;
		public static final int icon_device_gps_on      =0x7f020217;
		public static final int icon_device_lock_15     =0x7f020218;
		public static final int icon_device_lock_30     =0x7f020219;
		public static final int icon_device_lock_60     =0x7f02021a;
		public static final int icon_device_nfc_off     =0x7f02021b;
		public static final int icon_device_nfc_on      =0x7f02021c;
		public static final int icon_device_rotate_off  =0x7f02021d;
		public static final int icon_device_rotate_on   =0x7f02021e;
		public static final int icon_device_sync_off    =0x7f02021f;
		public static final int icon_device_sync_on     =0x7f020220;
		public static final int icon_device_vibrate_off =0x7f020221;
		public static final int icon_device_vibrate_on  =0x7f020222;
		public static final int icon_device_volume_middle               =0x7f020223;
		public static final int icon_device_volume_off  =0x7f020224;
		public static final int icon_device_volume_on   =0x7f020225;
		public static final int icon_device_wifi_off    =0x7f020226;
		public static final int icon_device_wifi_on     =0x7f020227;
		public static final int icon_down       =0x7f020228;
		public static final int icon_download   =0x7f020229;
		public static final int icon_info       =0x7f02022a;
		public static final int icon_info_blue  =0x7f02022b;
		public static final int icon_logo       =0x7f02022c;
		public static final int icon_moder_white=0x7f02022d;
		public static final int icon_more=0x7f02022e;
		public static final int icon_phone      =0x7f02022f;
		public static final int icon_recover    =0x7f020230;
		public static final int icon_recover_actived=0x7f020231;
		public static final int icon_recover_white =0x7f020232;
		public static final int icon_sensorpanel        =0x7f020233;
		public static final int icon_sensorpanel_close  =0x7f020234;
		public static final int icon_thumbnail  =0x7f020235;
		public static final int icon_up         =0x7f020236;
		public static final int icon_up_gray    =0x7f020237;
		public static final int image_check=0x7f020238;
		public static final int indicator        =0x7f020239;
		public static final int indicator_left   =0x7f02023a;
		public static final int indicator_right  =0x7f02023b;
		public static final int indicator_selected=0x7f02023c;
		public static final int ishell=0x7f02023d;
		public static final int lightning_blue  =0x7f02023e;
		public static final int lightning_gray  =0x7f02023f;
		public static final int login_icon= 0x7F020240;
		public static final int mainprofile		=0x7f020241;
		public static final int mc_app_remove	=0x7f020242;
		public static final int mc_entry_icon          =0x7f020243;
		public static final int mc_entry_icon_disabled =0x7f020244;
		public static final int memory_device	=0x7f020245;
		public static final int memory_inner_bg	=0x7f020246;
		public static final int mms_ui_bg	    =0x7f020247;
		public static final int notification_arrow_up=0x7f020248;
		public static final int notification_category_divider=0x7f020249;
		public static final int optimize_animation=0x7f02024a;
		public static final int optimize_animation_01=0x7f02024b;
		public static final int optimize_animation_02=0x7f02024c;
		public static final int optimize_animation_03=0x7f02024d;
		public static final int optimize_animation_04=0x7f02024e;
		public static final int optimize_animation_05=0x7f02024f;
		public static final int optimize_animation_06=0x7f020250;
		public static final int optimize_animation_07=0x7f020251;
		public static final int optimize_animation_08=0x7f020252;
		public static final int optimize_animation_09=0x7f020253;
		public static final int optimize_animation_10=0x7f020254;
		public static final int optimize_animation_11=0x7f020255;
		public static final int optimize_animation_12=0x7f020256;
		public static final int page_indicator_bg       =0x7f020257;
		public static final int performance_icon_disabled       =0x7f020258;
		public static final int performance_icon_enabled        =0x7f020259;
		public static final int phone	        =0x7f02025a;
		public static final int phone_disable   =0x7f02025b;
		public static final int pin     =0x7f02025c;
		public static final int plugin_reserved_1       =0x7f02025d;
		public static final int plugin_reserved_10      =0x7f02025e;
		public static final int plugin_reserved_11      =0x7f02025f;
		public static final int plugin_reserved_12      =0x7f020260;
		public static final int plugin_reserved_13      =0x7f020261;
		public static final int plugin_reserved_14      =0x7f020262;
		public static final int plugin_reserved_15      =0x7f020263;
		public static final int plugin_reserved_16      =0x7f020264;
		public static final int plugin_reserved_17      =0x7f020265;
		public static final int plugin_reserved_18      =0x7f020266;
		public static final int plugin_reserved_19      =0x7f020267;
		public static final int plugin_reserved_2       =0x7f020268;
		public static final int plugin_reserved_20      =0x7f020269;
		public static final int plugin_reserved_3       =0x7f02026a;
		public static final int plugin_reserved_4       =0x7f02026b;
		public static final int plugin_reserved_5       =0x7f02026c;
		public static final int plugin_reserved_6       =0x7f02026d;
		public static final int plugin_reserved_7       =0x7f02026e;
		public static final int plugin_reserved_8       =0x7f02026f;
		public static final int plugin_reserved_9       =0x7f020270;
		public static final int powered_by_google_dark  =0x7f020271;
		public static final int powered_by_google_light=0x7f020272;
		public static final int pressed_application_background_static    =0x7f020273;
		public static final int progressbar_blue=0x7f020274;
		public static final int progressbar_gray=0x7f020275;
		public static final int progressbar_green=0x7f020276;
		public static final int progressbar_mini=0x7f020277;
		public static final int progressbar_progressdrawable=0x7f020278;
		public static final int quick_tour_border=0x7f020279;
		public static final int quick_tour_circle_indicator_normal      =0x7f02027a;
		public static final int quick_tour_circle_indicator_selected=0x7f02027b;
		public static final int quick_tour_missingdevice=0x7f02027c;
		public static final int quick_tour_more_device=0x7f02027d;
		public static final int quick_tour_performance=0x7f02027e;
		public static final int quick_tour_privacy=0x7f02027f;
		public static final int quick_tour_safebrowsing=0x7f020280;
		public static final int quick_tour_security=0x7f020281;
		public static final int quick_tour_welcome=0x7f020282;
		public static final int quicktour_arrow_left_large=0x7f020283;
		public static final int quicktour_arrow_right_large=0x7f020284;
		public static final int quicktour_icon=0x7f020285;
		public static final int quicktour_icon_background_focused=0x7f020286;
		public static final int quicktour_icon_background_normal=0x7f020287;
		public static final int quicktour_icon_background_pressed=0x7f020288;
		public static final int quicktour_rightpeek_bkgrnd=0x7f020289;
		public static final int quicktour_selected_large_radio=0x7f02028a;
		public static final int quicktour_shadow=0x7f02028b;
		public static final int quicktour_unselected_large_radio=0x7f02028c;
		public static final int quota_color=0x7f02028d;
		public static final int radio_button_selector=0x7f02028e;
		public static final int raiting_icon=0x7f02028f;
		public static final int registration=0x7f020290;
		public static final int sa_appicon=0x7f020291;
		public static final int sa_brandx=0x7f020292;
		public static final int sa_button_green=0x7f020293;
		public static final int sa_green=0x7f020294;
		public static final int sa_grey=0x7f020295;
		public static final int sa_hackersafe=0x7f020296;
		public static final int sa_headerbitmap=0x7f020297;
		public static final int sa_headertile=0x7f020298;
		public static final int sa_mcafeelogo=0x7f020299;
		public static final int sa_red=0x7f02029a;
		public static final int sa_yellow=0x7f02029b;
		public static final int sbm_branding=0x7f02029c;
		public static final int sbm_logo_bottom=0x7f02029d;
		public static final int sc_bg_child_list_item=0x7f02029e;
		public static final int sc_entry_icon=0x7f02029f;
		public static final int sc_entry_icon_disabled=0x7f0202a0;
		public static final int sc_expander_close=0x7f0202a1;
		public static final int sc_expander_open=0x7f0202a2;
		public static final int sc_icon_file=0x7f0202a3;
		public static final int sc_scan_animation=0x7f0202a4;
		public static final int sensor_ba_bt=0x7f0202a5;
		public static final int sensor_ba_data=0x7f0202a6;
		public static final int sensor_ba_screen_brightness=0x7f0202a7;
		public static final int sensor_ba_screen_timeout=0x7f0202a8;
		public static final int sensor_ba_sync=0x7f0202a9;
		public static final int sensor_ba_vibrate=0x7f0202aa;
		public static final int sensor_ba_wifi=0x7f0202ab;
		public static final int share_icon=0x7f0202ac;
		public static final int share_menu=0x7f0202ad;
		public static final int shell=0x7f0202ae;
		public static final int so_brightness=0x7f0202af;
		public static final int so_brightness_disable=0x7f0202b0;
		public static final int so_brightness_enable=0x7f0202b1;
		public static final int so_dash_divider=0x7f0202b2;
		public static final int so_sync_disable=0x7f0202b3;
		public static final int so_sync_enable=0x7f0202b4;
		public static final int so_timeout=0x7f0202b5;
		public static final int so_timeout_disable=0x7f0202b6;
		public static final int so_timeout_enable=0x7f0202b7;
		public static final int so_vibrate=0x7f0202b8;
		public static final int so_vibration_disable=0x7f0202b9;
		public static final int so_vibration_enable=0x7f0202ba;
		public static final int spinner_bg=0x7f0202bb;
		public static final int spinner_popup_bg=0x7f0202bc;
		public static final int spinner_prompt_bg=0x7f0202bd;
		public static final int splash_branding=0x7f0202be;
		public static final int storagecleanup=0x7f0202bf;
		public static final int survey_img=0x7f0202c0;
		public static final int system_icon=0x7f0202c1;
		public static final int tab_bg_entry_first=0x7f0202c2;
		public static final int tab_bg_entry_single=0x7f0202c3;
		public static final int tab_empty_divider=0x7f0202c4;
		public static final int tab_indicator=0x7f0202c5;
		public static final int tab_selected_bg=0x7f0202c6;
		public static final int tab_unselected_bg=0x7f0202c7;
		public static final int top_left_corner=0x7f0202c8;
		public static final int top_right_corner=0x7f0202c9;
		public static final int tracksim=0x7f0202ca;
		public static final int tracksim_disabled=0x7f0202cb;
		public static final int uninstalled_apps=0x7f0202cc;
		public static final int used_color=0x7f0202cd;
		public static final int vsm_bg_notch=0x7f0202ce;
		public static final int vsm_bg_notch_high=0x7f0202cf;
		public static final int vsm_bg_notch_medium=0x7f0202d0;
		public static final int vsm_bg_notch_safe=0x7f0202d1;
		public static final int vsm_bg_notch_unknown=0x7f0202d2;
		public static final int vsm_browse_disable=0x7f0202d3;
		public static final int vsm_browse_enable=0x7f0202d4;
		public static final int vsm_btn_browse=0x7f0202d5;
		public static final int vsm_fse_dir=0x7f0202d6;
		public static final int vsm_fse_disk=0x7f0202d7;
		public static final int vsm_fse_to_upper=0x7f0202d8;
		public static final int vsm_fse_unknown=0x7f0202d9;
		public static final int vsm_icon_attachment=0x7f0202da;
		public static final int vsm_icon_file=0x7f0202db;
		public static final int vsm_icon_message=0x7f0202dc;
		public static final int vsm_malicious_mark=0x7f0202dd;
		public static final int vsm_menuitem_log=0x7f0202de;
		public static final int vsm_mss_scan=0x7f0202df;
		public static final int vsm_mss_scan_disabled=0x7f0202e0;
		public static final int vsm_mss_update=0x7f0202e1;
		public static final int vsm_mss_update_disabled=0x7f0202e2;
		public static final int vsm_notch_icon_medium=0x7f0202e3;
		public static final int vsm_notch_icon_risk=0x7f0202e4;
		public static final int vsm_notch_icon_safe=0x7f0202e5;
		public static final int vsm_notch_icon_unknown=0x7f0202e6;
		public static final int vsm_pup=0x7f0202e7;
		public static final int vsm_quarantine=0x7f0202e8;
		public static final int vsm_quarantine_disabled=0x7f0202e9;
		public static final int vsm_urldetail_red=0x7f0202ea;
		public static final int vsm_urldetail_yellow=0x7f0202eb;
		public static final int wearable_intro=0x7f0202ec;
		public static final int welcome=0x7f0202ed;
		public static final int welcome_land=0x7f0202ee;
		public static final int welcome_port=0x7f0202ef;
		public static final int whats_new_feature_1=0x7f0202f0;
		public static final int whats_new_feature_2=0x7f0202f1;
		public static final int whats_new_feature_3=0x7f0202f2;
		public static final int widget_border=0x7f0202f3;
		public static final int widget_border_shadow=0x7f0202f4;
		public static final int widget_remain_time_border=0x7f0202f5;
		public static final int widget_switch_mode_border=0x7f0202f6;
		public static final int ws_aa=0x7f0202f7;
		public static final int ws_aa_disabled=0x7f0202f8;
		public static final int ws_ac_buddy=0x7f0202f9;
		public static final int ws_admin=0x7f0202fa;
		public static final int ws_alarm_bell=0x7f0202fb;
		public static final int ws_alarm_bell_0=0x7f0202fc;
		public static final int ws_alarm_bell_1=0x7f0202fd;
		public static final int ws_alarm_bell_2=0x7f0202fe;
		public static final int ws_alarm_bell_3=0x7f0202ff;
		public static final int ws_backup=0x7f020300;
		public static final int ws_backup_check_popup_title=0x7f020301;
		public static final int ws_backup_disabled=0x7f020302;
		public static final int ws_backup_restore_wipe=0x7f020303;
		public static final int ws_backup_restore_wipe_disabled=0x7f020304;
		public static final int ws_bg_eula_content=0x7f020305;
		public static final int ws_bg_tablet_activation_box=0x7f020306;
		public static final int ws_border_red=0x7f020307;
		public static final int ws_buy_now=0x7f020308;
		public static final int ws_c2dm=0x7f020309;
		public static final int ws_call_logs=0x7f02030a;
		public static final int ws_call_logs_disabled=0x7f02030b;
		public static final int ws_capturecam=0x7f02030c;
		public static final int ws_capturecam_disabled=0x7f02030d;
		public static final int ws_contacts=0x7f02030e;
		public static final int ws_contacts_disabled=0x7f02030f;
		public static final int ws_csf=0x7f020310;
		public static final int ws_csf_disabled=0x7f020311;
		public static final int ws_enter_pin_bottom=0x7f020312;
		public static final int ws_feature_cross=0x7f020313;
		public static final int ws_feature_tick=0x7f020314;
		public static final int ws_gc=0x7f020315;
		public static final int ws_gps=0x7f020316;
		public static final int ws_install_upa=0x7f020317;
		public static final int ws_list_divider=0x7f020318;
		public static final int ws_locate_device=0x7f020319;
		public static final int ws_locate_device_disabled=0x7f02031a;
		public static final int ws_lock=0x7f02031b;
		public static final int ws_lock_disabled=0x7f02031c;
		public static final int ws_lock_intermediate=0x7f02031d;
		public static final int ws_memory_card=0x7f02031e;
		public static final int ws_menu_info_details=0x7f02031f;
		public static final int ws_missing_device=0x7f020320;
		public static final int ws_missing_device_disabled=0x7f020321;
		public static final int ws_one_click=0x7f020322;
		public static final int ws_photos=0x7f020323;
		public static final int ws_rate_app=0x7f020324;
		public static final int ws_rc=0x7f020325;
		public static final int ws_restore=0x7f020326;
		public static final int ws_restore_disabled=0x7f020327;
		public static final int ws_security_questions=0x7f020328;
		public static final int ws_security_questions_user_tip=0x7f020329;
		public static final int ws_site_advisor=0x7f02032a;
		public static final int ws_site_advisor_disabled=0x7f02032b;
		public static final int ws_sms=0x7f02032c;
		public static final int ws_sms_disabled=0x7f02032d;
		public static final int ws_splash_bottom_left=0x7f02032e;
		public static final int ws_tick=0x7f02032f;
		public static final int ws_trial_free=0x7f020330;
		public static final int ws_uninstall=0x7f020331;
		public static final int ws_uninstall_protection=0x7f020332;
		public static final int ws_uninstall_protection_disabled=0x7f020333;
		public static final int ws_uninstall_protection_notification=0x7f020334;
		public static final int ws_upload_media=0x7f020335;
		public static final int ws_upload_media_disabled=0x7f020336;
		public static final int ws_usb_debugging=0x7f020337;
		public static final int ws_videos=0x7f020338;
		public static final int ws_wipe_disabled=0x7f020339;
		public static final int ws_wipe_now=0x7f02033a;
	}
	public static final class dimen {
		/** Left padding of the action bar button.
		*/
		public static final int actionbar_button_padding_left=0x7f08000a;
		/** Right padding of the action bar button.
		*/
		public static final int actionbar_button_padding_right=0x7f08000b;
		/**  Width of the action bar button.
		*/
		public static final int actionbar_button_width=0x7f08000c;
		/** Height of the action bar.
		*/
		public static final int actionbar_height=0x7f08000d;
		/**  Left padding of the action bar title.
		*/
		public static final int actionbar_title_padding_left=0x7f08000e;
		/** Right padding of the action bar title.
		*/
		public static final int actionbar_title_padding_right=0x7f08000f;
		/**  Text size of the action bar title.
		*/
		public static final int actionbar_title_text_size=0x7f080010;
		public static final int activity_horizontal_margin=0x7f08004e;
		public static final int activity_vertical_margin=0x7f08004f;
		public static final int ap_bottom_btn_panel_height=0x7f080007;
		public static final int applock_bottom_btn_panel_height=0x7f080008;
		public static final int area_saving_mode_height=0x7f080050;
		public static final int assistant_button_height=0x7f080051;
		public static final int assistant_divider_width=0x7f080052;
		public static final int assistant_floating_item_height=0x7f080053;
		public static final int assistant_floating_progress_size=0x7f080054;
		public static final int assistant_floating_window_bg_padding=0x7f080055;
		public static final int assistant_floating_window_width=0x7f080056;
		public static final int assistant_list_app_icon_size=0x7f080057;
		public static final int assistant_list_height=0x7f080058;
		public static final int assistant_list_icon_size=0x7f080059;
		public static final int assistant_list_name_size=0x7f08005a;
		public static final int assistant_list_remove_icon_size=0x7f08005b;
		public static final int assistant_list_sensor_icon_size=0x7f08005c;
		public static final int assistant_list_sensor_size=0x7f08005d;
		public static final int assistant_padding_large=0x7f08005e;
		public static final int assistant_padding_medium=0x7f08005f;
		public static final int assistant_padding_small=0x7f080060;
		public static final int assistant_product_name_padding_h=0x7f080061;
		public static final int assistant_product_name_padding_v=0x7f080062;
		public static final int assistant_product_name_size=0x7f080063;
		public static final int assistant_progress_size=0x7f080064;
		public static final int assistant_sensors_list_height=0x7f080065;
		public static final int assistant_sensors_list_name_size=0x7f080066;
		public static final int assistant_sensors_padding_size=0x7f080067;
		public static final int assistant_shield_width=0x7f080068;
		public static final int assistant_status_bar_heiget=0x7f080069;
		public static final int assistant_status_bar_title_size=0x7f08006a;
		public static final int assistant_status_bar_width=0x7f08006b;
		public static final int assistant_sub_icon_size=0x7f08006c;
		public static final int assistant_text_size=0x7f08006d;
		public static final int assistant_text_size_large=0x7f08006e;
		public static final int assistant_text_size_small=0x7f08006f;
		public static final int assistant_text_size_xlarge=0x7f080070;
		public static final int bar_minimum_dimension=0x7f080071;
		public static final int battery_frame_height=0x7f080072;
		public static final int battery_frame_padding_left=0x7f080073;
		public static final int battery_frame_width=0x7f080074;
		public static final int battery_level_margin_bottom=0x7f080075;
		public static final int battery_level_margin_left=0x7f080076;
		public static final int battery_level_margin_right=0x7f080077;
		public static final int battery_level_margin_top=0x7f080078;
		public static final int battery_view_height=0x7f080079;
		public static final int battery_view_width=0x7f08007a;
		public static final int bo_list_sensor_icon_size=0x7f08007b;
		public static final int bo_list_sensor_item_width=0x7f08007c;
		public static final int bo_sensors_list_name_size=0x7f08007d;
		public static final int bo_sensors_padding_size=0x7f08007e;
		public static final int bottom_bar_height=0x7f08007f;
		public static final int btn_corner_radius=0x7f080080;
		public static final int btn_regular_height=0x7f080081;
		public static final int dashboard_button_padding=0x7f080047;
		public static final int devices_list_padding_bottom=0x7f080082;
		public static final int devices_list_padding_top=0x7f080083;
		public static final int devices_margin_right=0x7f080084;
		public static final int distance_0=0x7f080085;
		public static final int distance_1=0x7f080086;
		public static final int distance_16=0x7f080087;
		public static final int distance_160=0x7f080088;
		public static final int distance_20=0x7f080089;
		public static final int distance_24=0x7f08008a;
		public static final int distance_3=0x7f08008b;
		public static final int distance_32=0x7f08008c;
		public static final int distance_4=0x7f08008d;
		public static final int distance_40=0x7f08008e;
		public static final int distance_48=0x7f08008f;
		public static final int distance_56=0x7f080090;
		public static final int distance_64=0x7f080091;
		public static final int distance_72=0x7f080092;
		public static final int distance_8=0x7f080093;
		public static final int distance_80=0x7f080094;
		public static final int divider_dimension=0x7f080095;
		public static final int entry_fragment_padding=0x7f080096;
		public static final int entry_minimum_dimension=0x7f080097;
		public static final int feature_divider_height=0x7f080098;
		public static final int feature_font_size=0x7f080099;
		public static final int feature_heading_left_padding=0x7f080048;
		public static final int feature_matrix_left_padding=0x7f080049;
		public static final int feature_matrix_right_padding=0x7f08004a;
		public static final int feature_row_min_height=0x7f08009a;
		public static final int feature_sub_line_left_padding=0x7f08004b;
		public static final int font_height_12=0x7f08009b;
		public static final int font_height_14=0x7f08009c;
		public static final int font_height_16=0x7f08009d;
		public static final int font_height_22=0x7f08009e;
		public static final int font_margin_bottom=0x7f08009f;
		public static final int font_margin_top=0x7f0800a0;
		public static final int font_size_12=0x7f0800a1;
		public static final int font_size_14=0x7f0800a2;
		public static final int font_size_16=0x7f0800a3;
		public static final int font_size_18=0x7f0800a4;
		public static final int font_size_20=0x7f0800a5;
		public static final int font_size_22=0x7f0800a6;
		public static final int font_size_24=0x7f0800a7;
		public static final int free_feature_min_width=0x7f08004c;
		public static final int general_margin_bottom=0x7f0800a8;
		public static final int general_margin_left=0x7f0800a9;
		public static final int general_margin_right=0x7f0800aa;
		public static final int general_margin_top=0x7f0800ab;
		public static final int home_grid_cell_height=0x7f080000;
		public static final int home_grid_cell_width=0x7f080001;
		public static final int home_grid_horizontal_spacing=0x7f080002;
		public static final int home_grid_icon_size=0x7f080003;
		public static final int home_grid_margin_top=0x7f080004;
		public static final int home_grid_vertical_spacing=0x7f080005;
		public static final int id_used_data_text_size=0x7f080022;
		public static final int id_used_data_title_text_size=0x7f080023;
		public static final int legend_title_padding=0x7f080024;
		public static final int level_bar_height=0x7f0800ac;
		public static final int level_bar_margin_bottom=0x7f0800ad;
		public static final int level_bar_margin_right=0x7f0800ae;
		public static final int level_bar_width=0x7f0800af;
		public static final int mode_grid_cell_width=0x7f080006;
		public static final int notification_category_header_height=0x7f0800b0;
		public static final int notification_category_left_padding=0x7f0800b1;
		public static final int page_margin=0x7f0800b2;
		public static final int plan_period_text_size=0x7f080025;
		public static final int premium_content_top_margin=0x7f0800b3;
		public static final int premium_entry_top_margin=0x7f0800b4;
		public static final int premium_feature_min_width=0x7f08004d;
		public static final int premium_main_right_margin=0x7f0800b5;
		public static final int premium_sub_right_margin=0x7f0800b6;
		public static final int progressbar_text_margin_left=0x7f0800b7;
		public static final int progressbar_text_size=0x7f0800b8;
		public static final int qt_arrow_left_margin=0x7f080011;
		public static final int qt_arrow_right_margin=0x7f080012;
		/**   Quick tour button bottom margin
		*/
		public static final int qt_button_bottom_margin=0x7f080013;
		/**   Quick tour button left margin
		*/
		public static final int qt_button_left_margin=0x7f080014;
		/** Quick tour Button right margin
		*/
		public static final int qt_button_right_margin=0x7f080015;
		/**  Quick Tour button text size
		*/
		public static final int qt_button_text_size=0x7f080016;
		/** Left margin of the quick tour main content text
		*/
		public static final int qt_content_left_margin=0x7f080017;
		/**  Right margin of the quick tour main content text
		*/
		public static final int qt_content_right_margin=0x7f080018;
		/**   Top Margin of the quick tour sub content text
		*/
		public static final int qt_content_subtext_top_margin=0x7f080019;
		/** Top Margin of the quick tour main content text
		*/
		public static final int qt_content_text_top_margin=0x7f08001a;
		public static final int qt_radio_button_pading_top=0x7f080026;
		/**   Quick tour radio button spacing
		*/
		public static final int qt_radio_button_spacing=0x7f08001b;
		/**     Row sub text size
		*/
		public static final int qt_row_sub_text_size=0x7f08001c;
		public static final int qt_row_sub_text_to_margin=0x7f08001d;
		public static final int qt_sub_text_bottom_margin=0x7f080027;
		public static final int qt_sub_text_padding=0x7f08001e;
		public static final int qt_title_text_size=0x7f08001f;
		public static final int remain_time_area_height=0x7f0800b9;
		public static final int remain_time_area_margin_bottom=0x7f0800ba;
		public static final int remain_time_area_margin_top=0x7f0800bb;
		public static final int remain_time_area_width=0x7f0800bc;
		public static final int reminder_titlebar_content_radius=0x7f0800bd;
		public static final int reminder_titlebar_height=0x7f0800be;
		public static final int reminder_titlebar_icon_size=0x7f0800bf;
		public static final int saving_mode_padding_bottom=0x7f0800c0;
		public static final int saving_mode_padding_top=0x7f0800c1;
		public static final int sbm_image_bottomposition=0x7f0800c2;
		public static final int sbm_image_side_position=0x7f0800c3;
		public static final int sbm_image_topposition=0x7f0800c4;
		public static final int sc_bottom_btn_panel_height=0x7f080009;
		public static final int sc_space_indicator_circle_progress_bar_height=0x7f0800c5;
		public static final int sc_space_indicator_circle_progress_bar_width=0x7f0800c6;
		public static final int sc_space_indicator_perecnt_size=0x7f0800c7;
		public static final int sc_space_indicator_text_margin=0x7f0800c8;
		public static final int sc_title_item_margin_left=0x7f0800c9;
		public static final int settings_entry_fragment_padding=0x7f0800ca;
		public static final int so_list_sensor_icon_size=0x7f0800cb;
		public static final int so_list_sensor_size=0x7f0800cc;
		public static final int so_sensors_list_height=0x7f0800cd;
		public static final int so_sensors_list_name_size=0x7f0800ce;
		public static final int so_sensors_padding_size=0x7f0800cf;
		public static final int status_bar_height=0x7f0800d0;
		public static final int status_entry_minimum_dimension=0x7f0800d1;
		public static final int text_in_bar_font_size=0x7f0800d2;
		public static final int text_size_medium=0x7f0800d3;
		public static final int used_content_text_size=0x7f080028;
		public static final int vsm_list_view_border_weight=0x7f0800d4;
		public static final int vsm_screen_margin_bottom=0x7f0800d5;
		public static final int vsm_screen_margin_left=0x7f0800d6;
		public static final int vsm_screen_margin_right=0x7f0800d7;
		public static final int vsm_screen_margin_top=0x7f0800d8;
		public static final int vsm_screen_top_logo_padding_bottom=0x7f0800d9;
		public static final int welcome_interval_1=0x7f080020;
		public static final int welcome_interval_2=0x7f080021;
		public static final int ws_activation_margin_bottom=0x7f080029;
		public static final int ws_activation_margin_top=0x7f08002a;
		public static final int ws_activation_phone_popup_screen_size=0x7f08002b;
		public static final int ws_activation_screen_country_drop_list_verify_number_desc_text_size=0x7f08002c;
		public static final int ws_activation_screen_country_drop_list_verify_number_text_size=0x7f08002d;
		public static final int ws_activation_tablet_banner_height=0x7f08002e;
		public static final int ws_activation_tablet_border_size=0x7f08002f;
		public static final int ws_activation_tablet_button_interval=0x7f080030;
		public static final int ws_activation_tablet_left_margin=0x7f080031;
		public static final int ws_activation_tablet_main_intervel=0x7f080032;
		public static final int ws_activation_tablet_main_text_size=0x7f080033;
		public static final int ws_activation_tablet_margin_bottom=0x7f080034;
		public static final int ws_activation_tablet_margin_top=0x7f080035;
		public static final int ws_activation_tablet_right_margin=0x7f080036;
		public static final int ws_activation_tablet_screen_size=0x7f080037;
		public static final int ws_activation_tablet_sub1_intervel=0x7f080038;
		public static final int ws_activation_tablet_sub2_intervel=0x7f080039;
		public static final int ws_activation_tablet_sub_text_size=0x7f08003a;
		public static final int ws_feature_screen_main_text_size=0x7f08003b;
		public static final int ws_feature_screen_second_text_size=0x7f08003c;
		public static final int ws_feature_screen_sub_text_size=0x7f08003d;
		public static final int ws_feature_screen_third_text_size=0x7f08003e;
		public static final int ws_main_screen_renew_banner_main_text_size=0x7f08003f;
		public static final int ws_main_screen_renew_banner_sub_text_size=0x7f080040;
		public static final int ws_main_screen_row_main_text_size=0x7f080041;
		public static final int ws_main_screen_row_sub_text_size=0x7f080042;
		public static final int ws_toturial_popup_border=0x7f080043;
		public static final int ws_toturial_popup_indent=0x7f080044;
		public static final int ws_toturial_popup_line_height=0x7f080045;
		public static final int ws_toturial_popup_paragragh_interval=0x7f080046;
	}
	public static final class attr {
		public static final int ActionFragment=0x7f010042;
		public static final int ActionFragmentClearStack=0x7f010046;
		public static final int ActionFragmentId=0x7f010043;
		public static final int ActionFragmentStack=0x7f010045;
		public static final int ActionFragmentTag=0x7f010044;
		public static final int EntryPreferenceStyle=0x7f010096;
		public static final int actionFragment=0x7f010001;
		public static final int actionFragmentClearStack=0x7f010007;
		public static final int actionFragmentId=0x7f010002;
		public static final int actionFragmentLevel=0x7f010006;
		public static final int actionFragmentRepeatable=0x7f010005;
		public static final int actionFragmentStack=0x7f010004;
		public static final int actionFragmentTag=0x7f010003;
		public static final int actionIntent=0x7f010000;
		public static final int actionReport=0x7f010008;
		public static final int actionbarButtonStyle=0x7f010052;
		public static final int actionbarTitleStyle=0x7f010051;
		public static final int adjustItemBackground=0x7f01004b;
		public static final int app_id=0x7f0100d7;
		public static final int bannerBackgroundDrawable=0x7f010087;
		public static final int bannerCloseDrawable=0x7f01008a;
		public static final int bannerCloseable=0x7f01000e;
		public static final int bannerEmphaticTextColor=0x7f010088;
		public static final int bannerMinimumHeight=0x7f01008b;
		public static final int bannerNormalTextColor=0x7f010089;
		public static final int barColor=0x7f010039;
		public static final int barHeigh=0x7f01003a;
		public static final int barMax=0x7f01003c;
		public static final int barProgress=0x7f01003b;
		public static final int bottomMenubarBackgroundDrawable=0x7f01007c;
		public static final int cameraBearing=0x7f010098;
		public static final int cameraTargetLat=0x7f010099;
		public static final int cameraTargetLng=0x7f01009a;
		public static final int cameraTilt=0x7f01009b;
		public static final int cameraZoom=0x7f01009c;
		public static final int circleColor=0x7f01001f;
		public static final int circleCrop=0x7f01004e;
		public static final int circleProgressColorMoving=0x7f010025;
		public static final int circleSmallColor=0x7f010020;
		public static final int circleUsedColor=0x7f010024;
		public static final int circleUsedColorBig=0x7f010023;
		public static final int cpcRingWidth=0x7f010026;
		public static final int deviceName=0x7f01003d;
		public static final int disabledFragment=0x7f010049;
		public static final int disabledIcon=0x7f010047;
		public static final int disabledIntent=0x7f010048;
		public static final int dividerColor=0x7f0100d2;
		public static final int dividerDrawable=0x7f0100d5;
		public static final int dividerMarginBottom=0x7f0100d4;
		public static final int dividerMarginTop=0x7f0100d3;
		public static final int emphaticTextColor=0x7f01005a;
		public static final int entryBackground=0x7f01003e;
		public static final int entryBackgroundDrawable=0x7f010064;
		public static final int entryEmphaticTextColor=0x7f010066;
		public static final int entryIcon=0x7f01003f;
		public static final int entryMinimumHeight=0x7f01006b;
		public static final int entryNextDrawable=0x7f010065;
		public static final int entryNormalTextColor=0x7f010067;
		public static final int entryRemindingTextColor=0x7f01006a;
		public static final int entryRiskTextColor=0x7f010069;
		public static final int entrySafeTextColor=0x7f010068;
		public static final int entrySummary=0x7f010041;
		public static final int entryTitle=0x7f010040;
		public static final int fadeOutDelay=0x7f0100cb;
		public static final int fadeOutDuration=0x7f0100cc;
		public static final int featureUri=0x7f01004a;
		public static final int handledown=0x7f0100bd;
		public static final int handleup=0x7f0100bc;
		public static final int help=0x7f0100b5;
		public static final int horizontalGap=0x7f0100d8;
		public static final int horizontalMenubarDivider=0x7f010080;
		public static final int horizontalMenubarMinimumHeight=0x7f01007f;
		public static final int image=0x7f01002f;
		public static final int imageAspectRatio=0x7f01004d;
		public static final int imageAspectRatioAdjust=0x7f01004c;
		public static final int isImageDisplay=0x7f010030;
		public static final int isTextDisplay=0x7f01002d;
		public static final int largeTextAppearance=0x7f010055;
		public static final int layout=0x7f010010;
		public static final int layout_horizontalGap=0x7f0100db;
		public static final int layout_notAppend=0x7f0100da;
		public static final int layout_verticalGap=0x7f0100dc;
		public static final int leftMenubarBackgroundDrawable=0x7f01007d;
		public static final int lineColor=0x7f0100ce;
		public static final int lineColorSelected=0x7f0100cf;
		public static final int lineDividerColor=0x7f01005e;
		public static final int lineHeight=0x7f0100d0;
		public static final int lineHeightSelected=0x7f0100d1;
		public static final int linkTextColor=0x7f01005c;
		public static final int liteMode=0x7f01009d;
		public static final int mainPaneEmphaticEntryTextColor=0x7f010061;
		public static final int mainPaneEntryBackgroundDrawable=0x7f010060;
		public static final int mainPaneEntryNextDrawable=0x7f010063;
		public static final int mainPaneFillBackgroundDrawable=0x7f01005f;
		public static final int mainPaneNormalEntryTextColor=0x7f010062;
		public static final int mainview=0x7f0100bb;
		public static final int mapType=0x7f010097;
		public static final int marginBottom=0x7f01000d;
		public static final int marginLeft=0x7f01000a;
		public static final int marginRight=0x7f01000c;
		public static final int marginTop=0x7f01000b;
		public static final int max=0x7f01002c;
		public static final int mediumTextAppearance=0x7f010054;
		public static final int menuContext=0x7f010033;
		public static final int menuGroup=0x7f0100a9;
		public static final int menuIcon=0x7f0100ab;
		public static final int menuId=0x7f0100a8;
		public static final int menuOrder=0x7f0100aa;
		public static final int menuRes=0x7f0100a7;
		public static final int menuTitle=0x7f0100ac;
		public static final int menubarEmphaticTextColor=0x7f010084;
		public static final int menubarItemBackgroundDrawable=0x7f010083;
		public static final int menubarNextDrawable=0x7f010086;
		public static final int menubarNormalTextColor=0x7f010085;
		public static final int modeclickable=0x7f0100b8;
		public static final int movingArcWidth=0x7f010027;
		public static final int name=0x7f01000f;
		public static final int nextDrawable=0x7f01005d;
		public static final int normalTextColor=0x7f01005b;
		public static final int notificationBackgroundDrawable=0x7f010076;
		public static final int notificationClearDrawable=0x7f01007a;
		public static final int notificationEmphaticTextColor=0x7f010077;
		public static final int notificationNextDrawable=0x7f010079;
		public static final int notificationNormalTextColor=0x7f010078;
		public static final int offColor=0x7f0100b1;
		public static final int offText=0x7f0100af;
		public static final int onColor=0x7f0100b0;
		public static final int onOffPreferenceStyle=0x7f01008d;
		public static final int onText=0x7f0100ae;
		public static final int outsideOffset=0x7f0100d6;
		public static final int pageBackgroundDrawable=0x7f01006d;
		public static final int pageBottomBackgroundDrawable=0x7f01006f;
		public static final int pageEmphaticTextColor=0x7f010071;
		public static final int pageMargin=0x7f01006c;
		public static final int pageNormalTextColor=0x7f010072;
		public static final int pageNotchBackgroundDrawable=0x7f010070;
		public static final int pageRemindingTextColor=0x7f010075;
		public static final int pageRiskTextColor=0x7f010074;
		public static final int pageSafeTextColor=0x7f010073;
		public static final int pageTopBackgroundDrawable=0x7f01006e;
		public static final int paneMenuGroup=0x7f0100b2;
		public static final int prefTitle=0x7f0100b3;
		public static final int prefXml=0x7f0100b4;
		public static final int preferenceCustomLeftSpace=0x7f01004f;
		public static final int preferenceCustomRightSpace=0x7f010050;
		public static final int preferenceEmphaticTextColor=0x7f01008f;
		public static final int preferenceEntryBackgroundDrawable=0x7f010092;
		public static final int preferenceEntryNextDrawable=0x7f010094;
		public static final int preferenceEntryTextColor=0x7f010093;
		public static final int preferenceHelpCategoryStyle=0x7f01008c;
		public static final int preferenceLayoutGrandChild=0x7f010095;
		public static final int preferenceNextDrawable=0x7f010091;
		public static final int preferenceNormalTextColor=0x7f010090;
		public static final int preferenceScreenBackgroundDrawable=0x7f01008e;
		public static final int progressArcWidth=0x7f010028;
		public static final int progressBarStyleH=0x7f010053;
		public static final int rightMenubarBackgroundDrawable=0x7f01007e;
		public static final int ringBackgroundColor=0x7f010012;
		public static final int ringColor=0x7f010021;
		public static final int ringDynamicPercentColor=0x7f010013;
		public static final int ringImage=0x7f01001c;
		public static final int ringImageDisplay=0x7f01001d;
		public static final int ringMaxValue=0x7f010016;
		public static final int ringMovingColor=0x7f010022;
		public static final int ringStartAngle=0x7f010015;
		public static final int ringStaticPercentColor=0x7f010014;
		public static final int ringStyle=0x7f01001e;
		public static final int ringText=0x7f010017;
		public static final int ringTextAlign=0x7f01001b;
		public static final int ringTextColor=0x7f010019;
		public static final int ringTextDisplay=0x7f010018;
		public static final int ringTextSize=0x7f01001a;
		public static final int ringWidth=0x7f010011;
		public static final int smallTextAppearance=0x7f010058;
		public static final int stackOrientation=0x7f010009;
		public static final int statusIndicator=0x7f0100bf;
		public static final int statusRating=0x7f0100c0;
		public static final int style=0x7f01002e;
		public static final int subviewdown=0x7f0100ba;
		public static final int subviewup=0x7f0100b9;
		public static final int summaryTextColor=0x7f010029;
		public static final int summaryTextInPercentage=0x7f010032;
		public static final int summaryTextInSize=0x7f010031;
		public static final int summaryTextMargin=0x7f01002b;
		public static final int summaryTextSize=0x7f01002a;
		public static final int tabBackground=0x7f0100c1;
		public static final int tabMaxLines=0x7f0100c7;
		public static final int tabPaddingBottom=0x7f0100c5;
		public static final int tabPaddingLeft=0x7f0100c2;
		public static final int tabPaddingRight=0x7f0100c3;
		public static final int tabPaddingTop=0x7f0100c4;
		public static final int tabTextAppearance=0x7f0100c8;
		public static final int tabTextSize=0x7f0100c6;
		public static final int tabTextStyleNormal=0x7f0100c9;
		public static final int tabTextStyleSelected=0x7f0100ca;
		public static final int text=0x7f010038;
		public static final int textColor=0x7f010034;
		public static final int textColorSelected=0x7f0100cd;
		public static final int textMariginLeft=0x7f010037;
		public static final int textSize=0x7f010035;
		public static final int textWidth=0x7f010036;
		public static final int tinyTextAppearance=0x7f010059;
		public static final int titleFormat=0x7f0100ad;
		public static final int topMenubarBackgroundDrawable=0x7f01007b;
		public static final int uiCompass=0x7f01009e;
		public static final int uiMapToolbar=0x7f0100a6;
		public static final int uiRotateGestures=0x7f01009f;
		public static final int uiScrollGestures=0x7f0100a0;
		public static final int uiTiltGestures=0x7f0100a1;
		public static final int uiZoomControls=0x7f0100a2;
		public static final int uiZoomGestures=0x7f0100a3;
		public static final int useViewLifecycle=0x7f0100a4;
		public static final int verticalGap=0x7f0100d9;
		public static final int verticalMenubarDivider=0x7f010082;
		public static final int verticalMenubarMinimumWidth=0x7f010081;
		public static final int withanimation=0x7f0100be;
		public static final int xlargeTextAppearance=0x7f010056;
		public static final int xml_feature_id=0x7f0100b7;
		public static final int xml_help=0x7f0100b6;
		public static final int xxlargeTextAppearance=0x7f010057;
		public static final int zOrderOnTop=0x7f0100a5;
	}
	public static final class bool {
		public static final int accessibility_service_enable=0x7f0d0000;
		public static final int enable=0x7f0d0001;
		public static final int show_floating_view_for_stop_hog_app=0x7f0d0002;
		public static final int show_full_version=0x7f0d0003;
		public static final int show_toast_for_stop_hog_app=0x7f0d0004;
	}
	public static final class color {
		public static final int assistant_bg_divider=0x7f0e0000;
		public static final int assistant_info_color=0x7f0e0001;
		public static final int assistant_label_color=0x7f0e0002;
		public static final int assistant_link_color=0x7f0e0003;
		public static final int assistant_product_name_color=0x7f0e0004;
		public static final int assistant_reminder_color=0x7f0e0005;
		public static final int assistant_risk_color=0x7f0e0006;
		public static final int assistant_safe_color=0x7f0e0007;
		public static final int assistant_window_bg_end=0x7f0e0008;
		public static final int assistant_window_bg_start=0x7f0e0009;
		public static final int ba_entry_bg_divider=0x7f0e000a;
		public static final int ba_item_clickable_color=0x7f0e00c2;
		public static final int background_percent_90=0x7f0e000b;
		public static final int bg_actionbar=0x7f0e000c;
		public static final int bg_banner_info_begin=0x7f0e000d;
		public static final int bg_banner_info_end=0x7f0e000e;
		public static final int bg_banner_reminder_begin=0x7f0e000f;
		public static final int bg_banner_reminder_end=0x7f0e0010;
		public static final int bg_banner_risk_begin=0x7f0e0011;
		public static final int bg_banner_risk_end=0x7f0e0012;
		public static final int bg_banner_safe_begin=0x7f0e0013;
		public static final int bg_banner_safe_end=0x7f0e0014;
		public static final int bg_banner_upsell_begin=0x7f0e0015;
		public static final int bg_banner_upsell_end=0x7f0e0016;
		public static final int bg_dialog=0x7f0e0017;
		public static final int bg_dialog_btn_pane=0x7f0e0018;
		public static final int bg_dialog_msg_pane=0x7f0e0019;
		public static final int bg_dialog_title_pane=0x7f0e001a;
		public static final int bg_entry_divider=0x7f0e001b;
		public static final int bg_entry_frame=0x7f0e001c;
		public static final int bg_focused_frame_1=0x7f0e001d;
		public static final int bg_focused_frame_2=0x7f0e001e;
		public static final int bg_menubar=0x7f0e001f;
		public static final int bg_menubar_divider=0x7f0e0020;
		public static final int bg_menubar_frame=0x7f0e0021;
		public static final int bg_preference_category_begin=0x7f0e0022;
		public static final int bg_preference_category_end=0x7f0e0023;
		public static final int bg_reminder_popup=0x7f0e0024;
		public static final int black=0x7f0e0025;
		public static final int black_line=0x7f0e0026;
		public static final int black_text=0x7f0e0027;
		public static final int black_translucent=0x7f0e0028;
		public static final int black_transparent=0x7f0e0029;
		public static final int blue=0x7f0e002a;
		public static final int blue2=0x7f0e002b;
		public static final int blue25=0x7f0e002c;
		public static final int blue_dark=0x7f0e002d;
		public static final int blue_dark2=0x7f0e002e;
		public static final int blue_normal=0x7f0e002f;
		public static final int blue_normal_percent_35=0x7f0e0030;
		public static final int blue_normal_percent_90=0x7f0e0031;
		public static final int blue_text=0x7f0e0032;
		public static final int button_bar_gray=0x7f0e0033;
		public static final int button_next_blue=0x7f0e0034;
		public static final int caution_yellow=0x7f0e0035;
		public static final int caution_yellow_text=0x7f0e0036;
		public static final int cdc_handle_color_disabled=0x7f0e0037;
		public static final int cdc_handle_color_enabled=0x7f0e0038;
		public static final int cdc_handle_color_text=0x7f0e0039;
		public static final int cdc_pane_background=0x7f0e003a;
		public static final int cdc_transparent=0x7f0e003b;
		public static final int charging_color=0x7f0e003c;
		public static final int common_action_bar_splitter=0x7f0e003d;
		public static final int common_signin_btn_dark_text_default=0x7f0e003e;
		public static final int common_signin_btn_dark_text_disabled=0x7f0e003f;
		public static final int common_signin_btn_dark_text_focused=0x7f0e0040;
		public static final int common_signin_btn_dark_text_pressed=0x7f0e0041;
		public static final int common_signin_btn_default_background=0x7f0e0042;
		public static final int common_signin_btn_light_text_default=0x7f0e0043;
		public static final int common_signin_btn_light_text_disabled=0x7f0e0044;
		public static final int common_signin_btn_light_text_focused=0x7f0e0045;
		public static final int common_signin_btn_light_text_pressed=0x7f0e0046;
		public static final int common_signin_btn_text_dark=0x7f0e00c3;
		public static final int common_signin_btn_text_light=0x7f0e00c4;
		public static final int csf_lightblue_text=0x7f0e00c5;
		public static final int dark_gray=0x7f0e0047;
		public static final int dark_grey=0x7f0e0048;
		public static final int dark_status_bar=0x7f0e0049;
		public static final int dm_color_cicle_grey=0x7f0e004a;
		public static final int dm_color_detail_background=0x7f0e004b;
		public static final int dm_color_list_background=0x7f0e004c;
		public static final int dm_color_list_divider=0x7f0e004d;
		public static final int dm_color_period_background=0x7f0e004e;
		public static final int dm_color_text_blue=0x7f0e004f;
		public static final int dm_color_text_dark_grey=0x7f0e0050;
		public static final int dm_color_text_grey=0x7f0e0051;
		public static final int emphatic_text_on_dark=0x7f0e00c6;
		public static final int emphatic_text_on_dark_btn=0x7f0e00c7;
		public static final int emphatic_text_on_light=0x7f0e00c8;
		public static final int extra_dark_grey=0x7f0e0052;
		public static final int feature_list_bg_blue=0x7f0e0053;
		public static final int feature_list_border=0x7f0e0054;
		public static final int feature_list_font_color=0x7f0e0055;
		public static final int fg_feature_selected=0x7f0e0056;
		public static final int gray=0x7f0e0057;
		public static final int gray_backgroud=0x7f0e0058;
		public static final int gray_background=0x7f0e0059;
		public static final int gray_devices_pane=0x7f0e005a;
		public static final int gray_disable=0x7f0e005b;
		public static final int gray_line=0x7f0e005c;
		public static final int gray_percent_70=0x7f0e005d;
		public static final int gray_primary=0x7f0e005e;
		public static final int gray_secondary=0x7f0e005f;
		public static final int gray_text=0x7f0e0060;
		public static final int gray_text_tansparent=0x7f0e0061;
		public static final int grayformenu=0x7f0e0062;
		public static final int green=0x7f0e0063;
		public static final int green_dark=0x7f0e0064;
		public static final int green_normal=0x7f0e0065;
		public static final int grey=0x7f0e0066;
		public static final int grey05=0x7f0e0067;
		public static final int grey06=0x7f0e0068;
		public static final int intel_blue=0x7f0e0069;
		public static final int light_blue=0x7f0e006a;
		public static final int light_grey=0x7f0e006b;
		public static final int light_red=0x7f0e006c;
		public static final int link_default_color=0x7f0e006d;
		public static final int link_text_dark=0x7f0e006e;
		public static final int main_bg_end=0x7f0e006f;
		public static final int main_bg_start=0x7f0e0070;
		public static final int mc_color_progress_free_background=0x7f0e0071;
		public static final int mc_color_progress_used_background=0x7f0e0072;
		public static final int medium_grey=0x7f0e0073;
		public static final int normal_blue=0x7f0e0074;
		public static final int normal_text_on_dark=0x7f0e00c9;
		public static final int normal_text_on_light=0x7f0e00ca;
		public static final int not_rated_gray=0x7f0e0075;
		public static final int not_rated_gray_text=0x7f0e0076;
		public static final int orange4=0x7f0e0077;
		public static final int orange5=0x7f0e0078;
		public static final int orange6=0x7f0e0079;
		public static final int orange_normal=0x7f0e007a;
		public static final int pale_grey=0x7f0e007b;
		public static final int primary_blue=0x7f0e007c;
		public static final int primary_blue_different=0x7f0e007d;
		public static final int progressbar_blue=0x7f0e007e;
		public static final int progressbar_gray=0x7f0e007f;
		public static final int red=0x7f0e0080;
		public static final int red_normal=0x7f0e0081;
		public static final int renewal_green=0x7f0e0082;
		public static final int renewal_red=0x7f0e0083;
		public static final int risky_red=0x7f0e0084;
		public static final int risky_red_text=0x7f0e0085;
		public static final int safe_green=0x7f0e0086;
		public static final int safe_green_text=0x7f0e0087;
		public static final int sc_circle_progress_bar_circleColor=0x7f0e0088;
		public static final int sc_circle_progress_bar_circleProgressColorMoving=0x7f0e0089;
		public static final int sc_circle_progress_bar_circleSmallColor=0x7f0e008a;
		public static final int sc_circle_progress_bar_circleUsedColor=0x7f0e008b;
		public static final int sc_circle_progress_bar_circleUsedColorBig=0x7f0e008c;
		public static final int sc_circle_progress_bar_ringColor=0x7f0e008d;
		public static final int sc_circle_progress_bar_ringMovingColor=0x7f0e008e;
		public static final int sc_space_indicator_seletc_title_color=0x7f0e008f;
		public static final int sc_text_color_blue=0x7f0e0090;
		public static final int subtext_disabled_feature=0x7f0e0091;
		public static final int tab_indicator_text=0x7f0e00cb;
		public static final int text_black=0x7f0e0092;
		public static final int text_blue=0x7f0e0093;
		public static final int text_color_btn_enabled=0x7f0e0094;
		public static final int text_dialog_msg=0x7f0e0095;
		public static final int text_dialog_title=0x7f0e0096;
		public static final int text_disabled_on_dark=0x7f0e0097;
		public static final int text_disabled_on_light=0x7f0e0098;
		public static final int text_emphatic=0x7f0e0099;
		public static final int text_emphatic_on_dark=0x7f0e009a;
		public static final int text_emphatic_on_dark_btn=0x7f0e009b;
		public static final int text_emphatic_on_light=0x7f0e009c;
		public static final int text_gray=0x7f0e009d;
		public static final int text_green=0x7f0e009e;
		public static final int text_green_on_light=0x7f0e009f;
		public static final int text_grey=0x7f0e00a0;
		public static final int text_highlight=0x7f0e00a1;
		public static final int text_hint=0x7f0e00a2;
		public static final int text_light=0x7f0e00a3;
		public static final int text_link=0x7f0e00a4;
		public static final int text_link_reminder=0x7f0e00a5;
		public static final int text_normal=0x7f0e00a6;
		public static final int text_normal_on_dark=0x7f0e00a7;
		public static final int text_normal_on_light=0x7f0e00a8;
		public static final int text_orange=0x7f0e00a9;
		public static final int text_orange_on_light=0x7f0e00aa;
		public static final int text_red=0x7f0e00ab;
		public static final int text_red_on_light=0x7f0e00ac;
		public static final int text_reminder=0x7f0e00ad;
		public static final int text_risk=0x7f0e00ae;
		public static final int text_safe=0x7f0e00af;
		public static final int text_shadow=0x7f0e00b0;
		public static final int text_silver=0x7f0e00b1;
		public static final int text_white=0x7f0e00b2;
		public static final int transparent=0x7f0e00b3;
		public static final int vsm_good_green=0x7f0e00b4;
		public static final int vsm_list_view_border_color=0x7f0e00b5;
		public static final int vsm_pup_list_selected=0x7f0e00b6;
		public static final int vsm_query_dialog_background=0x7f0e00b7;
		public static final int vsm_warn_red=0x7f0e00b8;
		public static final int vsm_warn_red_pressed=0x7f0e00b9;
		public static final int welcome_text_black=0x7f0e00ba;
		public static final int white=0x7f0e00bb;
		public static final int white1=0x7f0e00bc;
		public static final int white2=0x7f0e00bd;
		public static final int white_percent_70=0x7f0e00be;
		public static final int white_percent_90=0x7f0e00bf;
		public static final int yellow1=0x7f0e00c0;
		public static final int yellow2=0x7f0e00c1;
	}
	public static final class array {
		public static final int ap_settings_oss_entry_names = 0x7f090000;
		public static final int ap_settings_oss_interval_values = 0x7f09000c;
		public static final int auto_extend_threshold_labels = 0x7f09000d;
		public static final int auto_extend_threshold_values = 0x7f09000e;
		public static final int big_file_threshold_labels = 0x7f09000f;
		public static final int big_file_threshold_values = 0x7f090010;
		public static final int call_helper_threshold_labels = 0x7f090011;
		public static final int call_helper_threshold_values = 0x7f090012;
		public static final int charging_notification_threshold_labels = 0x7f090013;
		public static final int charging_notification_threshold_values = 0x7f090014;
		public static final int csf_filter_rules_list = 0x7f090015;
		public static final int csf_filter_rules_values_list = 0x7f090016;
		public static final int flex_home_footer_messages = 0x7f090001;
		public static final int menubar_cfg = 0x7f09000b;
		public static final int mms_registration_reminders = 0x7f090002;
		public static final int notify_threshold_labels = 0x7f090017;
		public static final int notify_threshold_values = 0x7f090018;
		public static final int sensors_mode = 0x7f090019;
		public static final int share_default_email_list = 0x7f09001a;
		public static final int share_default_list = 0x7f09001b;
		public static final int storage_low_file_threshold_values = 0x7f09001c;
		public static final int storage_low_threshold_labels = 0x7f09001d;
		public static final int sync_data_threshold_labels = 0x7f09001e;
		public static final int sync_data_threshold_values = 0x7f09001f;
		public static final int upsell_bar_messages = 0x7f090003;
		public static final int upsell_bar_messages_full_free_unlimited = 0x7f090004;
		public static final int upsell_bar_messages_full_free_unlimited_hit_url = 0x7f090020;
		public static final int upsell_bar_messages_hit_url = 0x7f090021;
		public static final int vsm_array_scan_pathes_summary = 0x7f090022;
		public static final int vsm_array_scan_pathes_title = 0x7f090023;
		public static final int vsm_array_schedule_interval = 0x7f090024;
		public static final int vsm_array_schedule_interval_values = 0x7f090025;
		public static final int vsm_array_schedule_type = 0x7f090026;
		public static final int vsm_array_schedule_type_scan_desc = 0x7f090027;
		public static final int vsm_array_schedule_type_update_desc = 0x7f090028;
		public static final int vsm_array_schedule_type_values = 0x7f090029;
		public static final int vsm_array_week_days = 0x7f09002a;
		public static final int vsm_array_week_days_values = 0x7f09002b;
		public static final int whats_new_page_feature_icon = 0x7f09002c;
		public static final int whats_new_page_feature_sub = 0x7f090005;
		public static final int whats_new_page_feature_title = 0x7f090006;
		public static final int ws_alarmTokenArray = 0x7f09002d;
		public static final int ws_countryList = 0x7f090007;
		public static final int ws_locateCommandArray = 0x7f09002e;
		public static final int ws_lockCommandArray = 0x7f09002f;
		public static final int ws_mugshotCommandArray = 0x7f090030;
		public static final int ws_purchase_currencies = 0x7f090031;
		public static final int ws_resetCommandArray = 0x7f090032;
		public static final int ws_secureKeywordArray = 0x7f090033;
		public static final int ws_security_questions = 0x7f090008;
		public static final int ws_unlockCommandArray = 0x7f090034;
		public static final int ws_upsell_notification_messages = 0x7f090009;
		public static final int ws_upsell_notification_messages_free_unlimited = 0x7f09000a;
		public static final int ws_wipeCommandArray = 0x7f090035;
	}
	public static final class anim {
		public static final int assistant_popup_end_in = 0x7f040000;
		public static final int assistant_popup_end_out = 0x7f040001;
		public static final int assistant_popup_start_in = 0x7f040002;
		public static final int assistant_popup_start_out = 0x7f040003;
		public static final int assistant_popup_top_in = 0x7f040004;
		public static final int assistant_popup_top_out = 0x7f040005;
		public static final int assistant_slide_in_up = 0x7f040006;
		public static final int assistant_slide_out_down = 0x7f040007;
		public static final int fade_in = 0x7f040008;
		public static final int fade_out = 0x7f040009;
		public static final int mem_percent_update = 0x7f04000a;
		public static final int popup_bottom_in = 0x7f04000b;
		public static final int popup_bottom_out = 0x7f04000c;
		public static final int popup_end_in = 0x7f04000d;
		public static final int popup_end_out = 0x7f04000e;
		public static final int share_popup_in = 0x7f04000f;
		public static final int share_popup_out = 0x7f040010;
		public static final int ws_backup_check_popup_end_in = 0x7f040011;
		public static final int ws_backup_check_popup_end_out = 0x7f040012;
	}
}
