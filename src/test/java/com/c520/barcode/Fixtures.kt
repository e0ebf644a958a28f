package com.c520.barcode

import android.app.AppOpsManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Shared by the tests: the app, stored cards, the view tree, and the launcher's side of widgets.

val app: Application get() = RuntimeEnvironment.getApplication()

fun stored(id: Long, name: String, value: String, format: String = "CODE_128",
           kind: String = Card.MEMBER, icon: Boolean = false) =
    Card(id, name, kind, value, format, icon).also { Store.put(app, it) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** "Modify system settings" granted or not, as the settings page would leave it. */
fun allowWriteSettings(allowed: Boolean) =
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/** The shown view whose text, hint or description is [s]. */
fun View.find(s: String): View = all().first {
    it.isShown && (it.contentDescription?.toString() == s ||
        it is TextView && (it.text.toString() == s || it.hint?.toString() == s))
}

fun View.has(s: String) = all().any { it.isShown && it is TextView && it.text.toString() == s }

/** The launcher puts a widget of [cls] on the home screen and asks it to draw. */
fun addWidget(cls: Class<*>, id: Int): Int {
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, cls) }
    shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info)
    provider(cls).onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
    return id
}

fun provider(cls: Class<*>) = cls.getDeclaredConstructor().newInstance() as AppWidgetProvider

fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
