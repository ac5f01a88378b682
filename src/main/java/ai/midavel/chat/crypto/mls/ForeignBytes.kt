/*
 * JNA structure for a byte region, with the length laid out before the data pointer; it can also
 * be passed by value.
 */
package ai.midavel.chat.crypto.mls

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
