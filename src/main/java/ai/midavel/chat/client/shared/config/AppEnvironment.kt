/*
 * Deployment tier; AppConfig relaxes its https and wss checks only for Dev, and requires system
 * trust roots in Prod.
 */
package ai.midavel.chat.client.shared.config

public enum class AppEnvironment {
    Dev,
    Staging,
    Prod,
}
