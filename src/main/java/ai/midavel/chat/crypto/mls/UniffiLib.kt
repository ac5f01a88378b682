/*
 * Binds Kotlin calls to the exported C symbols of the native mls_core library through JNA, which
 * matches each interface method to the symbol of the same name. The companion object loads the
 * library once, on first access to INSTANCE, and runs a contract version check and a checksum
 * check on it before handing the binding out. Calls that can fail take a UniffiRustCallStatus that
 * the native side fills in, and bytes go in and out as RustBuffer values. Object methods take a
 * Pointer to a native object made by a constructor, and future results go through a handle-keyed
 * poll, complete and free sequence.
 */
package ai.midavel.chat.crypto.mls

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * The snake_case names have to match the exported symbol names exactly, since JNA looks symbols up
 * by method name, so these lint rules are silenced instead of the names being changed.
 */
@Suppress("FunctionName", "FunctionParameterNaming", "LocalVariableName", "RedundantSuspendModifier", "PropertyName", "MaxLineLength")
internal interface UniffiLib : Library {
    companion object {
        // Loads the native library and verifies its contract version and API checksums.
        internal val INSTANCE: UniffiLib by lazy {
            // This runs inside Kotlin's default synchronized lazy, so concurrent first callers
            // load the library only once. If loading or either check throws, the exception reaches
            // that caller and the next access tries again, because a failed lazy initializer
            // stores no value.
            Native.load(
                findLibraryName(componentName = "mls_core"),
                UniffiLib::class.java
            ).also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
            }
        }
        
        /**
         * Created lazily on first access, separately from INSTANCE. Like INSTANCE, it is retried
         * on the next access if create() throws.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Needs no status structure and no buffers, so reading it exercises no other part of the
     * binding.
     */
    fun ffi_midavel_chat_mls_core_ffi_uniffi_contract_version(
    ): Int

