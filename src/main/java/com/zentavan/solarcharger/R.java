package com.zentavan.solarcharger;

/**
 * 应用资源统一管理类
 * 
 * 业务功能：
 * - 统一管理应用的资源引用
 * - 提供对资源的类型安全访问
 * 
 * 资源分类：
 * - color: 颜色定义资源
 * - drawable: 图片和图标资源
 * - font: 字体资源
 * - mipmap: 应用图标资源
 * - raw: 原始资源
 * - style: 样式和主题资源
 * - xml: XML配置资源
 */
public final class R {

  /** 私有构造函数 - 防止实例化 */
  private R() {
  }

  /** 颜色资源类 - 存放应用的颜色定义 */

  public static final class color {
    /** 启动器背景颜色 - 应用图标背景色 */

    public static int launcher_background = 0x7f040034;

    private color() {
    }
  }

  /**
   * Drawable 资源类 - 存放各种图片和图标资源
   */
  public static final class drawable {
    /** 车辆图片 */

    public static int car = 0x7f060054;

    /** 车辆显示图片 */
    public static int car_display = 0x7f060055;

    /** 启动器前景图标 - 应用图标的前景部分 */
    public static int ic_launcher_foreground = 0x7f06005c;

    /** 传统启动器图标 */
    public static int ic_launcher_legacy = 0x7f06005d;

    /** 启动器Logo前景图 - 应用Logo的前景图像 */
    public static int ic_launcher_logo_foreground = 0x7f06005e;

    /** 通知图标 - 电池保养相关的通知图标 */
    public static int ic_notification_battery_care = 0x7f06005f;

    public static int ic_privacy_shield = 0x7f060060;

    /** 通用图片 */
    public static int img = 0x7f060061;

    /** 固定图片 */
    public static int img_fixed = 0x7f060062;

    /** 浅色图片 */
    public static int img_light = 0x7f060063;

    /** Logo图标 - 应用品牌Logo */
    public static int logo = 0x7f060064;

    /** 三轮车参考图 */
    public static int tricycle_reference = 0x7f060074;

    private drawable() {
    }
  }

  /**
   * Font 字体资源类 - 存放应用的字体文件
   */
  public static final class font {
    /** Material Design参考字体 - 用于显示材料设计图标的字体文件 */

    public static int reference_material_icons = 0x7f070000;

    private font() {
    }
  }

  /**
   * Mipmap 资源类 - 存放应用图标的多密度版本
   * 用于不同屏幕密度的图标显示
   */
  public static final class mipmap {
    /** 启动器图标 - 应用桌面图标 */

    public static int ic_launcher = 0x7f0b0000;

    private mipmap() {
    }
  }

  /**
   * Raw 资源类 - 存放原始资源文件
   */
  public static final class raw {
    /** 阳光动画 */

    public static int sunny_animation = 0x7f0c0000;

    private raw() {
    }
  }

  /**
   * Style 资源类 - 存放应用的样式和主题定义
   */
  public static final class style {
    /** 应用主题样式 */

    public static int Theme_SolarCarCharger = 0x7f0e010d;

    private style() {
    }
  }

  /**
   * XML 资源类 - 存放XML配置文件
   */
  public static final class xml {
    /** 数据提取规则 - 定义应用数据备份和恢复的规则 */

    public static int data_extraction_rules = 0x7f100000;

    private xml() {
    }
  }
}
