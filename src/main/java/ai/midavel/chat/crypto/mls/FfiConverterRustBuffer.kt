package ai.midavel.chat.crypto.mls

/**
 * An [FfiConverter] whose direct form is a whole serialized [RustBuffer].
 */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
