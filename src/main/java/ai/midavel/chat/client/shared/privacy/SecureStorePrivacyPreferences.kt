/*
 * Keeps three privacy switches in a SecureStore under fixed string keys and mirrors each one in
 * its own state flow. Reads go to the flows only. Only reload, the setters and resetToDefaults
 * touch the store. Reload copies stored text into the flows through readBoolean. The setters and
 * resetToDefaults write the store first and update the matching flow only once that write returns.
 * All of these take the same mutex, so a reload cannot read a key mid-write and then overwrite a
 * newer cached value with an older read.
 */
package ai.midavel.chat.client.shared.privacy

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.storage.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [PrivacyPreferences] backed by the [SecureStore]. The boolean values
 * are serialised as `"true"` / `"false"` strings.
 *
 * The in-process [MutableStateFlow] caches let [keepArchivedOnInbound]
 * and [sendReadReceipts] return the current value without suspending;
 * [reload] fills them from storage. When `bootstrapScope` is non-null,
 * [reload] is launched on it at construction; with the default `null`
 * the caches reflect only the last [reload] / setter call.
 *
 * Failures are logged through [SanitisingLogger] with safe fields only
 * (event name and error class).
 *
 * Concurrency: [writeMutex] serialises the setters, [resetToDefaults] and [reload].
 * The setters and [resetToDefaults] run the store write and cache update in
 * [NonCancellable]; [reload] stays a regular cancellable suspend call.
 */
public class SecureStorePrivacyPreferences(
    private val secureStore: SecureStore,
    private val logger: SanitisingLogger,
    bootstrapScope: CoroutineScope? = null,
) : PrivacyPreferences {

    private val writeMutex = Mutex()
    /**
     * These initial values match the defaults passed to readBoolean in reload and the values set
     * by resetToDefaults. Before any reload completes, callers therefore see the same values as
     * when no key is stored, so changing one default means changing all three places.
     */
    private val cache: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val readReceiptsCache: MutableStateFlow<Boolean> = MutableStateFlow(true)
    private val hideChatListPreviewsCache: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * One-shot bootstrap reload when a scope is given. [reload] logs and
     * absorbs its own failures, except cancellation.
     */
    init {
        if (bootstrapScope != null) {
            bootstrapScope.launch { reload() }
        }
    }

    public override val keepArchivedOnInbound: StateFlow<Boolean> = cache.asStateFlow()

    /**
     * Returns at once from the flow; if the bootstrap reload has not run yet, this is the initial
     * false rather than the stored value.
     */
    public override fun keepArchivedOnInbound(): Boolean = cache.value

    public override val sendReadReceipts: StateFlow<Boolean> = readReceiptsCache.asStateFlow()

    public override fun sendReadReceipts(): Boolean = readReceiptsCache.value

    public override val hideChatListPreviews: StateFlow<Boolean> =
        hideChatListPreviewsCache.asStateFlow()

    public override suspend fun reload() {
        writeMutex.withLock {
            try {
                // Reads run in this order and each cache is set as soon as its read returns. If
                // the second read throws, keepArchivedOnInbound already holds the stored value
                // while the other two keep what they had before.
                cache.value = readBoolean("midavel.prefs.v1.privacy.keep_archived_on_inbound", default = false)
                readReceiptsCache.value =
                    readBoolean("midavel.prefs.v1.privacy.send_read_receipts", default = true)
                hideChatListPreviewsCache.value =
                    readBoolean("midavel.prefs.v1.privacy.hide_chat_list_previews", default = false)
            } catch (e: CancellationException) {
                // Rethrown so the Throwable branch below does not swallow cancellation of the
                // calling coroutine; any other error is only logged and reload returns normally.
                throw e
            } catch (e: Throwable) {
                logger.warn(
                    message = "privacy preferences reload failed",
                    fields = listOf(
                        LogField.Safe("event", "privacy_preferences_reload_failed"),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
            }
        }
    }

    public override suspend fun setKeepArchivedOnInbound(value: Boolean) {
        writeMutex.withLock {
            try {
                // The put and the cache update run without cancellation, so a caller cancelled
                // mid-write still gets the cache set once the put returns. If put throws, the
                // assignment below is skipped and the cache keeps its previous value.
                withContext(NonCancellable) {
                    secureStore.put(
                        "midavel.prefs.v1.privacy.keep_archived_on_inbound",
                        value.toString(),
                    )
                    cache.value = value
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warn(
                    message = "privacy preferences persist failed",
                    fields = listOf(
                        LogField.Safe("event", "privacy_preferences_persist_failed"),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
                // Rethrown after logging so the caller learns the value was not saved, while the
                // flow still holds the old value.
                throw e
            }
        }
    }

    public override suspend fun setSendReadReceipts(value: Boolean) {
        writeMutex.withLock {
            try {
                withContext(NonCancellable) {
                    secureStore.put(
                        "midavel.prefs.v1.privacy.send_read_receipts",
                        value.toString(),
                    )
                    readReceiptsCache.value = value
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warn(
                    message = "privacy preferences persist failed",
                    fields = listOf(
                        LogField.Safe("event", "privacy_preferences_persist_failed"),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
                throw e
            }
        }
    }

    public override suspend fun setHideChatListPreviews(value: Boolean) {
        writeMutex.withLock {
            try {
                withContext(NonCancellable) {
                    secureStore.put(
                        "midavel.prefs.v1.privacy.hide_chat_list_previews",
                        value.toString(),
                    )
                    hideChatListPreviewsCache.value = value
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warn(
                    message = "privacy preferences persist failed",
                    fields = listOf(
                        LogField.Safe("event", "privacy_preferences_persist_failed"),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
                throw e
            }
        }
    }

    public override suspend fun resetToDefaults() {
        writeMutex.withLock {
            try {
                withContext(NonCancellable) {
                    // Keys are removed rather than written with default strings, so a later reload
                    // hits the null branch of readBoolean and yields the defaults. Removals run
                    // one by one: if the second remove throws, the first key is already gone, none
                    // of the caches is reset, and the error is logged and rethrown.
                    secureStore.remove("midavel.prefs.v1.privacy.keep_archived_on_inbound")
                    secureStore.remove("midavel.prefs.v1.privacy.send_read_receipts")
                    secureStore.remove("midavel.prefs.v1.privacy.hide_chat_list_previews")
                    cache.value = false
                    readReceiptsCache.value = true
                    hideChatListPreviewsCache.value = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warn(
                    message = "privacy preferences reset failed",
                    fields = listOf(
                        LogField.Safe("event", "privacy_preferences_reset_failed"),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
                throw e
            }
        }
    }

    private suspend fun readBoolean(key: String, default: Boolean): Boolean {
        // A missing key returns the default without parsing. Lowercasing first means "TRUE" or
        // "False" parse as true and false, while something like "yes" or "1" falls to the default.
        val raw = secureStore.get(key) ?: return default
        return when (raw.lowercase()) {
            "true" -> true
            "false" -> false
            // Unknown / corrupted values fall back to the default.
            else -> default
        }
    }
}
