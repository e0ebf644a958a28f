package com.c520.barcode

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreAndBrightTest {
    private fun raw(json: String) = app.getSharedPreferences("cards", 0).edit().putString("cards", json).commit()

    @Test fun storeDropsBadEntriesAndRecoversFromBadJson() {
        raw("""[1, {"id":0,"value":"1","format":"EAN_13"}, {"id":2,"format":"EAN_13"}, {"id":3,"value":"1"},
            {"id":4,"name":"Shop","value":"123","format":"CODE_128"}]""")
        assertEquals(listOf(Card(4, "Shop", Card.MEMBER, "123", "CODE_128", false)), Store.all(app))
        assertNull(Store.get(app, 0))

        raw("{broken")
        assertEquals(emptyList<Card>(), Store.all(app))
        stored(5, "Books", "A1")
        assertEquals(listOf(5L), Store.all(app).map { it.id })
    }

    @Test fun putReplacesInPlace() {
        stored(1, "A", "1"); stored(2, "B", "2"); stored(1, "C", "3")
        assertEquals(listOf("C", "B"), Store.all(app).map { it.name })
    }

    private val cr get() = app.contentResolver
    private fun level() = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1)
    private fun mode() = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1)

    @Test fun brightKeepsTheFirstOriginalsAndRestoresOnce() {
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 40)
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Bright.boost(app)
        Bright.boost(app)
        assertEquals(255, level())
        Bright.restore(app)
        assertEquals(40, level())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, mode())

        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 90)
        Bright.restore(app) // nothing recorded: untouched
        assertEquals(90, level())
    }

    @Test fun brightRestoresOnlyTheModeWhenTheLevelWasUnknown() {
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Bright.boost(app)
        Bright.restore(app)
        assertEquals(255, level())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, mode())
    }
}
