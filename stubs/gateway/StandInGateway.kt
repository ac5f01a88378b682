// Stand-in for the Midavel Chat backend gateway (identity, auth, messaging with its realtime stream,
// presence, push, media, status and calling), as the SDK in src/main/java/ai/midavel/chat/sdk calls it.
// Wire names are the SDK DTOs' @SerialNames. Everything is held in memory; nothing is persisted.
//
// On its own, from the project root (the port defaults to 8080; OTP codes are printed on stdout):
//   mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test \
//       -Dexec.mainClass=ai.midavel.chat.stubs.gateway.StandInGatewayKt -Dexec.args=8080
package ai.midavel.chat.stubs.gateway

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.BadRequest
import io.ktor.http.HttpStatusCode.Companion.Conflict
import io.ktor.http.HttpStatusCode.Companion.Forbidden
import io.ktor.http.HttpStatusCode.Companion.InternalServerError
import io.ktor.http.HttpStatusCode.Companion.NoContent
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.http.HttpStatusCode.Companion.OK
import io.ktor.http.HttpStatusCode.Companion.TooManyRequests
import io.ktor.http.HttpStatusCode.Companion.Unauthorized
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * In-memory gateway on 127.0.0.1: the HTTP routes of every SDK client, the messaging WebSocket on
 * the same port, and the blob URLs that media presigning mints on its own host.
 */
class StandInGateway {
    private var server: EmbeddedServer<*, *>? = null

    /** The bound port, known once [start] returned. */
    var port: Int = 0
        private set

    /** Base URL for the SDK's HTTP clients. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Base URL for the SDK's RealtimeClient; the stream shares the HTTP port. */
    val realtimeUrl: String get() = "ws://127.0.0.1:$port"

    private val lock = Any()
    private val rng = SecureRandom()
    private val users = HashMap<String, User>()
    private val challenges = HashMap<String, Challenge>()
    private val lastOtp = HashMap<String, String>()
    private val tickets = HashMap<String, Ticket>()
    private val devices = HashMap<String, Device>()
    private val tokens = HashMap<String, Token>()
    private val links = HashMap<String, Link>()
    private val envelopes = LinkedHashMap<String, Envelope>()
    private val idempotency = HashMap<Pair<String, String>, String>()
    private val presence = HashMap<String, Presence>()
    private val typing = ArrayList<Typing>()
    private val pushTokens = HashMap<String, PushToken>()
    private val media = HashMap<String, Media>()
    private val statuses = HashMap<String, StatusPost>()
    private val rooms = HashMap<String, Room>()

    /** Open stream sockets per device: every collector of a device gets every event. */
    private val sockets = ConcurrentHashMap<String, MutableSet<Conn>>()

    /** Binds 127.0.0.1:[port] (0 picks a free port) and returns once the server listens. */
    fun start(port: Int = 0): StandInGateway {
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) { module() }.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    /** The code of the newest challenge for [phone], as a person reads it from stdout. */
    fun lastOtpFor(phone: String): String? = locked { lastOtp[normalisePhone(phone)] }

    /** The push token registered for [deviceId], as a push service would hold it. */
    fun pushTokenFor(deviceId: String): String? = locked { pushTokens[deviceId]?.tokenRef }

    /** Stops the server; the state goes with it. */
    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    private inline fun <T> locked(block: () -> T): T = synchronized(lock, block)

    private fun Application.module() {
        install(ContentNegotiation) { json() }
        install(WebSockets)
        install(
            createApplicationPlugin("JsonErrors") {
                on(CallFailed) { call, cause ->
                    val f = cause as? Fail ?: Fail(InternalServerError, "internal", cause.toString())
                    call.respond(f.status, obj("error" to f.code, "message" to f.message, "field" to f.field))
                }
            },
        )
        routing {
            authRoutes()
            identityRoutes()
            messagingRoutes()
            presenceRoutes()
            pushRoutes()
            mediaRoutes()
            statusRoutes()
            callingRoutes()
        }
    }

    // ---------------------------------------------------------------- auth (unauthenticated)

