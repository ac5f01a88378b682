/*
 * Holds a chat UI color palette as an immutable data class of Compose Color values, with two
 * ready-made instances, light and dark, on the companion object. Callers pick one palette and read
 * colors by role, such as surfaces, text, accents, navigation, tab bar, chat bubbles and status
 * rings. Because it is a data class, copy() can derive a palette that overrides only a few roles,
 * and two palettes with the same values compare equal.
 */
package ai.midavel.chat.uikit.theme

import androidx.compose.ui.graphics.Color

/**
 * Every constructor parameter is required and has no default, so adding a role means giving it a
 * value in both presets below. The compiler rejects either preset until it does.
 */
data class ChatColors(
    val background: Color, val surface: Color, val surfaceElevated: Color,
    val surfaceMuted: Color, val border: Color, val borderStrong: Color,
    val text: Color, val textSecondary: Color, val textMuted: Color,
    val textPlaceholder: Color, val textInverse: Color,
    val primary: Color, val primaryContainer: Color, val onPrimary: Color,
    val primarySoft: Color, val secondary: Color, val onSecondary: Color,
    val secondarySoft: Color, val success: Color, val successSoft: Color,
    val danger: Color, val dangerSoft: Color, val warning: Color,
    val warningSoft: Color, val info: Color, val infoSoft: Color,
    val icon: Color, val iconMuted: Color, val inputBg: Color,
    val inputBgFocus: Color, val inputBorder: Color, val overlay: Color,
    val navBg: Color, val navText: Color, val navTextMuted: Color,
    val navBorder: Color, val navActiveBg: Color, val tabBar: Color,
    val tabBarBorder: Color, val chatBubbleOutgoing: Color,
    val chatBubbleIncoming: Color, val chatBubbleSystem: Color,
    val statusRingActive: Color, val statusRingViewed: Color,
) {
    /**
     * The presets live on the companion, so they are built once and shared. This works because
     * Color is an immutable value class.
     */
    companion object {
        /**
         * Each literal is read as 0xAARRGGBB, with alpha in the top byte. Every Soft role reuses
         * its base color's RGB at low alpha. For example, primarySoft 0x141677FF is primary
         * 0x1677FF at alpha 0x14 = 20/255, about 8%. successSoft 0x1F18864B is success at 31/255,
         * about 12%. chatBubbleOutgoing uses the same value as primary.
         */
        val light = ChatColors(
            background = Color(0xFFF7F8FB), surface = Color(0xFFFFFFFF),
            surfaceElevated = Color(0xFFFFFFFF), surfaceMuted = Color(0xFFF1F3F8),
            border = Color(0xFFD8DEE8), borderStrong = Color(0xFFB7C0CE),
            text = Color(0xFF101318), textSecondary = Color(0xFF3A4D72),
            textMuted = Color(0xFF5F6875), textPlaceholder = Color(0xFF8A9BBA),
            textInverse = Color(0xFFFBF8F1),
            primary = Color(0xFF1677FF), primaryContainer = Color(0xFFE7F0FF),
            onPrimary = Color(0xFFFFFFFF), primarySoft = Color(0x141677FF),
            secondary = Color(0xFFD3784E), onSecondary = Color(0xFFFFFFFF),
            secondarySoft = Color(0x1FD3784E),
            success = Color(0xFF18864B), successSoft = Color(0x1F18864B),
            danger = Color(0xFFC93636), dangerSoft = Color(0x1FC93636),
            warning = Color(0xFFA15C00), warningSoft = Color(0x1FA15C00),
            info = Color(0xFF0B63CE), infoSoft = Color(0x140B63CE),
            icon = Color(0xFF5A6580), iconMuted = Color(0xFF8F97AC),
            inputBg = Color(0xFFFFFFFF), inputBgFocus = Color(0xFFFFFFFF),
            inputBorder = Color(0xFFD8DEE8), overlay = Color(0x7A0F1D3E),
            navBg = Color(0xFF1B2E5A), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xB8FFFFFF), navBorder = Color(0x14FFFFFF),
            navActiveBg = Color(0x1FFFFFFF), tabBar = Color(0xFFFFFFFF),
            tabBarBorder = Color(0x141B2E5A), chatBubbleOutgoing = Color(0xFF1677FF),
            chatBubbleIncoming = Color(0xFFFFFFFF), chatBubbleSystem = Color(0xFFF1F3F8),
            statusRingActive = Color(0xFF22B378), statusRingViewed = Color(0xFFB7C0CE),
        )

        /**
         * Several roles here are translucent white rather than fixed grays, so they lighten
         * whatever lies beneath them. For example, surfaceMuted 0x0AFFFFFF is white at 10/255,
         * about 4%. The Soft roles use higher alpha than in light, such as 0x2E = 46/255, about
         * 18%. onPrimary and textInverse share the dark value 0xFF0F1424 for text drawn on light
         * accents.
         */
        val dark = ChatColors(
            background = Color(0xFF111418), surface = Color(0xFF191E24),
            surfaceElevated = Color(0xFF1F2640), surfaceMuted = Color(0x0AFFFFFF),
            border = Color(0xFF343B45), borderStrong = Color(0xFF4B5260),
            text = Color(0xFFF2F5F8), textSecondary = Color(0xFFC5CBE0),
            textMuted = Color(0xFFA6B0BD), textPlaceholder = Color(0xFF8891A8),
            textInverse = Color(0xFF0F1424),
            primary = Color(0xFF59A8FF), primaryContainer = Color(0xFF13345C),
            onPrimary = Color(0xFF0F1424), primarySoft = Color(0x2959A8FF),
            secondary = Color(0xFFE89064), onSecondary = Color(0xFF0F1424),
            secondarySoft = Color(0x2EE89064),
            success = Color(0xFF4FCA83), successSoft = Color(0x2E4FCA83),
            danger = Color(0xFFFF6B6B), dangerSoft = Color(0x2EFF6B6B),
            warning = Color(0xFFF2B14F), warningSoft = Color(0x2EF2B14F),
            info = Color(0xFF7BBCFF), infoSoft = Color(0x297BBCFF),
            icon = Color(0xFFC5CBE0), iconMuted = Color(0xFF8891A8),
            inputBg = Color(0x0DFFFFFF), inputBgFocus = Color(0x14FFFFFF),
            inputBorder = Color(0x24E2E8FF), overlay = Color(0xB8000000),
            navBg = Color(0xFF0A1128), navText = Color(0xFFEEF1FA),
            navTextMuted = Color(0xA6EEF1FA), navBorder = Color(0x14EEF1FA),
            navActiveBg = Color(0x1AEEF1FA), tabBar = Color(0xFF171D33),
            tabBarBorder = Color(0x1AE2E8FF), chatBubbleOutgoing = Color(0xFF59A8FF),
            chatBubbleIncoming = Color(0xFF1F2640), chatBubbleSystem = Color(0xFF171D33),
            statusRingActive = Color(0xFF6DC494), statusRingViewed = Color(0xFF4B5260),
        )
    }
}
