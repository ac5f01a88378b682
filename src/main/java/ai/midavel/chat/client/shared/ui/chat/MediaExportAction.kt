/*
 * Choice of Play, Open or Save for exported media.
 */
package ai.midavel.chat.client.shared.ui.chat

enum class MediaExportAction {
    Play,
    Open,
    Save,
}
