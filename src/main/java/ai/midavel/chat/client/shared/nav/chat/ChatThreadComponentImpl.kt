package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.calling.CallKind
import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.GroupKeyStore
import ai.midavel.chat.client.shared.chat.ReadReceiptPolicy
import ai.midavel.chat.client.shared.chat.RecipientDirectory
import ai.midavel.chat.client.shared.chat.VoiceNoteRecordResult
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.ChatMessageMediaRef
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.internal.decodeKeyMaterial
import ai.midavel.chat.sdk.internal.encodeKeyMaterial
import ai.midavel.chat.sdk.media.MediaDownloader
import ai.midavel.chat.sdk.media.MediaUploadResult
import ai.midavel.chat.sdk.media.MediaUploader
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.messaging.dto.MediaRef
import ai.midavel.chat.sdk.messaging.dto.PostMessageRequest
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import ai.midavel.chat.sdk.realtime.IngestEvent
import ai.midavel.chat.sdk.realtime.RealtimeIngest
import ai.midavel.chat.sdk.session.SessionStore
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.doOnDestroy
import com.arkivanov.essenty.lifecycle.doOnPause
import com.arkivanov.essenty.lifecycle.doOnResume
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Concrete [ChatThreadComponent] for one conversation.
 *
 * Projects the conversation's messages from [ConversationStore], runs the send/edit
 * compose path (plaintext → group-key encrypt → recipient device resolve → network POST →
 * local append), the attachment and voice-note uploads, media download/export, the peer
 * presence and typing polls, and read-marking of realtime deliveries.
 *
 * ## Logging contract
 *
 * Events go through [SanitisingLogger] with identifiers redacted to 8-char prefixes and
 * errors reduced to their class name. Message text is never logged.
 */
