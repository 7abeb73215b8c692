/*
 * Draws a back arrow that pops the navigation back stack when clicked, but only when showBack is
 * true.
 */
package ro.valdatra.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun MainScaffoldBackButton(
  showBack: Boolean,
  nav: NavHostController,
) {
  // When showBack is false nothing is composed, so this takes no space.
  if (showBack) {
    IconButton(
      onClick = {
        nav.popBackStack()
      }
    ) {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
  }
}
