/*
 * Raises system screen brightness to the device maximum and puts it back later. boost snapshots
 * the original mode and level into private "bright" preferences once, and the BOOSTED flag stops a
 * second boost from saving the maxed value as the original. restore writes the snapshot back and
 * clears the flag. Writing needs the modify-system-settings grant checked by canWrite;
 * openSettings sends the user to grant it.
 */
package com.c520.barcode

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

/**
 * 把螢幕調到系統最亮，之後再還回原狀。
 *
 * 調的是系統亮度（`screen_brightness_mode=manual` + `screen_brightness=上限`）。
 * 需「修改系統設定」權限，預設沒有。
 */
object Bright {
    private const val MODE = "mode"
    private const val LEVEL = "level"
    private const val BOOSTED = "boosted"

    /**
     * Kept in SharedPreferences rather than memory, so the snapshot outlives the process.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("bright", Context.MODE_PRIVATE)

    fun allowed(c: Context): Boolean = Settings.System.canWrite(c)

    /**
     * 換成手動、亮度拉到上限。還沒調過的話，先記下原本的模式和亮度供 [restore] 還原。
     *
     * 回傳是否真的調了。
     */
    fun boost(c: Context): Boolean {
        if (!allowed(c)) return false
        val cr = c.contentResolver
        return try {
            val p = prefs(c)
            // Only the first boost saves originals. The defaults are manual mode, and -1 to mark
            // an unreadable level.
            if (!p.getBoolean(BOOSTED, false)) {
                p.edit()
                    .putInt(MODE, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL))
                    .putInt(LEVEL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1))
                    .putBoolean(BOOSTED, true)
                    .apply()
            }
            // Manual mode is set first, because under automatic mode the level written next would
            // not hold.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, maxLevel())
            true
        } catch (e: SecurityException) {
            // 寫入時被拒。
            false
        }
    }

    /**
     * 還原 [boost] 記下的值。沒記過就不碰。
     *
     * 不論這次寫不寫得進去，旗標都清掉。
     */
    fun restore(c: Context) {
        val p = prefs(c)
        // With nothing saved, restore writes nothing.
        if (!p.getBoolean(BOOSTED, false)) return
        if (allowed(c)) try {
            val cr = c.contentResolver
            val level = p.getInt(LEVEL, -1)
            // 沒記到原值就只還模式不還亮度。
            if (level >= 0) Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, level)
            // The level is written before the mode, so a restored automatic mode comes last.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                p.getInt(MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL))
        } catch (e: SecurityException) {
            // 寫不進去就算了。
        }
        // Cleared even when permission is gone, so the next boost takes a fresh snapshot.
        p.edit().putBoolean(BOOSTED, false).apply()
    }

    /**
     * 這支裝置的系統亮度上限：取系統資源 config_screenBrightnessSettingMaximum
     * 和 255 之中較大的。
     */
    private fun maxLevel(): Int {
        val sys = Resources.getSystem()
        // getIdentifier returns 0 when the resource is absent, which leaves 255. A device
        // reporting 4095 gets 4095.
        val id = sys.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android")
        val offered = if (id != 0) sys.getInteger(id) else 0
        return maxOf(255, offered)
    }

    /** 跳到「允許修改系統設定」那頁；打不開就 Toast 告訴使用者路徑。 */
    fun openSettings(a: Activity) {
        try {
            // The package URI opens this app's own entry on that page.
            a.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:${a.packageName}")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(a, L.t(
                "找不到設定頁，請到 設定 > 應用程式 > 碼上亮 > 修改系統設定",
                "Can't open the settings page. Go to Settings > Apps > CodeGlow > Modify system settings"
            ), Toast.LENGTH_LONG).show()
        }
    }
}
