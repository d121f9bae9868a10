package ru.quatanex.commonlib;

public final class R {

    public static final class attr {

        public static final int arcPadding                         = 2130837545;
        public static final int arcThickness                       = 2130837546;
        public static final int aspectRatioHeight                  = 2130837549;
        public static final int aspectRatioWidth                   = 2130837550;
        public static final int backgroundColor                    = 2130837558;
        public static final int backgroundColorOff                 = 2130837559;
        public static final int backgroundColorOn                  = 2130837560;
        public static final int borderColorOff                     = 2130837568;
        public static final int borderColorOn                      = 2130837569;
        public static final int borderThickness                    = 2130837570;
        public static final int bottomSpace                        = 2130837572;
        public static final int bottomSpacePercentage              = 2130837573;
        public static final int bubbleFont                         = 2130837574;
        public static final int bubbleScale                        = 2130837575;
        public static final int bubbleTextColor                    = 2130837576;
        public static final int bubbleTextSize                     = 2130837577;
        public static final int circularImageViewDefault           = 2130837602;
        public static final int civ_border                         = 2130837603;
        public static final int civ_borderColor                    = 2130837604;
        public static final int civ_borderWidth                    = 2130837605;
        public static final int civ_hasText                        = 2130837606;
        public static final int civ_imageBackground                = 2130837607;
        public static final int civ_imageBackgroundColor           = 2130837608;
        public static final int civ_selector                       = 2130837609;
        public static final int civ_selectorColor                  = 2130837610;
        public static final int civ_selectorStrokeColor            = 2130837611;
        public static final int civ_selectorStrokeWidth            = 2130837612;
        public static final int civ_shadow                         = 2130837613;
        public static final int civ_shadowColor                    = 2130837614;
        public static final int civ_shadowDx                       = 2130837615;
        public static final int civ_shadowDy                       = 2130837616;
        public static final int civ_shadowRadius                   = 2130837617;
        public static final int civ_text                           = 2130837618;
        public static final int civ_textColor                      = 2130837619;
        public static final int civ_textSize                       = 2130837620;
        public static final int defaultColor                       = 2130837668;
        public static final int dotRadius                          = 2130837678;
        public static final int edgeOpacity                        = 2130837683;
        public static final int exampleColor                       = 2130837689;
        public static final int exampleDimension                   = 2130837690;
        public static final int exampleDrawable                    = 2130837691;
        public static final int exampleString                      = 2130837692;
        public static final int fontSize                           = 2130837703;
        public static final int horizontalGridLineColor            = 2130837713;
        public static final int horizontalGridLineWidth            = 2130837714;
        public static final int isCenterOnLeft                     = 2130837724;
        public static final int isLeftBubbleVisible                = 2130837725;
        public static final int isRightBubbleVisible               = 2130837727;
        public static final int lineWidth                          = 2130837789;
        public static final int maxValue                           = 2130837804;
        public static final int minValue                           = 2130837806;
        public static final int offText                            = 2130837812;
        public static final int offTextColor                       = 2130837813;
        public static final int onText                             = 2130837814;
        public static final int onTextColor                        = 2130837815;
        public static final int paddingInnerLeft                   = 2130837819;
        public static final int paddingInnerRight                  = 2130837820;
        public static final int progressColor                      = 2130837832;
        public static final int rowHeight                          = 2130837839;
        public static final int scaleFont                          = 2130837840;
        public static final int scaleTextColor                     = 2130837841;
        public static final int scaleTextSize                      = 2130837842;
        public static final int seekBarHeight                      = 2130837847;
        public static final int step                               = 2130837863;
        public static final int text                               = 2130837875;
        public static final int textColor                          = 2130837885;
        public static final int textFont                           = 2130837888;
        public static final int textSize                           = 2130837889;
        public static final int thumbColorOff                      = 2130837892;
        public static final int thumbColorOn                       = 2130837893;
        public static final int thumbPadding                       = 2130837894;
        public static final int thumbRadius                        = 2130837895;
        public static final int title                              = 2130837904;
        public static final int titleAlignment                     = 2130837905;
        public static final int titleColor                         = 2130837906;
        public static final int titleFont                          = 2130837907;
        public static final int titleSize                          = 2130837914;
        public static final int topSpace                           = 2130837923;
        public static final int topSpacePercentage                 = 2130837924;
        public static final int usePercentage                      = 2130837929;
        public static final int value                              = 2130837930;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int pull_to_refresh_icon_size        = 2131034382;
        public static final int pull_to_refresh_text_size        = 2131034383;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher                  = 2131099818;
        public static final int refresh                      = 2131099859;
        public static final int seek_bar_bubble              = 2131099862;
        public static final int seek_bar_bubble_right        = 2131099863;
        public static final int seek_bar_custom_selector     = 2131099864;
        public static final int seek_bar_custom_selector_right = 2131099865;

