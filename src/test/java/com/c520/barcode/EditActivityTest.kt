package com.c520.barcode

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    private val nameHint = "e.g. the store name"
    private val numberHint = "The number under the barcode on your card"

    private fun open(id: Long = 0L) = Robolectric.buildActivity(EditActivity::class.java, EditActivity.intent(app, id)).setup().get()
    private val Activity.root: View get() = window.decorView
    private fun Activity.type(field: String, s: String) = (root.find(field) as EditText).setText(s)
    private fun Activity.tap(s: String) = root.find(s).performClick()
    private fun Activity.spinner() = root.all().filterIsInstance<Spinner>().single()
    /** The stored cards, less the id that the clock gives a new one. */
    private fun saved() = Store.all(app).map { it.copy(id = 0) }

    @Test fun addMembershipCardGuessesFormat() {
        val a = open()
        a.type(nameHint, "Shop")
        a.type(numberHint, "590 1234 12345 7")
        assertEquals("EAN-13", a.spinner().selectedItem)
        assertTrue(a.root.has("5901234123457")) // preview
        a.tap("Save")
        assertEquals(listOf(Card(0, "Shop", Card.MEMBER, "5901234123457", "EAN_13", false)), saved())
        assertTrue(a.isFinishing)
    }

    @Test fun pickedFormatStaysAndGetsItsCheckDigit() {
        val a = open()
        a.spinner().setSelection(2) // the user picks EAN-8
        idle()
        a.type(nameHint, "Shop")
        a.type(numberHint, "A12")
        assertEquals("EAN-8", a.spinner().selectedItem)
        assertTrue(a.root.has("EAN-8 needs 7 or 8 digits (the last one is a check digit)"))
        a.tap("Save")
        assertTrue(Store.all(app).isEmpty())

        a.type(numberHint, "9638507")
        a.tap("Save")
        assertEquals(listOf(Card(0, "Shop", Card.MEMBER, "96385074", "EAN_8", false)), saved())
    }

    @Test fun carrierIsUpperCaseCode39() {
        val a = open()
        a.tap("Taiwan e-invoice")
        assertEquals("E-invoice carrier", (a.root.find(nameHint) as EditText).text.toString())
        a.type("/ABC1234", "/ab+")
        assertTrue(a.root.has("The mobile barcode has 8 characters: \"/\" first, then 7 digits, capital letters or + - ."))
        a.type("/ABC1234", "/ab+.-12")
        a.tap("Save")
        assertEquals(listOf(Card(0, "E-invoice carrier", Card.CARRIER, "/AB+.-12", "CODE_39", false)), saved())
    }

    @Test fun rotationKeepsTheForm() {
        val form = Robolectric.buildActivity(EditActivity::class.java, EditActivity.intent(app, 0L)).setup()
        val a = form.get()
        a.tap("Taiwan e-invoice")
        a.type("/ABC1234", "/AB+.-12")
        form.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(listOf("E-invoice carrier", "/AB+.-12"), form.get().root.all().filterIsInstance<EditText>().map { it.text.toString() })
    }

    @Test fun emptyNameIsRefused() {
        val a = open()
        a.type(numberHint, "12345")
        a.tap("Save")
        assertTrue(a.root.has("Enter a name"))
        assertFalse(a.isFinishing)
        assertTrue(Store.all(app).isEmpty())
    }

    @Test fun editKeepsIdAndGoneCardCloses() {
        stored(7, "Shop", "12345", "CODE_39")
        val a = open(7)
        assertEquals("Shop", (a.root.find(nameHint) as EditText).text.toString())
        assertEquals("Code 39", a.spinner().selectedItem)
        a.type(nameHint, "Market")
        a.tap("Save")
        assertEquals(listOf(Card(7, "Market", Card.MEMBER, "12345", "CODE_39", false)), Store.all(app))

        assertTrue(open(99).isFinishing)
    }

    @Test fun deleteAfterConfirmClearsCardIconAndWidget() {
        stored(7, "Shop", "12345", icon = true)
        Store.iconFile(app, 7).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        val w = addWidget(SingleWidget::class.java, 3)
        Widgets.setCard(app, w, 7)
        val a = open(7)
        a.tap("Delete")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(Store.all(app).isNotEmpty())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Store.all(app).isEmpty())
        assertFalse(Store.iconFile(app, 7).exists())
        assertEquals(View.VISIBLE, widgetView(w).findViewById<View>(R.id.empty)!!.visibility)
        assertTrue(a.isFinishing)
    }

    /** The photo picker hands [bytes] back as the chosen image. */
    private fun Activity.pick(bytes: ByteArray) {
        tap("Choose image")
        val asked = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.intent.action)
        val uri = Uri.parse("content://media/picker/1")
        shadowOf(contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun chosenImageIsStoredAndListed() {
        val photo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val a = open()
        a.type(nameHint, "Shop")
        a.type(numberHint, "12345")
        a.pick(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        a.tap("Save")
        val k = Store.all(app).single()
        assertTrue(k.icon)
        val png = BitmapFactory.decodeFile(Store.iconFile(app, k.id).path)
        assertEquals(app.px(R.dimen.icon), png.width)
        assertEquals(png.width, png.height)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = main.window.decorView.all().filterIsInstance<ImageView>().single()
        assertEquals(Color.RED, (shown.drawable as BitmapDrawable).bitmap.getPixel(2, 2))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun unreadableImageToastsAndLetterReplacesIcon() {
        stored(7, "Shop", "12345", icon = true)
        Icons.save(app, 7, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val a = open(7)
        a.pick("not an image".toByteArray())
        assertEquals("Can't read this image. Try another one", ShadowToast.getTextOfLatestToast())

        a.tap("Use a letter")
        val letter = (a.root.all().filterIsInstance<ImageView>().first().drawable as BitmapDrawable).bitmap
        val tiles = listOf(R.color.icon_1, R.color.icon_2, R.color.icon_3, R.color.icon_4, R.color.icon_5, R.color.icon_6)
        assertTrue(letter.getPixel(1, 1) in tiles.map { app.getColor(it) })
        a.tap("Save")
        assertFalse(Store.get(app, 7)!!.icon)
        assertFalse(Store.iconFile(app, 7).exists())
    }
}
