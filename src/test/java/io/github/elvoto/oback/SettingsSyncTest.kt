/*
 * Covers how settings travel from the app to SystemUI. The app saves to its own preferences,
 * copies them to the RemotePreferences group "oback_settings" while an XposedService is bound, and
 * broadcasts each save to com.android.systemui. A content provider serves the stored values as
 * integer rows. In SystemUI, ObSettingsClient loads them, follows later changes, and keeps a
 * single broadcast receiver while it retries a failing start.
 */
package io.github.elvoto.oback

import android.content.ContentResolver
import android.content.ContextWrapper
import android.net.Uri
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import io.github.elvoto.oback.core.ObApp
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObSettingsClient
import io.github.elvoto.oback.ui.ObSettingsState
import io.github.libxposed.api.RemotePreferences
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {
    private val app = ApplicationProvider.getApplicationContext<OBackApplication>()
    private val prefs = ObConfig.prefs(app)
    /**
     * A getter, so each use asks RemotePreferences for the group again instead of keeping an old
     * handle.
     */
    private val remote get() = RemotePreferences.of("oback_settings")

    @Test
    fun appPublishesToTheBoundServiceAndBroadcastsEverySave() {
        SystemUiHost.reset()
        prefs.edit { putInt("mback_action_tap", 3); putBoolean("mback_vibrate", false) }
        // The broadcast count before onCreate is the baseline, since earlier activity may already
        // have sent some.
        val sent = shadowOf(app).broadcastIntents.size
        app.onCreate()
        // With no service bound, onCreate copies nothing to the remote group but sends one
        // broadcast.
        assertTrue(remote.all.isEmpty())
        assertEquals(sent + 1, shadowOf(app).broadcastIntents.size)

        val service = XposedService()
        // Binding copies the values already saved, so the tap action and the vibrate flag show up
        // at once.
        XposedServiceHelper.bind(service)
        assertEquals(3, remote.getInt("mback_action_tap", -1))
        assertEquals(false, remote.getBoolean("mback_vibrate", true))

        ObSettingsState(app).updateActionDoubleTap(3)
        assertEquals(3, remote.getInt("mback_action_double_tap", -1))
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals("com.android.systemui", broadcast.`package`)
        // The broadcast's extra bundle carries the changed key with its new value.
        assertEquals(3, broadcast.getBundleExtra("example.oback.extra.KEYS")!!.getInt("mback_action_double_tap"))

        // After the service dies, saves stay local and the remote group keeps the old 3.
        XposedServiceHelper.died(service)
        ObSettingsState(app).updateActionDoubleTap(1)
        assertEquals(3, remote.getInt("mback_action_double_tap", -1))
    }

    @Test
    fun providerServesStoredSettingsAsIntRows() {
        // Worked conversion: the boolean true is served as 1 and the string "12" as the int 12.
        prefs.edit { clear(); putBoolean("mback_enabled", true); putString("mback_band_padding_dp", "12") }
        fun rows(path: String) = app.contentResolver.query(Uri.parse("content://${ObConfig.AUTHORITY}/$path"), null, null, null, null)!!
            .use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) } }
        assertEquals(mapOf("mback_enabled" to 1, "mback_band_padding_dp" to 12), rows("__all__"))
        assertEquals(mapOf("mback_band_padding_dp" to 12), rows("mback_band_padding_dp"))
        // An unknown key yields no rows rather than a default.
        assertEquals(emptyMap<String, Int>(), rows("unknown"))
    }

    @Test
    fun systemUiClientLoadsAndFollowsTheAppsSettings() {
        SystemUiHost.loadModule()
        prefs.edit { clear(); putInt("mback_action_tap", 3) }
        var changes = 0
        ObSettingsClient.addChangeListener { changes++ }
        ObSettingsClient.start()
        SystemUiHost.settle()
        assertEquals(3, ObSettingsClient.int("mback_action_tap", 1))
        // The first load counts as one change.
        assertEquals(1, changes)

        ObSettingsState(app).updateLogEnabled(true)
        SystemUiHost.settle()
        assertTrue(ObSettingsClient.bool("mback_log", false))
        assertTrue(ObLog.verbose)
        assertEquals(2, changes)

        prefs.edit { clear() }
        // With the preferences cleared, a change notice leaves the client's value at 3 and fires
        // no listener, so the count stays 2.
        ObConfig.notifyChanged(app)
        SystemUiHost.settle()
        assertEquals(3, ObSettingsClient.int("mback_action_tap", 1))
        assertEquals(2, changes)

        // Edits made straight to the remote group reach the client without a notice and also turn
        // ObLog.verbose off.
        remote.edit().putInt("mback_action_tap", 2).putBoolean("mback_log", false).apply()
        assertEquals(2, ObSettingsClient.int("mback_action_tap", 1))
        assertEquals(false, ObLog.verbose)
    }

    @Test
    fun clientRetryingTheObserverKeepsOneBroadcastReceiver() {
        SystemUiHost.loadModule()
        // SystemUI's resolver can't be had yet, so bootstrap retries the observer every 5 s.
        ReflectionHelpers.setField(ObApp, "cached", object : ContextWrapper(app) {
            override fun getContentResolver(): ContentResolver = throw IllegalStateException("not ready")
        })
        ObSettingsClient.start()
        // The settings thread is found by its name among the live loopers.
        val looper = ShadowLooper.getAllLoopers().single { it.thread.name == "OBack-Settings" && it.thread.isAlive }
        // 11 seconds cover the retries at 5 and 10 seconds, and still only one receiver for the
        // config-changed action is registered.
        shadowOf(looper).idleFor(Duration.ofSeconds(11))
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("example.oback.action.CONFIG_CHANGED") })
    }
}
