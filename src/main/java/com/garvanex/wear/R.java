package com.garvanex.wear;

/** App resources (strings, colors, icons, …) resolved by generated constants. */
public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int forest = 2131034174;

    public static int ivory = 2131034177;

    public static int muted = 2131034190;

    public static int online = 2131034193;

    public static int red = 2131034203;

    public static int surface = 2131034210;

    public static int amber = 2131034138;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131165309;

    public static int ic_small = 2131165310;
  }

  /** String resources. */
  public static final class string {
    private string() {}

    public static int alert_channel = 2131623966;
    public static int alert_meeting = 2131623967;
    public static int alert_silence = 2131623968;
    public static int alert_silence_phone = 2131623969;

    public static int alert_silence_watch = 2131623970;
    public static int app_name = 2131623972;
    public static int back = 2131623973;

    public static int choose_phone = 2131623981;
    public static int choose_title = 2131623982;
    public static int choose_watch = 2131623983;

    public static int fail_mic = 2131624004;
    public static int fail_save = 2131624005;

    public static int highlight = 2131624007;

    public static int marked = 2131624009;

    public static int memo_after_pause = 2131624012;
    public static int memo_continue = 2131624013;
    public static int memo_failed = 2131624014;
    public static int memo_prompt = 2131624015;

    public static int mode_online = 2131624019;

    public static int mode_pc = 2131624020;
    public static int mode_unknown = 2131624021;

    public static int need_mic = 2131624022;
    public static int next_meeting = 2131624023;
    public static int no_calendar = 2131624024;
    public static int not_synced = 2131624028;

    public static int notice_body = 2131624029;

    public static int notice_title = 2131624031;
    public static int on_phone = 2131624032;
    public static int on_watch = 2131624033;

    public static int pause = 2131624034;
    public static int paused_short = 2131624036;

    public static int phone_unheard = 2131624037;
    public static int phone_unreachable = 2131624038;

    public static int reply_busy = 2131624045;
    public static int reply_need_notice = 2131624047;
    public static int reply_no_mic = 2131624048;
    public static int reply_open_phone = 2131624049;
    public static int resume = 2131624050;

    public static int saving = 2131624051;

    public static int start = 2131624054;

    public static int stop = 2131624056;

    public static int stop_confirm = 2131624057;

    public static int summaries_left = 2131624058;

    public static int meeting_untitled = 2131624010;

    public static int paused = 2131624035;

    public static int recording = 2131624044;

    public static int fail_space = 2131624006;

    public static int mark_failed = 2131624008;

    public static int memo = 2131624011;
    public static int memo_saved = 2131624016;
    public static int memo_unavailable = 2131624017;

    public static int memo_warning = 2131624018;

    public static int no_meetings = 2131624025;
    public static int no_reply = 2131624026;

    public static int notice_ok = 2131624030;

    public static int sending = 2131624053;
    public static int reply_error = 2131624046;
  }

  public static final class plurals {
    private plurals() {}

    public static int waiting = 2131558406;
  }

  public static final class array {
    private array() {}

    public static int android_wear_capabilities = 2130837504;
  }
}
