package com.c520.barcode

import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowActivityTest {
    @Test fun tappedCardShowsFullBrightAndClosesOnTap() {
        stored(1, "Shop", "5901234123457", "EAN_13")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.window.decorView.find("Shop, 5901234123457. Tap to show it full screen").performClick()
        val a = Robolectric.buildActivity(ShowActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(1f, a.window.attributes.screenBrightness)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val bar = a.window.decorView.all().filterIsInstance<ImageView>().single()
        assertTrue((bar.drawable as BitmapDrawable).bitmap.width > 95)
        assertTrue(a.window.decorView.has("5901234123457"))

        a.window.decorView.find("Shop barcode, number 5901234123457. Tap to close").performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun goneCardCloses() {
        assertTrue(Robolectric.buildActivity(ShowActivity::class.java, ShowActivity.intent(app, 5)).setup().get().isFinishing)
    }
}
