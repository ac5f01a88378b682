package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentKind

/**
 * No-op default [AttachmentPicker]. Always returns `null`, as if the
 * user cancelled.
 */
object NoopAttachmentPicker : AttachmentPicker {
    /**
     * Ignores kind and gives callers the same null they get from a cancelled pick.
     */
    override suspend fun pick(kind: AttachmentKind): PickedAttachment? = null
}
