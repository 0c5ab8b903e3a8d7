package com.valmevia.dir.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int dir_app_icon = 0x7f06005f;

    public static int dir_launcher_foreground = 0x7f060060;

    public static int dir_launcher_monochrome = 0x7f060061;

    public static int ic_launcher_background = 0x7f060068;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_DIR = 0x7f0d010e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int file_paths = 0x7f0f0002;

    private xml() {}
  }
}
