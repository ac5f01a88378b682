/*
 * The three kinds of value a clipboard copy can hold.
 */
package ai.midavel.chat.client.shared.ui.chat

enum class ClipboardCopyKind {
    MessageText,
    MemberId,
    LinkUrl,
}
