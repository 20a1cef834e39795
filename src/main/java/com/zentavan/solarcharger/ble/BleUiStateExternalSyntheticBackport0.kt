/*
 * Declares an empty class with no fields, constructor parameters or methods.
 */
package com.zentavan.solarcharger.ble

class BleUiStateExternalSyntheticBackport0
