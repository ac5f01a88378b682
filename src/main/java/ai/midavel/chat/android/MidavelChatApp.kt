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
   * The server and socket addresses are the same for both. The user agent and device name include
   * the device model.
   */
  private fun buildAppConfig(): AppConfig = AppConfig(
    environment = if (BuildConfig.DEBUG) AppEnvironment.Dev else AppEnvironment.Prod,
    // The emulator's alias for the host machine's local server.
    serverBaseUrl = "http://10.0.2.2:8080",
    webSocketUrl = "ws://10.0.2.2:8080",
    userAgent = "MidavelChat/0.1.0 (Android; ${Build.MODEL})",
    clientDeviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
    diagnosticsEnabled = true,
  )
}
