/*
 * Turns user input into a rendered barcode. normalize cleans the text and appends a missing GS1
 * check digit, and guess can pick a format. encode validates and calls ZXing's MultiFormatWriter,
 * and bitmap paints the resulting matrix. Failures surface as IllegalArgumentException whose
 * message is the user-facing rule text for the format. CHOICES is the one table behind format
 * lookup and display labels.
 */
package com.c520.barcode

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

/** 各條碼類型要怎麼校驗數字、算檢查碼。 */
object Barcode {
    /** Code 39 能編的字元。 */
    private const val CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%"

    /** 下拉選單裡的選項。 */
    val CHOICES = listOf(
        BarcodeFormat.CODE_128 to "Code 128",
        BarcodeFormat.EAN_13 to "EAN-13",
        BarcodeFormat.EAN_8 to "EAN-8",
        BarcodeFormat.UPC_A to "UPC-A",
        BarcodeFormat.CODE_39 to "Code 39",
        BarcodeFormat.ITF to "ITF",
        BarcodeFormat.CODABAR to "Codabar",
        BarcodeFormat.QR_CODE to "QR Code",
    )

    /**
     * Matches the enum name such as "EAN_13", not the display label. It returns null for any name
     * outside CHOICES, even other ZXing formats.
     */
    fun formatOf(name: String): BarcodeFormat? =
        CHOICES.firstOrNull { it.first.name == name }?.first

    /** 卡片上顯示的標籤。不認得的值原樣顯示。 */
    fun label(format: String): String =
        CHOICES.firstOrNull { it.first.name == format }?.second ?: format

    /** 手機條碼的號碼格式：開頭 `/` 接 7 碼 `0-9A-Z+.-`。 */
    private val CARRIER = Regex("^/[0-9A-Z+.\\-]{7}$")

    /**
     * Needs exactly 8 characters, for example "/ABC+123". Lowercase input only matches after
     * normalize uppercases it with carrier set.
     */
    fun isCarrier(v: String): Boolean = CARRIER.matches(v)

    /**
     * 把使用者打的那串整理成能拿去編碼的值。
     *
     * QR Code 吃整段字串，只削掉頭尾空白。
     *
     * 其他一律濾掉所有空白——包括中間的。條碼上的數字中間有空格那是數來清楚的
     * 寫法，不是號碼的一部分。
     *
     * 手機條碼一律轉大寫。
     */
    fun normalize(raw: String, format: BarcodeFormat, carrier: Boolean = false): String {
        val t = if (format == BarcodeFormat.QR_CODE) {
            raw.trim()
        } else {
            // Removes inner spaces too, so "4006 3813 3393" becomes twelve digits.
            raw.filterNot { it.isWhitespace() }
        }
        val value = if (carrier) t.uppercase() else t
        // 輸入的是號碼本體，末尾還沒檢查碼——替使用者補上。
        val fullLength = when (format) {
            BarcodeFormat.EAN_13 -> 13
            BarcodeFormat.EAN_8 -> 8
            BarcodeFormat.UPC_A -> 12
            else -> 0
        }
        // Exactly one digit short means the check digit is missing. For example, EAN-13
        // "400638133393" gets '1' and becomes "4006381333931". Full-length or non-digit input
        // passes unchanged and is left for encode to reject.
        if (fullLength > 0 && value.length == fullLength - 1 && value.all { it in '0'..'9' }) {
            return value + checkDigit(value)
        }
        return value
    }

    /**
     * 不知道是什麼碼時猜一個：13 碼數字且檢查碼對得上算 EAN-13，
     * 全是可印 ASCII 編 Code 128，否則走 QR Code。
     */
    fun guess(v: String): BarcodeFormat = when {
        // Only 13 digits with a valid check digit qualify, so a 12-digit number falls through to
        // CODE_128.
        v.length == 13 && gtinOk(v) -> BarcodeFormat.EAN_13
        // Printable ASCII is 32..126, so a tab, newline or any Chinese character sends the value
        // to QR.
        v.all { it.code in 32..126 } -> BarcodeFormat.CODE_128
        else -> BarcodeFormat.QR_CODE
    }

    /** GS1 檢查碼：由最右往左奇位乘 3。 */
    fun checkDigit(body: String): Char {
        var sum = 0
        // The rightmost body digit is weighted 3. For example, "1234567" reversed gives
        // 21+6+15+4+9+2+3=60, and the outer %10 turns 10-0 into '0' rather than 10.
        body.reversed().forEachIndexed { i, c -> sum += (c - '0') * if (i % 2 == 0) 3 else 1 }
        return '0' + (10 - sum % 10) % 10
    }

    /** 全是數字且最後一位檢查碼對得上。 */
    fun gtinOk(v: String): Boolean =
        v.length >= 2 && v.all { it in '0'..'9' } && checkDigit(v.dropLast(1)) == v.last()

