package ai.midavel.chat.client.shared.crypto

/**
 * Fallback [DeviceFactory] binding that always throws.
 *
 * It serves as a fail-loud guard so a module description that forgets to
 * bind a real [DeviceFactory] surfaces a clear setup error instead of
 * silently returning a fake device.
 */
public class ThrowingUniFfiDeviceFactory : DeviceFactory {
    /**
     * Throws on every call rather than returning a placeholder, so a missing binding fails at the
     * first device creation.
     */
    override suspend fun createDevice(identity: String): Device =
        throw IllegalStateException(
            "DeviceFactory not bound. The shared layer ships a throwing " +
                "fallback; wire UniFfiDeviceFactory (the F1.3 default) or a " +
                "platform-specific override in the platformModule before " +
                "onboarding screens are reachable. See KDoc on " +
                "ThrowingUniFfiDeviceFactory for context.",
        )

    /**
     * Throws before looking at the arguments, so even invalid input reports the missing binding.
     */
    override suspend fun restoreDevice(
        identity: String,
        signingMaterial: ByteArray,
    ): Device =
        throw IllegalStateException(
            "DeviceFactory not bound. restoreDevice() requires the real " +
                "UniFfiDeviceFactory binding (see KDoc on " +
                "ThrowingUniFfiDeviceFactory).",
        )
}
