/*
 * Declares the operations on a group. Calls that change membership or keys return a CommitBundle,
 * and applyCommit takes commit bytes back in. Every call that encrypts, decrypts, commits or
 * exports a secret takes a Device, while the epoch, id, count and tree queries take no arguments.
 */
package ai.midavel.chat.crypto.mls

@Suppress("RemoveRedundantQualifierName")
interface GroupInterface {
    fun `addMembers`(`device`: Device, `memberKeyPackages`: List<ByteArray>): CommitBundle

    fun `applyCommit`(`device`: Device, `commitBytes`: ByteArray): CommitInfo

    fun `decrypt`(`device`: Device, `ciphertext`: ByteArray): ByteArray

    fun `encrypt`(`device`: Device, `plaintext`: ByteArray): ApplicationMessage

    fun `epoch`(): ULong

    fun `exportRatchetTree`(): ByteArray

    fun `exportSecret`(`device`: Device, `label`: String, `context`: ByteArray, `keyLength`: ULong): ByteArray

    fun `groupId`(): ByteArray

    fun `memberCount`(): ULong

    /**
     * Members are picked by UInt index here, whereas addMembers takes serialized key packages.
     */
    fun `removeMembers`(`device`: Device, `memberIndices`: List<UInt>): CommitBundle

    fun `selfUpdate`(`device`: Device): CommitBundle

    companion object
}
