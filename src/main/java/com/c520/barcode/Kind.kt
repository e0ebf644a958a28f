package com.c520.barcode

/** 按鈕的樣式，見 Ui.kt 的 button()。 */
enum class Kind { PRIMARY, SECONDARY, DANGER }
