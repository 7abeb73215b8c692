/*
 * Groups the padding, spacing and maximum-width values that screen layouts read.
 */
package ro.valdatra.app.ui

import androidx.compose.ui.unit.Dp

data class RRDimens(
    val pagePadding: Dp,
    val sectionSpacing: Dp,
    val cardPadding: Dp,
    val itemSpacing: Dp,
    val contentMaxWidth: Dp
)
