/*
 * Outcome of checking a group member list: one of three failures, or Valid carrying member ids.
 */
package ai.midavel.chat.client.shared.ui.chat

sealed interface GroupMembersValidation {
    data object TooFew : GroupMembersValidation
    data object TooMany : GroupMembersValidation
    data object TooLong : GroupMembersValidation
    data class Valid(val uniqueMemberIds: List<String>) : GroupMembersValidation
}
