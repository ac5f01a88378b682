/*
 * Builds the relative request paths for each Midavel Chat service family, with one nested object
 * per family. Fixed routes are compile-time constants. Routes that contain an identifier are
 * functions that percent-encode each argument with Ktor's encodeURLPathPart before splicing it in,
 * so a space in an id becomes %20. Most families use a /family/v1/family prefix, while Keys,
 * Bridge and the top-level session-token path use shorter prefixes. Every string starts with a
 * slash and has no scheme or host, and the object holds no state, so its members can be used in
 * any order.
 */
package ai.midavel.chat.sdk.transport

import io.ktor.http.encodeURLPathPart

/**
 * Endpoint-path helpers for the Midavel Chat service families. Path segments taken
 * from callers are URL-path encoded.
 */
internal object Endpoints {
    /**
     * Sits outside the family objects and has no family prefix, unlike the Identity session-token
     * routes below, which all begin with /identity/v1/identity.
     */
    const val authSessionTokens: String = "/v1/auth/session-tokens"

    /**
     * User-scoped routes nest under users/{userId}, while the settings-sync pending and ack routes
     * nest under devices/{deviceId}.
     */
    object Identity {
        const val otpChallenges: String = "/identity/v1/identity/otp/challenges"
        const val otpComplete: String = "/identity/v1/identity/otp/complete"
        const val sessionTokensVerify: String = "/identity/v1/identity/session-tokens/verify"

