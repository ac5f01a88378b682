package ai.midavel.chat.client.shared.multidevice

import kotlin.uuid.Uuid

/**
 * Generates opaque link codes for the QR-pairing flow.
 *
 * Output format: the 16 bytes of `kotlin.uuid.Uuid.random()`
 * encoded as RFC 4648 base32 (alphabet `[A-Z2-7]`, no padding).
 * 128 bits at 5 bits per char give 26 chars; the last char is
 * padded with zero bits.
 *
 * Display: the code is chunked into groups of 4 separated by
 * `-` (e.g. `ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZ`).
 */
public object LinkCodeGenerator {
    /**
     * Generate a fresh link code. Two successive calls produce
     * different codes with overwhelming probability.
     */
    public fun generate(): String {
        val raw = Uuid.random().toByteArray()
        val encoded = base32Encode(raw)
        // Groups of 4 — buys readability without changing
        // entropy.
        return encoded.chunked(4).joinToString(separator = "-")
    }

    internal fun base32Encode(bytes: ByteArray): String {
        // RFC 4648 base32 alphabet, no padding. 32 chars; each
        // char carries 5 bits.
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val out = StringBuilder()
        var buffer = 0
        var bitsLeft = 0
        for (b in bytes) {
            // Masking with 0xFF undoes sign extension, so a byte such as -1 contributes 255 rather
            // than setting high bits.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bitsLeft += 8
            while (bitsLeft >= 5) {
                // Only the low bitsLeft bits (at most 12) are read, so consumed bits shifted past
                // the Int's top do no harm.
                val index = (buffer shr (bitsLeft - 5)) and 0x1F
                out.append(alphabet[index])
                bitsLeft -= 5
            }
        }
        if (bitsLeft > 0) {
            // 16 bytes give 128 bits: 25 chars use 125, and the 3 leftover bits shift left by 2 to
            // form char 26.
            val index = (buffer shl (5 - bitsLeft)) and 0x1F
            out.append(alphabet[index])
        }
        return out.toString()
    }
}
