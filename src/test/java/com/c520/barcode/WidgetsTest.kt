package com.c520.barcode

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val am get() = AppWidgetManager.getInstance(app)
    private val shop = "Shop, 5901234123457"

    private fun setting(key: String) = Settings.System.getInt(app.contentResolver, key, -1)
    private fun level() = setting(Settings.System.SCREEN_BRIGHTNESS)
    private fun mode() = setting(Settings.System.SCREEN_BRIGHTNESS_MODE)
    private fun View.at(id: Int): View = findViewById(id)!!
    private fun tap(widget: Int, view: Int) { widgetView(widget).at(view).performClick(); idle() }
    private fun sunRes(widget: Int) = shadowOf((widgetView(widget).at(R.id.code_sun) as ImageView).drawable).createdFromResId

    @Before fun setUp() {
        stored(1, "Shop", "5901234123457", "EAN_13")
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
    }

    /** The launcher starts the configure activity with the widget's id; the user taps a card. */
    private fun configure(id: Int, position: String? = null) {
        val a = Robolectric.buildActivity(PickActivity::class.java, PickActivity.intent(app, id)).setup().get()
        position?.let { a.window.decorView.find(it).performClick() }
        a.window.decorView.find("$shop. Tap to put it on the widget").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(id, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test fun singleWidgetSunBrightensAndBarcodeRestores() {
        val id = addWidget(SingleWidget::class.java, 4)
        tap(id, R.id.root) // empty widget: pick a card
        assertEquals(PickActivity.intent(app, id).component, shadowOf(app).nextStartedActivity.component)
        configure(id)
        assertEquals("Shop", (widgetView(id).at(R.id.code_name) as TextView).text)
        assertEquals(View.VISIBLE, widgetView(id).at(R.id.code_img).visibility)

        tap(id, R.id.code_sun)
        assertEquals(255, level())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, mode())
        assertEquals(R.drawable.ic_sun_on, sunRes(id))

        tap(id, R.id.root)
        assertEquals(100, level())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, mode())
        assertEquals(R.drawable.ic_sun, sunRes(id))
    }

    @Test fun sunWithoutPermissionOnlyToasts() {
        allowWriteSettings(false)
        val id = addWidget(SingleWidget::class.java, 4)
        Widgets.setCard(app, id, 1)
        tap(id, R.id.code_sun)
        assertEquals(app.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(100, level())
        assertEquals(R.drawable.ic_sun, sunRes(id))
    }

    @Test fun resizeRedrawsAndRemovalForgets() {
        val id = addWidget(SingleWidget::class.java, 4)
        Widgets.setCard(app, id, 1)
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100)
        }
        am.updateAppWidgetOptions(id, options)
        provider(SingleWidget::class.java).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        val bar = (widgetView(id).at(R.id.code_img) as ImageView).drawable as BitmapDrawable
        assertEquals((180 * app.resources.displayMetrics.density).toInt() - 2 * app.px(R.dimen.hairline), bar.bitmap.width)

        tap(id, R.id.code_sun)
        provider(SingleWidget::class.java).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle()
        assertEquals(100, level())
        assertTrue(app.getSharedPreferences("widgets", 0).all.keys.none { it.endsWith("_$id") })
    }

    @Test fun iconWidgetOpensBarcodeAndFoldsBack() {
        val id = addWidget(IconWidget::class.java, 6)
        configure(id, "Right")
        val icons = listOf(R.id.icon_start, R.id.icon_center, R.id.icon_end)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), icons.map { widgetView(id).at(it).visibility })

        tap(id, R.id.icon_end)
        assertEquals(View.VISIBLE, widgetView(id).at(R.id.code).visibility)
        assertEquals(255, level())

        tap(id, R.id.root)
        assertEquals(View.VISIBLE, widgetView(id).at(R.id.icon_end).visibility)
        assertEquals(100, level())
    }

    @Test fun rotationKeepsTheIconPosition() {
        val id = addWidget(IconWidget::class.java, 6)
        val pick = Robolectric.buildActivity(PickActivity::class.java, PickActivity.intent(app, id)).setup()
        pick.get().window.decorView.find("Left").performClick()
        pick.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals("Left", pick.get().window.decorView.all().filterIsInstance<RadioButton>().single { it.isChecked }.text)
    }

    @Test fun gridListsCardsAndOpensTappedOne() {
        stored(2, "Books", "A1234567")
        val id = addWidget(GridWidget::class.java, 8)
        val factory = Robolectric.buildService(GridService::class.java).create().get().onGetViewFactory(Intent())
        factory.onCreate()
        assertEquals(2, factory.count)
        // The widget host's adapter: each cell is marked as a collection item and laid out in the grid.
        val grid = widgetView(id).at(R.id.grid) as GridView
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, old: View?, parent: ViewGroup): View = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
        }
        val size = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY)
        grid.measure(size, size)
        grid.layout(0, 0, 600, 600)
        val cell = grid.getChildAt(1)
        assertEquals("Books", (cell.at(R.id.item_name) as TextView).text)

        grid.performItemClick(cell, 1, 2L)
        idle()
        assertEquals("Books", (widgetView(id).at(R.id.code_name) as TextView).text)
        assertEquals(255, level())

        tap(id, R.id.root)
        assertEquals(100, level())
        widgetView(id).at(R.id.grid)
    }

    @Test fun emptyGridOpensApp() {
        Store.delete(app, 1)
        val id = addWidget(GridWidget::class.java, 8)
        tap(id, R.id.grid_empty)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun deletedOpenCardRestoresBrightness() {
        val id = addWidget(IconWidget::class.java, 6)
        Widgets.setCard(app, id, 1)
        tap(id, R.id.icon_center)
        assertEquals(255, level())
        Store.delete(app, 1)
        Widgets.refreshAll(app)
        assertEquals(100, level())
        assertEquals(View.VISIBLE, widgetView(id).at(R.id.icon_empty).visibility)
    }

    @Test fun pickServesOnlySingleAndIconWidgets() {
        val grid = addWidget(GridWidget::class.java, 8)
        val refused = Robolectric.buildActivity(PickActivity::class.java, PickActivity.intent(app, grid)).setup().get()
        assertTrue(refused.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)

        Store.delete(app, 1)
        val a = Robolectric.buildActivity(PickActivity::class.java, PickActivity.intent(app, addWidget(SingleWidget::class.java, 4))).setup().get()
        a.window.decorView.find("Add barcode").performClick()
        assertEquals(EditActivity.intent(app, 0).component, shadowOf(a).nextStartedActivity.component)
    }
}
