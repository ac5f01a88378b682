/*
 * Declares a device's queries and key-package creation, and marks the two calls that may throw
 * MlsCoreException.
 */
package ai.midavel.chat.crypto.mls

interface DeviceInterface {
    
    fun `cipherSuite`(): MlsCipherSuitePolicy
    
    @Throws(MlsCoreException::class)
    fun `createKeyPackage`(): KeyPackageWire
    
    fun `identity`(): kotlin.String
    
    fun `signaturePublicKey`(): kotlin.ByteArray
    
    @Throws(MlsCoreException::class)
    fun `signingKeyBytes`(): kotlin.ByteArray
    
    companion object
}
