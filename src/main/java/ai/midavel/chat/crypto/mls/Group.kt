/*
 * Wraps a native MLS group handle, held as a JNA Pointer, so that Kotlin code can add and remove
 * members, apply commits, encrypt, decrypt and export group data. The companion's create and
 * fromWelcome obtain a handle from native constructors and lift it into a Group. Every instance
 * method goes through callWithPointer, which raises a shared atomic call counter while the native
 * call runs, lowers Kotlin arguments through FfiConverter objects, and lifts the native result
 * back. destroy or close removes the counter's initial unit, and whichever step brings the counter
 * to zero runs the cleanable registered at construction, which frees the handle.
 */
package ai.midavel.chat.crypto.mls

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Group : Disposable, AutoCloseable, GroupInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registering here ties the free action to this object; the action holds only the pointer,
        // so it can run without this Group.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    constructor(noPointer: NoPointer) {
        this.pointer = null
        // At this point the pointer property has just been set to null, so the registered action
        // receives null and its run frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own ownership; each running call adds one more, so zero means
     * the handle has been or is being freed.
     */
    private val callCounter = AtomicLong(1)

    protected val pointer: Pointer?

    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * If a call is running, destroy leaves the counter above zero and that call frees the handle.
     * Example: the counter is 2 during a call; destroy lowers it to 1; the call's finally block
     * lowers it to 0 and calls clean.
     */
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
        // Delegating to destroy lets a Group be used in a Kotlin use block with the same
        // single-release rule.
        this.destroy()
    }

    /**
     * The block runs with the pointer returned by uniffiClonePointer rather than the stored field,
     * and the counter is held above zero for the whole block.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has already released the last unit, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing at Long.MAX_VALUE would wrap to a negative count, so the call is
            // refused first.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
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

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * A null pointer, as in the NoPointer case, means there is nothing to free.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_free_group(ptr, status)
                }
            }
        }
    }


    /**
     * The non-null assertion means a Group built from NoPointer throws NullPointerException here,
     * and so does every method that runs through callWithPointer.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_clone_group(pointer!!, status)
        }
    }

    @Throws(MlsCoreException::class)
    override fun addMembers(`device`: Device, `memberKeyPackages`: List<ByteArray>): CommitBundle =
        callWithPointer {
            // Native failures reported through status are turned into MlsCoreException by its
            // ErrorHandler. Each key package is passed as one entry in a lowered byte-array
            // sequence.
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_add_members(
                    it, FfiConverterTypeDevice.lower(`device`),
                    FfiConverterSequenceByteArray.lower(`memberKeyPackages`), status
                )
            }
        }.let {
            // The raw native result becomes a CommitBundle only after callWithPointer has returned
            // and the counter has dropped back.
            FfiConverterTypeCommitBundle.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun applyCommit(`device`: Device, `commitBytes`: ByteArray): CommitInfo =
        callWithPointer {
            // This uses the same lower, call and lift path as addMembers. Here the device and the
            // raw commit bytes are lowered.
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_apply_commit(
                    it, FfiConverterTypeDevice.lower(`device`),
                    FfiConverterByteArray.lower(`commitBytes`), status
                )
            }
        }.let {
            FfiConverterTypeCommitInfo.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun `decrypt`(`device`: Device, `ciphertext`: ByteArray): ByteArray =
        callWithPointer {
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_decrypt(
                    it, FfiConverterTypeDevice.lower(`device`),
                    FfiConverterByteArray.lower(`ciphertext`), status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun `encrypt`(`device`: Device, `plaintext`: ByteArray): ApplicationMessage =
        callWithPointer {
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_encrypt(
                    it, FfiConverterTypeDevice.lower(`device`),
                    FfiConverterByteArray.lower(`plaintext`), status
                )
            }
        }.let {
            FfiConverterTypeApplicationMessage.lift(it)
        }

    /**
     * This uses uniffiRustCall without an error handler, so unlike the commit and crypto methods
     * it declares no MlsCoreException.
     */
    override fun `epoch`(): ULong =
        callWithPointer {
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_epoch(
                    it, status
                )
            }
        }.let {
            // The native result is lifted as an unsigned 64-bit value.
            FfiConverterULong.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun `exportRatchetTree`(): ByteArray =
        callWithPointer {
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_export_ratchet_tree(
                    it,  status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun `exportSecret`(`device`: Device, `label`: kotlin.String, `context`: ByteArray, `keyLength`: ULong): ByteArray =
        callWithPointer {
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_export_secret(
                    it, FfiConverterTypeDevice.lower(`device`),
                    FfiConverterString.lower(`label`), FfiConverterByteArray.lower(`context`),
                    FfiConverterULong.lower(`keyLength`), status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }

    override fun `groupId`(): ByteArray =
        callWithPointer {
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_group_id(
                    it, status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }

    /**
     * Like epoch, this is a read that passes only the handle, with no device argument and no error
     * handler.
     */
    override fun `memberCount`(): ULong =
        callWithPointer {
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_member_count(
                    it, status
                )
            }
        }.let {
            FfiConverterULong.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun removeMembers(`device`: Device, `memberIndices`: List<UInt>): CommitBundle =
        callWithPointer {
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_remove_members(
                    it, FfiConverterTypeDevice.lower(`device`),
                    FfiConverterSequenceUInt.lower(`memberIndices`), status
                )
            }
        }.let {
            FfiConverterTypeCommitBundle.lift(it)
        }

    @Throws(MlsCoreException::class)
    override fun selfUpdate(`device`: Device): CommitBundle =
        callWithPointer {
            uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
                UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_method_group_self_update(
                    it, FfiConverterTypeDevice.lower(`device`), status
                )
            }
        }.let {
            FfiConverterTypeCommitBundle.lift(it)
        }



    
    companion object {
        @Throws(MlsCoreException::class)
        fun `create`(`device`: Device, `groupId`: ByteArray): Group {
            // The native constructor returns a new handle that FfiConverterTypeGroup lifts into a
            // Group. Errors become MlsCoreException before any Group exists.
            return FfiConverterTypeGroup.lift(
        uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_constructor_group_create(
        FfiConverterTypeDevice.lower(`device`),FfiConverterByteArray.lower(`groupId`),status)
})
        }
        

        @Throws(MlsCoreException::class)
        fun `fromWelcome`(`device`: Device, `welcome`: ByteArray, `ratchetTree`: ByteArray?): Group {
            return FfiConverterTypeGroup.lift(
        uniffiRustCallWithError(MlsCoreException.ErrorHandler) { status ->
    UniffiLib.INSTANCE.uniffi_midavel_chat_mls_core_ffi_fn_constructor_group_from_welcome(
        FfiConverterTypeDevice.lower(`device`),FfiConverterByteArray.lower(`welcome`),FfiConverterOptionalByteArray.lower(`ratchetTree`),status)
})
        }
        
    }

    
}
