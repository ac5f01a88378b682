package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.Device

/**
 * Wraps a UniFFI [Device] handle in an [MlsDeviceRef].
 */
internal fun mlsDeviceRefFromUniFfi(ffi: Device): MlsDeviceRef = MlsDeviceRef(ffi)
