package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentKind

/**
 * Platform-provided native attachment-picker bridge.
 *
 * The UI calls [pick] from a coroutine and receives the resulting [PickedAttachment].
 * A cancelled pick returns `null`.
 */
interface AttachmentPicker {
    /**
     * Launch the platform picker for [kind]. Returns the picked attachment on a
     * pick-success, or `null` if the user cancelled the picker.
     */
    suspend fun pick(kind: AttachmentKind): PickedAttachment?
}
