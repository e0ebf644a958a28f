package com.c520.barcode

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 小工具上的點擊（見 Widgets.tap）轉給 Widgets。 */
class TapReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            Widgets.TAP_SUN -> Widgets.sun(c, id)
            Widgets.TAP_CODE -> Widgets.restoreAll(c)
            Widgets.TAP_ICON -> Widgets.open(c, id, intent.getLongExtra(Widgets.EXTRA_CARD, -1L))
        }
    }
}
