package com.zentavan.solarcharger

/**
 * Shared handler; dismissing the sheet runs no action.
 */
private val DeviceManagerSheetDismiss: () -> Unit = {}
