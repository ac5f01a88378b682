/*
 * Groups a commit's bytes with an optional welcome and group info.
 */
package ai.midavel.chat.crypto.mls

data class CommitBundle(
  var `commit`: ByteArray,
  var `welcome`: ByteArray?,
  var `groupInfo`: ByteArray?,
) {
    companion object
}
