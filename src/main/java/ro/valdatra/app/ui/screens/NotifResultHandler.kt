package ro.valdatra.app.ui.screens

/**
 * Permission result callback for the launcher; whether it is granted or refused makes no
 * difference here.
 */
internal object NotifResultHandler : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // The permission result is ignored.
    }
}
