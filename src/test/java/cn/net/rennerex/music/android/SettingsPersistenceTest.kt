/*
 * Writes several settings through SettingsManager, calls init again on the same context, and
 * checks that each value reads back. This shows the values are stored in SharedPreferences and not
 * only held in memory.
 */
package cn.net.rennerex.music.android

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 设置写入 SharedPreferences 后，重新 init 仍能读回 */
@RunWith(RobolectricTestRunner::class)
class SettingsPersistenceTest {

    @Test
    fun settingsSurviveReinit() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        SettingsManager.init(context)
        SettingsManager.setShowNotificationProgress(false)
        SettingsManager.setPlayerDiskStyle(SettingsManager.PlayerDiskStyle.RECORD_PLAYER)
        SettingsManager.setBottomNavStyle(SettingsManager.BottomNavStyle.FLOATING_GLASS)
        SettingsManager.setIgnoredVersion(42)

        // The second init reloads state from storage, so all four setters must already have
        // written their values through.
        SettingsManager.init(context)
        assertFalse(SettingsManager.isShowNotificationProgress())
        assertEquals(SettingsManager.PlayerDiskStyle.RECORD_PLAYER, SettingsManager.getPlayerDiskStyle())
        assertEquals(SettingsManager.BottomNavStyle.FLOATING_GLASS, SettingsManager.getBottomNavStyle())
        assertEquals(42, SettingsManager.getIgnoredVersion())
        // Clearing the ignored version makes the getter report 0, the same as if no version had
        // ever been ignored.
        SettingsManager.clearIgnoredVersion()
        assertEquals(0, SettingsManager.getIgnoredVersion())
    }
}
