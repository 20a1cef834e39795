/*
 * Shares the app link. A blank link produces a snackbar message; any other link opens the system
 * chooser with a plain-text send intent.
 */
package com.zentavan.solarcharger

import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ShareLinkAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
            val link = "https://downloads.example/app"
            if (link.isBlank()) {
                // showSnackbar suspends, so it runs in a coroutine launched in the given scope,
                // and the handler returns without waiting.
                scope.launch {
                    snackbarHostState.showSnackbar("分享链接待发布方配置")
                }
            } else {
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, link)
                }
                // Wrapping the intent in a chooser makes the user pick the target app.
                context.startActivity(Intent.createChooser(share, "分享应用"))
            }
    }
}
