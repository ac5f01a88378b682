package ai.midavel.chat.sdk.transport

import io.ktor.client.request.HttpRequestBuilder

// Default request block for authenticated GET requests; configures nothing.
internal val getAuthenticatedDefaultBlock: HttpRequestBuilder.() -> Unit = {}
