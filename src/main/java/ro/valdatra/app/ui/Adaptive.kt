package ro.valdatra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

// --- Responsive UI tokens (phone stays as-is; tablet gets a bolder, spacious look) ---

internal val PhoneDimens = RRDimens(
    pagePadding = 16.dp,
    sectionSpacing = 12.dp,
    cardPadding = 14.dp,
    itemSpacing = 10.dp,
    contentMaxWidth = 720.dp,
)

/**
 * Tablet values only take effect where a caller passes rrDimensFor(true); nothing here provides
 * them automatically.
 */
private val TabletDimens = RRDimens(
    pagePadding = 24.dp,
    sectionSpacing = 18.dp,
    cardPadding = 20.dp,
    itemSpacing = 14.dp,
    contentMaxWidth = 960.dp,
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
