/*
 * Click action that shares the app link through the system share sheet. When the link constant is
 * blank, it shows a snackbar instead.
 */
package com.zentavan.solarcharger

import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val SHARE_URL = "https://share.example/app"

class ShareAppAction (
        private val scope: CoroutineScope,
        private val context: Context,
        private val snackbarHostState: SnackbarHostState
    ) : () -> Unit {
        override fun invoke() {
            // No share link configured yet: tell the user instead of opening the chooser
            if (SHARE_URL.isBlank()) {
                // showSnackbar suspends, so it runs in the supplied scope rather than inside the
                // plain click callback.
                scope.launch {
                    snackbarHostState.showSnackbar("分享链接待发布方配置")
                }
            } else {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, SHARE_URL)
                }
                // The chooser lets the user pick a target app each time. No new-task flag is set,
                // so the context is expected to be one that can start activities directly.
                context.startActivity(Intent.createChooser(shareIntent, "分享应用"))
            }
        }
    }
