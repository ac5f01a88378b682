package ai.midavel.chat.client.shared.di

import ai.midavel.chat.client.shared.chat.ConversationArchivePolicy
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.SqlDelightConversationStore
import ai.midavel.chat.sdk.session.SessionStore
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Singleton store for all non-wasmJs targets. It resolves a SqlDriver, a CoroutineScope qualified
 * "app", an archive policy and the session store, and fails on first use if any is unbound.
 */
val databaseModule = module {
    single<ConversationStore> {
        val sessionStore = get<SessionStore>()
        SqlDelightConversationStore(
            driver = get<SqlDriver>(),
            scope = get<CoroutineScope>(named("app")),
            archivePolicy = get<ConversationArchivePolicy>(),
            selfUserId = { sessionStore.current()?.userId },
        )
    }
}
