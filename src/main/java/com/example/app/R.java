package com.example.app;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int splash_icon_pulse=	0x7f020006;
  }

  public static final class color {
    private color() {}

    public static int app_ground=	0x7f05001c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_call_camera_switch=	0x7f070077;
    public static int ic_call_end=	0x7f07007a;
    public static int ic_call_mic=	0x7f07007b;
    public static int ic_call_mic_off=	0x7f07007c;
    public static int ic_call_speaker=	0x7f07007d;
    public static int ic_call_video=	0x7f07007e;
    public static int ic_call_video_off=	0x7f07007f;
    public static int ic_close_thin=	0x7f070080;
    public static int ic_prayer_moon=	0x7f070081;
    public static int prayer_widget_bar_active_bg=	0x7f07008f;
    public static int prayer_widget_bar_bg=	0x7f070090;
    public static int prayer_widget_bg=	0x7f070091;
    public static int splash_icon_animated=	0x7f070092;
    public static int splash_icon_vector=	0x7f070093;
    public static int transparent=	0x7f070096;
  }

  public static final class id {
    private id() {}

    public static int bar_asr=	0x7f080048;
    public static int bar_dhuhr=	0x7f080049;
    public static int bar_fajr=	0x7f08004a;
    public static int bar_isha=	0x7f08004b;
    public static int bar_maghrib=	0x7f08004c;
    public static int letter_asr=	0x7f080087;
    public static int letter_dhuhr=	0x7f080088;
    public static int letter_fajr=	0x7f080089;
    public static int letter_isha=	0x7f08008a;
    public static int letter_maghrib=	0x7f08008b;
    public static int time_asr=	0x7f0800e0;
    public static int time_dhuhr=	0x7f0800e1;
    public static int time_fajr=	0x7f0800e2;
    public static int time_isha=	0x7f0800e3;
    public static int time_maghrib=	0x7f0800e4;
    public static int widget_big_label=	0x7f0800ff;
    public static int widget_big_time=	0x7f080100;
    public static int widget_clock=	0x7f080101;
    public static int widget_countdown=	0x7f080102;
    public static int widget_root=	0x7f080103;
  }

  public static final class layout {
    private layout() {}

    public static int prayer_widget_2x2=	0x7f0b002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=	0x7f0c0000;
    public static int ic_launcher_round=	0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int accessibility_service_description=	0x7f0e001b;
    public static int app_name=	0x7f0e001f;
    public static int firebase_database_url=	0x7f0e003f;
    public static int gcm_defaultSenderId=	0x7f0e0040;
    public static int google_api_key=	0x7f0e0041;
    public static int google_app_id=	0x7f0e0042;
    public static int google_crash_reporting_api_key=	0x7f0e0043;
    public static int google_storage_bucket=	0x7f0e0044;
    public static int prayer_widget_description=	0x7f0e008b;
    public static int project_id=	0x7f0e008c;
  }

  public static final class style {
    private style() {}

    public static int Theme_App=	0x7f0f00fd;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config=	0x7f110000;
    public static int backup_rules=	0x7f110001;
    public static int data_extraction_rules=	0x7f110002;
    public static int file_paths=	0x7f110003;
    public static int prayer_widget_2x2_info=	0x7f110004;
  }
}
