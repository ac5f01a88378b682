package ai.midavel.chat.sdk.calling.dto

import kotlinx.serialization.Serializable

/**
 * The room's bandwidth envelope. The client reads none of its limits, so it keeps none; an absent
 * or unknown envelope decodes to this empty one.
 */
@Serializable
class BandwidthCaps