        private drawable() {
        }
    }

    public static final class id {
        public static final int Center                       = 2131165186;
        public static final int Left                         = 2131165188;
        public static final int Right                        = 2131165190;
        public static final int hPullToRefresh_Message       = 2131165364;
        public static final int hPullToRefresh_Progress      = 2131165365;
        public static final int popup_custom_selector_gradient_bottom = 2131165577;
        public static final int popup_custom_selector_gradient_top    = 2131165578;
        public static final int popup_custom_selector_line_bottom     = 2131165579;
        public static final int popup_custom_selector_line_center     = 2131165580;
        public static final int popup_custom_selector_line_top        = 2131165581;
        public static final int popup_id_selector_list       = 2131165589;
        public static final int pull_to_refresh_header       = 2131165621;

        private id() {
        }
    }

    public static final class layout {
        public static final int header_pull_to_refresh       = 2131296309;
        public static final int popup_custom_selector        = 2131296333;
        public static final int popup_custom_selector_right  = 2131296334;
        public static final int sample_auto_resize_text_view = 2131296354;
        public static final int sample_chart                 = 2131296355;
        public static final int sample_circle_diagram        = 2131296356;
        public static final int sample_circle_view           = 2131296357;
        public static final int sample_fixed_aspect_ratio_frame_layout = 2131296358;
        public static final int sample_seek_bar              = 2131296359;
        public static final int sample_switch                = 2131296360;
        public static final int sample_transparent_panel_layout = 2131296361;

        private layout() {
        }
    }

    public static final class string {
        public static final int pullToRefresh_Pull           = 2131427639;
        public static final int pullToRefresh_Refreshing     = 2131427640;
        public static final int pullToRefresh_Release        = 2131427641;
        public static final int sample_title                 = 2131427660;
        public static final int sample_value                 = 2131427661;

        private string() {
        }
    }

    public static final class styleable {

        public static final int   CenteredItemsScrollableLayout_edgeOpacity = 0;
        public static final int   CenteredItemsScrollableLayout_rowHeight = 1;
        public static final int[] CenteredItemsScrollableLayout = { R.attr.edgeOpacity, R.attr.rowHeight };

        public static final int   Chart_dotRadius                  = 0;
        public static final int   Chart_horizontalGridLineColor    = 1;
        public static final int   Chart_horizontalGridLineWidth    = 2;
        public static final int   Chart_lineWidth                  = 3;
        public static final int   Chart_paddingInnerLeft           = 4;
        public static final int   Chart_paddingInnerRight          = 5;
        public static final int   Chart_textColor                  = 6;
        public static final int   Chart_textSize                   = 7;
        public static final int[] Chart                            = {
                R.attr.dotRadius,
                R.attr.horizontalGridLineColor,
                R.attr.horizontalGridLineWidth,
                R.attr.lineWidth,
                R.attr.paddingInnerLeft,
                R.attr.paddingInnerRight,
                R.attr.textColor,
                R.attr.textSize
        };

