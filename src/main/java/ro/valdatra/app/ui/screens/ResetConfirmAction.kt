/*
 * Confirm handler that clears the showResetConfirm flag first and then calls vm.sendReset(), so
 * the confirmation closes before the reset is sent.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState
import ro.valdatra.app.ui.ActionsViewModel

class ResetConfirmAction(
    private val vm: ActionsViewModel,
    private val showResetConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirm.value = false
        vm.sendReset()
    }
}
