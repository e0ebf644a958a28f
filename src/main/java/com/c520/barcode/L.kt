package com.c520.barcode

import java.util.Locale

/** 介面文字的兩種語言：語系是中文就用中文，其他一律英文。 */
object L {
    fun t(zh: String, en: String): String = if (Locale.getDefault().language == "zh") zh else en
}
