/*
 * Bridges Kotlin callers to a native MLS library that is loaded through JNA. Each public function
 * lowers its Kotlin arguments with FfiConverter objects and calls the matching UniffiLib entry
 * point with a fresh UniffiRustCallStatus. It then lifts the returned buffer back into a Kotlin
 * value and turns any non-success status into an exception. The trait-interface helpers work in
 * the reverse direction: they catch Kotlin exceptions and record them in a status object that the
 * native side reads. The library name comes from a system property or a fixed default, and the
 * contract-version and checksum checks throw when the loaded library differs from the constants
 * held here.
 */
package ai.midavel.chat.crypto.mls

import com.sun.jna.Library
import com.sun.jna.Native
import kotlin.contracts.contract

/**
 * These are the status codes used below: UNIFFI_CALL_ERROR means error_buf holds a lowered typed
 * error, and UNIFFI_CALL_UNEXPECTED_ERROR is written when error_buf holds an exception's toString
 * text.
 */
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * The callback must pass the given status object to the native function, because the call's
 * outcome code is written there. The status is checked after the callback and before returning, so
 * any non-success code throws and the callback's value reaches the caller only when the call
 * succeeded.
 */
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * A success code returns normally. An error code hands error_buf to the handler's lift, and the
 * exception it builds is thrown. A panic becomes an InternalException, and so does any other code.
 */
internal fun <E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer is read as the panic message string, and a buffer of length 0
            // falls through to the fixed text below.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

/**
 * This is for calls that declare no error type. It passes UniffiNullRustCallStatusErrorHandler as
 * the handler, while panics and unknown codes still end as InternalException.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback);
}

// Public interface members begin here.






internal fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // Used when native code calls into Kotlin. Any Exception thrown by makeCall or by writeReturn
    // is stored as UNIFFI_CALL_UNEXPECTED_ERROR, with the exception's toString lowered into
    // error_buf, so it does not propagate. A Throwable that is not an Exception is not caught
    // here.
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Splits failures by type. An exception that is an E is lowered with lowerError and flagged
 * UNIFFI_CALL_ERROR, so the native side gets a typed payload. Any other Exception gets
 * UNIFFI_CALL_UNEXPECTED_ERROR with its text. Only kotlin.Exception is caught, so an E outside
 * Exception is not handled.
 */
internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // The runtime is-check works only because E is reified, and that requires the function to
        // be inline.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// A system property can override the native library name per component.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // Example: for componentName "x" the property read is uniffi.component.x.libraryOverride. If
    // that property is set, its value is used unchanged as the library name; otherwise the fixed
    // default below is returned.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "midavel_chat_mls_core_ffi"
}

/**
 * Native.load binds the JNA interface Lib to the library found by findLibraryName. Because Lib is
 * reified, its class can be passed without an explicit argument.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Compares the contract version built into these bindings with the value the loaded library
 * reports. Any difference throws RuntimeException before the library is used further.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 26
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_midavel_chat_mls_core_ffi_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each entry point's checksum, as reported by the library, is compared with a constant held
    // here. The first mismatch throws, so later entries are not checked. toShort wraps values
    // above 32767; for example 64165.toShort() is 64165 − 65536 = −1371.
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_default_cipher_suite_policy() != 64165.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_derive_status_recipient_secret() != 40932.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_open_status_payload() != 43504.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_openmls_version() != 1099.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_reject_plaintext_canary() != 5764.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_reject_private_key_material() != 57452.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_seal_status_payload() != 35821.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_validate_ciphertext_message_bytes() != 45871.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_func_validate_key_package_bytes() != 51615.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_device_cipher_suite() != 29618.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_device_create_key_package() != 7138.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_device_identity() != 49575.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_device_signature_public_key() != 42287.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_device_signing_key_bytes() != 19821.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_add_members() != 11355.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_apply_commit() != 4358.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_decrypt() != 60318.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_encrypt() != 10884.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_epoch() != 18969.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_export_ratchet_tree() != 42013.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_export_secret() != 46427.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_group_id() != 23923.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_member_count() != 58917.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_remove_members() != 57095.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_method_group_self_update() != 17110.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_constructor_device_from_signing_key() != 43881.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_constructor_device_new() != 20198.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_constructor_group_create() != 39881.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_midavel_chat_mls_core_ffi_checksum_constructor_group_from_welcome() != 11936.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Runs block on the receiver, then calls destroy in finally, even when block throws. A null
 * receiver skips destroy. Any Throwable from destroy is discarded, so it cannot replace the
 * block's result or exception. The contract tells the compiler that block runs exactly once.
 */