    /**
     * Each checksum getter from here to the last one takes no arguments and returns a 16-bit
     * value. There is exactly one getter for each fn_ function, constructor and method entry point
     * below, and none for the clone and free calls.
     */
    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_default_cipher_suite_policy(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_derive_status_recipient_secret(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_open_status_payload(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_openmls_version(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_reject_plaintext_canary(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_reject_private_key_material(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_seal_status_payload(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_validate_ciphertext_message_bytes(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_func_validate_key_package_bytes(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_constructor_device_from_signing_key(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_constructor_device_new(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_constructor_group_create(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_constructor_group_from_welcome(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_device_cipher_suite(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_device_create_key_package(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_device_identity(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_device_signature_public_key(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_device_signing_key_bytes(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_add_members(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_apply_commit(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_decrypt(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_encrypt(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_epoch(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_export_ratchet_tree(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_export_secret(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_group_id(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_member_count(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_remove_members(
    ): Short

    fun uniffi_midavel_chat_mls_core_ffi_checksum_method_group_self_update(
    ): Short

    /**
     * A RustBuffer.ByValue that comes back from native code is given up by passing it to
     * rustbuffer_free, as UniffiNullRustCallStatusErrorHandler does with error buffers. The JVM
     * garbage collector does not release it.
     */
    fun ffi_midavel_chat_mls_core_ffi_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_midavel_chat_mls_core_ffi_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * After this call, the freed buffer's data must not be read or passed to rustbuffer_free
     * again.
     */
    fun ffi_midavel_chat_mls_core_ffi_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The argument struct travels by value, so the native side cannot update the caller's copy.
     * The grown buffer comes back only as the return value, and the caller continues with that
     * returned struct.
     */
    fun ffi_midavel_chat_mls_core_ffi_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Future calls come in groups of four per result type, all keyed by the same Long handle. poll
     * registers callback, which native code later invokes with callbackData and a poll-result
     * byte. complete then reads the result and fills uniffi_out_err, and free releases the handle,
     * after which it must not be passed to any of the four. cancel asks the future to stop.
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_u8(
        `handle`: Long,
    ): Unit

    /**
     * The u8 and i8 groups both return Byte. An unsigned 255 arrives as Byte -1 and is recovered
     * with toUByte() or b.toInt() and 0xFF.
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_i8(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_u16(
        `handle`: Long,
    ): Unit

    /**
     * u16 shares Short with i16. A value of 40000 comes back as -25536 (40000 - 65536) until the
     * caller reinterprets it with toUShort().
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_i16(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_u32(
        `handle`: Long,
    ): Unit

    /**
     * u32 shares Int with i32, so 3000000000 reads as -1294967296 (3000000000 - 4294967296) until
     * it is converted with toUInt().
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_i32(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_u64(
        `handle`: Long,
    ): Unit

    /**
     * u64 values above Long.MAX_VALUE likewise appear negative here, and toULong() restores them.
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_i64(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_f32(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_f64(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_pointer(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_pointer(
        `handle`: Long,
    ): Unit

    /**
     * Unlike the synchronous constructors, this result is typed nullable, so the caller has to
     * handle null before using it as an object handle.
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_pointer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit

    /**
     * The buffer read from a completed future is released through rustbuffer_free like any other
     * buffer returned by native code.
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_midavel_chat_mls_core_ffi_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_cancel_void(
        `handle`: Long,
    ): Unit

    fun ffi_midavel_chat_mls_core_ffi_rust_future_free_void(
        `handle`: Long,
    ): Unit

    /**
     * complete returns Unit here, so a void future's success or failure is read only from
     * uniffi_out_err.
     */
    fun ffi_midavel_chat_mls_core_ffi_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * From here on are the exported entry points, and each one takes uniffi_out_err as its last
     * argument. A return value is meaningful only when the code is 0, because on error (1) or
     * panic (2) the outcome is reported through the status and not through the return value.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_func_default_cipher_suite_policy(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Takes two object pointers, group and device, plus two serialized buffers. Both native
     * objects have to stay alive for the whole call, since JNA passes only their raw addresses.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_func_derive_status_recipient_secret(
        `group`: Pointer,
        `device`: Pointer,
        `recipientDeviceId`: RustBuffer.ByValue,
        `statusId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_func_open_status_payload(
        `secret`: RustBuffer.ByValue,
        `ciphertextEnvelope`: RustBuffer.ByValue,
        `associatedData`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Takes nothing besides the status, so it can be called before any device or group exists.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_func_openmls_version(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * This function and the other Unit-returning checks below carry their whole outcome in
     * uniffi_out_err. Code 0 is success, and code 1 carries an error buffer for an error handler
     * to lift.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_func_reject_plaintext_canary(
        `payload`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_midavel_chat_mls_core_ffi_fn_func_reject_private_key_material(
        `payload`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Has the same secret and associatedData positions as open_status_payload, with plaintext
     * where open takes ciphertextEnvelope.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_func_seal_status_payload(
        `secret`: RustBuffer.ByValue,
        `plaintext`: RustBuffer.ByValue,
        `associatedData`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_func_validate_ciphertext_message_bytes(
        `ciphertext`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_midavel_chat_mls_core_ffi_fn_func_validate_key_package_bytes(
        `keyPackageBytes`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Constructors return a raw Pointer to a new native object. That pointer becomes the ptr
     * receiver for later method calls and is given up through the matching free_ function.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_constructor_device_from_signing_key(
        `identity`: RustBuffer.ByValue,
        `cipherSuite`: RustBuffer.ByValue,
        `signingKeyBytes`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_midavel_chat_mls_core_ffi_fn_constructor_device_new(
        `identity`: RustBuffer.ByValue,
        `cipherSuite`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Group constructors need an existing device pointer, so a device has to be built first.
     * create takes a groupId buffer, while from_welcome takes welcome and ratchetTree buffers, the
     * same two fields WelcomeBundle holds.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_constructor_group_create(
        `device`: Pointer,
        `groupId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_midavel_chat_mls_core_ffi_fn_constructor_group_from_welcome(
        `device`: Pointer,
        `welcome`: RustBuffer.ByValue,
        `ratchetTree`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * clone_device yields another Pointer to the same native device, and free_device gives one up.
     * Pairing each constructor or clone result with one free keeps the native object alive for as
     * long as some pointer to it is held.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_clone_device(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_midavel_chat_mls_core_ffi_fn_free_device(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_device_cipher_suite(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Every device method takes only the receiver pointer and the status, and each returns a
     * serialized buffer.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_method_device_create_key_package(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_device_identity(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_device_signature_public_key(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_device_signing_key_bytes(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Groups follow the same clone and free pairing as devices. A group pointer and a device
     * pointer are both plain Pointer here, so the compiler does not catch passing one where the
     * other is expected.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_clone_group(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_midavel_chat_mls_core_ffi_fn_free_group(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Group methods that take device after ptr need both native objects live for the call. The
     * returned buffer is valid only when the status code is 0.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_add_members(
        `ptr`: Pointer,
        `device`: Pointer,
        `memberKeyPackages`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_apply_commit(
        `ptr`: Pointer,
        `device`: Pointer,
        `commitBytes`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_decrypt(
        `ptr`: Pointer,
        `device`: Pointer,
        `ciphertext`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_encrypt(
        `ptr`: Pointer,
        `device`: Pointer,
        `plaintext`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * epoch and member_count return a raw Long instead of a buffer, so nothing needs freeing
     * afterwards, but the value still counts only when the status code is 0.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_epoch(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_export_ratchet_tree(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Among the fn_ entry points, this is the only one with a numeric argument: keyLength travels
     * as a Long beside the label and context buffers.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_export_secret(
        `ptr`: Pointer,
        `device`: Pointer,
        `label`: RustBuffer.ByValue,
        `context`: RustBuffer.ByValue,
        `keyLength`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_group_id(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_member_count(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * memberIndices is a RustBuffer, so the indices are encoded on the Kotlin side before the call
     * rather than passed as a JNA array.
     */
    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_remove_members(
        `ptr`: Pointer,
        `device`: Pointer,
        `memberIndices`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_midavel_chat_mls_core_ffi_fn_method_group_self_update(
        `ptr`: Pointer,
        `device`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

}
