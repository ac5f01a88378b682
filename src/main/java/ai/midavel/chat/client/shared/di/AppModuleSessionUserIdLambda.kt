package ai.midavel.chat.client.shared.di

import ai.midavel.chat.sdk.session.SessionStore

/** Resolves the current signed-in user id (null when there is no session). */
internal class AppModuleSessionUserIdLambda(private val sessionStore: SessionStore) {
    /**
     * Returns null when no session exists, without throwing.
     */
    suspend operator fun invoke(): String? = sessionStore.current()?.userId
}
