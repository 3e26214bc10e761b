package com.teltaro.camerahd;

public final class R {
    private R() {
    }

    public static final class array {
        public static int fileEndingImage = 2130903040;
        public static int fileEndingVideo = 2130903041;

        private array() {
        }
    }

    public static final class attr {
        public static int animation_time = 2130968635;
        public static int circle_dot_color = 2130968760;
        public static int circle_ring_width = 2130968761;
        public static int close_bg_color = 2130968777;
        public static int open_bg_color = 2130969217;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131100200;
        public static int blue = 2131100201;
        public static int dark_blue = 2131100216;
        public static int gray = 2131100264;
        public static int white = 2131100376;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_corner_radius = 2131165264;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int actionbar_bg = 2131230812;
        public static int actionbar_bottom_bg = 2131230813;
        public static int actionbar_bottom_delete = 2131230814;
        public static int actionbar_bottom_share = 2131230815;
        public static int appdise = 2131230816;
        public static int button_shape = 2131230834;
        public static int camera_frame_animation = 2131230835;
        public static int dialog_privacy_shape = 2131230842;
        public static int edit_text_border = 2131230843;
        public static int i_camera_check_on = 2131230846;
        public static int i_camera_download = 2131230847;
        public static int i_camera_pdf = 2131230848;
        public static int i_camera_picture_load = 2131230849;
        public static int i_camera_recordplay_start = 2131230850;
        public static int i_camera_usbconnect = 2131230851;
        public static int ic_empty = 2131230855;
        public static int ic_error = 2131230856;
        public static int ic_launcher = 2131230859;
        public static int icamera_background = 2131230866;
        public static int icamera_camera = 2131230867;
        public static int icamera_factor1 = 2131230868;
        public static int icamera_factor2 = 2131230869;
        public static int icamera_factor3 = 2131230870;
        public static int icamera_factor4 = 2131230871;
        public static int icamera_factor5 = 2131230872;
        public static int icamera_fittings = 2131230873;
        public static int icamera_media = 2131230874;
        public static int icamera_media_back = 2131230875;
        public static int icamera_media_cancel = 2131230876;
        public static int icamera_media_create = 2131230877;
        public static int icamera_media_doc_click = 2131230878;
        public static int icamera_media_doc_model = 2131230879;
        public static int icamera_media_edit = 2131230880;
        public static int icamera_media_pdf = 2131230881;
        public static int icamera_media_photo = 2131230882;
        public static int icamera_media_photo_click = 2131230883;
        public static int icamera_media_photo_model = 2131230884;
        public static int icamera_media_video_click = 2131230885;
        public static int icamera_media_video_model = 2131230886;
        public static int icamera_menu_del = 2131230887;
        public static int icamera_menu_select_all = 2131230888;
        public static int icamera_menu_select_null = 2131230889;
        public static int icamera_menu_share = 2131230890;
        public static int icamera_menu_to_pdf = 2131230891;
        public static int icamera_setting = 2131230892;
        public static int icamera_usbdisconnect = 2131230893;
        public static int icon_player_enlarge = 2131230894;
        public static int icon_player_pause = 2131230895;
        public static int icon_player_shrink = 2131230896;
        public static int icon_player_start = 2131230897;
        public static int lianjie0 = 2131230898;
        public static int lianjie1 = 2131230899;
        public static int lianjie10 = 2131230900;
        public static int lianjie11 = 2131230901;
        public static int lianjie12 = 2131230902;
        public static int lianjie13 = 2131230903;
        public static int lianjie14 = 2131230904;
        public static int lianjie15 = 2131230905;
        public static int lianjie16 = 2131230906;
        public static int lianjie17 = 2131230907;
        public static int lianjie18 = 2131230908;
        public static int lianjie19 = 2131230909;
        public static int lianjie2 = 2131230910;
        public static int lianjie20 = 2131230911;
        public static int lianjie21 = 2131230912;
        public static int lianjie22 = 2131230913;
        public static int lianjie23 = 2131230914;
        public static int lianjie24 = 2131230915;
        public static int lianjie25 = 2131230916;
        public static int lianjie26 = 2131230917;
        public static int lianjie27 = 2131230918;
        public static int lianjie28 = 2131230919;
        public static int lianjie29 = 2131230920;
        public static int lianjie3 = 2131230921;
        public static int lianjie30 = 2131230922;
        public static int lianjie31 = 2131230923;
        public static int lianjie32 = 2131230924;
        public static int lianjie33 = 2131230925;
        public static int lianjie34 = 2131230926;
        public static int lianjie35 = 2131230927;
        public static int lianjie36 = 2131230928;
        public static int lianjie37 = 2131230929;
        public static int lianjie38 = 2131230930;
        public static int lianjie39 = 2131230931;
        public static int lianjie4 = 2131230932;
        public static int lianjie40 = 2131230933;
        public static int lianjie41 = 2131230934;
        public static int lianjie42 = 2131230935;
        public static int lianjie43 = 2131230936;
        public static int lianjie44 = 2131230937;
        public static int lianjie45 = 2131230938;
        public static int lianjie46 = 2131230939;
        public static int lianjie47 = 2131230940;
        public static int lianjie48 = 2131230941;
        public static int lianjie49 = 2131230942;
        public static int lianjie5 = 2131230943;
        public static int lianjie50 = 2131230944;
        public static int lianjie6 = 2131230945;
        public static int lianjie7 = 2131230946;
        public static int lianjie8 = 2131230947;
        public static int lianjie9 = 2131230948;
        public static int pdf_image_border = 2131230972;
        public static int player_controller_bottom = 2131230973;
        public static int player_controller_top = 2131230974;
        public static int seekbar_progress = 2131230977;
        public static int seekbar_thumb = 2131230978;
        public static int seekbar_thumb_normal = 2131230979;
        public static int seekbar_thumb_pressed = 2131230980;
        public static int she_zhi = 2131230981;
        public static int shuomingshu = 2131230982;
        public static int text_border = 2131230985;
        public static int textview_border = 2131230986;
        public static int ui_back = 2131230993;
        public static int ui_background = 2131230994;
        public static int ui_coordinate = 2131230995;
        public static int ui_coordinate_close = 2131230996;
        public static int ui_coordinate_open = 2131230997;
        public static int ui_dualcamera_close = 2131230998;
        public static int ui_dualcamera_open = 2131230999;
        public static int ui_maincamera_close = 2131231000;
        public static int ui_maincamera_open = 2131231001;
        public static int ui_mode_photo = 2131231002;
        public static int ui_mode_recording = 2131231003;
        public static int ui_preview = 2131231004;
        public static int ui_recorder_close = 2131231005;
        public static int ui_recorder_open = 2131231006;
        public static int ui_recording_end = 2131231007;
        public static int ui_recording_start = 2131231008;
        public static int ui_rotate = 2131231009;
        public static int ui_sidecamera_close = 2131231010;
        public static int ui_sidecamera_open = 2131231011;
        public static int ui_sound_close = 2131231012;
        public static int ui_sound_open = 2131231013;
        public static int ui_takephoto = 2131231014;
        public static int usb_connect_frame_animation = 2131231015;
        public static int wenjianguanli = 2131231016;
        public static int xiangji0 = 2131231017;
        public static int xiangji1 = 2131231018;
        public static int xiangji10 = 2131231019;
        public static int xiangji11 = 2131231020;
        public static int xiangji12 = 2131231021;
        public static int xiangji13 = 2131231022;
        public static int xiangji14 = 2131231023;
        public static int xiangji15 = 2131231024;
        public static int xiangji16 = 2131231025;
        public static int xiangji17 = 2131231026;
        public static int xiangji18 = 2131231027;
        public static int xiangji19 = 2131231028;
        public static int xiangji2 = 2131231029;
        public static int xiangji20 = 2131231030;
        public static int xiangji21 = 2131231031;
        public static int xiangji22 = 2131231032;
        public static int xiangji23 = 2131231033;
        public static int xiangji24 = 2131231034;
        public static int xiangji25 = 2131231035;
        public static int xiangji26 = 2131231036;
        public static int xiangji27 = 2131231037;
        public static int xiangji28 = 2131231038;
        public static int xiangji29 = 2131231039;
        public static int xiangji3 = 2131231040;
        public static int xiangji30 = 2131231041;
        public static int xiangji31 = 2131231042;
        public static int xiangji32 = 2131231043;
        public static int xiangji33 = 2131231044;
        public static int xiangji34 = 2131231045;
        public static int xiangji35 = 2131231046;
        public static int xiangji36 = 2131231047;
        public static int xiangji37 = 2131231048;
        public static int xiangji38 = 2131231049;
        public static int xiangji39 = 2131231050;
        public static int xiangji4 = 2131231051;
        public static int xiangji40 = 2131231052;
        public static int xiangji41 = 2131231053;
        public static int xiangji42 = 2131231054;
        public static int xiangji43 = 2131231055;
        public static int xiangji44 = 2131231056;
        public static int xiangji45 = 2131231057;
        public static int xiangji46 = 2131231058;
        public static int xiangji47 = 2131231059;
        public static int xiangji5 = 2131231060;
        public static int xiangji6 = 2131231061;
        public static int xiangji7 = 2131231062;
        public static int xiangji8 = 2131231063;
        public static int xiangji9 = 2131231064;

