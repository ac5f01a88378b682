/*
 * Models avatar content as an icon painter, an image painter or initials text, so a when over it
 * is exhaustive.
 */
package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.painter.Painter

sealed interface ChatAvatarSource {
    data class Icon(val painter: Painter) : ChatAvatarSource
    data class Image(val painter: Painter) : ChatAvatarSource
    data class Initials(val text: String) : ChatAvatarSource
}
