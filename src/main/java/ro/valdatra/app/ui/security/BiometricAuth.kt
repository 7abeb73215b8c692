/*
 * Wraps the androidx.biometric library: a check for whether confirmation is possible and a call
 * that shows the prompt, both using the same allowed authenticators. It also holds a helper that
 * finds the FragmentActivity the prompt needs.
 */
package ro.valdatra.app.ui.security

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

/**
 * Biometric or device PIN/pattern confirmation; callbacks run on the main thread.
 */
object BiometricAuth {
    /**
     * Weak biometrics or the device PIN, pattern or password are accepted. One constant serves
     * both the check and the prompt, so availability matches what the prompt accepts.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onCancel: () -> Unit,
        onError: (String) -> Unit
    ) {
        val prompt = BiometricPrompt(activity, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                when (errorCode) {
                    // A user cancel or the negative button counts as a cancel with no message;
                    // every other code passes the library's error text on.
                    BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> onCancel()
                    else -> onError(errString.toString())
                }
            }
        })
        // With DEVICE_CREDENTIAL allowed the prompt offers the PIN itself, so no negative button is set.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }
}

fun Context.findFragmentActivity(): FragmentActivity? {
    var c: Context? = this
    // Walks the chain of base contexts. A wrapper around the activity yields the activity on the
    // second pass. A chain that ends in a non-wrapper context without meeting a FragmentActivity,
    // as an application context does, returns null.
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
