package com.c520.barcode

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** 三種小工具共用：更新與改尺寸時用 [draw] 重畫，移除時忘掉它的狀態。 */
abstract class CardWidget(private val draw: (Context, AppWidgetManager, Int) -> Unit) : AppWidgetProvider() {
    override fun onUpdate(c: Context, am: AppWidgetManager, ids: IntArray) {
        ids.forEach { draw(c, am, it) }
    }

    override fun onAppWidgetOptionsChanged(c: Context, am: AppWidgetManager, id: Int, options: Bundle?) {
        // The barcode is sized from the options, so a resize redraws it.
        draw(c, am, id)
    }

    override fun onDeleted(c: Context, ids: IntArray) = Widgets.forget(c, ids)
}

/** 單卡：條碼加太陽鈕。 */
class SingleWidget : CardWidget(Widgets::single)

/** 圖示：點開顯示條碼。 */
class IconWidget : CardWidget(Widgets::icon)

/** 店家一覽：每張卡一格。 */
class GridWidget : CardWidget(Widgets::grid)
