package com.c520.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import java.io.IOException

/** 卡片圖示：使用者選的圖存成 PNG，沒有就用名字的第一個字做文字圖示。 */
object Icons {
    private val TILES = intArrayOf(R.color.icon_1, R.color.icon_2, R.color.icon_3,
        R.color.icon_4, R.color.icon_5, R.color.icon_6)

    /** 存好的圖；沒有或讀不到就用文字圖示。 */
    fun of(c: Context, card: Card): Bitmap =
        (if (card.icon) BitmapFactory.decodeFile(Store.iconFile(c, card.id).path) else null)
            ?: letter(c, card.name)

    /** 名字第一個字放在色塊上；同一個名字總是同一個顏色。 */
    fun letter(c: Context, name: String): Bitmap {
        val size = c.px(R.dimen.icon)
        val t = name.trim()
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        b.eraseColor(c.getColor(TILES[Math.floorMod(t.hashCode(), TILES.size)]))
        if (t.isNotEmpty()) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = c.getColor(R.color.on_accent)
                textSize = size * 0.5f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }
            val first = t.substring(0, t.offsetByCodePoints(0, 1)).uppercase()
            Canvas(b).drawText(first, size / 2f, size / 2f - (p.ascent() + p.descent()) / 2, p)
        }
        return b
    }

    /** 存成 Store.iconFile 的 PNG；寫不進去回 false。 */
    fun save(c: Context, id: Long, bitmap: Bitmap): Boolean = try {
        val f = Store.iconFile(c, id)
        f.parentFile?.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: IOException) {
        false
    }

    /** 讀選到的圖，裁成置中的正方形、縮成圖示大小；讀不到回 null。 */
    fun fromUri(c: Context, uri: Uri): Bitmap? {
        val src = try {
            c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        } ?: return null
        val side = minOf(src.width, src.height)
        val square = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val size = c.px(R.dimen.icon)
        return Bitmap.createScaledBitmap(square, size, size, true)
    }
}
