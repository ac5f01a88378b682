/*
 * Keeps MLS group handles per conversation in process memory, creating each group through the FFI
 * as founder or from a Welcome and closing it when forgotten. Every map read and write runs inside
 * one coroutine Mutex, so the duplicate check and insert in createFounder and joinFromWelcome
 * cannot interleave with another call. A conversation can be provisioned once until forget removes
 * it. FFI failures surface as IllegalStateException with the MlsCoreException as cause.
 */
package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.Group
import ai.midavel.chat.crypto.mls.MlsCoreException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory implementation of [GroupStateStore], backed by a single
 * mutex-guarded `HashMap`.
 */
class InMemoryGroupStateStore : GroupStateStore {
  private val mutex = Mutex()
  /**
   * The HashMap itself is not thread-safe, so it is touched only under mutex; the store owns every
   * handle it holds and closes it in forget.
   */
  private val groups = HashMap<String, MlsGroupHandle>()

  override suspend fun get(conversationId: String): MlsGroupHandle? {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    return mutex.withLock { groups[conversationId] }
  }

  override suspend fun createFounder(
    conversationId: String,
    device: MlsDeviceRef,
  ): MlsGroupHandle {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    return mutex.withLock {
      // A second create or join for the same id throws here before any FFI work, so the existing
      // handle is neither replaced nor leaked.
      check(!groups.containsKey(conversationId)) {
        "Group already provisioned for conversation $conversationId"
      }
      // The group id is the UTF-8 bytes of conversationId, e.g. "abc" becomes the three bytes 0x61
      // 0x62 0x63.
      val groupIdBytes = conversationId.encodeToByteArray()
      val ffiGroup =
        try {
          Group.create(device = device.underlying(), groupId = groupIdBytes)
        } catch (e: MlsCoreException) {
          // The map is only updated after a successful call, so a failure leaves no entry behind.
          throw IllegalStateException(
            "MLS Group::create failed for conversation $conversationId",
            e,
          )
        }
      val handle = MlsGroupHandle(ffiGroup)
      groups[conversationId] = handle
      handle
    }
  }

  override suspend fun joinFromWelcome(
    conversationId: String,
    device: MlsDeviceRef,
    welcome: ByteArray,
    ratchetTree: ByteArray?,
  ): MlsGroupHandle {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    // Input checks run before taking the lock, so bad arguments fail with IllegalArgumentException
    // without waiting on other callers.
    require(welcome.isNotEmpty()) { "welcome must not be empty" }
    return mutex.withLock {
      check(!groups.containsKey(conversationId)) {
        "Group already provisioned for conversation $conversationId"
      }
      val ffiGroup =
        try {
          Group.fromWelcome(
            device = device.underlying(),
            welcome = welcome,
            ratchetTree = ratchetTree,
          )
        } catch (e: MlsCoreException) {
          throw IllegalStateException(
            "MLS Group::fromWelcome failed for conversation $conversationId",
            e,
          )
        }
      val handle = MlsGroupHandle(ffiGroup)
      groups[conversationId] = handle
      handle
    }
  }

  override suspend fun forget(conversationId: String) {
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    mutex.withLock {
      // remove returns null for an unknown id, so forgetting twice is a no-op; handles returned
      // earlier by get now refer to a closed group.
      groups.remove(conversationId)?.close()
    }
  }
}
