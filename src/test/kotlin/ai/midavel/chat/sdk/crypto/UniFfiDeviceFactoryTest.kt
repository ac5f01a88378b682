package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.client.shared.crypto.UniFfiDeviceFactory
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertTrue

/**
 * Runs against the native stand-in built from stubs/mls, found through jna.library.path.
 */
class UniFfiDeviceFactoryTest {
    @Test
    fun restoreFromSigningMaterialKeepsTheSignatureKey() = runBlocking {
        val factory = UniFfiDeviceFactory()
        val created = factory.createDevice("user-1")

        val restored = factory.restoreDevice("user-1", created.signingKeyBytes())

        assertTrue(created.signaturePublicKey.isNotEmpty())
        assertContentEquals(created.signaturePublicKey, restored.signaturePublicKey)
    }
}
