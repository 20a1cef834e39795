package com.zentavan.solarcharger;

/**
 * 应用构建配置类
 * 
 * 业务功能：
 * - 提供应用和蓝牙设备的构建时配置信息
 * - 管理应用版本、构建类型等基础信息
 * - 配置蓝牙设备连接所需的UUID和设备名称
 * - 控制调试模式和演示功能的启用状态
 */
public final class BuildConfig {
  // ==================== 应用基础信息 ====================
  /** 应用包名 */
  public static final String APPLICATION_ID = "com.zentavan.solarcharger";
  
  /** 构建类型 - debug或release版本 */
  public static final String BUILD_TYPE = "release";
  
  /** 调试模式标志 */
  public static final boolean DEBUG = false;
  
  /** 演示功能开关 */
  public static final boolean ENABLE_DEMO = false;
  
  /** 版本号 */
  public static final int VERSION_CODE = 2;
  
  /** 版本名称 - 用户可见的版本号 */
  public static final String VERSION_NAME = "1.1.0";

  // ==================== 蓝牙设备配置 ====================
  /** BLE通知特征UUID - 用于接收设备数据通知 */
  public static final String BLE_NOTIFY_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
  
  /** BLE服务UUID */
  public static final String BLE_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
  
  /** BLE写入特征UUID - 用于向设备发送命令 */
  public static final String BLE_WRITE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
  
  /** BLE设备名称 */
  public static final String BLE_DEVICE_NAME = "ARCTECH";

  // ==================== 应用配置 ====================
  /** 分享链接 */
  public static final String SHARE_URL = "https://www.solarvendor.example/jzln";
}
