package com.hw.writer;

public final class R {
  private R() {}

  public static final class color {
    public static int hw_bg = 0x7f050040;

    public static int ic_launcher_background = 0x7f050041;

    private color() {}
  }

  public static final class drawable {
    public static int ic_hw_appearance = 0x7f070072;

    public static int ic_hw_archive = 0x7f070073;

    public static int ic_hw_bell = 0x7f070074;

    public static int ic_hw_camera = 0x7f070075;

    public static int ic_hw_check = 0x7f070076;

    public static int ic_hw_gear = 0x7f070077;

    public static int ic_hw_info = 0x7f070078;

    public static int ic_hw_list = 0x7f070079;

    public static int ic_hw_listrect = 0x7f07007a;

    public static int ic_hw_parse = 0x7f07007b;

    public static int ic_hw_photo = 0x7f07007c;

    public static int ic_hw_plus = 0x7f07007d;

    public static int ic_hw_text = 0x7f070082;

    public static int ic_hw_trash = 0x7f07007e;

    public static int ic_hw_tray = 0x7f07007f;

    public static int ic_launcher_foreground = 0x7f070080;

    public static int ic_notify = 0x7f070081;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_HWWriter = 0x7f0e010e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;

    private xml() {}
  }
}