    private fun Route.authRoutes() {
        post("/identity/v1/identity/otp/challenges") {
            val raw = call.body().need("phone").trim()
            if (!PHONE.matches(raw)) throw Fail(BadRequest, "invalid_phone", "phone must hold 7-15 digits", "phone")
            val phone = normalisePhone(raw)
            val code = "%06d".format(rng.nextInt(1_000_000))
            val c = Challenge(UUID.randomUUID().toString(), phone, code, now() + OTP_TTL_MS)
            locked {
                challenges[c.id] = c
                lastOtp[phone] = c.code
            }
            println("OTP for $phone: ${c.code} (challenge ${c.id})")
            call.respond(obj("challenge_id" to c.id, "expires_at_ms" to c.expiresAtMs))
        }
        post("/identity/v1/identity/otp/complete") {
            val b = call.body()
            val id = b.need("challenge_id")
            val code = b.need("otp_code")
            val res = locked {
                val c = challenges[id]?.takeIf { !it.used && it.expiresAtMs > now() }
                    ?: throw Fail(NotFound, "challenge_not_found", "unknown or expired challenge")
                if (c.attempts >= MAX_OTP_ATTEMPTS) {
                    throw Fail(TooManyRequests, "too_many_attempts", "request a new code")
                }
                c.attempts++
                if (c.code != code) throw Fail(BadRequest, "otp_invalid", "wrong code")
                c.used = true
                val user = users.values.firstOrNull { it.phone == c.phone }
                    ?: User("u" + c.phone.filter(Char::isDigit), c.phone, now()).also { users[it.id] = it }
                val t = Ticket(b64(32), UUID.randomUUID().toString(), user.id, now() + TICKET_TTL_MS)
                tickets[t.ticket] = t
                JsonObject(
                    profileJson(user) + obj(
                        "otp_completion_ticket" to obj(
                            "ticket" to t.ticket,
                            "ticket_id" to t.id,
                            "user_id" to t.userId,
                            "expires_at_ms" to t.expiresAtMs,
                        ),
                    ),
                )
            }
            call.respond(res)
        }
        post("/identity/v1/identity/devices") {
            val b = call.body()
            val userId = b.need("user_id")
            val deviceId = b.need("device_id")
            val res = locked {
                // The caller has no token yet: an open completion ticket of this user stands for one.
                if (tickets.values.none { it.userId == userId && !it.consumed && it.expiresAtMs > now() }) {
                    throw Fail(Forbidden, "no_ticket", "complete an OTP challenge first")
                }
                val known = devices[deviceId]
                if (known != null && known.userId != userId) {
                    throw Fail(Conflict, "device_taken", "device id belongs to another user")
                }
                val d = known ?: Device(
                    deviceId,
                    userId,
                    b,
                    isPrimary = activeDevices(userId).isEmpty(),
                    registeredAtMs = now(),
                ).also { devices[deviceId] = it }
                deviceJson(d)
            }
            call.respond(res)
        }
        post("/v1/auth/session-tokens") {
            val b = call.body()
            val ticket = b.need("ticket", "ticket_b64", "ticketB64")
            val userId = b.need("user_id", "userId")
            val deviceId = b.need("device_id", "deviceId")
            val ttl = (b.long("ttl_ms") ?: b.long("ttlMs") ?: SESSION_TTL_MS).coerceIn(1, SESSION_TTL_MS)
            val res = locked {
                val t = tickets[ticket]?.takeIf { !it.consumed && it.expiresAtMs > now() && it.userId == userId }
                    ?: throw Fail(Unauthorized, "invalid_ticket", "ticket unknown, used, expired or of another user")
                devices[deviceId]?.takeIf { it.userId == userId && it.revokedAtMs == null }
                    ?: throw Fail(Forbidden, "device_not_registered", "register the device first")
                t.consumed = true
                val issued = now()
                val tok = Token(b64url(32), UUID.randomUUID().toString(), userId, deviceId, issued + ttl)
                tokens[tok.token] = tok
                obj(
                    "token" to tok.token,
                    "token_id" to tok.id,
                    "user_id" to userId,
                    "device_id" to deviceId,
                    "issued_at_ms" to issued,
                    "expires_at_ms" to tok.expiresAtMs,
                )
            }
            call.respond(res)
        }
        post("/identity/v1/identity/session-tokens/{tokenId}/revoke") {
            val id = call.parameters["tokenId"]!!
            val tok = locked {
                tokens.values.firstOrNull { it.id == id }?.also { it.revoked = true }
                    ?: throw Fail(NotFound, "token_not_found", "unknown token id")
            }
            closeSockets(tok.deviceId) { it.tokenId == tok.id }
            call.respond(obj("token_id" to tok.id, "revoked_at_ms" to now()))
        }
    }

    // ---------------------------------------------------------------- identity

    private fun Route.identityRoutes() {
        get("/identity/v1/identity/users/{userId}/devices") {
            call.me()
            val userId = call.parameters["userId"]!!
            val res = locked {
                if (userId !in users) throw Fail(NotFound, "user_not_found", "unknown user")
                JsonArray(activeDevices(userId).map(::deviceJson))
            }
            call.respond(res)
        }
        get("/identity/v1/identity/users/{userId}/account") {
            val user = ownUser(call)
            call.respond(locked { profileJson(user) })
        }
        delete("/identity/v1/identity/users/{userId}/devices/{deviceId}") {
            val user = ownUser(call)
            val deviceId = call.parameters["deviceId"]!!
            val res = locked {
                val d = devices[deviceId]?.takeIf { it.userId == user.id }
                    ?: throw Fail(NotFound, "device_not_found", "no such device of this user")
                if (d.revokedAtMs == null) d.revokedAtMs = now()
                tokens.values.filter { it.deviceId == deviceId }.forEach { it.revoked = true }
                envelopes.values.forEach { e -> e.records.removeAll { it.deviceId == deviceId } }
                deviceJson(d)
            }
            closeSockets(deviceId) { true }
            call.respond(res)
        }
        route("/identity/v1/identity/users/{userId}/account/deletion-request") {
            post {
                val user = ownUser(call)
                call.respond(locked { user.deletionRequestedAtMs = now(); profileJson(user) })
            }
            delete {
                val user = ownUser(call)
                call.respond(locked { user.deletionRequestedAtMs = null; profileJson(user) })
            }
        }
        post("/identity/v1/identity/device-links") {
            val me = call.me()
            val b = call.body()
            val l = Link(
                b.need("link_code_hash"),
                b.need("user_id"),
                b.need("primary_device_id"),
                b.need("target_device_id"),
                now() + (b.long("ttl_ms") ?: LINK_TTL_MS),
            )
            if (l.userId != me.userId) throw Fail(Forbidden, "user_mismatch", "user_id is not the caller's")
            call.respond(locked { links[l.hash] = l; linkJson(l) })
        }
        post("/identity/v1/identity/device-links/complete") {
            val me = call.me()
            val hash = call.body().need("link_code_hash")
            val res = locked {
                val l = links[hash]?.takeIf { it.consumedAtMs == null && it.expiresAtMs > now() }
                    ?: throw Fail(NotFound, "link_not_found", "unknown, used or expired link code")
                if (l.userId != me.userId) {
                    throw Fail(Forbidden, "device_owner_mismatch", "link belongs to another user")
                }
                l.targetDeviceId = me.deviceId
                l.consumedAtMs = now()
                linkJson(l)
            }
            call.respond(res)
        }
    }

