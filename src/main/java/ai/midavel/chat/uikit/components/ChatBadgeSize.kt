/*
 * Names the two badge sizes, Sm and Md, as enum constants.
 */
package ai.midavel.chat.uikit.components

enum class ChatBadgeSize { Sm, Md }
