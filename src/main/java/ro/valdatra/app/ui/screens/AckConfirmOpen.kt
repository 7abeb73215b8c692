/*
 * Callable that sets the shared showAckConfirm state to true; AckConfirmDismiss clears it again.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState

class AckConfirmOpen(
    private val showAckConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAckConfirm.value = true
    }
}
