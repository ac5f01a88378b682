package ai.midavel.chat.client.shared.logging

/**
 * Severity of a log entry, ordered from least to most severe.
 */
enum class LogLevel { Debug, Info, Warn, Error }
