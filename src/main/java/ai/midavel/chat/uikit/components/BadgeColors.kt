/*
 * Bundles a container color and a content color into one comparable Compose value.
 */
package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

data class BadgeColors(val container: Color, val content: Color)
