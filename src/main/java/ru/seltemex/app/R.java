package ru.seltemex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int khrom_background = 2131034209;
        public static int khrom_gold = 2131034210;
        public static int khrom_link = 2131034211;
        public static int khrom_on_silver = 2131034212;
        public static int khrom_on_silver_container = 2131034213;
        public static int khrom_outline = 2131034214;
        public static int khrom_silver = 2131034215;
        public static int khrom_silver_container = 2131034216;
        public static int khrom_silver_dim = 2131034217;
        public static int khrom_surface = 2131034218;
        public static int khrom_surface_container = 2131034219;
        public static int khrom_surface_variant = 2131034220;
        public static int khrom_text = 2131034221;
        public static int khrom_text_secondary = 2131034222;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge_bundled = 2131165305;
        public static int ic_add = 2131165321;
        public static int ic_khrom_logo = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_more_vert = 2131165337;
        public static int ic_notification = 2131165342;
        public static int ic_vpn_key = 2131165344;

        private drawable() {
        }
    }

    public static final class id {
        public static int adLine = 2131230790;
        public static int allModeHint = 2131230795;
        public static int appCheck = 2131230802;
        public static int appIcon = 2131230803;
        public static int appList = 2131230804;
        public static int appName = 2131230805;
        public static int appPackage = 2131230806;
        public static int bundledBadge = 2131230825;
        public static int clearAllButton = 2131230843;
        public static int closeButton = 2131230848;
        public static int contactEmail = 2131230854;
        public static int copyButton = 2131230861;
        public static int detailsText = 2131230881;
        public static int emptyView = 2131230908;
        public static int importConfig = 2131230956;
        public static int importConfigLayout = 2131230957;
        public static int importFab = 2131230958;
        public static int importName = 2131230959;
        public static int importNameLayout = 2131230960;
        public static int listSection = 2131230980;
        public static int mailButton = 2131230983;
        public static int modeAll = 2131231012;
        public static int modeAllExcept = 2131231013;
        public static int modeGroup = 2131231014;
        public static int modeOnlySelected = 2131231015;
        public static int newTrialButton = 2131231057;
        public static int progress = 2131231102;
        public static int refreshStats = 2131231108;
        public static int searchInput = 2131231127;
        public static int searchLayout = 2131231128;
        public static int selectAllButton = 2131231139;
        public static int selectedCounter = 2131231142;
        public static int showPrivate = 2131231149;
        public static int showSystemSwitch = 2131231150;
        public static int siteButton = 2131231153;
        public static int siteLine = 2131231154;
        public static int supportButton = 2131231186;
        public static int textInputEdit = 2131231205;
        public static int textInputLayout = 2131231206;
        public static int toolbar = 2131231225;
        public static int trialLine = 2131231239;
        public static int tunnelEndpoint = 2131231241;
        public static int tunnelList = 2131231242;
        public static int tunnelMenu = 2131231243;
        public static int tunnelName = 2131231244;
        public static int tunnelSplitRow = 2131231245;
        public static int tunnelSplitValue = 2131231246;
        public static int tunnelStatus = 2131231247;
        public static int tunnelSwitch = 2131231248;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_split_tunnel = 2131427357;
        public static int dialog_contact = 2131427374;
        public static int dialog_details = 2131427375;
        public static int dialog_import_text = 2131427376;
        public static int dialog_text_input = 2131427377;
        public static int item_split_app = 2131427380;
        public static int item_tunnel = 2131427381;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_cancel = 2131689499;
        public static int action_close = 2131689500;
        public static int action_delete = 2131689501;
        public static int action_import = 2131689502;
        public static int action_save = 2131689503;
        public static int ad_line = 2131689504;
        public static int app_name = 2131689506;
        public static int badge_bundled = 2131689508;
        public static int bytes_b = 2131689515;
        public static int bytes_gb = 2131689516;
        public static int bytes_kb = 2131689517;
        public static int bytes_mb = 2131689518;
        public static int config_error_full = 2131689530;
        public static int config_error_invalid_key = 2131689531;
        public static int config_error_invalid_number = 2131689532;
        public static int config_error_invalid_value = 2131689533;
        public static int config_error_missing_attribute = 2131689534;
        public static int config_error_missing_section = 2131689535;
        public static int config_error_section = 2131689536;
        public static int config_error_syntax = 2131689537;
        public static int config_error_title = 2131689538;
        public static int config_error_unknown_attribute = 2131689539;
        public static int config_error_unknown_section = 2131689540;
        public static int contact_copied = 2131689541;
        public static int contact_copy = 2131689542;
        public static int contact_hint = 2131689543;
        public static int contact_open_mail = 2131689544;
        public static int contact_open_site = 2131689545;
        public static int contact_order_title = 2131689546;
        public static int contact_support_title = 2131689547;
        public static int delete_message = 2131689548;
        public static int delete_title = 2131689549;
        public static int details_addresses = 2131689550;
        public static int details_allowed_ips = 2131689551;
        public static int details_config_header = 2131689552;
        public static int details_dns = 2131689553;
        public static int details_endpoint = 2131689554;
        public static int details_keepalive = 2131689555;
        public static int details_mtu = 2131689556;
        public static int details_port = 2131689557;
        public static int details_public_key = 2131689558;
        public static int empty_hint = 2131689559;
        public static int error_config_generic = 2131689561;
        public static int error_dns = 2131689562;
        public static int error_empty_config = 2131689563;
        public static int error_empty_file = 2131689564;
        public static int error_invalid_name = 2131689566;
        public static int error_name_exists = 2131689567;
        public static int error_read_file = 2131689568;
        public static int error_rename_active = 2131689569;
        public static int error_title = 2131689570;
        public static int error_tun = 2131689571;
        public static int error_vpn_permission_denied = 2131689572;
        public static int error_vpn_start = 2131689573;
        public static int handshake_hours = 2131689577;
        public static int handshake_minutes = 2131689578;
        public static int handshake_never = 2131689579;
        public static int handshake_seconds = 2131689580;
        public static int hint_config_text = 2131689582;
        public static int hint_tunnel_name = 2131689583;
        public static int import_from_file = 2131689585;
        public static int import_from_text = 2131689586;
        public static int import_title = 2131689587;
        public static int imported_ok = 2131689588;
        public static int menu_delete = 2131689628;
        public static int menu_details = 2131689629;
        public static int menu_rename = 2131689630;
        public static int name_rules_hint = 2131689693;
        public static int notification_channel_name = 2131689694;
        public static int notification_connected = 2131689695;
        public static int refresh_stats = 2131689701;
        public static int show_private_key = 2131689706;
        public static int site_line = 2131689709;
        public static int split_all_mode_hint = 2131689710;
        public static int split_applied_next_connect = 2131689711;
        public static int split_clear_all = 2131689712;
        public static int split_mode_all = 2131689713;
        public static int split_mode_all_except = 2131689714;
        public static int split_mode_only_selected = 2131689715;
        public static int split_row_label = 2131689716;
        public static int split_search_hint = 2131689717;
        public static int split_select_all = 2131689718;
        public static int split_selected_count = 2131689719;
        public static int split_show_system = 2131689720;
        public static int split_subtitle = 2131689721;
        public static int split_summary_all = 2131689722;
        public static int split_summary_except = 2131689723;
        public static int split_summary_selected = 2131689724;
        public static int split_title = 2131689725;
        public static int stats_handshake = 2131689726;
        public static int stats_header = 2131689727;
        public static int stats_traffic = 2131689728;
        public static int stats_unavailable = 2131689729;
        public static int status_connected = 2131689731;
        public static int status_connecting = 2131689732;
        public static int status_disconnected = 2131689733;
        public static int status_disconnecting = 2131689734;
        public static int support_button = 2131689735;
        public static int trial_ended_message = 2131689736;
        public static int trial_ended_title = 2131689737;
        public static int trial_exhausted_message = 2131689738;
        public static int trial_exhausted_title = 2131689739;
        public static int trial_new_button = 2131689740;
        public static int trial_remaining = 2131689741;
        public static int trial_reset_done = 2131689742;
        public static int trial_reset_wait_message = 2131689743;
        public static int trial_reset_wait_title = 2131689744;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Khrom_Splash = 2131755566;
        public static int Theme_SelteMex = 2131755567;

        private style() {
        }
    }
}
