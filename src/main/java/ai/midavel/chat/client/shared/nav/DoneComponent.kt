package ai.midavel.chat.client.shared.nav

/**
 * Done screen — confirmation after the onboarding flow completes.
 * Acknowledging fires the `onFinished` callback of the implementation.
 */
interface DoneComponent {
    /** Acknowledge the success state. */
    fun acknowledge()
}
