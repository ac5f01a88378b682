/*
 * Registers Android singletons with Koin: SharedPreferences-backed secure storage, a SQLDelight
 * driver, in-memory group state and a URL opener. Every binding that calls androidContext() needs
 * the Android context registered with Koin before it is first resolved.
 */
package ai.midavel.chat.client.shared.di

import ai.midavel.chat.client.shared.chat.db.DatabaseDriverFactory
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.client.shared.platform.UrlOpenerFactory
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.storage.SharedPreferencesSecureStore
import ai.midavel.chat.sdk.crypto.GroupStateStore
import ai.midavel.chat.sdk.crypto.InMemoryGroupStateStore
import app.cash.sqldelight.db.SqlDriver
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

fun platformModule(): Module = module {
    single<SecureStore> { SharedPreferencesSecureStore(androidContext()) }
    single { DatabaseDriverFactory(androidContext()) }
    // Koin singles are lazy, so the factory's create() runs once, on first request; this driver
    // can satisfy databaseModule's SqlDriver lookup.
    single<SqlDriver> { get<DatabaseDriverFactory>().create() }
    single<GroupStateStore> { InMemoryGroupStateStore() }
    single { UrlOpenerFactory(androidContext()) }
    // The opener is built the same way, through its singleton factory, which resolves first.
    single<UrlOpener> { get<UrlOpenerFactory>().create() }
}
