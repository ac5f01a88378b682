package ai.midavel.chat.sdk.transport

import io.ktor.client.request.HttpRequestBuilder

// Default request block for unauthenticated GET requests; configures nothing.
internal val getUnauthenticatedDefaultBlock: HttpRequestBuilder.() -> Unit = {}
