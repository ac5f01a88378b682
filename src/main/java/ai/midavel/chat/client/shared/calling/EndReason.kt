/*
 * Reasons a call can finish, carried by CallState.Ended.
 */
package ai.midavel.chat.client.shared.calling

enum class EndReason {
    LOCAL_HANGUP,
    REMOTE_HANGUP,
    ROOM_EXPIRED,
    ERROR,
    DECLINED,
    CANCELLED,
}
