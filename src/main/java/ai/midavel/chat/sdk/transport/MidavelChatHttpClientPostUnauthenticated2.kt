package ai.midavel.chat.sdk.transport

import io.ktor.client.request.HttpRequestBuilder

// Default request block for unauthenticated POST requests; configures nothing.
internal val postUnauthenticatedDefaultBlock: HttpRequestBuilder.() -> Unit = {}