        public static final int CircleDiagram_arcPadding = 0;
        public static final int CircleDiagram_arcThickness = 1;
        public static final int CircleDiagram_fontSize = 2;
        public static final int CircleDiagram_text = 3;
        public static final int CircleDiagram_textColor = 4;
        public static final int CircleDiagram_textFont = 5;
        public static final int[] CircleDiagram = {
                R.attr.arcPadding,
                R.attr.arcThickness,
                R.attr.fontSize,
                R.attr.text,
                R.attr.textColor,
                R.attr.textFont
        };

        public static final int CircleView_backgroundColor   = 0;
        public static final int[] CircleView                 = {
                R.attr.backgroundColor
        };

        public static final int CircularImageViewStyle_circularImageViewDefault = 0;
        public static final int[] CircularImageViewStyle = {
                R.attr.circularImageViewDefault
        };

        public static final int CircularImageView_civ_border = 0;
        public static final int CircularImageView_civ_borderColor = 1;
        public static final int CircularImageView_civ_borderWidth = 2;
        public static final int CircularImageView_civ_hasText = 3 ;
        public static final int CircularImageView_civ_imageBackground = 4;
        public static final int CircularImageView_civ_imageBackgroundColor = 5;
        public static final int CircularImageView_civ_selector = 6;
        public static final int CircularImageView_civ_selectorColor = 7;
        public static final int CircularImageView_civ_selectorStrokeColor = 8;
        public static final int CircularImageView_civ_selectorStrokeWidth = 9;
        public static final int CircularImageView_civ_shadow = 10;
        public static final int CircularImageView_civ_shadowColor = 11;
        public static final int CircularImageView_civ_shadowDx = 12;
        public static final int CircularImageView_civ_shadowDy = 13;
        public static final int CircularImageView_civ_shadowRadius = 14;
        public static final int CircularImageView_civ_text = 15;
        public static final int CircularImageView_civ_textColor = 16;
        public static final int CircularImageView_civ_textSize = 17;
        public static final int[] CircularImageView = {
                R.attr.civ_border,
                R.attr.civ_borderColor,
                R.attr.civ_borderWidth,
                R.attr.civ_hasText,
                R.attr.civ_imageBackground,
                R.attr.civ_imageBackgroundColor,
                R.attr.civ_selector,
                R.attr.civ_selectorColor,
                R.attr.civ_selectorStrokeColor,
                R.attr.civ_selectorStrokeWidth,
                R.attr.civ_shadow,
                R.attr.civ_shadowColor,
                R.attr.civ_shadowDx,
                R.attr.civ_shadowDy,
                R.attr.civ_shadowRadius,
                R.attr.civ_text,
                R.attr.civ_textColor,
                R.attr.civ_textSize
        };

        public static final int[] AutoResizeTextView         = {};

        public static final int FixedAspectRatioFrameLayout_aspectRatioHeight = 0;
        public static final int FixedAspectRatioFrameLayout_aspectRatioWidth  = 1;
        public static final int[] FixedAspectRatioFrameLayout                 = {
                R.attr.aspectRatioHeight,
                R.attr.aspectRatioWidth
        };

        public static final int   HorisontalGallery_exampleColor      = 0;
        public static final int   HorisontalGallery_exampleDimension  = 1;
        public static final int   HorisontalGallery_exampleDrawable   = 2;
        public static final int   HorisontalGallery_exampleString     = 3;
        public static final int[] HorisontalGallery                   = {
                R.attr.exampleColor,
                R.attr.exampleDimension,
                R.attr.exampleDrawable,
                R.attr.exampleString
        };

