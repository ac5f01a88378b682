package ai.midavel.chat.android.push

import ai.midavel.chat.client.shared.push.PushTokenProvider
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Android-specific Koin bindings for push registration; binds
 * the `AndroidFcmPushTokenProvider` as the supplier of `PushTokenProvider`.
 */
public val androidPushModule: Module = module {
    // One provider per Koin container, and a SanitisingLogger binding must exist there too.
    single<PushTokenProvider> { AndroidFcmPushTokenProvider(logger = get()) }
}
