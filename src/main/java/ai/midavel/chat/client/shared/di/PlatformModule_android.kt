package ai.midavel.chat.client.shared.di

import ai.midavel.chat.client.shared.chat.ConversationArchivePolicy
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.SqlDelightConversationStore
import ai.midavel.chat.client.shared.chat.db.DatabaseDriverFactory
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.client.shared.platform.UrlOpenerFactory
import ai.midavel.chat.client.shared.push.AndroidPushTokenProvider
import ai.midavel.chat.client.shared.push.PushTokenProvider
import ai.midavel.chat.sdk.crypto.GroupStateStore
import ai.midavel.chat.sdk.crypto.InMemoryGroupStateStore
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

actual fun platformModule() = module {
    // androidContext() needs an Android context registered when Koin starts; otherwise these
    // definitions fail when first resolved.
    single { DatabaseDriverFactory(androidContext()) }
    // The factory runs once, so every SqlDriver consumer shares this one driver instance.
    single<SqlDriver> { get<DatabaseDriverFactory>().create() }
    single<PushTokenProvider> { AndroidPushTokenProvider(androidContext()) }
    single<GroupStateStore> { InMemoryGroupStateStore() }
    single { UrlOpenerFactory(androidContext()) }
    single<UrlOpener> { get<UrlOpenerFactory>().create() }
    // Also needs a CoroutineScope qualified "app" bound elsewhere.
    single<ConversationStore> {
        SqlDelightConversationStore(
            driver = get<SqlDriver>(),
            appScope = get<CoroutineScope>(named("app")),
            archivePolicy = get<ConversationArchivePolicy>(),
        )
    }
}
