package sk.jaltara.kims.pub;

public final class R {
    private R() { }

    public static final class array {
        private array()
        {
        }

        public static int finding_types = 2130903040;
    }

    public static final class color {
        private color()
        {
        }

        public static int black = 2131099681;
        public static int pressed_yms = 2131100412;
        public static int white = 2131100435;
    }

    public static final class drawable {
        private drawable()
        {
        }

        public static int ab_background_textured_yms = 2131230761;
        public static int ab_bottom_solid_yms = 2131230762;
        public static int ab_solid_yms = 2131230763;
        public static int ab_stacked_solid_yms = 2131230764;
        public static int ab_texture_tile_yms = 2131230765;
        public static int ab_transparent_yms = 2131230766;
        public static int btn_cab_done_default_yms = 2131230848;
        public static int btn_cab_done_focused_yms = 2131230849;
        public static int btn_cab_done_pressed_yms = 2131230850;
        public static int btn_cab_done_yms = 2131230851;
        public static int cab_background_bottom_yms = 2131230860;
        public static int cab_background_top_yms = 2131230861;
        public static int ic_action_add = 2131230888;
        public static int ic_action_alarm = 2131230889;
        public static int ic_action_android = 2131230890;
        public static int ic_action_attachment_2 = 2131230891;
        public static int ic_action_attachment_2_light = 2131230892;
        public static int ic_action_bug = 2131230893;
        public static int ic_action_calendar_day = 2131230894;
        public static int ic_action_calendar_month = 2131230895;
        public static int ic_action_calendar_month_black = 2131230896;
        public static int ic_action_camera = 2131230897;
        public static int ic_action_cancel = 2131230898;
        public static int ic_action_clock = 2131230899;
        public static int ic_action_creditcard = 2131230900;
        public static int ic_action_download = 2131230901;
        public static int ic_action_edit = 2131230902;
        public static int ic_action_export = 2131230903;
        public static int ic_action_gear = 2131230904;
        public static int ic_action_glasses = 2131230905;
        public static int ic_action_globe = 2131230906;
        public static int ic_action_grow = 2131230907;
        public static int ic_action_info = 2131230908;
        public static int ic_action_list = 2131230909;
        public static int ic_action_list_2 = 2131230910;
        public static int ic_action_location = 2131230911;
        public static int ic_action_location_black = 2131230912;
        public static int ic_action_location_light = 2131230913;
        public static int ic_action_map_black = 2131230914;
        public static int ic_action_map_green = 2131230915;
        public static int ic_action_navigate = 2131230916;
        public static int ic_action_reload = 2131230917;
        public static int ic_action_search = 2131230918;
        public static int ic_action_search_black = 2131230919;
        public static int ic_action_send = 2131230920;
        public static int ic_action_settings = 2131230921;
        public static int ic_action_tick = 2131230922;
        public static int ic_action_trash = 2131230923;
        public static int ic_action_trash_light = 2131230924;
        public static int ic_action_upload = 2131230925;
        public static int ic_action_user = 2131230926;
        public static int ic_action_users = 2131230927;
        public static int ic_launcher = 2131230939;
        public static int ic_launcher_background = 2131230940;
        public static int ic_launcher_foreground = 2131230941;
        public static int ic_stat_kims = 2131230950;
        public static int list_focused_yms = 2131230952;
        public static int logo_monitoring = 2131230953;
        public static int menu_dropdown_panel_yms = 2131230975;
        public static int pressed_background_yms = 2131231028;
        public static int progress_bg_yms = 2131231029;
        public static int progress_horizontal_yms = 2131231030;
        public static int progress_primary_yms = 2131231031;
        public static int progress_secondary_yms = 2131231032;
        public static int selectable_background_yms = 2131231033;
        public static int shadow = 2131231034;
        public static int spinner_ab_default_yms = 2131231035;
        public static int spinner_ab_disabled_yms = 2131231036;
        public static int spinner_ab_focused_yms = 2131231037;
        public static int spinner_ab_pressed_yms = 2131231038;
        public static int spinner_background_ab_yms = 2131231039;
        public static int tab_indicator_ab_yms = 2131231040;
        public static int tab_selected_focused_yms = 2131231041;
        public static int tab_selected_pressed_yms = 2131231042;
        public static int tab_selected_yms = 2131231043;
        public static int tab_unselected_focused_yms = 2131231044;
        public static int tab_unselected_pressed_yms = 2131231045;
        public static int tab_unselected_yms = 2131231046;
        public static int unread_light = 2131231050;
        public static int up_arrow = 2131231051;
    }

