/*
 * Callable that only clears showResetConfirm, closing the reset confirmation without calling
 * sendReset.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState

class ResetConfirmDismiss(
    private val showResetConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirm.value = false
    }
}