    // ---------------------------------------------------------------- messaging

    private fun Route.messagingRoutes() {
        post("/messaging/v1/messaging/messages") {
            val me = call.me()
            val b = call.body()
            val messageId = b.need("message_id")
            val sender = b.need("sender_device_id")
            if (sender != me.deviceId) {
                throw Fail(Forbidden, "sender_mismatch", "sender_device_id is not the caller's device")
            }
            val key = b.str("idempotency_key") ?: messageId
            // An empty ciphertext is valid base64: a media message with no text may carry one.
            val ciphertext = b.str("ciphertext_base64")
                ?: throw Fail(BadRequest, "invalid_request", "ciphertext_base64 is required", "ciphertext_base64")
            if (runCatching { Base64.getDecoder().decode(ciphertext) }.isFailure) {
                throw Fail(BadRequest, "invalid_ciphertext", "ciphertext_base64 is not base64", "ciphertext_base64")
            }
            if (b["recipient_device_ids"] !is JsonArray) {
                throw Fail(BadRequest, "invalid_request", "recipient_device_ids is required", "recipient_device_ids")
            }
            val recipients = b.strings("recipient_device_ids").distinct()
            val epoch = b.long("epoch") ?: 0
            if (epoch < 0) throw Fail(BadRequest, "invalid_request", "epoch must not be negative", "epoch")
            var fresh: Envelope? = null
            val res = locked {
                val e = idempotency[sender to key]?.let { envelopes[it] } ?: run {
                    if (messageId in envelopes) throw Fail(Conflict, "duplicate_message", "message_id already used")
                    val conv = b.need("conversation_id")
                    Envelope(
                        messageId, conv, sender, b.str("kind") ?: "application", ciphertext, epoch, now(),
                        b["media_ref"] as? JsonObject,
                        recipients.mapTo(ArrayList()) { Record(messageId, it, conv) },
                    ).also {
                        envelopes[messageId] = it
                        idempotency[sender to key] = messageId
                        fresh = it
                    }
                }
                obj("message_id" to e.messageId, "fanout" to e.records.map(::recordJson))
            }
            fresh?.let { e ->
                fanOut(e.messageId, e.conversationId, e.senderDeviceId, e.records.map { it.deviceId }, e.epoch, e.kind, e.createdAtMs)
            }
            call.respond(res)
        }
        get("/messaging/v1/messaging/inbox") {
            val me = call.me()
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
            val res = locked {
                val pending = envelopes.values.asSequence()
                    .flatMap { it.records }
                    .filter { it.deviceId == me.deviceId && it.deliveredAtMs == null }
                    .take(limit.coerceAtLeast(0))
                    .map(::recordJson)
                    .toList()
                obj("device_id" to me.deviceId, "pending" to pending)
            }
            call.respond(res)
        }
        post("/messaging/v1/messaging/messages/{messageId}/delivered") {
            val me = call.me()
            val at = call.body().long("at_ms") ?: now()
            call.respond(locked { recordJson(ownRecord(me, call).apply { deliveredAtMs = deliveredAtMs ?: at }) })
        }
        post("/messaging/v1/messaging/messages/{messageId}/read") {
            val me = call.me()
            val at = call.body().long("at_ms") ?: now()
            call.respond(locked { recordJson(ownRecord(me, call).apply { readAtMs = readAtMs ?: at }) })
        }
        get("/messaging/v1/messaging/messages/{messageId}/envelope") {
            val me = call.me()
            val res = locked {
                val e = envelopes[call.parameters["messageId"]!!]
                    ?.takeIf { e -> e.senderDeviceId == me.deviceId || e.records.any { it.deviceId == me.deviceId } }
                    ?: throw Fail(NotFound, "message_not_found", "no such message for this device")
                obj(
                    "message_id" to e.messageId,
                    "conversation_id" to e.conversationId,
                    "sender_device_id" to e.senderDeviceId,
                    "kind" to e.kind,
                    "ciphertext_base64" to e.ciphertext,
                    "epoch" to e.epoch,
                    "created_at_ms" to e.createdAtMs,
                    "media_ref" to e.mediaRef,
                )
            }
            call.respond(res)
        }
        route("/messaging/v1/messaging/stream") {
            // A bad token must fail the handshake with 401: a socket accepted and then closed ends
            // the client's stream normally and it reconnects at once, with no backoff.
            install(createRouteScopedPlugin("StreamAuth") { onCall { call -> call.attributes.put(ME, call.me()) } })
            webSocket {
                val me = call.attributes[ME]
                val conn = Conn(me.id, this)
                sockets.computeIfAbsent(me.deviceId) { ConcurrentHashMap.newKeySet() }.add(conn)
                try {
                    // The client sends only pings, which the session answers itself.
                    for (frame in incoming) Unit
                } finally {
                    sockets[me.deviceId]?.remove(conn)
                }
            }
        }
    }