        public static final int SeekBar_bubbleFont           = 0;
        public static final int SeekBar_bubbleScale          = 1;
        public static final int SeekBar_bubbleTextColor      = 2;
        public static final int SeekBar_bubbleTextSize       = 3;
        public static final int SeekBar_defaultColor         = 4;
        public static final int SeekBar_isLeftBubbleVisible  = 5;
        public static final int SeekBar_isRightBubbleVisible = 6;
        public static final int SeekBar_maxValue             = 7;
        public static final int SeekBar_minValue             = 8;
        public static final int SeekBar_progressColor        = 9;
        public static final int SeekBar_scaleFont            = 10;
        public static final int SeekBar_scaleTextColor       = 11;
        public static final int SeekBar_scaleTextSize        = 12;
        public static final int SeekBar_seekBarHeight        = 13;
        public static final int SeekBar_step                 = 14;
        public static final int SeekBar_thumbRadius          = 15;
        public static final int SeekBar_title                = 16;
        public static final int SeekBar_titleAlignment       = 17;
        public static final int SeekBar_titleColor           = 18;
        public static final int SeekBar_titleFont            = 19;
        public static final int SeekBar_titleSize            = 20;
        public static final int SeekBar_value                = 21;
        public static final int[] SeekBar                    = {
                R.attr.bubbleFont,
                R.attr.bubbleScale,
                R.attr.bubbleTextColor,
                R.attr.bubbleTextSize,
                R.attr.defaultColor,
                R.attr.isLeftBubbleVisible,
                R.attr.isRightBubbleVisible,
                R.attr.maxValue,
                R.attr.minValue,
                R.attr.progressColor,
                R.attr.scaleFont,
                R.attr.scaleTextColor,
                R.attr.scaleTextSize,
                R.attr.seekBarHeight,
                R.attr.step,
                R.attr.thumbRadius,
                R.attr.title,
                R.attr.titleAlignment,
                R.attr.titleColor,
                R.attr.titleFont,
                R.attr.titleSize,
                R.attr.value
        };

        public static final int Switch_backgroundColorOff = 0;
        public static final int Switch_backgroundColorOn  = 1;
        public static final int Switch_borderColorOff     = 2;
        public static final int Switch_borderColorOn      = 3;
        public static final int Switch_borderThickness    = 4;
        public static final int Switch_offText            = 5;
        public static final int Switch_offTextColor       = 6;
        public static final int Switch_onText             = 7;
        public static final int Switch_onTextColor        = 8;
        public static final int Switch_textSize           = 9;
        public static final int Switch_thumbColorOff      = 10;
        public static final int Switch_thumbColorOn       = 11;
        public static final int Switch_thumbPadding       = 12;
        public static final int[] Switch                  = {
                R.attr.backgroundColorOff,
                R.attr.backgroundColorOn,
                R.attr.borderColorOff,
                R.attr.borderColorOn,
                R.attr.borderThickness,
                R.attr.offText,
                R.attr.offTextColor,
                R.attr.onText,
                R.attr.onTextColor,
                R.attr.textSize,
                R.attr.thumbColorOff,
                R.attr.thumbColorOn,
                R.attr.thumbPadding
        };

        public static final int TransparentPanelLayout_bottomSpace              = 0;
        public static final int TransparentPanelLayout_bottomSpacePercentage    = 1;
        public static final int TransparentPanelLayout_edgeOpacity              = 2;
        public static final int TransparentPanelLayout_isCenterOnLeft           = 3;
        public static final int TransparentPanelLayout_topSpace                 = 4;
        public static final int TransparentPanelLayout_topSpacePercentage       = 5;
        public static final int TransparentPanelLayout_usePercentage            = 6;
        public static final int[] TransparentPanelLayout                        = {
                R.attr.bottomSpace,
                R.attr.bottomSpacePercentage,
                R.attr.edgeOpacity,
                R.attr.isCenterOnLeft,
                R.attr.topSpace,
                R.attr.topSpacePercentage,
                R.attr.usePercentage
        };

        private styleable() {
        }
    }

    private R() {
    }
}
