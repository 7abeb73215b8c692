/*
 * Callable that sets the shared showAckConfirm state to false, hiding the ack confirmation.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState

class AckConfirmDismiss(
    private val showAckConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAckConfirm.value = false
    }
}
