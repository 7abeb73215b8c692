/*
 * Provides a page scaffold that places content top-centre, caps its width at contentMaxWidth from
 * LocalRRDimens and can scroll it vertically. Children stack in a column padded by pagePadding and
 * spaced by sectionSpacing, and the caller's modifier is applied after that padding.
 */
package ro.valdatra.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ro.valdatra.app.ui.LocalRRDimens

@Composable
fun RRScreen(
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val d = LocalRRDimens.current
    val scroll = rememberScrollState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn comes before the fill modifiers, so on a wide screen the column stops at
        // contentMaxWidth and the Box centres it.
        var m = Modifier
            .widthIn(max = d.contentMaxWidth)
            .fillMaxSize()
            .fillMaxWidth()

        // Scrolling is added before the padding, so the padding scrolls with the content.
        if (scrollable) {
            m = m.verticalScroll(scroll)
        }

        Column(
            modifier = m
                .padding(d.pagePadding)
                .then(modifier),
            verticalArrangement = Arrangement.spacedBy(d.sectionSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
