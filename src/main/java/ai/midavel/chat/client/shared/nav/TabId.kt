/*
 * Names five tabs, and declaration order fixes each value's ordinal.
 */
package ai.midavel.chat.client.shared.nav

enum class TabId { Chat, Work, Shop, Updates, Settings }
