/*
 * Enumerates five badge variants: Default, plus the Success, Danger, Warning and Info states.
 */
package ai.midavel.chat.uikit.components

enum class ChatBadgeVariant { Default, Success, Danger, Warning, Info }
