/*
 * Groups container, content and a nullable border color into one comparable Compose value.
 */
package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

data class ButtonColors(
    val container: Color,
    val content: Color,
    val border: Color?,
)
