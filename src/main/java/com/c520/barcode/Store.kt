package com.c520.barcode

import android.content.Context
import android.content.SharedPreferences

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 以 SharedPreferences 中的 JSON 存放卡片清單。
object Store {
    private const val KEY = "cards"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("cards", Context.MODE_PRIVATE)

    fun all(c: Context): List<Card> {
        val arr = try {
            // A missing key reads as an empty list. Unparsable JSON also yields an empty list, and
            // the next put then overwrites the key with only the new card.
            JSONArray(prefs(c).getString(KEY, null) ?: "[]")
        } catch (_: JSONException) { JSONArray() }
        // Non-object entries and ids ≤ 0 (optLong gives 0 when absent) are dropped too.
        return (0 until arr.length()).mapNotNull { i ->
            // 缺 id、值或格式的項目略過
            arr.optJSONObject(i)?.let { o ->
                Card(
                    o.optLong("id"),
                    o.optString("name"),
                    o.optString("kind", Card.MEMBER),
                    o.optString("value"),
                    o.optString("format"),
                    o.optBoolean("icon"),
                ).takeIf { it.id > 0 && it.value.isNotEmpty() && it.format.isNotEmpty() }
            }
        }
    }

    /**
     * Stored cards always have id > 0, so lower ids skip the read.
     */
    fun get(c: Context, id: Long): Card? = if (id <= 0) null else all(c).firstOrNull { it.id == id }

    fun put(c: Context, card: Card) {
        val cur = all(c).toMutableList()
        val i = cur.indexOfFirst { it.id == card.id }
        // An existing id is replaced in place, keeping list order. New ids go to the end.
        if (i >= 0) cur[i] = card else cur += card
        write(c, cur)
    }

    fun delete(c: Context, id: Long) {
        write(c, all(c).filter { it.id != id })
        // Also removes the card's icon file. A missing file is ignored.
        iconFile(c, id).delete()
    }

    fun iconFile(c: Context, id: Long) = File(File(c.filesDir, "icons"), "$id.png")

    private fun write(c: Context, list: List<Card>) {
        val arr = JSONArray()
        list.forEach { k ->
            arr.put(JSONObject()
                .put("id", k.id).put("name", k.name).put("kind", k.kind)
                .put("value", k.value).put("format", k.format).put("icon", k.icon))
        }
        // apply() writes to disk in the background, but a following all() already sees the new
        // list.
        prefs(c).edit().putString(KEY, arr.toString()).apply()
    }
}
