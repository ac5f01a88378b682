package ai.midavel.chat.sdk.transport

import io.ktor.client.request.HttpRequestBuilder

// Default request block for authenticated POST requests; configures nothing.
internal val postAuthenticatedDefaultBlock: HttpRequestBuilder.() -> Unit = {}
