/*
 * Keeps per-widget state in a private SharedPreferences file and redraws three kinds of
 * home-screen widget from it: a single card, a store grid and an icon. Entry points such as
 * setCard, sun, open, restoreAll and forget write the state first and then redraw: either the
 * widget itself through render, which picks single, grid or icon by provider class, or every
 * widget through refreshAll. The two brightness keys, bright_ and open_, are cleared by restoreAll
 * across all widgets at once, and each renderer calls restoreAll when the card it is showing has
 * disappeared. fill and codeArea build the shared single-card layout, and tap builds the broadcast
 * intents that every clickable view sends.
 */
package com.c520.barcode

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import com.google.zxing.BarcodeFormat

/** 三種桌面小工具共用的狀態與繪製。狀態以 id 為鍵存在自己的 SharedPreferences。 */
object Widgets {
    /**
     * Keys have the form "<field>_<widgetId>", for example "card_7". restoreAll relies on this
     * when it reads the id back from the text after the first underscore.
     */
    private fun state(c: Context) =
        c.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    /**
     * Passing a null align keeps the alignment already stored. When restoreAll runs first, it
     * redraws with the old card, and the render at the end then draws the new one.
     */
    fun setCard(c: Context, id: Int, card: Long, align: Int? = null) {
        val s = state(c)
        // 已在最亮或已點開時，先收回亮度並還原所有小工具。
        if (s.getBoolean("bright_$id", false) || s.contains("open_$id")) restoreAll(c)
        val edit = s.edit().putLong("card_$id", card)
        if (align != null) edit.putInt("align_$id", align)
        edit.apply()
        val am = AppWidgetManager.getInstance(c)
        render(c, am, id)
    }

    /** 圖示在格子裡的靠向：ALIGN_START/ALIGN_CENTER/ALIGN_END（0/1/2），預設置中。 */
    fun align(c: Context, id: Int): Int = state(c).getInt("align_$id", ALIGN_CENTER)

    /** 依小工具的種類重畫第 id 片。 */
    private fun render(c: Context, am: AppWidgetManager, id: Int) {
        // If the widget info is null, or the provider is none of the three classes, nothing is
        // redrawn.
        when (am.getAppWidgetInfo(id)?.provider?.className) {
            SingleWidget::class.java.name -> single(c, am, id)
            GridWidget::class.java.name -> grid(c, am, id)
            IconWidget::class.java.name -> icon(c, am, id)
        }
    }

    /** 依目前狀態重畫所有小工具。 */
    fun refreshAll(c: Context) {
        // If no AppWidgetManager is available, this returns silently and redraws nothing.
        val am = AppWidgetManager.getInstance(c) ?: return
        fun each(cls: Class<*>, draw: (Int) -> Unit) =
            am.getAppWidgetIds(ComponentName(c, cls)).forEach(draw)
        each(GridWidget::class.java) { grid(c, am, it) }
        each(SingleWidget::class.java) { single(c, am, it) }
        each(IconWidget::class.java) { icon(c, am, it) }
    }