    /** 給使用者看的、該格式的字串規則。 */
    fun rule(format: BarcodeFormat): String = when (format) {
        BarcodeFormat.EAN_13 -> L.t("EAN-13 要 12 或 13 位數字（最後一位是檢查碼）",
            "EAN-13 needs 12 or 13 digits (the last one is a check digit)")
        BarcodeFormat.EAN_8 -> L.t("EAN-8 要 7 或 8 位數字（最後一位是檢查碼）",
            "EAN-8 needs 7 or 8 digits (the last one is a check digit)")
        BarcodeFormat.UPC_A -> L.t("UPC-A 要 11 或 12 位數字（最後一位是檢查碼）",
            "UPC-A needs 11 or 12 digits (the last one is a check digit)")
        BarcodeFormat.ITF -> L.t("ITF 只能用數字，而且要偶數位",
            "ITF takes digits only, and an even number of them")
        BarcodeFormat.CODE_39 -> L.t("Code 39 只能用數字、大寫英文和 - . \$ / + %",
            "Code 39 takes digits, capital letters and - . \$ / + % only")
        BarcodeFormat.CODABAR -> L.t("Codabar 只能用數字和 - \$ : / . +（頭尾可以加 A～D）",
            "Codabar takes digits and - \$ : / . + only (A–D allowed at both ends)")
        BarcodeFormat.CODE_128 -> L.t("Code 128 只能用英數字和半形符號，不能有中文",
            "Code 128 takes letters, digits and ASCII symbols only")
        else -> L.t("內容太長，放不進 QR Code", "Too long to fit in a QR Code")
    }

    /** 渲染成 BitMatrix。太長或放不進指定格式都拋 IllegalArgument。 */
    fun encode(v: String, format: BarcodeFormat): BitMatrix {
        require(v.isNotEmpty()) { L.t("請輸入號碼", "Enter the number") }
        // The limits are 500 characters for QR and 80 for every other format.
        require(v.length <= if (format == BarcodeFormat.QR_CODE) 500 else 80) {
            L.t("號碼太長", "The number is too long")
        }
        // Code 39 的字元集先自己攔下，錯誤訊息用 [rule] 的說法。
        if (format == BarcodeFormat.CODE_39 && v.any { it !in CODE39_CHARS }) throw IllegalArgumentException(rule(format))
        // 非 QR 的格式加留白。
        val hints = mutableMapOf<EncodeHintType, Any>()
        // A 22-module quiet zone for linear codes; QR keeps ZXing's default margin.
        if (format != BarcodeFormat.QR_CODE) hints[EncodeHintType.MARGIN] = 22
        // 有超出 ASCII 的字元就指定 UTF-8。
        if (v.any { it > '~' }) {
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        }
        return try {
            // With size 0 the matrix comes out at its natural size, and linear writers give a
            // single row, which is how bitmap tells them apart.
            MultiFormatWriter().encode(v, format, 0, 0, hints)
        } catch (e: IllegalArgumentException) {
            // Both error kinds are rethrown with the rule text as message and the original kept as
            // cause.
            throw IllegalArgumentException(rule(format), e)
        } catch (e: WriterException) {
            throw IllegalArgumentException(rule(format), e)
        }
    }

    /** 一維 BitMatrix 以最近鄰取樣拉成至少 [w] 寬的一條線。 */
    fun stretch(m: BitMatrix, w: Int): BooleanArray {
        // Never narrower than the matrix, so no module is dropped. For example, a 95-wide matrix
        // at w=380 gives each module 4 pixels.
        val n = maxOf(w, m.width)
        return BooleanArray(n) { m[m.width * it / n, 0] }
    }

    /**
     * 把 [m] 畫成 Bitmap，條以 [ink] 上 [paper]，顏色由呼叫端決定。
     *
     * 一維的每一列都一樣，算一列就鋪到底。
     * QR 則每個儲存格各自著色、等比放大。
     */
    fun bitmap(m: BitMatrix, w: Int, h: Int, ink: Int, paper: Int): Bitmap {
        val width: Int
        val height: Int
        val pixels = if (m.height > 1) {
            // 二維：等比放大。
            val scale = maxOf(1, minOf(w / m.width, h / m.height))
            val cw = m.width * scale
            val ch = m.height * scale
            width = cw
            height = ch
            // idx % cw is the pixel column and idx / cw the pixel row; dividing by scale maps each
            // back to a module.
            IntArray(cw * ch) { idx -> if (m[idx % cw / scale, idx / cw / scale]) ink else paper }
        } else {
            // 一維：算好一列，重複鋪滿整個高度。
            val line = stretch(m, w)
            val full = IntArray(line.size) { if (line[it]) ink else paper }
            width = line.size
            height = maxOf(1, h)
            // The single computed row is repeated, with height at least 1 even when h is 0 or
            // less.
            IntArray(line.size * height) { full[it % line.size] }
        }
        // RGB_565 has no alpha, so any transparency in ink or paper is lost.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565)
    }
}
