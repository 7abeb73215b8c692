/*
 * Confirm handler for the ACK alert: it hides the dialog by clearing its state flag, then asks the
 * view model to send the ACK.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState
import ro.valdatra.app.ui.ActionsViewModel

/**
 * Confirm ACK alert ([ActionsScreen]).
 */
internal class AckConfirmAction(
    private val vm: ActionsViewModel,
    private val showAckConfirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAckConfirmState.value = false
        vm.sendAck()
    }
}
