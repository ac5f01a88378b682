/*
 * Creates an MLS device for a user with UniFfiDeviceFactory, restores another from its signing key
 * bytes, and checks that both carry the same non-empty signature public key.
 */
package ai.midavel.chat.client.shared.crypto

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs against the native stand-in built from stubs/mls, found through jna.library.path.
 */
@RunWith(RobolectricTestRunner::class)
class UniFfiDeviceFactoryTest {
    @Test
    fun restoreFromSigningMaterialKeepsTheSignatureKey() = runBlocking {
        val factory = UniFfiDeviceFactory()
        val created = factory.createDevice("user-1")

        val restored = factory.restoreDevice("user-1", created.signingKeyBytes())

        // Without this check, two empty keys would pass the equality below.
        assertTrue(created.signaturePublicKey.isNotEmpty())
        assertContentEquals(created.signaturePublicKey, restored.signaturePublicKey)
    }
}
