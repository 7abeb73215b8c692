package ro.valdatra.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.fragment.app.FragmentActivity
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.ValdaTraAppRoot
import ro.valdatra.app.ui.rrDimensFor
import ro.valdatra.app.ui.rrIsTablet

/**
 * Hosts the app's UI with the repositories from ValdaTraApp; a FragmentActivity because the
 * biometric prompt needs one.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ValdaTraApp
        setContent {
            MaterialTheme {
                CompositionLocalProvider(LocalRRDimens provides rrDimensFor(rrIsTablet())) {
                    ValdaTraAppRoot(app.repo, app.authRepo)
                }
            }
        }
    }
}