    /** Pushes one FanoutEvent frame to every open socket of each recipient device. */
    private suspend fun fanOut(
        messageId: String, conversationId: String, senderDeviceId: String, recipients: List<String>,
        epoch: Long, kind: String, createdAtMs: Long,
    ) {
        val event = obj(
            "message_id" to messageId,
            "conversation_id" to conversationId,
            "sender_device_id" to senderDeviceId,
            "recipient_device_ids" to recipients,
            "epoch" to epoch,
            "kind" to kind,
            "created_at_ms" to createdAtMs,
        ).toString()
        for (d in recipients) sockets[d]?.forEach { runCatching { it.session.send(Frame.Text(event)) } }
    }

    private fun ownRecord(me: Token, call: ApplicationCall): Record =
        envelopes[call.parameters["messageId"]!!]?.records?.firstOrNull { it.deviceId == me.deviceId }
            ?: throw Fail(NotFound, "message_not_found", "no such message for this device")

    private suspend fun closeSockets(deviceId: String, which: (Conn) -> Boolean) {
        sockets[deviceId]?.filter(which)?.forEach {
            runCatching { it.session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "revoked")) }
        }
    }

    // ---------------------------------------------------------------- presence

    private fun Route.presenceRoutes() {
        post("/presence/v1/presence/heartbeat") {
            val me = call.me()
            val b = call.body()
            val status = b.need("status")
            if (status != "online" && status != "away") {
                throw Fail(BadRequest, "invalid_status", "status is online or away", "status")
            }
            val ttl = b.long("ttlMs") ?: throw Fail(BadRequest, "invalid_ttl", "ttlMs is required", "ttlMs")
            if (ttl !in 15_000..300_000) {
                throw Fail(BadRequest, "invalid_ttl", "ttlMs must be in [15000, 300000]", "ttlMs")
            }
            val p = Presence(status, now() + ttl, now())
            locked { presence[me.userId] = p }
            call.respond(obj("userId" to me.userId, "status" to status, "expiresMs" to p.expiresAtMs))
        }
        get("/presence/v1/presence/snapshot") {
            call.me()
            val ids = call.request.queryParameters["targetUserIds"].orEmpty()
                .split(',')
                .map(String::trim)
                .filter(String::isNotEmpty)
            val res = locked {
                ids.map { id ->
                    val p = presence[id]
                    val live = p != null && p.expiresAtMs > now()
                    obj(
                        "userId" to id,
                        "online" to (live && p?.status == "online"),
                        "status" to if (live) p!!.status else "offline",
                        "lastSeenBucketMs" to p?.let { it.atMs - it.atMs % LAST_SEEN_BUCKET_MS },
                    )
                }
            }
            call.respond(obj("presence" to res))
        }
        post("/presence/v1/presence/typing") {
            val me = call.me()
            val b = call.body()
            val t = Typing(
                b.need("signalId"),
                b.need("conversationId"),
                me.userId,
                b.strings("recipientUserIds"),
                now() + (b.long("ttlMs") ?: TYPING_TTL_MS),
            )
            locked {
                typing.removeAll { it.expiresAtMs <= now() || it.signalId == t.signalId }
                typing += t
            }
            call.respond(
                obj("signalId" to t.signalId, "conversationId" to t.conversationId, "expiresAtMs" to t.expiresAtMs),
            )
        }
        get("/presence/v1/presence/typing") {
            val me = call.me()
            val conv = call.request.queryParameters["conversationId"].orEmpty()
            val res = locked {
                typing.filter { it.conversationId == conv && me.userId in it.recipients && it.expiresAtMs > now() }
                    .map {
                        obj(
                            "signalId" to it.signalId,
                            "conversationId" to it.conversationId,
                            "senderUserId" to it.senderUserId,
                            "expiresAtMs" to it.expiresAtMs,
                        )
                    }
            }
            call.respond(obj("typing" to res))
        }
    }

    // ---------------------------------------------------------------- push

    private fun Route.pushRoutes() {
        post("/push/v1/push/tokens") {
            val me = call.me()
            val b = call.body()
            val t = PushToken(b.need("user_id"), b.need("device_id"), b.need("provider"), b.need("token_ref"), now())
            if (t.userId != me.userId || t.deviceId != me.deviceId) {
                throw Fail(Forbidden, "device_mismatch", "not the caller's device")
            }
            locked { pushTokens[t.deviceId] = t }
            call.respond(
                obj(
                    "user_id" to t.userId,
                    "device_id" to t.deviceId,
                    "provider" to t.provider,
                    "registered_at_ms" to t.registeredAtMs,
                ),
            )
        }
        // Sign-out clears the session before this call goes out, so it comes without a token.
        delete("/push/v1/push/tokens/{deviceId}") {
            locked { pushTokens.remove(call.parameters["deviceId"]!!) }
            call.respond(NoContent)
        }
    }

    // ---------------------------------------------------------------- media

    private fun Route.mediaRoutes() {
        post("/media/v1/media/uploads") {
            val me = call.me()
            val b = call.body()
            val id = b.need("media_id")
            if (!MEDIA_ID.matches(id)) {
                throw Fail(BadRequest, "invalid_media_id", "media_id must match [A-Za-z0-9_-]{1,256}", "media_id")
            }
            val size = b.long("declared_size")?.takeIf { it >= 0 }
                ?: throw Fail(BadRequest, "invalid_size", "declared_size is required", "declared_size")
            val created = now()
            val m = Media(
                id, me.userId, me.deviceId, b.str("conversation_id"), b.need("kind"), b.need("content_type"), size,
                b64url(24), created,
                uploadExpiresAtMs = created + (b.long("upload_ttl_ms")?.takeIf { it > 0 } ?: UPLOAD_TTL_MS),
                expiresAtMs = created + (b.long("retention_ms")?.takeIf { it > 0 } ?: RETENTION_MS),
            )
            locked {
                if (id in media) throw Fail(Conflict, "duplicate_media", "media_id already used")
                media[id] = m
            }
            call.respond(
                obj(
                    "media_id" to id,
                    "object_key" to "media/$id",
                    "upload_url" to blobUrl(call, m),
                    "expires_in_ms" to m.uploadExpiresAtMs - created,
                    "expires_at_ms" to m.uploadExpiresAtMs,
                ),
            )
        }
        put("/blob/{mediaId}") {
            val m = locked { blob(call) }
            if (m.completedAtMs != null || m.uploadExpiresAtMs <= now()) {
                throw Fail(Forbidden, "upload_closed", "upload completed or expired")
            }
            val bytes = call.receiveChannel().toByteArray()
            locked { m.bytes = bytes }
            call.respond(OK)
        }
        post("/media/v1/media/uploads/{mediaId}/complete") {
            val me = call.me()
            val sha = call.body().need("sha256_ciphertext_hex").lowercase()
            val res = locked {
                val m = media[call.parameters["mediaId"]!!] ?: throw Fail(NotFound, "media_not_found", "unknown media")
                if (m.ownerDeviceId != me.deviceId) throw Fail(Forbidden, "not_owner", "not the uploading device")
                val bytes = m.bytes ?: throw Fail(Conflict, "upload_missing", "nothing was uploaded")
                if (bytes.size.toLong() != m.declaredSize) {
                    throw Fail(BadRequest, "size_mismatch", "uploaded ${bytes.size} bytes, declared ${m.declaredSize}")
                }
                if (sha256Hex(bytes) != sha) {
                    throw Fail(BadRequest, "sha256_mismatch", "digest differs from the bytes", "sha256_ciphertext_hex")
                }
                if (m.completedAtMs == null) m.completedAtMs = now()
                obj(
                    "media_id" to m.id,
                    "owner_user_id" to m.ownerUserId,
                    "owner_device_id" to m.ownerDeviceId,
                    "conversation_id" to m.conversationId,
                    "kind" to m.kind,
                    "content_type" to m.contentType,
                    "declared_size" to m.declaredSize,
                    "object_key" to "media/${m.id}",
                    "created_at_ms" to m.createdAtMs,
                    "completed_at_ms" to m.completedAtMs,
                    "expires_at_ms" to m.expiresAtMs,
                )
            }
            call.respond(res)
        }
        get("/media/v1/media/objects/{mediaId}/download-url") {
            call.me()
            val m = locked {
                media[call.parameters["mediaId"]!!]?.takeIf { it.completedAtMs != null && it.expiresAtMs > now() }
                    ?: throw Fail(NotFound, "media_not_found", "unknown or incomplete media")
            }
            call.respond(
                obj("media_id" to m.id, "download_url" to blobUrl(call, m), "expires_in_ms" to DOWNLOAD_TTL_MS),
            )
        }
        get("/blob/{mediaId}") {
            // A presigned URL carries its expiry in the signature and stops working after it. This
            // blob URL checks only that sig equals the media's fixed value, and the same value
            // also serves the upload URL. A download succeeds while the gateway runs, even though
            // the download-url answer reports DOWNLOAD_TTL_MS and the media has its own
            // expiresAtMs.
            val m = locked { blob(call) }
            val bytes = m.bytes?.takeIf { m.completedAtMs != null }
                ?: throw Fail(NotFound, "media_not_found", "upload not completed")
            call.respondBytes(bytes, ContentType.parse(m.contentType))
        }
    }

    /** The URL names this server as the caller reached it, so an emulator gets 10.0.2.2 back. */
    private fun blobUrl(call: ApplicationCall, m: Media): String =
        "http://${call.request.headers[HttpHeaders.Host] ?: "127.0.0.1:$port"}/blob/${m.id}?sig=${m.sig}"

    private fun blob(call: ApplicationCall): Media =
        media[call.parameters["mediaId"]!!]?.takeIf { it.sig == call.request.queryParameters["sig"] }
            ?: throw Fail(Forbidden, "bad_signature", "unknown media or signature")

    // ---------------------------------------------------------------- status

    private fun Route.statusRoutes() {
        post("/status/v1/status/posts") {
            val me = call.me()
            val b = call.body()
            val audience = (b["audience"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                .associate { it.need("recipient_device_id") to it.need("ciphertext_base64") }
            val created = b.long("created_at_ms") ?: now()
            val mediaRef = b["media_ref"] as? JsonObject
            val p = StatusPost(b.need("status_id"), me.userId, created, created + STATUS_TTL_MS, audience, mediaRef)
            locked {
                if (p.id in statuses) throw Fail(Conflict, "duplicate_status", "status_id already used")
                statuses[p.id] = p
            }
            call.respond(
                obj(
                    "status_id" to p.id,
                    "author_user_id" to p.authorUserId,
                    "created_at_ms" to p.createdAtMs,
                    "expires_at_ms" to p.expiresAtMs,
                    "audience_recipient_device_ids" to p.audience.keys.toList(),
                    "media_ref" to p.mediaRef,
                ),
            )
        }
        get("/status/v1/status/inbox") {
            val me = call.me()
            val res = locked {
                statuses.values.filter { it.visibleTo(me) }.map {
                    obj(
                        "status_id" to it.id,
                        "author_user_id" to it.authorUserId,
                        "created_at_ms" to it.createdAtMs,
                        "expires_at_ms" to it.expiresAtMs,
                        "ciphertext_base64" to it.audience[me.deviceId],
                        "media_ref" to it.mediaRef,
                    )
                }
            }
            call.respond(obj("device_id" to me.deviceId, "posts" to res))
        }
        post("/status/v1/status/posts/{statusId}/view") {
            val me = call.me()
            val res = locked {
                val p = statuses[call.parameters["statusId"]!!]?.takeIf { it.visibleTo(me) }
                    ?: throw Fail(NotFound, "status_not_found", "no such status for this device")
                viewerJson(p.id, me.deviceId, p.viewers.getOrPut(me.deviceId, ::now))
            }
            call.respond(res)
        }
        delete("/status/v1/status/posts/{statusId}") {
            val me = call.me()
            locked { ownStatus(me, call).deletedAtMs = now() }
            call.respond(NoContent)
        }
        get("/status/v1/status/posts/{statusId}/viewers") {
            val me = call.me()
            val res = locked {
                val p = ownStatus(me, call)
                obj("status_id" to p.id, "viewers" to p.viewers.map { (d, at) -> viewerJson(p.id, d, at) })
            }
            call.respond(res)
        }
    }

    private fun ownStatus(me: Token, call: ApplicationCall): StatusPost {
        val p = statuses[call.parameters["statusId"]!!]?.takeIf { it.deletedAtMs == null }
            ?: throw Fail(NotFound, "status_not_found", "unknown status")
        if (p.authorUserId != me.userId) throw Fail(Forbidden, "owner_mismatch", "not the author")
        return p
    }

    // ---------------------------------------------------------------- calling

    private fun Route.callingRoutes() {
        post("/calling/v1/calling/rooms") {
            val me = call.me()
            val b = call.body()
            val created = now()
            val r = Room(
                b.need("room_id"), b.need("conversation_id"), b.need("kind"),
                b.strings("participant_devices"), me.deviceId, created,
                created + (b.long("ttl_ms")?.takeIf { it > 0 } ?: ROOM_TTL_MS),
                b.str("bandwidth_profile").orEmpty(),
            )
            locked {
                if (r.id in rooms) throw Fail(Conflict, "duplicate_room", "room_id already used")
                rooms[r.id] = r
            }
            // The invite rides the stream as a fanout frame of kind "call_invite:<kind>" whose
            // message id is the room id; it is no message, so no inbox record is kept for it.
            fanOut(r.id, r.conversationId, me.deviceId, r.participants, 0, "call_invite:${r.kind}", created)
            call.respond(
                obj(
                    "room_id" to r.id,
                    "livekit_room_name" to r.id,
                    "livekit_server_url" to mediaServerUrl(call),
                    "conversation_id" to r.conversationId,
                    "kind" to r.kind,
                    "participant_devices" to r.participants,
                    "e2ee_required" to true,
                    "created_at_ms" to r.createdAtMs,
                    "expires_at_ms" to r.expiresAtMs,
                    "bandwidth_profile" to r.bandwidthProfile,
                ),
            )
        }
        post("/calling/v1/calling/rooms/{roomId}/join") {
            val me = call.me()
            val r = locked { openRoom(me, call) }
            // The token in this answer is 32 random bytes in URL-safe base64. A LiveKit access
            // token is a JWT signed with the server's API secret, so a LiveKit server given this
            // one would refuse the join. Only the field's presence and shape match.
            call.respond(
                obj(
                    "room_id" to r.id,
                    "livekit_room_name" to r.id,
                    "livekit_server_url" to mediaServerUrl(call),
                    "participant_identity" to "${me.userId}:${me.deviceId}",
                    "token" to b64url(32),
                    "expires_at_ms" to r.expiresAtMs,
                    "bandwidth_profile" to r.bandwidthProfile,
                ),
            )
        }
        delete("/calling/v1/calling/rooms/{roomId}") {
            val me = call.me()
            locked { openRoom(me, call).ended = true }
            call.respond(NoContent)
        }
    }

    private fun openRoom(me: Token, call: ApplicationCall): Room {
        val r = rooms[call.parameters["roomId"]!!]?.takeIf { !it.ended && it.expiresAtMs > now() }
            ?: throw Fail(NotFound, "room_not_found", "unknown or ended room")
        if (me.deviceId != r.creatorDeviceId && me.deviceId !in r.participants) {
            throw Fail(Forbidden, "not_participant", "not in this room")
        }
        return r
    }

    /** No media server runs here; the URL only names where one would listen beside this host. */
    private fun mediaServerUrl(call: ApplicationCall): String =
        "ws://${(call.request.headers[HttpHeaders.Host] ?: "127.0.0.1").substringBeforeLast(':')}:7880"

    // ---------------------------------------------------------------- auth and shapes

    /** The caller's live token, or 401: absent, unknown, expired, revoked, or of a revoked device. */
    private fun ApplicationCall.me(): Token {
        val bearer = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
        return locked {
            bearer?.let { tokens[it] }
                ?.takeIf { !it.revoked && it.expiresAtMs > now() && devices[it.deviceId]?.revokedAtMs == null }
        } ?: throw Fail(Unauthorized, "unauthorized", "missing, expired or revoked token")
    }

    private fun ownUser(call: ApplicationCall): User {
        val me = call.me()
        if (call.parameters["userId"] != me.userId) throw Fail(Forbidden, "forbidden", "not the caller's account")
        return locked { users.getValue(me.userId) }
    }

    private fun activeDevices(userId: String) = devices.values.filter { it.userId == userId && it.revokedAtMs == null }

    private fun normalisePhone(raw: String): String {
        val p = raw.trim()
        return when {
            p.startsWith("+") -> p
            // The app's examples are Tanzanian, where a national number starts with 0.
            p.startsWith("0") -> "+255" + p.drop(1)
            else -> "+$p"
        }
    }

    private fun profileJson(u: User) = obj(
        "user_id" to u.id,
        "phone_e164" to u.phone,
        "created_at_ms" to u.createdAtMs,
        "deletion_requested_at_ms" to u.deletionRequestedAtMs,
        "language" to "en",
        "theme" to "system",
        "registration_lock_enabled" to false,
        "nida_verified" to false,
    )

    private fun deviceJson(d: Device) = obj(
        "device_id" to d.id,
        "user_id" to d.userId,
        "public_identity_key" to d.body.str("public_identity_key").orEmpty(),
        "public_signing_key" to d.body.str("public_signing_key").orEmpty(),
        "push_token_ref" to d.body.str("push_token_ref"),
        "is_primary" to d.isPrimary,
        "registered_at_ms" to d.registeredAtMs,
        "revoked_at_ms" to d.revokedAtMs,
    )

    private fun linkJson(l: Link) = obj(
        "link_code_hash" to l.hash,
        "user_id" to l.userId,
        "primary_device_id" to l.primaryDeviceId,
        "target_device_id" to l.targetDeviceId,
        "expires_at_ms" to l.expiresAtMs,
        "consumed_at_ms" to l.consumedAtMs,
    )

    private fun recordJson(r: Record) = obj(
        "message_id" to r.messageId,
        "recipient_device_id" to r.deviceId,
        "conversation_id" to r.conversationId,
        "delivered_at_ms" to r.deliveredAtMs,
        "read_at_ms" to r.readAtMs,
    )

    private fun viewerJson(statusId: String, deviceId: String, at: Long) =
        obj("status_id" to statusId, "viewer_device_id" to deviceId, "viewed_at_ms" to at)

    private fun b64(n: Int): String = Base64.getEncoder().encodeToString(ByteArray(n).also(rng::nextBytes))

    private fun b64url(n: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(n).also(rng::nextBytes))

    private class User(
        val id: String,
        val phone: String,
        val createdAtMs: Long,
        var deletionRequestedAtMs: Long? = null,
    )

    private class Challenge(val id: String, val phone: String, val code: String, val expiresAtMs: Long) {
        var attempts = 0
        var used = false
    }

    private class Ticket(
        val ticket: String,
        val id: String,
        val userId: String,
        val expiresAtMs: Long,
        var consumed: Boolean = false,
    )

    /** [body] is the registration request, kept whole: its keys are opaque to the server. */
    private class Device(
        val id: String,
        val userId: String,
        val body: JsonObject,
        val isPrimary: Boolean,
        val registeredAtMs: Long,
        var revokedAtMs: Long? = null,
    )

    private class Token(
        val token: String,
        val id: String,
        val userId: String,
        val deviceId: String,
        val expiresAtMs: Long,
    ) {
        var revoked = false
    }

    private class Link(
        val hash: String,
        val userId: String,
        val primaryDeviceId: String,
        var targetDeviceId: String,
        val expiresAtMs: Long,
    ) {
        var consumedAtMs: Long? = null
    }

    private class Envelope(
        val messageId: String,
        val conversationId: String,
        val senderDeviceId: String,
        val kind: String,
        val ciphertext: String,
        val epoch: Long,
        val createdAtMs: Long,
        val mediaRef: JsonObject?,
        val records: MutableList<Record>,
    )

    private class Record(val messageId: String, val deviceId: String, val conversationId: String) {
        var deliveredAtMs: Long? = null
        var readAtMs: Long? = null
    }

    private class Presence(val status: String, val expiresAtMs: Long, val atMs: Long)

    private class Typing(
        val signalId: String,
        val conversationId: String,
        val senderUserId: String,
        val recipients: List<String>,
        val expiresAtMs: Long,
    )

    private class PushToken(
        val userId: String,
        val deviceId: String,
        val provider: String,
        val tokenRef: String,
        val registeredAtMs: Long,
    )

    private class Media(
        val id: String,
        val ownerUserId: String,
        val ownerDeviceId: String,
        val conversationId: String?,
        val kind: String,
        val contentType: String,
        val declaredSize: Long,
        val sig: String,
        val createdAtMs: Long,
        val uploadExpiresAtMs: Long,
        val expiresAtMs: Long,
    ) {
        var bytes: ByteArray? = null
        var completedAtMs: Long? = null
    }

    /** [audience] maps each recipient device to the ciphertext wrapped for it. */
    private class StatusPost(
        val id: String,
        val authorUserId: String,
        val createdAtMs: Long,
        val expiresAtMs: Long,
        val audience: Map<String, String>,
        val mediaRef: JsonObject?,
    ) {
        var deletedAtMs: Long? = null
        val viewers = LinkedHashMap<String, Long>()

        fun visibleTo(me: Token) = deletedAtMs == null && expiresAtMs > now() && me.deviceId in audience
    }

    private class Room(
        val id: String,
        val conversationId: String,
        val kind: String,
        val participants: List<String>,
        val creatorDeviceId: String,
        val createdAtMs: Long,
        val expiresAtMs: Long,
        val bandwidthProfile: String,
    ) {
        var ended = false
    }

    private class Conn(val tokenId: String, val session: DefaultWebSocketServerSession)

    private companion object {
        val ME = AttributeKey<Token>("StandInGateway.me")
        val PHONE = Regex("""\+?\d{7,15}""")
        val MEDIA_ID = Regex("[A-Za-z0-9_-]{1,256}")
        const val OTP_TTL_MS = 5 * 60_000L
        const val MAX_OTP_ATTEMPTS = 5
        const val TICKET_TTL_MS = 10 * 60_000L
        const val SESSION_TTL_MS = 7 * 24 * 3_600_000L
        const val LINK_TTL_MS = 15 * 60_000L
        const val TYPING_TTL_MS = 12_000L
        const val LAST_SEEN_BUCKET_MS = 60_000L
        const val UPLOAD_TTL_MS = 15 * 60_000L
        const val DOWNLOAD_TTL_MS = 15 * 60_000L
        const val RETENTION_MS = 30 * 24 * 3_600_000L
        const val STATUS_TTL_MS = 24 * 3_600_000L
        const val ROOM_TTL_MS = 3_600_000L
    }
}

/** A failed request, answered as `{"error","message","field"?}` with [status]. */
private class Fail(
    val status: HttpStatusCode,
    val code: String,
    message: String,
    val field: String? = null) : Exception(message,
)

private fun now(): Long = System.currentTimeMillis()

/** The request body as a JSON object; a bodiless request reads as `{}`. */
private suspend fun ApplicationCall.body(): JsonObject {
    val text = receiveText()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { Json.parseToJsonElement(text) as JsonObject }
        .getOrElse { throw Fail(BadRequest, "invalid_json", "body is not a JSON object") }
}

private fun JsonObject.str(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }

private fun JsonObject.need(key: String, vararg alternatives: String): String =
    str(key, *alternatives)?.takeIf(String::isNotBlank)
        ?: throw Fail(BadRequest, "invalid_request", "$key is required", key)

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

/** Builds a JSON object, leaving out null values: the client wants absent keys, not nulls. */
private fun obj(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(fields.filter { it.second != null }.associate { (k, v) -> k to element(v) })

private fun element(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::element))
    else -> error("no JSON form for ${v::class}")
}

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Runs the gateway on 127.0.0.1 at the port given as the first argument (8080 by default). */
fun main(args: Array<String>) {
    val gateway = StandInGateway().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in gateway on ${gateway.baseUrl} (realtime ${gateway.realtimeUrl})")
    Runtime.getRuntime().addShutdownHook(Thread { gateway.stop() })
    Thread.currentThread().join()
}
