/*
 * Immutable saved card. carrier is derived by comparing kind with CARRIER, and MEMBER is the other
 * kind constant.
 */
package com.c520.barcode

/** 一張卡：名字、類型、條碼字串、格式。 */
data class Card(val id: Long, val name: String, val kind: String, val value: String, val format: String, val icon: Boolean) {
    /** 是不是手機條碼。需要特判的地方都看這個，別直接比 kind。 */
    val carrier get() = kind == CARRIER

    companion object {
        const val MEMBER = "member"
        const val CARRIER = "carrier"
    }
}
