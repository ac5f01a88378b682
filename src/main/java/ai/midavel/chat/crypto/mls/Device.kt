/*
 * Wraps a native device object reached through a JNA pointer and keeps that pointer alive while
 * calls run. Each interface method runs inside callWithPointer, which raises a shared call counter
 * and hands the block a pointer from the clone call. The arguments and results are converted with
 * the FfiConverter types, and the counter is then lowered again. The counter starts at 1 for the
 * owner, and destroy or close gives that share up once. Whichever decrement reaches zero runs the
 * registered cleanup, which frees the native object.
 */
package ai.midavel.chat.crypto.mls

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Device : Disposable, AutoCloseable, DeviceInterface {

    /**
     * Registers a cleanup action holding this pointer, so that cleanable.clean frees the native
     * device.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer the registered action does nothing when run, and any call reaching
        // pointer!! throws.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Makes destroy release the owner's share of the counter only once, even when close and
     * destroy are both called.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner, and each running call adds one. A value of 0 means cleanup has
     * run, so callWithPointer refuses new calls.
     */
    private val callCounter = AtomicLong(1L)

    /**
     * Asks the native side to clone the device pointer, and callWithPointer passes this copy into
     * each method call.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_clone_device(pointer!!, status)
        }
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Throws IllegalStateException instead of calling when the counter is already 0 or at
     * Long.MAX_VALUE.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Captures only the pointer, never the Device itself, and a null pointer makes run a no-op.
     */
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_free_device(ptr, status)
                }
            }
        }
    }

    /**
     * Creates a native device from an identity and a cipher suite policy, and passes the returned
     * pointer to the primary constructor.
     */
    @Throws(MlsCoreException::class)
    constructor(`identity`: kotlin.String, `cipherSuite`: MlsCipherSuitePolicy) :
        this(
    uniffiRustCallWithError(MlsCoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_constructor_device_new(
        FfiConverterString.lower(`identity`),
        FfiConverterTypeMlsCipherSuitePolicy.lower(`cipherSuite`),
        _status,
    )
},
    )

    /**
     * Calls the native method with the cloned pointer inside callWithPointer, then lifts the raw
     * result into the policy type.
     */
    override fun `cipherSuite`(): MlsCipherSuitePolicy =
        callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_device_cipher_suite(
        it, _status)
}
        }.let {
    FfiConverterTypeMlsCipherSuitePolicy.lift(it)
}
    

    /**
     * Unlike cipherSuite, this native call can report an error, which surfaces as MlsCoreException
     * before anything is lifted.
     */
    @Throws(MlsCoreException::class)
    override fun `createKeyPackage`(): KeyPackageWire =
        callWithPointer {
    uniffiRustCallWithError(MlsCoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_device_create_key_package(
        it, _status)
}
        }.let {
    FfiConverterTypeKeyPackageWire.lift(it)
}
    

    override fun `identity`(): kotlin.String =
        callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_device_identity(
        it, _status)
}
        }.let {
    FfiConverterString.lift(it)
}
    

    override fun `signaturePublicKey`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_device_signature_public_key(
        it, _status)
}
        }.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * Returns signing key bytes of the form that fromSigningKey takes as input.
     */
    @Throws(MlsCoreException::class)
    override fun `signingKeyBytes`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCallWithError(MlsCoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_device_signing_key_bytes(
        it, _status)
}
        }.let {
    FfiConverterByteArray.lift(it)
}
    

    

    companion object {
        /**
         * Wraps the pointer from the native constructor through FfiConverterTypeDevice.lift
         * instead of calling a Device constructor directly.
         */
        @Throws(MlsCoreException::class)
        fun `fromSigningKey`(`identity`: kotlin.String, `cipherSuite`: MlsCipherSuitePolicy, `signingKeyBytes`: kotlin.ByteArray): Device =
            FfiConverterTypeDevice.lift(
    uniffiRustCallWithError(MlsCoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_constructor_device_from_signing_key(
        FfiConverterString.lower(`identity`),
        FfiConverterTypeMlsCipherSuitePolicy.lower(`cipherSuite`),
        FfiConverterByteArray.lower(`signingKeyBytes`),
        _status,
    )
}
    
    )
            
    }
    
}
