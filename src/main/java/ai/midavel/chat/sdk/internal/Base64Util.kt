/*
 * Converts byte arrays to and from standard padded base64 text, with two thin wrappers for key
 * material. Encoding turns each 3-byte group into four 6-bit alphabet indexes and pads a 1- or
 * 2-byte tail with '='. Decoding reverses this in 4-character groups, sizing its output from the
 * length and the count of trailing '='. decodeChar maps each character back to its alphabet index
 * and rejects anything outside the alphabet.
 */
package ai.midavel.chat.sdk.internal

/**
 * Standard padded base64 (RFC 4648, `+`/`/` alphabet), written in plain Kotlin.
 */
internal object Base64Util {
    /** RFC 4648 `+` `/` alphabet. Not url-safe (no `-`/`_`). */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    private const val PAD = '='

    fun encode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // Exact output length, since every started 3-byte group yields four characters; for
        // example, 4 bytes give (6 / 3) * 4 = 8.
        val out = StringBuilder(((bytes.size + 2) / 3) * 4)
        var i = 0
        // Each full group splits 24 bits into four 6-bit indexes; for example, bytes 0x4D 0x61
        // 0x6E give indexes 19, 22, 5, 46, which is "TWFu".
        while (i + 3 <= bytes.size) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = bytes[i + 1].toInt() and 0xFF
            val b2 = bytes[i + 2].toInt() and 0xFF
            out.append(ALPHABET[b0 ushr 2])
            out.append(ALPHABET[((b0 and 0x03) shl 4) or (b1 ushr 4)])
            out.append(ALPHABET[((b1 and 0x0F) shl 2) or (b2 ushr 6)])
            out.append(ALPHABET[b2 and 0x3F])
            i += 3
        }
        // A leftover of 0 appends nothing; 1 byte gives two characters plus "==", and 2 bytes give
        // three characters plus "=".
        when (bytes.size - i) {
            1 -> {
                val b0 = bytes[i].toInt() and 0xFF
                out.append(ALPHABET[b0 ushr 2])
                out.append(ALPHABET[(b0 and 0x03) shl 4])
                out.append(PAD)
                out.append(PAD)
            }
            2 -> {
                val b0 = bytes[i].toInt() and 0xFF
                val b1 = bytes[i + 1].toInt() and 0xFF
                out.append(ALPHABET[b0 ushr 2])
                out.append(ALPHABET[((b0 and 0x03) shl 4) or (b1 ushr 4)])
                out.append(ALPHABET[(b1 and 0x0F) shl 2])
                out.append(PAD)
            }
        }
        return out.toString()
    }

    fun decode(encoded: String): ByteArray {
        if (encoded.isEmpty()) return ByteArray(0)
        require(encoded.length % 4 == 0) { "base64: length must be a multiple of 4" }
        val padding = when {
            encoded.endsWith("==") -> 2
            encoded.endsWith("=") -> 1
            else -> 0
        }
        // For example, "TQ==" has length 4 and padding 2, so 3 - 2 = 1 output byte.
        val outSize = (encoded.length / 4) * 3 - padding
        val out = ByteArray(outSize)
        var oi = 0
        var i = 0
        while (i < encoded.length) {
            val c0 = decodeChar(encoded[i])
            val c1 = decodeChar(encoded[i + 1])
            // A pad character becomes -1 so the checks below skip the bytes it stands in for.
            val c2 = if (encoded[i + 2] == PAD) -1 else decodeChar(encoded[i + 2])
            val c3 = if (encoded[i + 3] == PAD) -1 else decodeChar(encoded[i + 3])
            out[oi++] = ((c0 shl 2) or (c1 ushr 4)).toByte()
            if (c2 >= 0) {
                out[oi++] = (((c1 and 0x0F) shl 4) or (c2 ushr 2)).toByte()
                if (c3 >= 0) {
                    out[oi++] = (((c2 and 0x03) shl 6) or c3).toByte()
                }
            }
            i += 4
        }
        return out
    }

    private fun decodeChar(c: Char): Int {
        val index = ALPHABET.indexOf(c)
        require(index >= 0) { "base64: illegal character '$c'" }
        return index
    }
}

/** Encodes raw key material as standard padded base64. */
internal fun encodeKeyMaterial(bytes: ByteArray): String = Base64Util.encode(bytes)

/** Decodes a key-material string back to raw bytes.
 *  @throws IllegalArgumentException on malformed base64. */
internal fun decodeKeyMaterial(encoded: String): ByteArray = Base64Util.decode(encoded)
