/*
 * On tap, checks for an update in a coroutine and reports the result through a status string; when
 * an update is found it also downloads and installs it.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateCheckTap(
    private val scope: CoroutineScope,
    private val context: Context,
    private val statusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val info = UpdateChecker.check(context, 99)
            // A null result is treated as no update available.
            if (info == null) {
                statusState.value = "Up to date."
            } else {
                statusState.value = "Update found: ${info.versionName}"
                UpdateChecker.downloadAndInstall(context, info)
            }
        }
    }
}