    public static final class id {
        private id()
        {
        }

        public static int about_appcopy = 2131296270;
        public static int about_appname = 2131296271;
        public static int about_appversion = 2131296272;
        public static int action_about = 2131296311;
        public static int action_findings_delete = 2131296322;
        public static int action_findings_refresh = 2131296323;
        public static int action_findings_upload = 2131296324;
        public static int action_logout = 2131296326;
        public static int action_new_finding = 2131296332;
        public static int action_settings = 2131296333;
        public static int btn_show_on_map = 2131296369;
        public static int dataList = 2131296410;
        public static int deleteButton = 2131296416;
        public static int export_log = 2131296458;
        public static int finding_add_new_photo = 2131296464;
        public static int finding_add_new_video = 2131296465;
        public static int finding_add_new_voice = 2131296466;
        public static int finding_add_photo = 2131296467;
        public static int finding_add_video = 2131296468;
        public static int finding_add_voice = 2131296469;
        public static int finding_botanicaltaxon = 2131296470;
        public static int finding_botanicaltaxon_button = 2131296471;
        public static int finding_botanicaltaxon_group = 2131296472;
        public static int finding_button_current_location = 2131296473;
        public static int finding_button_date_pick = 2131296474;
        public static int finding_button_time_pick = 2131296475;
        public static int finding_codelist_row_title = 2131296476;
        public static int finding_date = 2131296477;
        public static int finding_date_group = 2131296478;
        public static int finding_description = 2131296479;
        public static int finding_habitats = 2131296480;
        public static int finding_habitats_button = 2131296481;
        public static int finding_habitats_group = 2131296482;
        public static int finding_item_row_deleteButton = 2131296483;
        public static int finding_item_row_icon = 2131296484;
        public static int finding_item_row_title = 2131296485;
        public static int finding_latitude = 2131296486;
        public static int finding_location_group = 2131296487;
        public static int finding_longitude = 2131296488;
        public static int finding_row_date = 2131296489;
        public static int finding_row_description = 2131296490;
        public static int finding_row_isprocessed = 2131296491;
        public static int finding_row_title = 2131296492;
        public static int finding_save = 2131296493;
        public static int finding_taxon = 2131296494;
        public static int finding_taxon_button = 2131296495;
        public static int finding_taxon_characteristic = 2131296496;
        public static int finding_taxon_characteristic_button = 2131296497;
        public static int finding_taxon_characteristic_group = 2131296498;
        public static int finding_taxon_group = 2131296499;
        public static int finding_taxon_pocetnost = 2131296500;
        public static int finding_time = 2131296501;
        public static int finding_time_group = 2131296502;
        public static int finding_username = 2131296503;
        public static int itemText = 2131296548;
        public static int list_empty = 2131296562;
        public static int map = 2131296565;
        public static int marker_infowindow_lat = 2131296566;
        public static int marker_infowindow_lon = 2131296567;
        public static int marker_infowindow_pic = 2131296568;
        public static int marker_infowindow_title = 2131296569;
        public static int registration = 2131296688;
        public static int registration_clear = 2131296689;
        public static int searchText = 2131296709;
        public static int settings_button_sync_codelists = 2131296725;
        public static int settings_button_sync_data_now = 2131296726;
        public static int signin_complete = 2131296733;
        public static int signin_label_password = 2131296734;
        public static int signin_label_username = 2131296735;
        public static int signin_password = 2131296736;
        public static int signin_username = 2131296737;
        public static int signup_already_registered = 2131296738;
        public static int signup_complete = 2131296739;
        public static int signup_emailAddress = 2131296740;
        public static int signup_firstname = 2131296741;
        public static int signup_label_emailAddress = 2131296742;
        public static int signup_label_firstname = 2131296743;
        public static int signup_label_lastname = 2131296744;
        public static int signup_label_password = 2131296745;
        public static int signup_label_password_again = 2131296746;
        public static int signup_label_username = 2131296747;
        public static int signup_lastname = 2131296748;
        public static int signup_password = 2131296749;
        public static int signup_password_again = 2131296750;
        public static int signup_username = 2131296751;
        public static int text_view = 2131296811;
        public static int txtManualUpdateLink = 2131296837;
        public static int txt_accuracy_info = 2131296838;
    }