    // 圖示小工具：依靠向顯示卡片圖示；點開後改用單卡排版顯示條碼，點一下收回。
    fun icon(c: Context, am: AppWidgetManager, id: Int) {
        val s = state(c)
        // -1 is read when no card has been assigned. Every renderer treats a null result from
        // Store.get as "no card".
        val card = Store.get(c, s.getLong("card_$id", -1L))
        if (s.contains("open_$id")) {
            // restoreAll removes open_ before it re-renders this id, so icon runs again with no
            // open_ key and, with the card gone, draws the empty-icon state.
            if (card == null) { restoreAll(c); return }   // 點開的卡被刪，整批一併收回
            val v = RemoteViews(c.packageName, R.layout.widget_single)
            fill(c, am, id, v, card, sun = false,
                L.t("點一下恢復亮度，收回成圖示", "Tap to restore brightness and go back to the icon"))
            // 點整塊收回
            v.setOnClickPendingIntent(R.id.root, tap(c, TAP_CODE, id))
            am.updateAppWidget(id, v)
            return
        }
        val v = RemoteViews(c.packageName, R.layout.widget_icon)
        // 只顯示對應靠向的圖示格（START/CENTER/END 靠左/置中/靠右）
        val slots = intArrayOf(R.id.icon_start, R.id.icon_center, R.id.icon_end)
        // Out-of-range stored values are clamped. For example, 5 becomes index 2 (the END slot)
        // and -1 becomes index 0 (the START slot).
        val active = slots[align(c, id).coerceIn(slots.indices)]
        slots.forEach {
            // When there is no card, all three slots are hidden and only icon_empty shows.
            v.setViewVisibility(it, if (card != null && it == active) View.VISIBLE else View.GONE)
        }
        v.setViewVisibility(R.id.icon_empty, if (card != null) View.GONE else View.VISIBLE)
        if (card == null) {
            // Using the widget id as the request code keeps each widget's picker PendingIntent
            // separate.
            v.setOnClickPendingIntent(R.id.icon_empty,
                PendingIntent.getActivity(c, id, PickActivity.intent(c, id), IMMUTABLE))
        } else {
            v.setImageViewBitmap(active, Icons.of(c, card))
            // 圖示自身就是觸控目標。
            v.setContentDescription(active,
                L.t("${card.name}，點一下顯示條碼並調到最亮", "${card.name}. Tap to show the barcode at full brightness"))
            // The card id travels as EXTRA_CARD, so the receiver knows which card to open.
            v.setOnClickPendingIntent(active, tap(c, TAP_ICON, id, card = card.id))
        }
        am.updateAppWidget(id, v)
    }

    fun single(c: Context, am: AppWidgetManager, id: Int) {
        val s = state(c)
        val card = Store.get(c, s.getLong("card_$id", -1L))
        val bright = s.getBoolean("bright_$id", false)
        // 卡被刪掉而仍在最亮時，收回亮度。
        if (card == null && bright) { restoreAll(c); return }
        val v = RemoteViews(c.packageName, R.layout.widget_single)
        if (card == null) {
            v.setViewVisibility(R.id.code, View.GONE)
            v.setViewVisibility(R.id.empty, View.VISIBLE)
            v.setContentDescription(R.id.root, null)   // 空狀態：點一下選卡
            v.setOnClickPendingIntent(R.id.root,
                PendingIntent.getActivity(c, id, PickActivity.intent(c, id), IMMUTABLE))
        } else {
            // 已最亮時整塊轉為收回鈕；否則只有太陽鈕可點。
            fill(c, am, id, v, card, sun = true,
                if (bright) L.t("已調到最亮，點條碼恢復亮度", "At full brightness. Tap the barcode to restore")
                else L.t("點右下的太陽調到最亮", "Tap the sun at the lower right for full brightness"))
            v.setImageViewResource(R.id.code_sun,
                if (bright) R.drawable.ic_sun_on else R.drawable.ic_sun)
            v.setContentDescription(R.id.code_sun,
                L.t(if (bright) "恢復亮度" else "調到最亮", if (bright) "Restore brightness" else "Full brightness"))
            v.setOnClickPendingIntent(R.id.code_sun, tap(c, TAP_SUN, id))
            v.setOnClickPendingIntent(R.id.root, if (bright) tap(c, TAP_CODE, id) else null)
        }
        am.updateAppWidget(id, v)
    }

