package ai.midavel.chat.client.shared.di

import ai.midavel.chat.client.shared.chat.ConversationArchivePolicy
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.SqlDelightConversationStore
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Singleton store for all non-wasmJs targets. It resolves a SqlDriver, a CoroutineScope qualified
 * "app" and an archive policy, and fails on first use if any is unbound.
 */
val databaseModule = module {
    single<ConversationStore> {
        SqlDelightConversationStore(
            driver = get<SqlDriver>(),
            scope = get<CoroutineScope>(named("app")),
            archivePolicy = get<ConversationArchivePolicy>(),
        )
    }
}
