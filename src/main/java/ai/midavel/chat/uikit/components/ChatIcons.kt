package ai.midavel.chat.uikit.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icons the kit's components draw, named in one place so they can be swapped for brand icons.
 */
internal object ChatIcons {
    val Visibility: ImageVector get() = Icons.Filled.Visibility
    val VisibilityOff: ImageVector get() = Icons.Filled.VisibilityOff
}
