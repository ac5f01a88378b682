/*
 * Holds a key package's bytes together with its keyPackageRef bytes.
 */
package ai.midavel.chat.crypto.mls

data class KeyPackageWire (
    var `bytes`: ByteArray,
    var `keyPackageRef`: ByteArray
) {
    companion object
}