    /** 店家一覽小工具；點開某張卡時改用單卡排版，點一下收回。 */
    fun grid(c: Context, am: AppWidgetManager, id: Int) {
        val s = state(c)
        // A stored id of 0 or below counts as "not opened", so the grid is drawn even though no
        // card matches.
        val openId = s.getLong("open_$id", -1L)
        val card = Store.get(c, openId)
        // 點開的卡被刪：整批收回亮度。
        if (openId > 0L && card == null) { restoreAll(c); return }
        if (card != null) {
            val v = RemoteViews(c.packageName, R.layout.widget_single)
            fill(c, am, id, v, card, sun = false,
                L.t("點一下恢復亮度，回到店家一覽", "Tap to restore brightness and go back to the stores"))
            // 整格是收回鈕。
            v.setOnClickPendingIntent(R.id.root, tap(c, TAP_CODE, id))
            am.updateAppWidget(id, v)
            return
        }
        val v = RemoteViews(c.packageName, R.layout.widget_grid)
        v.setRemoteAdapter(R.id.grid, Intent(c, GridService::class.java))
        v.setEmptyView(R.id.grid, R.id.grid_empty)
        // 範本需可變，讓格子的 fillInIntent 補上所點的卡；空狀態點一下開 App。
        v.setPendingIntentTemplate(R.id.grid, tap(c, TAP_ICON, id, mutable = true))
        v.setOnClickPendingIntent(R.id.grid_empty,
            PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), IMMUTABLE))
        am.updateAppWidget(id, v)
        // Makes the collection ask GridService for fresh items. Without this call, a grid that is
        // already showing keeps its old cells.
        am.notifyAppWidgetViewDataChanged(id, R.id.grid)
    }

    /**
     * Works as a toggle. If the widget is already bright, everything is restored. Otherwise
     * bright_ is set only when the card exists and the boost succeeds, so a refused permission
     * leaves the state unchanged, with only the toast shown.
     */
    fun sun(c: Context, id: Int) {
        val s = state(c)
        if (s.getBoolean("bright_$id", false)) { restoreAll(c); return }
        Store.get(c, s.getLong("card_$id", -1L)) ?: return
        if (!boost(c)) return
        s.edit().putBoolean("bright_$id", true).apply()
        val am = AppWidgetManager.getInstance(c)
        single(c, am, id)
    }

    /** 圖示點擊：拉起單卡並調到最亮。 */
    fun open(c: Context, id: Int, card: Long) {
        // The state is written and redrawn before boost. If the boost fails, open_ stays set and
        // the single-card layout shows without full brightness.
        Store.get(c, card) ?: return
        state(c).edit().putLong("open_$id", card).apply()
        val am = AppWidgetManager.getInstance(c)
        render(c, am, id)
        boost(c)
    }

    /** 收回亮度，清掉所有 bright_/open_ 狀態，並重畫受影響的小工具。 */
    fun restoreAll(c: Context) {
        Bright.restore(c)
        val s = state(c)
        // The matching keys are collected before removal so the loop below knows which widgets to
        // redraw. Because the keys are already gone when render runs, the renderers see neither
        // bright_ nor open_ and do not call back into restoreAll for that reason.
        val keys = s.all.keys.filter { it.startsWith("bright_") || it.startsWith("open_") }
        s.edit().apply { keys.forEach { remove(it) } }.apply()
        val am = AppWidgetManager.getInstance(c)
        // For example, "open_42" yields 42. A widget that had both keys is redrawn twice.
        keys.mapNotNull { it.substringAfter('_').toIntOrNull() }.forEach { render(c, am, it) }
    }

    /** 小工具被移除：把它佔用的狀態一併清掉；若它剛好開著最亮，順手收回。 */
    fun forget(c: Context, ids: IntArray) {
        val s = state(c)
        // Brightness is restored while the keys still exist, and only afterwards are all four keys
        // removed for each deleted id.
        if (ids.any { s.getBoolean("bright_$it", false) || s.contains("open_$it") }) restoreAll(c)
        val edit = s.edit()
        for (id in ids) {
            edit.remove("card_$id"); edit.remove("align_$id")
            edit.remove("bright_$id"); edit.remove("open_$id")
        }
        edit.apply()
    }

    /** 把螢幕調到最亮；失敗時提示需要權限並回 false。 */
    private fun boost(c: Context): Boolean =
        if (Bright.boost(c)) true
        else {
            Toast.makeText(c, R.string.need_permission, Toast.LENGTH_LONG).show()
            false
        }

    /** 把卡填進單卡排版。[sun] 決定是否顯示太陽鈕。 */
    private fun fill(c: Context, am: AppWidgetManager, id: Int, v: RemoteViews, card: Card, sun: Boolean, hint: String) {
        v.setViewVisibility(R.id.code, View.VISIBLE)
        v.setViewVisibility(R.id.empty, View.GONE)
        v.setViewVisibility(R.id.code_sun, if (sun) View.VISIBLE else View.GONE)
        v.setTextViewText(R.id.code_name, card.name)
        v.setTextViewText(R.id.code_value, card.value)
        // size is the pixel width, and qrSize is the height used for two-dimensional codes.
        val (size, qrSize) = codeArea(c, am, id, sun)
        val view = try {
            // A format that formatOf cannot map falls back to CODE_128.
            val matrix = Barcode.encode(card.value, Barcode.formatOf(card.format) ?: BarcodeFormat.CODE_128)
            // A matrix taller than one row goes to code_qr at qrSize height. A one-row matrix goes
            // to code_img with height 1.
            val qr = matrix.height > 1
            val target = if (qr) R.id.code_qr else R.id.code_img
            v.setImageViewBitmap(target, Barcode.bitmap(
                matrix, size, if (qr) qrSize else 1, c.getColor(R.color.barcode_ink), c.getColor(R.color.barcode_paper)))
            target
        } catch (_: IllegalArgumentException) {
            // 無法編碼的內容：不放位圖，兩張圖都隱藏。
            -1
        }
        v.setViewVisibility(R.id.code_img, if (view == R.id.code_img) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.code_qr, if (view == R.id.code_qr) View.VISIBLE else View.GONE)
        // 卡名與號碼做成根區塊的描述，供螢幕閱讀器使用。
        v.setContentDescription(R.id.root,
            L.t("${card.name} 條碼，號碼 ${card.value}。$hint", "${card.name} barcode, number ${card.value}. $hint"))
    }

    /** 依小工具目前尺寸算出條碼圖可用的寬高（像素）；取不到尺寸時用預設 dp。 */
    private fun codeArea(c: Context, am: AppWidgetManager, id: Int, hasSun: Boolean): Pair<Int, Int> {
        val o = am.getAppWidgetOptions(id)
        // Portrait pairs the minimum width with the maximum height, and landscape pairs the
        // maximum width with the minimum height, following the AppWidgetManager option convention.
        val portrait = c.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val w = o.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val h = o.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val density = c.resources.displayMetrics.density
        val res = c.resources
        val pad = res.getDimensionPixelSize(R.dimen.hairline) * 2
        // The caption is estimated as 1.4 times the text size, plus space_xs above and below it.
        val captionH = res.getDimension(R.dimen.text_caption) * 1.4f + res.getDimension(R.dimen.space_xs) * 2
        // When the sun button is shown, the footer must be at least touch_sm tall so the button
        // remains a usable touch target.
        val footH = if (hasSun) maxOf(captionH, res.getDimension(R.dimen.touch_sm)) else captionH
        // For example, when the reported width is 0 at density 2.0, the width is 250 × 2 = 500 px
        // minus the two hairlines.
        val innerW = (if (w > 0) w else DEFAULT_W_DP) * density - pad
        val innerH = (if (h > 0) h else DEFAULT_H_DP) * density - pad - res.getDimension(R.dimen.space_sm) - footH
        // Clamping to at least 1 keeps a very small widget from producing a zero or negative
        // bitmap size.
        return innerW.toInt().coerceAtLeast(1) to innerH.toInt().coerceAtLeast(1)
    }

    /** 送往 TapReceiver 的點擊；[mutable] 供集合格子的 fillInIntent 補上卡 id。 */
    private fun tap(c: Context, action: String, id: Int, mutable: Boolean = false, card: Long? = null): PendingIntent {
        // FLAG_RECEIVER_FOREGROUND runs the broadcast at foreground priority, so the response to a
        // tap is not delayed.
        val intent = Intent(c, TapReceiver::class.java)
            .setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        if (card != null) intent.putExtra(EXTRA_CARD, card)
        val mutability = if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        // The request code is the widget id, and extras are not part of PendingIntent identity. So
        // the same action on the same widget reuses one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its card extra.
        return PendingIntent.getBroadcast(c, id, intent, mutability or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The action is part of the intent's identity, so each of these three gets its own
     * PendingIntent per widget.
     */
    const val TAP_SUN = "com.c520.barcode.TAP_SUN"
    const val TAP_CODE = "com.c520.barcode.TAP_CODE"
    const val TAP_ICON = "com.c520.barcode.TAP_ICON"

    /** collection 格子的 fillInIntent 補上所點格子的卡 id 用的鍵。 */
    const val EXTRA_CARD = "card"

    /**
     * Used for the activity PendingIntents that open the picker and the app.
     */
    private const val IMMUTABLE = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    const val ALIGN_START = 0
    const val ALIGN_CENTER = 1
    const val ALIGN_END = 2

    /**
     * Fallback sizes in dp, used when the widget options report 0 for width or height.
     */
    private const val DEFAULT_W_DP = 250
    private const val DEFAULT_H_DP = 110
}