        private drawable() {
        }
    }

    public static final class id {
        public static int auxiliary_line = 2131296347;
        public static int btn_agree = 2131296359;
        public static int btn_disagree = 2131296360;
        public static int camera_root = 2131296364;
        public static int camera_view = 2131296365;
        public static int coordinate_switch = 2131296403;
        public static int cv_doc_mode = 2131296411;
        public static int cv_photo_mode = 2131296412;
        public static int cv_video_mode = 2131296413;
        public static int dialogTitle = 2131296427;
        public static int dualcamera_switch = 2131296444;
        public static int edit_author = 2131296450;
        public static int edit_date = 2131296451;
        public static int edit_des = 2131296452;
        public static int edit_menu = 2131296453;
        public static int edit_model = 2131296454;
        public static int file_del = 2131296464;
        public static int file_save = 2131296465;
        public static int fl_videoParent = 2131296473;
        public static int full_screen = 2131296492;
        public static int grid_image = 2131296498;
        public static int image = 2131296514;
        public static int image_select1 = 2131296515;
        public static int image_select2 = 2131296516;
        public static int image_select3 = 2131296517;
        public static int image_select4 = 2131296518;
        public static int image_select5 = 2131296519;
        public static int image_select6 = 2131296520;
        public static int image_select7 = 2131296521;
        public static int image_select8 = 2131296522;
        public static int include_layout = 2131296524;
        public static int item_selected = 2131296531;
        public static int iv_Actionbar_Bottom_Delete = 2131296533;
        public static int iv_Actionbar_Bottom_Share = 2131296534;
        public static int iv_ImagePager_Actionbar_Back = 2131296535;
        public static int iv_action_back = 2131296536;
        public static int iv_action_pdf_back = 2131296537;
        public static int iv_anim = 2131296538;
        public static int iv_app = 2131296539;
        public static int iv_camera = 2131296540;
        public static int iv_camera_back = 2131296541;
        public static int iv_camera_take = 2131296542;
        public static int iv_main_media = 2131296543;
        public static int iv_media = 2131296544;
        public static int iv_set_rotation = 2131296545;
        public static int iv_setaction_back = 2131296546;
        public static int iv_setting = 2131296547;
        public static int layout_Actionbar_Bottom = 2131296554;
        public static int listView = 2131296563;
        public static int list_data = 2131296564;
        public static int list_image = 2131296565;
        public static int list_name = 2131296567;
        public static int list_size = 2131296568;
        public static int ll_btn_bottom = 2131296569;
        public static int load_progressbar = 2131296570;
        public static int loading = 2131296571;
        public static int main_bottom = 2131296572;
        public static int main_container = 2131296573;
        public static int main_cursor = 2131296574;
        public static int main_mode_switch = 2131296575;
        public static int main_top = 2131296576;
        public static int maincamera_switch = 2131296577;
        public static int media_controller = 2131296582;
        public static int media_list_listview = 2131296583;
        public static int media_view_doc = 2131296584;
        public static int media_view_photo = 2131296585;
        public static int media_view_video = 2131296586;
        public static int mode_change = 2131296591;
        public static int mode_menu = 2131296592;
        public static int one = 2131296637;
        public static int pdfImageView = 2131296649;
        public static int pdf_action_back = 2131296650;
        public static int pdf_root = 2131296651;
        public static int photo_eight = 2131296654;
        public static int photo_five = 2131296655;
        public static int photo_four = 2131296656;
        public static int photo_one = 2131296657;
        public static int photo_seven = 2131296658;
        public static int photo_share = 2131296659;
        public static int photo_six = 2131296660;
        public static int photo_three = 2131296661;
        public static int photo_two = 2131296662;
        public static int photos_to_pdf = 2131296663;
        public static int play_pause = 2131296665;
        public static int player_back = 2131296666;
        public static int player_layout = 2131296667;
        public static int player_progress = 2131296668;
        public static int progress_bar = 2131296671;
        public static int radioGroup_resolution = 2131296675;
        public static int recorder_switch = 2131296677;
        public static int select_quick = 2131296716;
        public static int selectionIndicator_grid = 2131296718;
        public static int selectionIndicator_list = 2131296719;
        public static int set_rootlayout = 2131296720;
        public static int shoot_after = 2131296723;
        public static int shoot_before = 2131296724;
        public static int sidecamera_switch = 2131296729;
        public static int sound_switch = 2131296741;
        public static int start_line = 2131296759;
        public static int surfaceView = 2131296769;
        public static int textView = 2131296787;
        public static int textView3 = 2131296788;
        public static int textView4 = 2131296789;
        public static int textView5 = 2131296790;
        public static int textView6 = 2131296791;
        public static int text_date = 2131296792;
        public static int text_model = 2131296795;
        public static int text_select1 = 2131296796;
        public static int text_select2 = 2131296797;
        public static int text_select3 = 2131296798;
        public static int text_select4 = 2131296799;
        public static int text_select5 = 2131296800;
        public static int text_select6 = 2131296801;
        public static int text_select7 = 2131296802;
        public static int text_select8 = 2131296803;
        public static int three = 2131296807;
        public static int time_current = 2131296810;
        public static int time_total = 2131296811;
        public static int to_create_pdf = 2131296815;
        public static int toplayout = 2131296819;
        public static int tv_camera_state = 2131296829;
        public static int tv_content = 2131296830;
        public static int tv_multi_select_mode = 2131296831;
        public static int tv_record_time = 2131296832;
        public static int tv_title = 2131296833;
        public static int tv_xieyi = 2131296834;
        public static int two = 2131296835;
        public static int txtPrompt = 2131296836;
        public static int txt_imagecount = 2131296837;
        public static int videoView = 2131296845;
        public static int video_center_start = 2131296846;
        public static int video_duration = 2131296847;
        public static int video_play = 2131296848;
        public static int video_seekbar = 2131296849;
        public static int video_title = 2131296850;
        public static int videoplayer_back = 2131296851;
        public static int videoplayer_bottom = 2131296852;
        public static int videoplayer_face_image = 2131296853;
        public static int videoplayer_fullscreen = 2131296854;
        public static int videoplayer_position = 2131296855;
        public static int videoplayer_restart_or_pause = 2131296856;
        public static int videoplayer_top = 2131296857;
        public static int viewpager = 2131296860;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_imagepager = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_media = 2131492894;
        public static int activity_pdf = 2131492895;
        public static int activity_pdf_viewer = 2131492896;
        public static int activity_privacy = 2131492897;
        public static int activity_setting = 2131492898;
        public static int activity_start = 2131492899;
        public static int createpdfactivity_actionbar = 2131492902;
        public static int dialog_privacy_show = 2131492920;
        public static int dialog_resolution = 2131492921;
        public static int gridview_item = 2131492922;
        public static int item_imagepager = 2131492923;
        public static int layout_controller = 2131492925;
        public static int list_item_with_spinner = 2131492927;
        public static int listview_item = 2131492929;
        public static int mediaactivity_actionbar = 2131492930;
        public static int pdfactivity_actionbar = 2131492974;
        public static int setactivity_actionbar = 2131492979;
        public static int startactivity_actionbar = 2131492980;
        public static int video_player = 2131492994;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int shutter = 2131689473;
        public static int videorecord = 2131689474;
        public static int videostop = 2131689475;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755035;
        public static int app_version = 2131755036;
        public static int text_alert = 2131755125;
        public static int text_appversion = 2131755126;
        public static int text_authorization_fail = 2131755127;
        public static int text_authorization_success = 2131755128;
        public static int text_back = 2131755129;
        public static int text_cancel = 2131755130;
        public static int text_click = 2131755131;
        public static int text_english = 2131755132;
        public static int text_file_permission_cancel = 2131755133;
        public static int text_file_permission_explain = 2131755134;
        public static int text_french = 2131755135;
        public static int text_german = 2131755136;
        public static int text_introduce = 2131755137;
        public static int text_is_del_doc = 2131755138;
        public static int text_is_del_photo = 2131755139;
        public static int text_is_del_video = 2131755140;
        public static int text_is_saving = 2131755141;
        public static int text_italian = 2131755142;
        public static int text_japanese = 2131755143;
        public static int text_korean = 2131755144;
        public static int text_language = 2131755145;
        public static int text_media_start = 2131755146;
        public static int text_no_documentation_checker = 2131755147;
        public static int text_no_usbcamera = 2131755148;
        public static int text_num_sum = 2131755149;
        public static int text_pdf_save_fail = 2131755150;
        public static int text_pdf_save_success = 2131755151;
        public static int text_pdf_saving = 2131755152;
        public static int text_permission_denied = 2131755153;
        public static int text_permission_explain = 2131755154;
        public static int text_permission_file = 2131755155;
        public static int text_permission_not_granted = 2131755156;
        public static int text_permission_reject = 2131755157;
        public static int text_permission_title = 2131755158;
        public static int text_privacy = 2131755159;
        public static int text_privacy_no = 2131755160;
        public static int text_privacy_yes = 2131755161;
        public static int text_resolution = 2131755162;
        public static int text_russian = 2131755163;
        public static int text_save_fail = 2131755164;
        public static int text_save_success = 2131755165;
        public static int text_saving_progress = 2131755166;
        public static int text_share_files = 2131755167;
        public static int text_simplified_chinese = 2131755168;
        public static int text_spanish = 2131755169;
        public static int text_sure = 2131755170;
        public static int text_topdf_fail = 2131755171;
        public static int text_topdf_success = 2131755172;
        public static int text_traditional_chinese = 2131755173;
        public static int text_usbcamera_connect = 2131755174;
        public static int text_usbcamera_disconnect = 2131755175;
        public static int text_warning = 2131755176;
        public static int text_yes = 2131755177;

        private string() {
        }
    }

    public static final class style {
        public static int ActivityTheme = 2131820544;
        public static int AppTheme = 2131820552;
        public static int FullScreenTheme = 2131820766;
        public static int MainActivityTheme = 2131820767;
        public static int MediaActivityTheme = 2131820778;
        public static int PdfActivityTheme = 2131820779;
        public static int StartActivity = 2131820833;

        private style() {
        }
    }

    public static final class styleable {
        public static int ToggleButton_animation_time = 0;
        public static int ToggleButton_circle_dot_color = 1;
        public static int ToggleButton_circle_ring_width = 2;
        public static int ToggleButton_close_bg_color = 3;
        public static int ToggleButton_open_bg_color = 4;
        public static int[] ToggleButton = {2130968635, 2130968760, 2130968761, 2130968777, 2130969217};

        private styleable() {
        }
    }

    public static final class xml {
        public static int device_filter = 2131951616;
        public static int file_paths = 2131951617;

        private xml() {
        }
    }
}
