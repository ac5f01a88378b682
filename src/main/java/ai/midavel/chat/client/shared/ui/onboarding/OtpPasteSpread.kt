package ai.midavel.chat.client.shared.ui.onboarding

/**
 * Result of distributing a multi-character paste across the OTP cells. [focusIndex] is the
 * cell that should hold focus after the spread.
 */
internal data class OtpPasteSpread(val cells: List<String>, val focusIndex: Int)
