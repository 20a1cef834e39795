/*
 * Dismiss action that does nothing when invoked.
 */
package com.zentavan.solarcharger

internal val DeviceManagerSheetDismiss: () -> Unit = {}
