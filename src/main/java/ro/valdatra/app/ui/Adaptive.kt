package ro.valdatra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

// --- Responsive UI tokens (phone stays as-is; tablet gets a bolder, spacious look) ---

internal val PhoneDimens = RRDimens(
    radiusCard = 12.dp,
    radiusButton = 12.dp,
    radiusInput = 12.dp,
    radiusChip = 10.dp,
    maxContentWidth = 720.dp,
)

/**
 * Tablet values only take effect where a caller passes rrDimensFor(true); nothing here provides
 * them automatically.
 */
private val TabletDimens = RRDimens(
    radiusCard = 22.dp,
    radiusButton = 16.dp,
    radiusInput = 16.dp,
    radiusChip = 12.dp,
    maxContentWidth = 960.dp,
)

/**
 * Static local: changing the provided value recomposes the whole subtree, and readers with no
 * provider get PhoneDimens.
 */
val LocalRRDimens: ProvidableCompositionLocal<RRDimens> = staticCompositionLocalOf { PhoneDimens }

/**
 * "Large screen" heuristic: true when the screen is at least 600dp wide.
 */
@Composable
fun rrIsTablet(): Boolean {
    val cfg = LocalConfiguration.current
    // Uses the current width, so rotating a 700x500dp device flips the result between calls.
    return cfg.screenWidthDp >= 600
}

fun rrDimensFor(isTablet: Boolean): RRDimens = if (isTablet) TabletDimens else PhoneDimens
