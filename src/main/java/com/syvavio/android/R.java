package com.syvavio.android;

public final class R {
    public static final class attr {
        public static final int centered=0x7f010000;
        public static final int fillColor=0x7f010002;
        public static final int pageColor=0x7f010003;
        public static final int radius=0x7f010004;
        public static final int strokeColor=0x7f010005;
        public static final int strokeWidth=0x7f010001;
    }
    public static final class bool {
        public static final int default_view_pager_indicator_centered=0x7f0b0000;
    }
    public static final class color {
        public static final int default_view_pager_indicator_fill_color=0x7f070016;
        public static final int default_view_pager_indicator_page_color=0x7f070017;
        public static final int default_view_pager_indicator_stroke_color=0x7f070018;
    }
    public static final class dimen {
        public static final int default_view_pager_indicator_radius=0x7f0d0000;
        public static final int default_view_pager_indicator_stroke_width=0x7f0d0001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02006b;
        public static final int ic_notice=0x7f020070;
        public static final int ic_seekbar_thumb=0x7f020077;
        public static final int layout_macaron_toast_background=0x7f02008b;
        public static final int next=0x7f0200b2;
        public static final int next_click=0x7f0200b3;
        public static final int next_selector=0x7f0200b4;
        public static final int pause=0x7f0200bc;
        public static final int pause_click=0x7f0200bd;
        public static final int pause_selector=0x7f0200be;
        public static final int play=0x7f0200c3;
        public static final int play_click=0x7f0200c4;
        public static final int play_selector=0x7f0200c5;
        public static final int po_seekbar=0x7f0200c9;
        public static final int prev=0x7f0200cc;
        public static final int prev_click=0x7f0200cd;
        public static final int prev_selector=0x7f0200ce;
    }
    public static final class id {
        public static final int message=0x7f0800c9;
        public static final int nextButton=0x7f0800cf;
        public static final int pauseButton=0x7f0800cd;
        public static final int playButton=0x7f0800ce;
        public static final int player_overlay_length=0x7f0800fb;
        public static final int player_overlay_seekbar=0x7f0800fc;
        public static final int player_overlay_time=0x7f0800fa;
        public static final int player_surface=0x7f0800cb;
        public static final int player_surface_frame=0x7f0800ca;
        public static final int previousButton=0x7f0800cc;
        public static final int toast_icon=0x7f0800c8;
        public static final int toast_layout=0x7f0800c7;
    }
    public static final class integer {
        public static final int default_view_pager_indicator_orientation=0x7f0c0000;
    }
    public static final class layout {
        public static final int layout_macaron_toast=0x7f030037;
        public static final int layout_media_player=0x7f030038;
        public static final int layout_media_player_controller=0x7f030039;
        public static final int player_overlay=0x7f03004b;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0002;
        public static final int AppTheme=0x7f0a0003;
        public static final int Macaron_Toast_ImageView=0x7f0a0001;
        public static final int Macaron_Toast_TextView=0x7f0a0000;
    }
    public static final class styleable {
        public static final int[] ViewPagerIndicator = {
            0x010100c4, 0x7f010000, 0x7f010001, 0x7f010002, 
            0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int ViewPagerIndicator_android_orientation = 0;
        public static final int ViewPagerIndicator_centered = 1;
        public static final int ViewPagerIndicator_fillColor = 3;
        public static final int ViewPagerIndicator_pageColor = 4;
        public static final int ViewPagerIndicator_radius = 5;
        public static final int ViewPagerIndicator_strokeColor = 6;
        public static final int ViewPagerIndicator_strokeWidth = 2;
    }
}
