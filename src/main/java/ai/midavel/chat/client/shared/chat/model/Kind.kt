package ai.midavel.chat.client.shared.chat.model

/** Group vs direct-message framing for [Conversation]. */
enum class Kind { OneOnOne, Group }
