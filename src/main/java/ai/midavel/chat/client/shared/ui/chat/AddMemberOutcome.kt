package ai.midavel.chat.client.shared.ui.chat

/**
 * Result of adding members to an existing group chat.
 */
enum class AddMemberOutcome {
    /** At least one selected id was not already a member. */
    AddedNew,

    /** Everyone selected was already a member. */
    AlreadyMember,
}
