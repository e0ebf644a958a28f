package com.c520.barcode

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** 店家一覽小工具的格子：每張卡一格，圖示加名字。 */
class GridService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext)

    private class Factory(private val c: Context) : RemoteViewsFactory {
        private var cards = emptyList<Card>()

        override fun onCreate() = onDataSetChanged()

        // Widgets.grid notifies on every draw, so added, edited and deleted cards show.
        override fun onDataSetChanged() {
            cards = Store.all(c)
        }

        override fun onDestroy() {}

        override fun getCount() = cards.size

        override fun getViewAt(position: Int) = RemoteViews(c.packageName, R.layout.widget_grid_item).apply {
            val k = cards[position]
            setImageViewBitmap(R.id.item_icon, Icons.of(c, k))
            setTextViewText(R.id.item_name, k.name)
            // Completes the mutable template that Widgets.grid sets with the card tapped.
            setOnClickFillInIntent(R.id.item, Intent().putExtra(Widgets.EXTRA_CARD, k.id))
        }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount() = 1

        override fun getItemId(position: Int) = cards[position].id

        override fun hasStableIds() = true
    }
}
