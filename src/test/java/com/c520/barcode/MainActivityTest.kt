package com.c520.barcode

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Started as the launcher starts it: from the manifest's MAIN/LAUNCHER entry. */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun MainActivity.next() = shadowOf(this).nextStartedActivity

    @Test fun launcherOpensListOfCards() {
        stored(1, "Shop", "5901234123457", "EAN_13")
        stored(2, "E-invoice carrier", "/ABC1234", "CODE_39", Card.CARRIER)
        val a = launch().get()
        val root = a.window.decorView
        assertTrue(root.has("Membership card · EAN-13"))
        assertTrue(root.has("Taiwan e-invoice · Code 39"))
        assertTrue(root.has("/ABC1234"))

        root.find("Shop, 5901234123457. Tap to show it full screen").performClick()
        assertEquals(ShowActivity.intent(app, 1).component, a.next().component)
        root.all().filter { it is Button && it.text == "Edit" }[1].performClick()
        a.next().let { assertEquals(EditActivity::class.java.name, it.component!!.className); assertEquals(2L, it.getLongExtra("id", 0)) }
        root.find("Add barcode").performClick()
        assertEquals(0L, a.next().getLongExtra("id", -1))
    }

    @Test fun emptyListAndPermissionNotice() {
        allowWriteSettings(false)
        val ctl = launch()
        val root = ctl.get().window.decorView
        assertTrue(root.has("No barcodes yet. Add one first."))
        root.find("Allow").performClick()
        val settings = ctl.get().next()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:com.c520.barcode", settings.dataString)

        allowWriteSettings(true)
        ctl.pause().resume()
        assertFalse(root.has("Allow"))
    }

    @Test fun feedbackMailCarriesAppAndVersion() {
        val a = launch().get()
        a.window.decorView.find("Send feedback").performClick()
        val mail = a.next()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val uri = Uri.decode(mail.dataString)
        assertTrue(uri, uri.startsWith("mailto:feedback@apps.example?subject=CodeGlow feedback (1.0)&body="))
        assertTrue(uri, uri.contains("CodeGlow 1.0\nDevice: "))

        shadowOf(app).checkActivities(true) // no mail app
        a.window.decorView.find("Send feedback").performClick()
        assertEquals("No email app found. Please write to feedback@apps.example.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun authorsPageOpensInBrowser() {
        val a = launch().get()
        a.window.decorView.find("More apps").performClick()
        val page = a.next()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://apps.example/en/", page.dataString)
    }

    @Config(qualifiers = "zh")
    @Test fun chineseUnderZhLocale() {
        val root = launch().get().window.decorView
        assertTrue(root.has("碼上亮")) // string resource
        assertTrue(root.has("新增條碼")) // L.t
    }
}