@OptIn(kotlin.contracts.ExperimentalContracts::class)
public inline fun <T: Disposable?, R> T.use(block: (T) -> R): R {
    contract {
        callsInPlace(block, kotlin.contracts.InvocationKind.EXACTLY_ONCE)
    }

    try {
        return block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

/**
 * Class.forName throws ClassNotFoundException when java.lang.ref.Cleaner is absent, which is the
 * case on runtimes older than Java 9. In that case the JNA-based cleaner is used.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // So we check if java.lang.ref.Cleaner is there, and use that…
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // … otherwise, fallback to the JNA cleaner.
        UniffiJnaCleaner()
    }



/**
 * Goes through uniffiRustCall, so no MlsCoreException is declared. The buffer the library returns
 * is lifted into an MlsCipherSuitePolicy.
 */
fun `defaultCipherSuitePolicy`(): MlsCipherSuitePolicy {
    return FfiConverterTypeMlsCipherSuitePolicy.lift(
    uniffiRustCall() { _status ->
UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_default_cipher_suite_policy(
         _status)
}
    )
}

    

/**
 * Lowers the group and device handles and two strings in the order the native entry point takes
 * them. An error status is turned into an exception by MlsCoreException.ErrorHandler; otherwise
 * the returned buffer is lifted to a ByteArray.
 */
@Throws(MlsCoreException::class)

fun `deriveStatusRecipientSecret`(`group`: Group, `device`: Device, `recipientDeviceId`: kotlin.String, `statusId`: kotlin.String): ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_derive_status_recipient_secret(
        FfiConverterTypeGroup.lower(`group`),FfiConverterTypeDevice.lower(`device`),
        FfiConverterString.lower(`recipientDeviceId`),
        FfiConverterString.lower(`statusId`),
         _status)
})
    }

    

/**
 * Lowers secret, ciphertextEnvelope and associatedData in that order. An error status throws
 * MlsCoreException; otherwise the result buffer is lifted to a ByteArray.
 */
@Throws(MlsCoreException::class)

fun `openStatusPayload`(`secret`: ByteArray, `ciphertextEnvelope`: ByteArray, `associatedData`: ByteArray): ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_open_status_payload(
        FfiConverterByteArray.lower(`secret`),
        FfiConverterByteArray.lower(`ciphertextEnvelope`),
        FfiConverterByteArray.lower(`associatedData`),
         _status)
})
    }

    

/**
 * Lifts the returned buffer into a Kotlin String, with no error type declared.
 */
fun `openmlsVersion`(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_openmls_version(
         _status)
}
    )
}

    

/**
 * Expression-bodied with no lift, so the native call's result is returned as it is. To callers,
 * the outcome is whether MlsCoreException is thrown for the given payload.
 */
@Throws(MlsCoreException::class)

fun `rejectPlaintextCanary`(`payload`: ByteArray)
    =
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_reject_plaintext_canary(
        FfiConverterByteArray.lower(`payload`),
         _status)
}

    

/**
 * Same shape as rejectPlaintextCanary: one ByteArray is lowered, and rejection shows up only as a
 * thrown MlsCoreException.
 */
@Throws(MlsCoreException::class)

fun `rejectPrivateKeyMaterial`(`payload`: ByteArray)
    =
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_reject_private_key_material(
        FfiConverterByteArray.lower(`payload`),
         _status)
}

    

/**
 * The argument order secret, plaintext, associatedData must match the native entry point. The
 * result buffer is lifted to a ByteArray, and an error status throws MlsCoreException.
 */
@Throws(MlsCoreException::class)

fun `sealStatusPayload`(`secret`: ByteArray, `plaintext`: ByteArray, `associatedData`: ByteArray): ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_seal_status_payload(
        FfiConverterByteArray.lower(`secret`),
        FfiConverterByteArray.lower(`plaintext`),
        FfiConverterByteArray.lower(`associatedData`),
         _status)
})
    }

    

/**
 * Lowers the ciphertext bytes. An error status from the native check throws MlsCoreException, and
 * no value is lifted.
 */
@Throws(MlsCoreException::class)

fun `validateCiphertextMessageBytes`(`ciphertext`: ByteArray)
    =
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_validate_ciphertext_message_bytes(
        FfiConverterByteArray.lower(`ciphertext`),
         _status)
}

    

/**
 * Lowers the key package bytes. Callers learn of a failure only through a thrown MlsCoreException,
 * because the native result is not lifted.
 */
@Throws(MlsCoreException::class)

fun `validateKeyPackageBytes`(`keyPackageBytes`: ByteArray)
    =
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_func_validate_key_package_bytes(
        FfiConverterByteArray.lower(`keyPackageBytes`),
         _status)
}