    public static final class layout {
        private layout()
        {
        }

        public static int about_activity = 2131492892;
        public static int common_login_activity = 2131492893;
        public static int deletable_listitem = 2131492895;
        public static int finding_activity = 2131492912;
        public static int finding_codelist_row = 2131492913;
        public static int finding_detail = 2131492914;
        public static int finding_item_row = 2131492915;
        public static int finding_row = 2131492916;
        public static int generic_listview = 2131492917;
        public static int map_activity = 2131492926;
        public static int marker_infowindow = 2131492927;
        public static int searchable_picker = 2131492996;
        public static int settings_activity = 2131493000;
        public static int signup_activity = 2131493001;
        public static int wait = 2131493003;
    }

    public static final class menu {
        private menu()
        {
        }

        public static int finding_menu = 2131623936;
        public static int findings_menu = 2131623937;
        public static int findings_multimode = 2131623938;
        public static int signin_menu = 2131623939;
        public static int signup_menu = 2131623940;
    }

    public static final class mipmap {
        private mipmap()
        {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string()
        {
        }

        public static int _excl = 2131820544;
        public static int _mnt_sdcard_kimspublic = 2131820545;
        public static int about = 2131820573;
        public static int action_camera_shot = 2131820574;
        public static int action_settings = 2131820575;
        public static int add = 2131820576;
        public static int add_new_photo = 2131820577;
        public static int add_new_video = 2131820578;
        public static int add_new_voice = 2131820579;
        public static int add_photo = 2131820580;
        public static int add_video = 2131820581;
        public static int add_voice = 2131820582;
        public static int app_name = 2131820584;
        public static int ask_to_delete_attachment = 2131820586;
        public static int attachment = 2131820587;
        public static int attachments = 2131820588;
        public static int btn_display_map_lbl = 2131820595;
        public static int cancel = 2131820603;
        public static int characteristics = 2131820607;
        public static int choose_finding_type = 2131820608;
        public static int clear_credentials = 2131820609;
        public static int codelist_dialog_title_pick = 2131820611;
        public static int codelist_dialog_title_pick2 = 2131820612;
        public static int codelist_synchronization_failed = 2131820613;
        public static int codelist_synchronization_success = 2131820614;
        public static int codelists_initialization_files_found = 2131820615;
        public static int codelists_initialization_from_files_started = 2131820616;
        public static int data_upload_failed = 2131820636;
        public static int date = 2131820637;
        public static int defaultAbundance = 2131820638;
        public static int delete = 2131820639;
        public static int description = 2131820640;
        public static int details = 2131820641;
        public static int export_log = 2131820645;
        public static int failed_to_remove = 2131820649;
        public static int failed_to_upload = 2131820650;
        public static int finding_gps_accuracy_txt = 2131820651;
        public static int finding_list = 2131820652;
        public static int finding_save_failed = 2131820653;
        public static int finding_title = 2131820654;
        public static int findings = 2131820655;
        public static int general_error_occurred = 2131820656;
        public static int get_location = 2131820657;
        public static int in_progress_ = 2131820660;
        public static int kims_public = 2131820662;
        public static int last_location_unknown = 2131820663;
        public static int latitude = 2131820664;
        public static int latitude_ = 2131820665;
        public static int latlon_out_of_scope = 2131820666;
        public static int local_user_verify_problem = 2131820667;
        public static int location = 2131820668;
        public static int logout = 2131820669;
        public static int longitude = 2131820670;
        public static int longitude_ = 2131820671;
        public static int map_type_hybrid = 2131820688;
        public static int map_type_normal = 2131820689;
        public static int map_type_satellite = 2131820690;
        public static int map_type_terrain = 2131820691;
        public static int missing_camera_app = 2131820714;
        public static int missing_sound_app = 2131820715;
        public static int monitoring = 2131820716;
        public static int monitoring_location_not_set = 2131820717;
        public static int monitoring_save_failed = 2131820718;
        public static int najprv_vyberte_taxon = 2131820781;
        public static int navigation = 2131820782;
        public static int new_finding = 2131820783;
        public static int ok = 2131820785;
        public static int photo_path = 2131820791;
        public static int pick_date = 2131820792;
        public static int pick_from_codelist = 2131820793;
        public static int pick_location = 2131820794;
        public static int pick_time = 2131820795;
        public static int please_fill_all_required_fields_ = 2131820796;
        public static int please_wait = 2131820797;
        public static int pocetnost = 2131820798;
        public static int radius = 2131820800;
        public static int radius_meters_ = 2131820801;
        public static int refresh = 2131820802;
        public static int register = 2131820803;
        public static int save = 2131820804;
        public static int saved = 2131820805;
        public static int sd_card_not_found_ = 2131820806;
        public static int searchTextHint = 2131820807;
        public static int select_resource = 2131820812;
        public static int select_resource_from_list = 2131820813;
        public static int settings = 2131820814;
        public static int signin = 2131820817;
        public static int signin_login = 2131820818;
        public static int signin_other_error = 2131820819;
        public static int signin_password = 2131820820;
        public static int signin_please_enter_password = 2131820821;
        public static int signin_please_enter_username = 2131820822;
        public static int signin_username = 2131820823;
        public static int signin_wrong_password_or_user = 2131820824;
        public static int signup_complete = 2131820825;
        public static int signup_email = 2131820826;
        public static int signup_entered_passwords_doesnt_match = 2131820827;
        public static int signup_firstname = 2131820828;
        public static int signup_lastname = 2131820829;
        public static int signup_logo_content_description = 2131820830;
        public static int signup_password = 2131820831;
        public static int signup_password_again = 2131820832;
        public static int signup_please_enter_email = 2131820833;
        public static int signup_please_enter_firstname = 2131820834;
        public static int signup_please_enter_lastname = 2131820835;
        public static int signup_please_enter_password = 2131820836;
        public static int signup_please_enter_password_again = 2131820837;
        public static int signup_please_enter_username = 2131820838;
        public static int signup_please_enter_valid_email = 2131820839;
        public static int signup_username = 2131820840;
        public static int sync_data_now = 2131820843;
        public static int sync_selected_data_now = 2131820844;
        public static int synchronization = 2131820845;
        public static int synchronization_complete_ = 2131820846;
        public static int synchronization_failed_ = 2131820847;
        public static int synchronization_failed_limitation = 2131820848;
        public static int synchronize_codelists = 2131820849;
        public static int there_s_problem_with_internet_connection_ = 2131820850;
        public static int time = 2131820851;
        public static int title = 2131820852;
        public static int underscore = 2131820853;
        public static int upload_data_only_on_wifi = 2131820854;
        public static int upload_data_whenever_possible_increases_data_usage_ = 2131820855;
        public static int use_actual_location = 2131820856;
        public static int username = 2131820857;
        public static int vyberte_charakteristiku = 2131820860;
        public static int welcome_back = 2131820861;
        public static int you_dont_have_codelists_downloaded = 2131820862;
        public static int your_internet_connection_is_wonky_ = 2131820863;
    }

    public static final class style {
        private style()
        {
        }

        public static int ActionBarTabStyle_Yms = 2131886082;
        public static int ActionBar_Solid_Yms = 2131886080;
        public static int ActionBar_Transparent_Yms = 2131886081;
        public static int ActionButton_CloseMode_Yms = 2131886083;
        public static int Base_Theme_KIMSPublic = 2131886173;
        public static int DropDownListView_Yms = 2131886375;
        public static int DropDownNav_Yms = 2131886376;
        public static int PopupMenu_Yms = 2131886411;
        public static int ProgressBar_Yms = 2131886443;
        public static int Theme_KIMSPublic = 2131886671;
        public static int Theme_Yms = 2131886749;
        public static int Theme_Yms_Widget = 2131886750;
        public static int TransparentYms = 2131886865;
    }

    public static final class xml {
        private xml()
        {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017155;
        public static int settings = 2132017156;
    }
}