        /**
         * For userId "a b" this returns /identity/v1/identity/users/a%20b/account; every function
         * parameter in this object is encoded the same way.
         */
        fun account(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/account"

        fun listSessionTokens(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/session-tokens"

        /**
         * Token-scoped rather than user-scoped: the token id alone fills the segment, and there is
         * no users/{userId} part.
         */
        fun revokeSessionToken(tokenId: String): String =
            "/identity/v1/identity/session-tokens/${tokenId.encodeURLPathPart()}/revoke"
        const val deviceLinks: String = "/identity/v1/identity/device-links"
        const val deviceLinksComplete: String = "/identity/v1/identity/device-links/complete"

        fun activeDevices(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/devices"
        /**
         * Unscoped collection path; activeDevices above reaches a user's devices through the
         * user-scoped path instead.
         */
        const val devices: String = "/identity/v1/identity/devices"
        const val accountLinkConsents: String = "/identity/v1/identity/account-link/consents"
        const val accountLinkComplete: String = "/identity/v1/identity/account-link/complete"

        fun accountLinks(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/account-links"

        /**
         * Each argument is encoded separately, so the tenant id becomes the final segment after
         * account-links.
         */
        fun accountLinkTenant(userId: String, tenantId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/account-links/${tenantId.encodeURLPathPart()}"

        fun registrationLock(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/registration-lock"

        fun registrationLockVerify(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/registration-lock/verify"

        fun nidaVerification(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/nida-verification"

        fun settingsSync(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/settings-sync"

        fun pendingSettingsSync(deviceId: String): String =
            "/identity/v1/identity/devices/${deviceId.encodeURLPathPart()}/settings-sync/pending"

        /**
         * Arguments map to segments in order. Swapping deviceId and envelopeId still compiles,
         * because both are plain strings, and it silently yields a path for a different device.
         */
        fun ackSettingsSync(deviceId: String, envelopeId: String): String =
            "/identity/v1/identity/devices/${deviceId.encodeURLPathPart()}/settings-sync/${envelopeId.encodeURLPathPart()}/ack"

        /**
         * Equals the activeDevices(userId) path plus one device segment;
         * revokeSessionTokensForDevice extends that same path with /session-tokens.
         */
        fun revokeDevice(userId: String, deviceId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/devices/${deviceId.encodeURLPathPart()}"

        fun revokeSessionTokensForDevice(userId: String, deviceId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/devices/${deviceId.encodeURLPathPart()}/session-tokens"

        fun preferences(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/preferences"

        fun deletionRequest(userId: String): String =
            "/identity/v1/identity/users/${userId.encodeURLPathPart()}/account/deletion-request"
    }

    /**
     * delivered, read and envelope share the messages/{messageId} base and differ only in their
     * last segment.
     */
    object Messaging {
        const val messages: String = "/messaging/v1/messaging/messages"
        const val inbox: String = "/messaging/v1/messaging/inbox"
        const val stream: String = "/messaging/v1/messaging/stream"

        fun delivered(messageId: String): String =
            "/messaging/v1/messaging/messages/${messageId.encodeURLPathPart()}/delivered"

        fun read(messageId: String): String =
            "/messaging/v1/messaging/messages/${messageId.encodeURLPathPart()}/read"

        fun envelope(messageId: String): String =
            "/messaging/v1/messaging/messages/${messageId.encodeURLPathPart()}/envelope"
    }

    /**
     * Upload routes live under media/uploads, while authorize, downloadUrl and deleteObject
     * address media/objects.
     */
    object Media {
        const val uploads: String = "/media/v1/media/uploads"

        fun completeUpload(mediaId: String): String =
            "/media/v1/media/uploads/${mediaId.encodeURLPathPart()}/complete"

        fun authorize(mediaId: String): String =
            "/media/v1/media/objects/${mediaId.encodeURLPathPart()}/authorize"

        fun downloadUrl(mediaId: String): String =
            "/media/v1/media/objects/${mediaId.encodeURLPathPart()}/download-url"

        /**
         * The bare object path with no trailing action segment; authorize and downloadUrl extend
         * it.
         */
        fun deleteObject(mediaId: String): String =
            "/media/v1/media/objects/${mediaId.encodeURLPathPart()}"
    }

    /**
     * revokeToken keys the tokens path by device id rather than by a token value.
     */
    object Push {
        const val tokens: String = "/push/v1/push/tokens"
        const val dispatches: String = "/push/v1/push/dispatches"

        fun revokeToken(deviceId: String): String =
            "/push/v1/push/tokens/${deviceId.encodeURLPathPart()}"

        fun listDevices(userId: String): String =
            "/push/v1/push/users/${userId.encodeURLPathPart()}/devices"
    }

    /**
     * endRoom returns the room path itself, which is also the prefix that join extends with /join.
     */
    object Calling {
        const val rooms: String = "/calling/v1/calling/rooms"

        fun join(roomId: String): String =
            "/calling/v1/calling/rooms/${roomId.encodeURLPathPart()}/join"

        fun endRoom(roomId: String): String =
            "/calling/v1/calling/rooms/${roomId.encodeURLPathPart()}"
    }

    object Groups {
        const val create: String = "/groups/v1/groups"

        fun snapshot(groupId: String): String = "/groups/v1/groups/${groupId.encodeURLPathPart()}"

        /**
         * Builds exactly the same string as snapshot, so the two cannot be told apart by their
         * returned path.
         */
        fun rename(groupId: String): String = "/groups/v1/groups/${groupId.encodeURLPathPart()}"

        fun members(groupId: String): String =
            "/groups/v1/groups/${groupId.encodeURLPathPart()}/members"

        /**
         * groupId comes first and userId last, matching the segment order under members.
         */
        fun removeMember(groupId: String, userId: String): String =
            "/groups/v1/groups/${groupId.encodeURLPathPart()}/members/${userId.encodeURLPathPart()}"

        fun leave(groupId: String): String =
            "/groups/v1/groups/${groupId.encodeURLPathPart()}/leave"
    }

    /**
     * All three are fixed paths; no Presence route here takes an identifier.
     */
    object Presence {
        const val heartbeat: String = "/presence/v1/presence/heartbeat"
        const val typing: String = "/presence/v1/presence/typing"
        const val snapshot: String = "/presence/v1/presence/snapshot"
    }

    object Moderation {
        const val reports: String = "/moderation/v1/moderation/reports"
        const val queue: String = "/moderation/v1/moderation/queue"

        /**
         * Uses the reports prefix plus the encoded report id; decisions appends one more segment
         * to the same base.
         */
        fun report(reportId: String): String =
            "/moderation/v1/moderation/reports/${reportId.encodeURLPathPart()}"

        fun decisions(reportId: String): String =
            "/moderation/v1/moderation/reports/${reportId.encodeURLPathPart()}/decisions"
    }

    /**
     * Keys paths skip the repeated family segment used elsewhere: /keys/v1/key-packages rather
     * than /keys/v1/keys/....
     */
    object Keys {
        const val keyPackages: String = "/keys/v1/key-packages"

        /**
         * The user id sits directly under key-packages; refs and claim differ only in their final
         * segment.
         */
        fun refs(userId: String): String =
            "/keys/v1/key-packages/${userId.encodeURLPathPart()}/refs"

        fun claim(userId: String): String =
            "/keys/v1/key-packages/${userId.encodeURLPathPart()}/claim"
    }

    /**
     * Bridge paths carry no version segment. The cart functions mirror the Shop object's cart
     * routes, but under /bridge/shop/carts instead of /shop/v1/shop/carts.
     */
    object Bridge {
        const val saasLaunchTokens: String = "/bridge/saas/launch-tokens"
        const val shopProducts: String = "/bridge/shop/products"
        const val shopOrders: String = "/bridge/shop/orders"
        const val workCards: String = "/bridge/work/cards"
        const val workInvoices: String = "/bridge/work/invoices"
        const val workPaymentRequests: String = "/bridge/work/payment-requests"
        const val workReceipts: String = "/bridge/work/receipts"

        fun shopCart(cartId: String): String =
            "/bridge/shop/carts/${cartId.encodeURLPathPart()}"

        fun shopCartItems(cartId: String): String =
            "/bridge/shop/carts/${cartId.encodeURLPathPart()}/items"

        /**
         * Same segment shape as Shop.removeCartItem, under the bridge prefix.
         */
        fun shopCartItem(cartId: String, productId: String): String =
            "/bridge/shop/carts/${cartId.encodeURLPathPart()}/items/${productId.encodeURLPathPart()}"

        fun supersedeWorkCard(cardId: String): String =
            "/bridge/work/cards/${cardId.encodeURLPathPart()}/supersede"
    }

    /**
     * A single fixed path; the Ai family has no identifier-based routes here.
     */
    object Ai {
        const val compose: String = "/ai/v1/ai/compose"
    }

    /**
     * Every Shop route needs a cart or order id, so the object defines only functions; cart,
     * addCartItem, removeCartItem and checkout all build on carts/{cartId}.
     */
    object Shop {
        fun cart(cartId: String): String =
            "/shop/v1/shop/carts/${cartId.encodeURLPathPart()}"

        fun addCartItem(cartId: String): String =
            "/shop/v1/shop/carts/${cartId.encodeURLPathPart()}/items"

        fun removeCartItem(cartId: String, productId: String): String =
            "/shop/v1/shop/carts/${cartId.encodeURLPathPart()}/items/${productId.encodeURLPathPart()}"

        fun checkout(cartId: String): String =
            "/shop/v1/shop/carts/${cartId.encodeURLPathPart()}/checkout"

        fun order(orderId: String): String =
            "/shop/v1/shop/orders/${orderId.encodeURLPathPart()}"

        /**
         * Extends the order path with /reviews; orderId is encoded the same way as in order.
         */
        fun orderReview(orderId: String): String =
            "/shop/v1/shop/orders/${orderId.encodeURLPathPart()}/reviews"
    }

    object Social {
        const val connections: String = "/social/v1/social/connections"
        /**
         * Scheduling uses posts/scheduled, while publishNow and cancelScheduledPost use other
         * segments under posts.
         */
        const val scheduledPosts: String = "/social/v1/social/posts/scheduled"
        const val publishNow: String = "/social/v1/social/posts/publish-now"
        const val analytics: String = "/social/v1/social/analytics"

        /**
         * Builds posts/{postId}/cancel directly under posts, not under the posts/scheduled path
         * held by scheduledPosts.
         */
        fun cancelScheduledPost(postId: String): String =
            "/social/v1/social/posts/${postId.encodeURLPathPart()}/cancel"
    }

    object Status {
        const val posts: String = "/status/v1/status/posts"
        const val inbox: String = "/status/v1/status/inbox"

        fun view(statusId: String): String =
            "/status/v1/status/posts/${statusId.encodeURLPathPart()}/view"

        /**
         * The bare post path, which view and viewers each extend with one more segment.
         */
        fun deletePost(statusId: String): String =
            "/status/v1/status/posts/${statusId.encodeURLPathPart()}"

        fun viewers(statusId: String): String =
            "/status/v1/status/posts/${statusId.encodeURLPathPart()}/viewers"
    }
}
