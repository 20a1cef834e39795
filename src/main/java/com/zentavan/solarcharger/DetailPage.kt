/*
 * Three constants naming detail pages; they carry no data or labels.
 */
package com.zentavan.solarcharger

enum class DetailPage {
    ABOUT,
    USER_AGREEMENT,
    PRIVACY_POLICY
}
