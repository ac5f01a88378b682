package ai.midavel.chat.android

import ai.midavel.chat.android.push.androidPushModule
import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.config.AppEnvironment
import ai.midavel.chat.client.shared.di.appModule
import ai.midavel.chat.client.shared.di.platformModule

import android.app.Application
import android.os.Build

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * Application entry point. Boots the Koin container once per process.
 */
class MidavelChatApp : Application() {
  override fun onCreate() {
    super.onCreate()
    // startKoin throws if Koin is already running, so a container that already exists is kept as
    // it is.
    if (GlobalContext.getOrNull() == null) {
      startKoin {
        androidLogger()
        androidContext(this@MidavelChatApp)
        modules(appModule(buildAppConfig()), platformModule(), androidPushModule)
      }
    }
  }

  /**
   * Only the environment depends on the build type: debug builds get Dev and all others get Prod.
   * The server and socket addresses are the same for both, unless the system properties
   * `midavel.gatewayBaseUrl` / `midavel.realtimeBaseUrl` name others (runs on a host machine point
   * them at a local server). The user agent and device name include the device model.
   */
  private fun buildAppConfig(): AppConfig = AppConfig(
    environment = if (BuildConfig.DEBUG) AppEnvironment.Dev else AppEnvironment.Prod,
    // By default the emulator's alias for the host machine's local server.
    gatewayBaseUrl = System.getProperty("midavel.gatewayBaseUrl") ?: BuildConfig.GATEWAY_BASE_URL,
    realtimeBaseUrl = System.getProperty("midavel.realtimeBaseUrl") ?: BuildConfig.REALTIME_BASE_URL,
    userAgent = "MidavelChat/0.1.0 (Android; ${Build.MODEL})",
    deviceLabel = "${Build.MANUFACTURER} ${Build.MODEL}",
    // A phone that signs in with its own number is the account's primary device.
    isPrimaryDevice = true,
  )
}
