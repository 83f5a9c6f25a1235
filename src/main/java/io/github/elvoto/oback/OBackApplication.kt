package io.github.elvoto.oback

import android.app.Application
import io.github.elvoto.oback.core.ObRemoteSettings

/**
 * Registers the remote settings and publishes the current snapshot once the
 * application context exists.
 */
class OBackApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Both calls run after super.onCreate, so the application context is ready.
        ObRemoteSettings.register(this)
        ObRemoteSettings.publishCurrent(this)
    }
}
