/*
 * Records a group's identifier and its epochs before and after a commit.
 */
package ai.midavel.chat.crypto.mls

data class CommitInfo(
  var `epochBefore`: kotlin.ULong,
  var `epochAfter`: kotlin.ULong,
  var `groupId`: ByteArray,
) {
    companion object
}
