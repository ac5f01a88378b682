package ai.midavel.chat.client.shared.ui.chat

/** Preset mute lengths when enabling mute. */
enum class MuteDurationOption {
    EightHours,
    OneDay,
    OneWeek,
    /**
     * Always has no fixed length, unlike the three timed presets.
     */
    Always,
}
