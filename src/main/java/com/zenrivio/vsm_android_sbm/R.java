package com.zenrivio.vsm_android_sbm;

// This file is an excerpt of the R class. It holds the styleable index and attribute-id tables
// for the custom views, preferences and themes; the rest of the class lies in other files.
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
	};
}