public class ChatThreadComponentImpl(
    componentContext: ComponentContext,
    private val scope: CoroutineScope,
    private val store: ConversationStore,
    private val groupKeys: GroupKeyStore,
    private val messaging: MessagingClient,
    private val sessionStore: SessionStore,
    private val recipientDirectory: RecipientDirectory,
    /**
     * Source of realtime deliveries; collected for the lifetime of the component and
     * cancelled on lifecycle destroy.
     */
    private val realtimeIngest: RealtimeIngest,
    private val mediaUploader: MediaUploader,
    private val mediaDownloader: MediaDownloader,
    private val downloadedAttachmentExporter: DownloadedAttachmentExporter,
    private val voiceNotePlayer: VoiceNotePlayer,
    private val attachmentPicker: AttachmentPicker,
    private val voiceNoteRecorder: VoiceNoteRecorder,
    private val draftStore: ChatDraftStore,
    private val readReceiptPolicy: ReadReceiptPolicy = ReadReceiptPolicy.Default,
    private val logger: SanitisingLogger,
    private val clock: Clock = Clock.System,
    override val conversationId: String,
    private val onBack: () -> Unit,
    private val onStartOneOnOneWithPeer: suspend (String) -> Unit = {},
    /** Fetches a peer's presence snapshot for the presence poll loop. */
    private val presenceFetcher: suspend (String) -> PresenceSnapshotResponse =
        { PresenceSnapshotResponse(userId = it, online = false, status = "offline") },
    /** Delay between presence polls. */
    private val presencePollIntervalMs: Long = 30_000L,
    /** Publishes an outgoing typing signal; called fire-and-forget from [notifyTyping]. */
    private val typingPublisher: suspend (
        envelopeId: String,
        conversationId: String,
        recipientUserIds: List<String>,
        ttlMs: Long,
    ) -> Unit = { _, _, _, _ -> },
    /** Returns the user ids currently typing in the given conversation. */
    private val typingFetcher: suspend (String) -> List<String> = { emptyList() },
    /** Delay between peer-typing polls. */
    private val typingPollIntervalMs: Long = 2_000L,
    /** Minimum gap between two outgoing typing signals. */
    private val typingThrottleMs: Long = 5_000L,
    /** TTL the publisher hands to the typing service. */
    private val typingTtlMs: Long = 12_000L,
    private val callManager: CallManager? = null,
) : ChatThreadComponent, ComponentContext by componentContext {
    // The newest non-duplicate delivery for this conversation, and the candidate maybeMarkRead
    // marks. It is written by the realtime collector and read from lifecycle callbacks.
    @Volatile
    private var lastInboundMessageId: String? = null

    // The last id marked. Equality with lastInboundMessageId means there is nothing new to mark.
    @Volatile
    private var lastMarkedMessageId: String? = null

    // Epoch milliseconds of the last typing publish, 0 until the first one.
    @Volatile
    private var lastTypingPublishAtMs: Long = 0L

    // Started eagerly so messages.value is current for the synchronous checks in send,
    // onRealtimeDelivery and downloadAttachment, even before the UI collects.
    override val messages: StateFlow<List<ChatMessage>> =
        store
            .observe(conversationId)
            .stateIn(scope, SharingStarted.Eagerly, initialValue = emptyList())

    // Seeded from sessionStore.current(), so selfUserId.value is usable before snapshots() first
    // emits.
    override val selfUserId: StateFlow<String?> =
        sessionStore
            .snapshots()
            .map { it?.userId }
            .stateIn(scope, SharingStarted.Eagerly, initialValue = sessionStore.current()?.userId)

    override val selfDeviceId: StateFlow<String?> =
        sessionStore
            .snapshots()
            .map { it?.deviceId }
            .stateIn(scope, SharingStarted.Eagerly, initialValue = sessionStore.current()?.deviceId)

    private val reactionsHolder = MutableStateFlow<Map<String, Set<String>>>(emptyMap())

    override val reactions: StateFlow<Map<String, Set<String>>> = reactionsHolder.asStateFlow()

    private val threadSearchQueryHolder = MutableStateFlow("")

    override val threadSearchQuery: StateFlow<String> = threadSearchQueryHolder.asStateFlow()

    // Re-filters whenever either the messages or the trimmed query changes.
    override val filteredMessages: StateFlow<List<ChatMessage>> =
        combine(messages, threadSearchQueryHolder) { loaded, query ->
            applyThreadSearchFilter(loaded, query)
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = applyThreadSearchFilter(messages.value, threadSearchQueryHolder.value),
        )

    // Starred rows come out in the reverse of the order messages emits them.
    override val starredMessages: StateFlow<List<ChatMessage>> =
        messages
            .map { loaded -> loaded.filter { it.starred }.reversed() }
            .stateIn(scope, SharingStarted.Eagerly, initialValue = messages.value.filter { it.starred }.reversed())

    // distinctUntilChanged suppresses emissions when the list changes but this conversation is
    // equal to its previous value.
    override val conversation: StateFlow<Conversation?> =
        store
            .conversations()
            .map { list -> list.firstOrNull { it.id == conversationId } }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, initialValue = store.conversations().value.firstOrNull { it.id == conversationId })

    /**
     * Latest presence snapshot of the one-on-one peer; `null` until a poll succeeds and
     * after a failed poll.
     */
    internal val peerPresenceHolder = MutableStateFlow<PresenceSnapshotResponse?>(null)
    override val peerPresence: StateFlow<PresenceSnapshotResponse?> = peerPresenceHolder.asStateFlow()

    /**
     * True while any participant other than self is reported typing in this conversation.
     * Polled in [pollPeerTyping].
     */
    internal val peerTypingHolder = MutableStateFlow(false)
    override val peerTyping: StateFlow<Boolean> = peerTypingHolder.asStateFlow()

    // Set by the lifecycle callbacks; it drives both poll loops.
    internal val componentResumedHolder = MutableStateFlow(false)

    private val sendStateHolder = MutableStateFlow<SendState>(SendState.Idle)
    override val sendState: StateFlow<SendState> = sendStateHolder.asStateFlow()

    private val pendingReplyToMessageIdHolder = MutableStateFlow<String?>(null)
    override val pendingReplyToMessageId: StateFlow<String?> = pendingReplyToMessageIdHolder.asStateFlow()

    private val scrollToMessageRequestsHolder = MutableSharedFlow<String>(extraBufferCapacity = 1)
    override val scrollToMessageRequests: SharedFlow<String> = scrollToMessageRequestsHolder.asSharedFlow()

    private val pendingEditMessageIdHolder = MutableStateFlow<String?>(null)
    override val pendingEditMessageId: StateFlow<String?> = pendingEditMessageIdHolder.asStateFlow()

    private val attachmentStateHolder = MutableStateFlow<AttachmentUiState>(AttachmentUiState.Idle)
    override val attachmentState: StateFlow<AttachmentUiState> = attachmentStateHolder.asStateFlow()

    private val mediaDownloadStateHolder = MutableStateFlow<MediaDownloadUiState>(MediaDownloadUiState.Idle)
    override val mediaDownloadState: StateFlow<MediaDownloadUiState> = mediaDownloadStateHolder.asStateFlow()

    private val unreadCountHolder = MutableStateFlow(0)
    override val unreadCount: StateFlow<Int> = unreadCountHolder.asStateFlow()

    // Realtime deliveries for this thread; each event is filtered on conversation id
    // in [onRealtimeDelivery].
    private val realtimeSubscription: Job =
        scope.launch {
            realtimeIngest.events().collect { ingestEvent ->
                if (ingestEvent is IngestEvent.Delivery) onRealtimeDelivery(ingestEvent)
            }
        }

    // Presence and typing polls run only while the component is resumed and the
    // conversation is one-on-one; a change of peer or resume state restarts the loop.
    private val presencePollingJob: Job =
        scope.launch {
            // Mapping to the peer id first means updates to other conversation fields produce the
            // same pair. distinctUntilChanged then keeps the running poll alive instead of
            // restarting it.
            conversation
                .map { conv -> conv?.takeIf { it.kind == Kind.OneOnOne }?.peerUserId }
                .combine(componentResumedHolder) { peerId, resumed -> peerId to resumed }
                .distinctUntilChanged()
                .collectLatest { (peerId, resumed) ->
                    peerPresenceHolder.value = null
                    // Presence is cleared before the guard, so a paused component or a thread that
                    // is not one-on-one never shows the previous snapshot. collectLatest cancels
                    // the previous poll loop before this block runs again.
                    if (peerId == null || !resumed) return@collectLatest
                    pollPeerPresence(peerId)
                }
        }

    private val typingPollingJob: Job =
        scope.launch {
            conversation
                .map { conv -> conv?.takeIf { it.kind == Kind.OneOnOne }?.peerUserId }
                .combine(componentResumedHolder) { peerId, resumed -> peerId to resumed }
                .distinctUntilChanged()
                .collectLatest { (peerId, resumed) ->
                    peerTypingHolder.value = false
                    // Cleared first for the same reason as presence: pausing, or leaving a
                    // one-on-one peer, drops the indicator at once instead of keeping the last
                    // polled value.
                    if (peerId == null || !resumed) return@collectLatest
                    pollPeerTyping()
                }
        }

    init {
        // Cancelling these three jobs stops the realtime collector and both polls. Store writes
        // already launched on scope are separate coroutines and are not cancelled here.
        lifecycle.doOnDestroy {
            realtimeSubscription.cancel()
            presencePollingJob.cancel()
            typingPollingJob.cancel()
            logger.debug(
                "chat.thread.realtime.subscription_ended",
                fields = listOf(LogField.Safe("conversation_id_prefix", conversationId.take(LOG_PREFIX_LEN))),
            )
        }
        lifecycle.doOnResume {
            componentResumedHolder.value = true
        }
        lifecycle.doOnResume {
            // On every resume, the newest inbound delivery that arrived while paused is marked
            // read with reason Resume.
            maybeMarkRead(MarkReadReason.Resume)
        }
        lifecycle.doOnPause {
            // Setting this to false cancels both poll loops through collectLatest and clears
            // presence and typing.
            componentResumedHolder.value = false
        }
    }

    override fun setThreadSearchQuery(query: String) {
        // Trimmed, so leading or trailing whitespace never changes the filter.
        threadSearchQueryHolder.value = query.trim()
    }

    override fun notifyTyping() {
        // Only one-on-one threads publish typing, only while resumed, and at most once per
        // [typingThrottleMs] so a held-down key does not flood the publisher.
        val conv = conversation.value ?: return
        if (conv.kind != Kind.OneOnOne) return
        val peerId = conv.peerUserId
        if (peerId.isNullOrBlank()) return
        if (!componentResumedHolder.value) return
        val now = clock.now().toEpochMilliseconds()
        // With the 5_000 ms default, a publish at 10_000 drops calls up to 14_999 and lets the one
        // at 15_000 through. The stamp starts at 0, so the first call passes whenever the clock is
        // past typingThrottleMs.
        if (now - lastTypingPublishAtMs < typingThrottleMs) return
        // Stamped before the publish is launched, so a failed publish still counts toward the
        // throttle and is not retried early.
        lastTypingPublishAtMs = now
        // toHexString gives the 32 hex digits without dashes. Each signal gets a fresh envelope
        // id.
        val envelopeId = Uuid.random().toHexString()
        scope.launch {
            try {
                typingPublisher(envelopeId, conversationId, listOf(peerId), typingTtlMs)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is observed, not logged as a failure.
                throw e
            } catch (t: Throwable) {
                logger.warn(
                    "chat.thread.typing.publish_failed",
                    fields = listOf(
                        LogField.Safe("conversation_id_prefix", conversationId.take(LOG_PREFIX_LEN)),
                        LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
                    ),
                )
            }
        }
    }

    /**
     * Polls the peer's presence until cancelled. A failed fetch clears the presence and
     * the loop keeps polling after [presencePollIntervalMs].
     */
    internal suspend fun pollPeerPresence(peerUserId: String) {
        // The first fetch runs immediately on start and the delay follows each fetch. With the
        // 30_000 ms default, a resume shows presence at once and then refreshes every 30 s plus
        // fetch time.
        while (true) {
            peerPresenceHolder.value = try {
                presenceFetcher(peerUserId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancellation from collectLatest or destroy ends the loop
                // instead of being logged as a fetch failure.
                throw e
            } catch (t: Throwable) {
                logger.warn(
                    "chat.thread.presence.fetch_failed",
                    fields = listOf(
                        LogField.Safe("conversation_id_prefix", conversationId.take(LOG_PREFIX_LEN)),
                        LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
                    ),
                )
                null
            }
            delay(presencePollIntervalMs)
        }
    }

    internal suspend fun pollPeerTyping() {
        // Same cadence as presence: the first fetch is immediate, then typingPollIntervalMs (2_000
        // ms by default) passes after each result. An empty list yields false.
        while (true) {
            peerTypingHolder.value = try {
                val typingUids = typingFetcher(conversationId)
                // Read on every iteration so a session change is picked up. While selfUserId is
                // null, every reported id counts as another participant.
                val selfUid = selfUserId.value
                typingUids.any { it != selfUid }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (t: Throwable) {
                logger.warn(
                    "chat.thread.typing.fetch_failed",
                    fields = listOf(
                        LogField.Safe("conversation_id_prefix", conversationId.take(LOG_PREFIX_LEN)),
                        LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
                    ),
                )
                false
            }
            delay(typingPollIntervalMs)
        }
    }

    /**
     * Handles a realtime delivery. Deliveries for other conversations are ignored and
     * ids already present in [messages] are dropped as duplicates, unless the id is the newest
     * message and not yet taken here. A new delivery becomes
     * the read candidate: it is marked read right away while the component is resumed,
     * otherwise it bumps the unread counter.
     */
    internal fun onRealtimeDelivery(event: IngestEvent.Delivery) {
        val record = event.record
        if (record.conversationId != conversationId) return
        // The check uses the current value of messages, so it only drops ids the store has already
        // emitted into this projection. The inbox processor stores each delivery from the same
        // stream, and may do so before this collector runs: the newest row, not yet taken here,
        // is then this delivery seen for the first time, not a repeat.
        val stored = messages.value
        val firstSeenAfterStoring = stored.lastOrNull()?.id == record.messageId &&
            record.messageId != lastInboundMessageId && record.messageId != lastMarkedMessageId
        if (!firstSeenAfterStoring && stored.any { it.id == record.messageId }) {
            logger.debug(
                "chat.thread.realtime.duplicate_dropped",
                fields =
                    listOf(
                        LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                        LogField.Safe("message_id_prefix", record.messageId.take(8)),
                    ),
            )
            return
        }
        logger.info(
            "chat.thread.realtime.delta_received",
            fields =
                listOf(
                    LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                    LogField.Safe("message_id_prefix", record.messageId.take(8)),
                ),
        )
        // Every new delivery replaces the read candidate, so only the newest inbound id is marked
        // read, and earlier ones are covered by that single mark.
        lastInboundMessageId = record.messageId
        if (lifecycle.state == Lifecycle.State.RESUMED) {
            maybeMarkRead(MarkReadReason.ForegroundDelta)
        } else {
            // Counts only non-duplicate deliveries that arrive while not resumed. For example,
            // three deliveries while paused give 3; the next resume marks the newest one read,
            // logs flushed_count 3 and resets the counter to 0.
            unreadCountHolder.value = unreadCountHolder.value + 1
        }
    }

    /**
     * Marks the latest inbound message read, once per message id. The unread counter is
     * reset, the store is updated locally, and a read receipt is sent unless
     * [readReceiptPolicy] suppresses it. Failures are logged and not retried.
     */
    internal fun maybeMarkRead(reason: MarkReadReason) {
        val target = lastInboundMessageId ?: return
        if (target == lastMarkedMessageId) return
        // The id is recorded before the store write and receipt are launched, so a second resume
        // or delta for the same message returns early above. A failed write or receipt is
        // therefore never retried for this id.
        lastMarkedMessageId = target
        val previousCount = unreadCountHolder.value
        unreadCountHolder.value = 0
        // Taken here rather than inside the coroutine, so the receipt carries the time the thread
        // was marked, not the time the launch got to run.
        val nowMs = clock.now().toEpochMilliseconds()
        logger.info(
            "chat.thread.marked_read",
            fields =
                listOf(
                    LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                    LogField.Safe("last_read_id_prefix", target.take(8)),
                    LogField.Safe("reason", reason.name),
                    LogField.Safe("flushed_count", previousCount.toString()),
                ),
        )
        scope.launch {
            // The inbox processor stores the delivery after fetching it, and the store counts it
            // unread then, so the mark waits for the row.
            messages.first { loaded -> loaded.any { it.id == target } }
            try {
                // The local store is marked read even when the receipt below is suppressed; the
                // policy only gates the network call.
                store.markRead(conversationId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (cause: Throwable) {
                logger.warn(
                    "chat.thread.local_mark_read_failed",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                        ),
                )
            }
            // Checked after the local mark, so suppressing receipts never leaves the store unread.
            if (!readReceiptPolicy.sendReadReceipts()) {
                logger.info(
                    "chat.thread.read_receipt_suppressed",
                    fields =
                        listOf(
                            LogField.Safe("event", "chat_thread_read_receipt_suppressed"),
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("reason", reason.name),
                        ),
                )
                return@launch
            }
            try {
                // atMs is the epoch milliseconds captured when the mark was decided.
                messaging.markRead(messageId = target, atMs = nowMs)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (cause: Throwable) {
                logger.warn(
                    "chat.thread.mark_read_failed",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("last_read_id_prefix", target.take(8)),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                        ),
                )
            }
        }
    }

    override suspend fun send(text: String) {
        // Content-free logging: never the plaintext, group state, full identifiers or
        // the ciphertext.

        val trimmed = text.trim()
        val readyAttachment =
            attachmentStateHolder.value as? AttachmentUiState.Ready
        // A pending edit target turns the send into an in-place edit of that row through
        // the store (no network message). A pending reply target is only attached to a
        // fresh send, whose row then carries `replyToMessageId`.
        val pendingReplyTarget = pendingReplyToMessageIdHolder.value
        val pendingEditTarget = pendingEditMessageIdHolder.value
        // The edit branch runs before any attachment handling, so an edit neither sends nor clears
        // a staged attachment, which stays Ready for the next fresh send.
        if (pendingEditTarget != null) {
            if (trimmed.isEmpty()) {
                // An edit with no body is meaningless; cancel the edit silently.
                pendingEditMessageIdHolder.value = null
                return
            }
            // Edits share the send limit. The pending edit stays set, so the user can shorten the
            // text and submit again against the same row.
            if (trimmed.length > MAX_PLAINTEXT_LENGTH) {
                // length_bucket floors to a multiple of 100, so 4_321 characters log as 4300 and
                // the exact length is never recorded.
                logger.warn(
                    "compose edit rejected: plaintext over limit",
                    fields =
                        listOf(
                            LogField.Safe("event", "compose_edit_rejected_over_limit"),
                            LogField.Safe("length_bucket", ((trimmed.length / 100) * 100).toString()),
                            LogField.Safe("limit", MAX_PLAINTEXT_LENGTH.toString()),
                        ),
                )
                sendStateHolder.value = SendState.Failed(reason = "Message is too long", isRetryable = false)
                return
            }
            sendStateHolder.value = SendState.Sending
            try {
                store.editMessage(
                    conversationId = conversationId,
                    messageId = pendingEditTarget,
                    newPlaintext = trimmed,
                    editedAtMs = clock.now().toEpochMilliseconds(),
                )
                // Clear the holder ONLY if it still names the row we edited (a concurrent edit on a
                // different row must survive); a compareAndSet keeps the clear precise.
                pendingEditMessageIdHolder.compareAndSet(pendingEditTarget, null)
                sendStateHolder.value = SendState.Idle
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (cause: Throwable) {
                logger.warn(
                    "compose edit failed: store write threw",
                    fields =
                        listOf(
                            LogField.Safe("event", "compose_edit_store_write_failed"),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                        ),
                )
                // The pending edit is left set on failure, so a retry edits the same row.
                sendStateHolder.value = SendState.Failed(reason = "Couldn't apply edit", isRetryable = true)
            }
            return
        }
        // Blank text with a staged attachment goes ahead: the empty string is encrypted and posted
        // together with the media pointer.
        if (trimmed.isEmpty() && readyAttachment == null) {
            // Blank text with no staged attachment is a no-op.
            return
        }
        // Length is String.length after trim, which counts UTF-16 code units, so characters
        // outside the Basic Multilingual Plane count twice.
        if (trimmed.length > MAX_PLAINTEXT_LENGTH) {
            logger.warn(
                "compose send rejected: plaintext over limit",
                fields =
                    listOf(
                        LogField.Safe("event", "compose_send_rejected_over_limit"),
                        LogField.Safe("length_bucket", ((trimmed.length / 100) * 100).toString()),
                        LogField.Safe("limit", MAX_PLAINTEXT_LENGTH.toString()),
                    ),
            )
            sendStateHolder.value = SendState.Failed(reason = "Message is too long", isRetryable = false)
            return
        }
        sendStateHolder.value = SendState.Sending
        try {
            // A missing session raises IllegalStateException inside the try, so it reaches
            // mapSendFailure like any other send error.
            val snapshot = sessionStore.current() ?: error("No active session for send")
            val ciphertext = groupKeys.encrypt(conversationId, trimmed) ?: error("No group state for send")
            val recipients = recipientDirectory.devicesFor(conversationId, snapshot.deviceId)
            // The same client-generated id is used for the request and the local row.
            val messageId = generateMessageId()
            val sentAtMs = clock.now().toEpochMilliseconds()
            // The request carries only the media pointer of a staged attachment.
            val wireMediaRef =
                readyAttachment?.let {
                    MediaRef(
                        mediaId = it.mediaId,
                        objectKey = it.objectKey,
                        contentType = it.contentType,
                        ciphertextSha256 = it.ciphertextSha256,
                    )
                }
            // The local row mirrors the same pointer for rendering and later download.
            val localMediaRef =
                readyAttachment?.let {
                    ChatMessageMediaRef(
                        mediaId = it.mediaId,
                        objectKey = it.objectKey,
                        contentType = it.contentType,
                        ciphertextSha256 = it.ciphertextSha256,
                    )
                }
            // The POST happens before the local append, so the row only appears once postMessage
            // has returned. A throw here leaves no local row.
            messaging.postMessage(
                PostMessageRequest(
                    messageId = messageId,
                    idempotencyKey = messageId,
                    conversationId = conversationId,
                    senderDeviceId = snapshot.deviceId,
                    epoch = 0UL,
                    kind = APPLICATION_MESSAGE_CONTENT_TYPE,
                    ciphertextBase64 = encodeKeyMaterial(ciphertext),
                    recipientDeviceIds = recipients,
                    mediaRef = wireMediaRef,
                ),
            )
            store.appendMessage(
                conversationId,
                ChatMessage(
                    id = messageId,
                    conversationId = conversationId,
                    senderDeviceId = snapshot.deviceId,
                    kind = APPLICATION_MESSAGE_CONTENT_TYPE,
                    plaintext = trimmed,
                    sentAtMs = sentAtMs,
                    deliveredAtMs = null,
                    mediaRef = localMediaRef,
                    // Null for a plain send.
                    replyToMessageId = pendingReplyTarget,
                ),
            )
            // The store counts a row with no read time as unread; my own message leaves nothing
            // unread here.
            store.markRead(conversationId)
            // Clear the reply target ONLY if it still names the message this send answered;
            // guards against a new reply being set while this send was mid-flight. (An edit
            // returns earlier above, so this branch is always a fresh send.)
            pendingReplyToMessageIdHolder.compareAndSet(pendingReplyTarget, null)
            // A successful send clears the staged attachment + returns the button to its
            // fresh state. `compareAndSet` keeps a concurrently-picked NEW attachment alive.
            if (readyAttachment != null) {
                attachmentStateHolder.compareAndSet(readyAttachment, AttachmentUiState.Idle)
            }
            sendStateHolder.value = SendState.Idle
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (cause: Throwable) {
            // The reply target and staged attachment are not cleared on failure, so a retry
            // resends with the same reply and media pointer.
            val (message, retryable) = mapSendFailure(cause)
            sendStateHolder.value = SendState.Failed(reason = message, isRetryable = retryable)
        }
    }

    override fun resetSendError() {
        // Transitions Failed → Idle so the failure banner unmounts and the send button
        // re-enables. No-op for any other variant.
        if (sendStateHolder.value is SendState.Failed) {
            sendStateHolder.value = SendState.Idle
        }
    }

    override suspend fun loadDraft(): String? {
        // Restores the thread's saved draft; null means no draft was saved.
        return draftStore.load(conversationId)
    }

    override suspend fun saveDraft(text: String) {
        draftStore.save(conversationId, text)
    }

    override suspend fun attemptAttachment(kind: AttachmentKind) {
        // Flow: Uploading(0) → [AttachmentPicker.pick] (null = user cancelled → Idle) →
        // group-key encrypt + upload ([uploadEncryptedMedia]) → Ready(...) for the next send.
        // Logs carry ids, kinds and error classes only, never file names or bytes.
        logger.info(
            "chat.thread.attachment.attempted",
            fields =
                listOf(
                    LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                    LogField.Safe("kind", kind.name),
                    LogField.Safe("status", "picker_initiated"),
                ),
        )
        // Set before the launch so the UI leaves Idle at once. This function returns right after
        // the launch, before the picker resolves, and progressPercent stays 0 for the whole upload
        // in this path.
        attachmentStateHolder.value = AttachmentUiState.Uploading(progressPercent = 0)
        scope.launch {
            try {
                val picked = attachmentPicker.pick(kind)
                if (picked == null) {
                    // User cancelled the picker — the neutral outcome, not an error.
                    attachmentStateHolder.value = AttachmentUiState.Idle
                    logger.info(
                        "chat.thread.attachment.picker_cancelled",
                        fields =
                            listOf(
                                LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                                LogField.Safe("kind", kind.name),
                            ),
                    )
                    return@launch
                }
                // Drawn from the same UUID generator as message ids, but independent of the id the
                // later send will use.
                val mediaId = generateMessageId()
                val uploadResult =
                    uploadEncryptedMedia(
                        mediaId = mediaId,
                        conversationId = conversationId,
                        mediaKind = mediaKindFor(kind),
                        contentType = picked.contentType,
                        bytes = picked.bytes,
                    )
                // Ready holds only the pointer and the upload's ciphertext hash. send copies these
                // into both the wire MediaRef and the local row.
                attachmentStateHolder.value =
                    AttachmentUiState.Ready(
                        mediaId = mediaId,
                        objectKey = uploadResult.objectKey,
                        contentType = picked.contentType,
                        ciphertextSha256 = uploadResult.ciphertextSha256Hex,
                    )
                logger.info(
                    "chat.thread.attachment.upload_succeeded",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("kind", kind.name),
                        ),
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (cause: Throwable) {
                val (message, retryable) = mapAttachmentFailure(cause)
                attachmentStateHolder.value = AttachmentUiState.Error(message = message, isRetryable = retryable)
                logger.warn(
                    "chat.thread.attachment.upload_failed",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("kind", kind.name),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                            LogField.Safe("retryable", retryable.toString()),
                        ),
                )
            }
        }
    }

    override suspend fun recordVoiceNote() {
        // Voice notes are encrypted media attachments: the recording is group-key
        // encrypted, uploaded, and staged as Ready so the normal send path posts the
        // media pointer. Logs stay content-free.
        logger.info(
            "chat.thread.voice_note.attempted",
            fields =
                listOf(
                    LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                    LogField.Safe("status", "recorder_initiated"),
                ),
        )
        attachmentStateHolder.value = AttachmentUiState.Uploading(progressPercent = 0)
        scope.launch {
            try {
                val recording =
                    when (val result = voiceNoteRecorder.record()) {
                        // A user cancel is neutral: the state returns to Idle with no error.
                        VoiceNoteRecordResult.Cancelled -> {
                            attachmentStateHolder.value = AttachmentUiState.Idle
                            logger.info(
                                "chat.thread.voice_note.cancelled",
                                fields =
                                    listOf(
                                        LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                                    ),
                            )
                            return@launch
                        }
                        is VoiceNoteRecordResult.Failed -> {
                            // Recorder failures carry their own user message and retryable flag
                            // and do not pass through mapAttachmentFailure.
                            val reason = result.reason
                            attachmentStateHolder.value =
                                AttachmentUiState.Error(
                                    message = reason.userMessage,
                                    isRetryable = reason.retryable,
                                )
                            logger.warn(
                                "chat.thread.voice_note.record_failed",
                                fields =
                                    listOf(
                                        LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                                        LogField.Safe("reason", reason.name),
                                        LogField.Safe("retryable", reason.retryable.toString()),
                                    ),
                            )
                            return@launch
                        }
                        is VoiceNoteRecordResult.Completed -> result.recording
                    }

                // The content type is checked before any encryption or upload happens.
                val contentType = requireVoiceNoteContentType(recording.contentType)
                val mediaId = generateMessageId()
                val uploadResult =
                    uploadEncryptedMedia(
                        mediaId = mediaId,
                        conversationId = conversationId,
                        mediaKind = "voice_note",
                        contentType = contentType,
                        bytes = recording.bytes,
                    )
                attachmentStateHolder.value =
                    AttachmentUiState.Ready(
                        mediaId = mediaId,
                        objectKey = uploadResult.objectKey,
                        contentType = contentType,
                        ciphertextSha256 = uploadResult.ciphertextSha256Hex,
                    )
                logger.info(
                    "chat.thread.voice_note.upload_succeeded",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                        ),
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (cause: Throwable) {
                // InvalidVoiceNoteContentTypeException is reported as non-retryable here; every
                // other error goes through mapAttachmentFailure.
                val (message, retryable) =
                    when (cause) {
                        is InvalidVoiceNoteContentTypeException -> "Voice-note recording failed" to false
                        else -> mapAttachmentFailure(cause)
                    }
                attachmentStateHolder.value = AttachmentUiState.Error(message = message, isRetryable = retryable)
                logger.warn(
                    "chat.thread.voice_note.upload_failed",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                            LogField.Safe("retryable", retryable.toString()),
                        ),
                )
            }
        }
    }

    /**
     * Group-key-encrypts [bytes] (base64-encoded for the key store), uploads the ciphertext
     * via [MediaUploader.uploadAndComplete], and returns the [MediaUploadResult].
     */
    private suspend fun uploadEncryptedMedia(
        mediaId: String,
        conversationId: String,
        mediaKind: String,
        contentType: String,
        bytes: ByteArray,
    ): MediaUploadResult {
        // Bytes are base64-encoded with encodeKeyMaterial before encryption because the group-key
        // store encrypts strings. downloadAttachment reverses this with decrypt and then
        // decodeKeyMaterial, so both sides must change together.
        val ciphertext = groupKeys.encrypt(conversationId, encodeKeyMaterial(bytes)) ?: error("No group state for upload")
        return mediaUploader.uploadAndComplete(
            mediaId = mediaId,
            conversationId = conversationId,
            mediaKind = mediaKind,
            contentType = contentType,
            bytes = ciphertext,
            // The conversation's other devices, the ones the next send addresses, may download it.
            authorizedDeviceIds = recipientDirectory.devicesFor(conversationId, sessionStore.current()?.deviceId.orEmpty()),
        )
    }

    override fun dismissAttachmentError() {
        val current = attachmentStateHolder.value
        // Dismiss also discards a Ready attachment, so the uploaded media is not referenced by the
        // next send. Uploading is left alone so an in-flight pick or upload still sets its own
        // result.
        if (current is AttachmentUiState.Error || current is AttachmentUiState.Ready) {
            attachmentStateHolder.value = AttachmentUiState.Idle
        }
    }

    override suspend fun downloadAttachment(messageId: String) {
        // Content-free logs only: no object keys, key material, plaintext bytes or text.
        val message = messages.value.firstOrNull { it.id == messageId }
        val mediaRef = message?.mediaRef
        // A null from mediaIdForDownload is handled like a missing message or pointer and gives a
        // non-retryable "Attachment unavailable".
        val mediaId = mediaRef?.mediaIdForDownload()
        if (message == null || mediaRef == null || mediaId == null) {
            mediaDownloadStateHolder.value =
                MediaDownloadUiState.Error(
                    messageId = messageId,
                    message = "Attachment unavailable",
                    isRetryable = false,
                )
            return
        }
        // There is a single download state, so starting a download replaces any earlier Ready or
        // Error. The export actions always act on the latest Ready.
        mediaDownloadStateHolder.value = MediaDownloadUiState.Downloading(messageId)
        logger.info(
            "chat.thread.media.download_attempted",
            fields =
                listOf(
                    LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                    LogField.Safe("message_id_prefix", messageId.take(8)),
                ),
        )
        try {
            val ciphertext =
                mediaDownloader.downloadCiphertext(
                    mediaId = mediaId,
                    expectedSha256Hex = mediaRef.ciphertextSha256,
                )
            // This reverses uploadEncryptedMedia. Decrypt yields the base64 text that was
            // encrypted, and decodeKeyMaterial turns it back into the original bytes.
            val plaintext =
                decodeKeyMaterial(
                    groupKeys.decrypt(conversationId, ciphertext) ?: error("No group state for download"),
                )
            mediaDownloadStateHolder.value =
                MediaDownloadUiState.Ready(
                    messageId = messageId,
                    attachment =
                        DownloadedAttachment(
                            mediaId = mediaId,
                            contentType = mediaRef.contentType,
                            bytes = plaintext,
                        ),
                )
            logger.info(
                "chat.thread.media.download_succeeded",
                fields =
                    listOf(
                        LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                        LogField.Safe("message_id_prefix", messageId.take(8)),
                    ),
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (cause: Throwable) {
            val (message, retryable) = mapMediaDownloadFailure(cause)
            mediaDownloadStateHolder.value =
                MediaDownloadUiState.Error(
                    messageId = messageId,
                    message = message,
                    isRetryable = retryable,
                )
            logger.warn(
                "chat.thread.media.download_failed",
                fields =
                    listOf(
                        LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                        LogField.Safe("message_id_prefix", messageId.take(8)),
                        LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                        LogField.Safe("retryable", retryable.toString()),
                    ),
            )
        }
    }

    override suspend fun openDownloadedAttachment(): AttachmentExportResult =
        exportDownloadedAttachment(action = "open") { attachment ->
            downloadedAttachmentExporter.open(attachment)
        }

    override suspend fun saveDownloadedAttachment(): AttachmentExportResult =
        exportDownloadedAttachment(action = "save") { attachment ->
            downloadedAttachmentExporter.save(attachment)
        }

    override suspend fun playDownloadedVoiceNote(): AttachmentExportResult =
        exportDownloadedAttachment(action = "play") { attachment ->
            if (!isVoiceNoteContentType(attachment.contentType)) {
                // A content type that is not a voice note fails here without calling the player,
                // and the result still reaches the export_failed log below.
                AttachmentExportResult.Failed("Voice note unavailable", false)
            } else {
                voiceNotePlayer.play(attachment)
            }
        }

    private suspend fun exportDownloadedAttachment(
        action: String,
        export: suspend (DownloadedAttachment) -> AttachmentExportResult,
    ): AttachmentExportResult {
        // Logs are coarse and content-free; the plaintext bytes only leave this state
        // through the exporter or player the user asked for.
        val ready = mediaDownloadStateHolder.value as? MediaDownloadUiState.Ready
        // Export uses whichever download is Ready at call time, not a particular message. Without
        // one it fails non-retryably and logs nothing.
        if (ready == null) {
            return AttachmentExportResult.Failed("Attachment unavailable", false)
        }
        logger.info(
            "chat.thread.media.export_attempted",
            fields =
                listOf(
                    LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                    LogField.Safe("message_id_prefix", ready.messageId.take(8)),
                    LogField.Safe("action", action),
                ),
        )
        val result =
            try {
                export(ready.attachment)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (cause: Throwable) {
                logger.warn(
                    "chat.thread.media.export_failed",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("message_id_prefix", ready.messageId.take(8)),
                            LogField.Safe("action", action),
                            LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                            LogField.Safe("retryable", false.toString()),
                        ),
                )
                // Exporter exceptions become a non-retryable Failed. Results the exporter returns
                // pass through unchanged.
                return AttachmentExportResult.Failed("Attachment action failed", false)
            }
        when (result) {
            AttachmentExportResult.Completed ->
                logger.info(
                    "chat.thread.media.export_succeeded",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("message_id_prefix", ready.messageId.take(8)),
                            LogField.Safe("action", action),
                        ),
                )
            AttachmentExportResult.Cancelled ->
                logger.info(
                    "chat.thread.media.export_cancelled",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("message_id_prefix", ready.messageId.take(8)),
                            LogField.Safe("action", action),
                        ),
                )
            is AttachmentExportResult.Failed ->
                logger.warn(
                    "chat.thread.media.export_failed",
                    fields =
                        listOf(
                            LogField.Safe("conversation_id_prefix", conversationId.take(8)),
                            LogField.Safe("message_id_prefix", ready.messageId.take(8)),
                            LogField.Safe("action", action),
                            LogField.Safe("retryable", result.isRetryable.toString()),
                        ),
                )
        }
        return result
    }

    override fun dismissMediaDownloadNotice() {
        // Downloading is left untouched, so a dismiss cannot reset a download that is still in
        // flight.
        when (mediaDownloadStateHolder.value) {
            is MediaDownloadUiState.Ready, is MediaDownloadUiState.Error ->
                mediaDownloadStateHolder.value = MediaDownloadUiState.Idle
            MediaDownloadUiState.Idle,
            is MediaDownloadUiState.Downloading,
            -> Unit
        }
    }

    // ── Context-menu / composer / group actions ──────────────────────────────────────
    // Store writes are launched on [scope]; reply/edit targets are held in memory until
    // the next [send].

    override fun deleteMessage(messageId: String) {
        // Not awaited: this and the other actions below return before the store write runs.
        scope.launch { store.deleteMessage(conversationId, messageId) }
    }

    override fun setMessageStarred(
        messageId: String,
        starred: Boolean,
    ) {
        scope.launch { store.setMessageStarred(conversationId, messageId, starred) }
    }

    override fun toggleReaction(messageId: String, emoji: String) {
        reactionsHolder.update { current ->
            val mine = current[messageId].orEmpty()
            current + (messageId to if (emoji in mine) mine - emoji else mine + emoji)
        }
    }

    override fun setReplyToMessage(messageId: String?) {
        // Read back in [send] so the next fresh message carries `replyToMessageId`.
        pendingReplyToMessageIdHolder.value = messageId
    }

    override fun setEditMessage(messageId: String?) {
        // Read back in [send] to turn the next send into an edit of this row. Nothing is
        // stored until the user submits the composer.
        pendingEditMessageIdHolder.value = messageId
    }

    // With no collector, or with the single buffer slot still holding an undelivered request,
    // tryEmit drops the request instead of waiting.
    override fun requestScrollToMessage(messageId: String) {
        // `tryEmit` on a SharedFlow with one buffer slot never suspends.
        scrollToMessageRequestsHolder.tryEmit(messageId)
    }

    override fun setMuted(muted: Boolean) {
        scope.launch { store.setMuted(conversationId, muted) }
    }

    override fun muteForDuration(durationMs: Long) {
        scope.launch {
            // This is an absolute epoch-millisecond deadline. For example, now 1_700_000_000_000
            // with a one-hour duration of 3_600_000 stores 1_700_003_600_000.
            val until = clock.now().toEpochMilliseconds() + durationMs
            store.setMutedUntil(conversationId, until)
        }
    }

    override fun setPinned(pinned: Boolean) {
        scope.launch { store.setPinned(conversationId, pinned) }
    }

    override fun setArchived(archived: Boolean) {
        scope.launch { store.setArchived(conversationId, archived) }
    }

    override fun setTitle(title: String?) {
        scope.launch { store.setTitle(conversationId, title) }
    }

    override fun addGroupMember(memberUserId: String) {
        scope.launch { store.addMembers(conversationId, listOf(memberUserId)) }
    }

    override fun removeGroupMember(memberUserId: String) {
        scope.launch {
            val self = sessionStore.current()?.userId
            // Removing oneself is refused here; leaving goes through leaveGroup instead.
            if (self == memberUserId) {
                logger.warn(
                    "remove-group-member skipped: member is self",
                    fields = listOf(LogField.Safe("event", "thread_remove_group_member_self_skipped")),
                )
                return@launch
            }
            store.removeMembers(conversationId, listOf(memberUserId))
        }
    }

    override fun leaveGroup() {
        // Leaving removes the local conversation and navigates back.
        deleteConversation()
    }

    override fun startOneOnOneWithPeer(peerUserId: String) {
        scope.launch {
            val self = sessionStore.current()?.userId
            // A chat with oneself is skipped before the callback is invoked.
            if (self == peerUserId) {
                logger.warn(
                    "start-one-on-one skipped: peer is self",
                    fields = listOf(LogField.Safe("event", "thread_start_one_on_one_self_skipped")),
                )
                return@launch
            }
            onStartOneOnOneWithPeer(peerUserId)
        }
    }

    override fun clearMessages() {
        scope.launch { store.clearMessages(conversationId) }
    }

    override fun deleteConversation() {
        scope.launch {
            store.deleteConversation(conversationId)
            // Navigation runs only after the store delete returns, in the same coroutine.
            onBack()
        }
    }

    override fun onCallVoice() {
        // Starts a voice call with a fresh call id, addressed to the conversation's
        // recipient devices. No-op without a call manager or an active session.
        val mgr = callManager ?: return
        scope.launch {
            // Without a session, no call is started and nothing is reported.
            val snapshot = sessionStore.current() ?: return@launch
            val devices = recipientDirectory.devicesFor(conversationId, snapshot.deviceId)
            mgr.initiateCall(
                roomId = Uuid.random().toString(),
                conversationId = conversationId,
                kind = CallKind.VOICE,
                participantDevices = devices,
            )
        }
    }

    override fun onCallVideo() {
        // Same as [onCallVoice] with [CallKind.VIDEO].
        val mgr = callManager ?: return
        scope.launch {
            val snapshot = sessionStore.current() ?: return@launch
            val devices = recipientDirectory.devicesFor(conversationId, snapshot.deviceId)
            mgr.initiateCall(
                roomId = Uuid.random().toString(),
                conversationId = conversationId,
                kind = CallKind.VIDEO,
                participantDevices = devices,
            )
        }
    }

    override fun goBack() {
        onBack()
    }

    // A random dashed UUID string, used for both message ids and media ids.
    private fun generateMessageId(): String = Uuid.random().toString()

    private companion object {
        // Length of identifier prefixes in log fields.
        private const val LOG_PREFIX_LEN = 8

        // Content type of outbound application messages.
        private const val APPLICATION_MESSAGE_CONTENT_TYPE = "application"

        // Upper bound on outbound plaintext length, checked before any encryption.
        // Over-limit input fails with `SendState.Failed(isRetryable = false)`.
        private const val MAX_PLAINTEXT_LENGTH = 4_096
    }
}
