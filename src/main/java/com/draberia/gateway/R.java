package com.draberia.gateway;

public final class R {
  private R() {}

  public static final class color {
    public static int amber = 2131034139;

    public static int bg = 2131034146;

    public static int green = 2131034207;

    public static int grey = 2131034208;

    public static int ic_launcher_background = 2131034211;

    public static int red = 2131034876;

    public static int teal = 2131034889;

    public static int teal_dark = 2131034890;

    public static int teal_light = 2131034891;

    public static int text = 2131034892;

    private color() {}
  }

  public static final class drawable {
    public static int dot = 2131165318;

    public static int ic_launcher_foreground = 2131165329;

    public static int ic_stat_notify = 2131165338;

    public static int warn_bg = 2131165415;

    private drawable() {}
  }

  public static final class id {
    public static int advBody = 2131230788;

    public static int advToggle = 2131230789;

    public static int batteryWarning = 2131230805;

    public static int btnBattery = 2131230811;

    public static int btnFixPerms = 2131230812;

    public static int btnOpenAppSettings = 2131230813;

    public static int btnPair = 2131230814;

    public static int btnPause = 2131230815;

    public static int btnSaveAdv = 2131230816;

    public static int btnTryAgain = 2131230817;

    public static int btnUnpair = 2131230818;

    public static int content = 2131230840;

    public static int editName = 2131230879;

    public static int editServer = 2131230880;

    public static int header = 2131230916;

    public static int lastError = 2131230938;

    public static int lockedCard = 2131230948;

    public static int logText = 2131230949;

    public static int permCard = 2131231052;

    public static int permRows = 2131231053;

    public static int root = 2131231069;

    public static int scroll = 2131231077;

    public static int simSpinner = 2131231099;

    public static int statusDot = 2131231124;

    public static int statusHint = 2131231125;

    public static int statusText = 2131231126;

    public static int switchKeepAwake = 2131231131;

    public static int valDevice = 2131231186;

    public static int valFailed = 2131231187;

    public static int valPending = 2131231188;

    public static int valReplies = 2131231189;

    public static int valSent = 2131231190;

    public static int valSync = 2131231191;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_fg = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int adv_name = 2131755035;

    public static int adv_server = 2131755036;

    public static int adv_sim = 2131755037;

    public static int advanced = 2131755038;

    public static int allow = 2131755039;

    public static int app_name = 2131755041;

    public static int battery_ok = 2131755044;

    public static int battery_warning = 2131755045;

    public static int btn_battery = 2131755052;

    public static int btn_fix_permissions = 2131755053;

    public static int btn_pair = 2131755054;

    public static int btn_pause = 2131755055;

    public static int btn_resume = 2131755056;

    public static int btn_unpair = 2131755057;

    public static int camera_allow = 2131755065;

    public static int camera_off = 2131755066;

    public static int cancel = 2131755067;

    public static int continue_ = 2131755072;

    public static int granted_battery = 2131755079;

    public static int granted_tick = 2131755080;

    public static int granted_title = 2131755081;

    public static int keep_awake = 2131755085;

    public static int keep_awake_hint = 2131755086;

    public static int label_device = 2131755087;

    public static int label_failed_today = 2131755088;

    public static int label_last_sync = 2131755089;

    public static int label_pending = 2131755090;

    public static int label_replies_today = 2131755091;

    public static int label_sent_today = 2131755092;

    public static int last_problem = 2131755093;

    public static int later = 2131755094;

    public static int listener_label = 2131755104;

    public static int locked_intro = 2131755105;

    public static int locked_note = 2131755106;

    public static int locked_steps = 2131755107;

    public static int locked_title = 2131755108;

    public static int log_empty = 2131755109;

    public static int log_title = 2131755110;

    public static int never = 2131755211;

    public static int no_camera_hint = 2131755212;

    public static int notif_channel = 2131755213;

    public static int notif_paused = 2131755214;

    public static int notif_ready = 2131755215;

    public static int open_app_settings = 2131755216;

    public static int optional = 2131755217;

    public static int pair_bad_code = 2131755218;

    public static int pair_failed = 2131755219;

    public static int pair_go = 2131755220;

    public static int pair_hint = 2131755221;

    public static int pair_msg = 2131755222;

    public static int pair_network = 2131755223;

    public static int pair_ok = 2131755224;

    public static int pair_other_server_msg = 2131755225;

    public static int pair_other_server_title = 2131755226;

    public static int pair_scan = 2131755227;

    public static int pair_title = 2131755228;

    public static int pairing = 2131755229;

    public static int perm_battery = 2131755235;

    public static int perm_camera = 2131755236;

    public static int perm_chat_replies = 2131755237;

    public static int perm_contacts = 2131755238;

    public static int perm_explain = 2131755239;

    public static int perm_notif = 2131755240;

    public static int perm_phone = 2131755241;

    public static int perm_sms_receive = 2131755242;

    public static int perm_sms_send = 2131755243;

    public static int perm_title = 2131755244;

    public static int perms_title = 2131755245;

    public static int required = 2131755246;

    public static int save = 2131755247;

    public static int saved = 2131755248;

    public static int scan_not_zippy = 2131755249;

    public static int scan_prompt = 2131755250;

    public static int server_change_note = 2131755255;

    public static int server_invalid = 2131755256;

    public static int sim_default = 2131755259;

    public static int status_connecting = 2131755261;

    public static int status_hint_connecting = 2131755262;

    public static int status_hint_no_permission = 2131755263;

    public static int status_hint_no_sim = 2131755264;

    public static int status_hint_not_paired = 2131755265;

    public static int status_hint_online = 2131755266;

    public static int status_hint_paused = 2131755267;

    public static int status_no_permission = 2131755268;

    public static int status_no_sim = 2131755269;

    public static int status_not_paired = 2131755270;

    public static int status_online = 2131755271;

    public static int status_paused = 2131755272;

    public static int try_again = 2131755273;

    public static int unpair_msg = 2131755274;

    public static int unpair_title = 2131755275;

    private string() {}
  }

  public static final class style {
    public static int Card = 2131820831;

    public static int StatLabel = 2131820948;

    public static int StatValue = 2131820949;

    public static int Theme_DrabeRia = 2131821175;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131951616;

    private xml() {}
  }
}
