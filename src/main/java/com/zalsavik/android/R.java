package com.zalsavik.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034207;

    public static int splash_background = 2131034878;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165340;

    public static int ic_launcher_monochrome = 2131165341;

    public static int zalsavik_logo = 2131165318;

    public static int splash_logo = 2131165429;

    public static int ic_chat = 2131165331;

    public static int ic_calls = 2131165330;

    public static int ic_contacts = 2131165335;

    public static int ic_settings = 2131165353;

    public static int ic_arrow_back = 2131165321;

    public static int ic_call_end = 2131165329;

    public static int ic_mic = 2131165346;

    public static int ic_mic_off = 2131165347;

    public static int ic_volume_up = 2131165355;

    public static int ic_volume_off = 2131165354;

    public static int ic_lock = 2131165342;

    public static int ic_delete = 2131165336;

    public static int ic_key = 2131165338;

    public static int ic_add = 2131165320;

    public static int zalsavik_mark = 2131165319;

    public static int ic_home = 2131165337;

    public static int ic_chevron_right = 2131165332;

    private drawable() {}
  }

  /**
    Font resources:
    <ul>
      <li>{@link #inter_regular}</li>
      <li>{@link #inter_medium}</li>
      <li>{@link #inter_semibold}</li>
      <li>{@link #inter_bold}</li>
      <li>{@link #inter_tight_semibold}</li>
      <li>{@link #inter_tight_medium}</li>
      <li>{@link #inter_tight_bold}</li>
    </ul>
   */
  public static final class font {
    public static int inter_regular = 2131230722;

    public static int inter_medium = 2131230721;

    public static int inter_semibold = 2131230723;

    public static int inter_bold = 2131230720;

    public static int inter_tight_semibold = 2131230726;

    public static int inter_tight_medium = 2131230725;

    public static int inter_tight_bold = 2131230724;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class raw {
    public static int ringback = 2131755008;

    public static int ringtone = 2131755009;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820572;

    public static int general_cancel = 2131820573;

    public static int general_save = 2131820574;

    private string() {}
  }

  public static final class style {
    public static int Theme_Zalsavik = 2131886636;

    private style() {}
  }
}
