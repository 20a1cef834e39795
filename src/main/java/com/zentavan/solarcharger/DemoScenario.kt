/*
 * Lists demo scenarios, each paired with a label for display.
 */
package com.zentavan.solarcharger

enum class DemoScenario(val displayName: String) {
    NORMAL("正常发电"),
    STANDBY("待机"),
    ALARM("组合告警")
}
