/*
 * Builds the text and intents behind an about screen: a prefilled feedback email and a homepage
 * link. Both actions go through the private open helper, which starts the intent and falls back to
 * a long Toast carrying the email address or URL when nothing can handle it. The two-argument mail
 * reads the installed versionName and passes it to the three-argument one.
 */
package com.c520.barcode

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

/**
 * 「關於作者」頁要用的那幾個字串和動作。
 *
 * 字串全部走 [L]。
 */
object About {
    /** 收 bug 回報、意見、想要的功能的信箱。 */
    const val EMAIL = "feedback@apps.example"

    /** C520 首頁網址。 */
    val HOME get() = L.t("https://apps.example/", "https://apps.example/en/")

    /** 邀請使用者寫信回饋的說明文字。 */
    val CONTACT_TEXT get() = L.t(
        "有建議、想要的功能，或遇到問題（bug），都歡迎寫信告訴我。",
        "Suggestions, feature requests or bugs? Send me an email."
    )

    /** 「更多我的 App」那一行的副標題。 */
    val MORE_TEXT get() = L.t(
        "作者的其他 App 都放在 C520，歡迎去看看。",
        "My other apps are on C520. Come take a look."
    )

    /**
     * 用手機上的信件 App 寫一封給作者的信。
     *
     * 正文自己帶上 App 名稱、版本和手機資訊。
     */
    fun mail(c: Context, app: String, version: String) {
        // The prompt comes first and the app, version and device details go below a separator, so
        // the user types above them. For example: manufacturer, model and Android release on one
        // line.
        val body = L.t(
            "（請寫下你的建議；回報問題的話，請說明做了什麼、發生什麼事）",
            "(Write your suggestion here. For a bug, please say what you did and what happened.)"
        ) +
            "\n\n\n\n——\n" +
            "$app $version\n" +
            L.t("手機：", "Device: ") +
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n"
        // Subject and body each go through Uri.encode so spaces, newlines, ampersands and
        // non-ASCII text can't break the mailto query, while EMAIL is inserted as is.
        val uri = "mailto:$EMAIL?" +
            "subject=" + Uri.encode(L.t("${app}意見回饋（$version）", "$app feedback ($version)")) +
            "&body=" + Uri.encode(body)
        // ACTION_SENDTO with a mailto URI targets mail apps rather than every share target.
        open(
            c,
            Intent(Intent.ACTION_SENDTO, Uri.parse(uri)),
            L.t(
                "找不到寄信的 App。請寄信到 $EMAIL。",
                "No email app found. Please write to $EMAIL."
            )
        )
    }

    /** 這支 App 現在裝的版本。 */
    fun version(c: Context): String =
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""

    /** 同 [mail]，但版本從手機裝的 App 自己讀，各 App 不用傳。 */
    fun mail(c: Context, app: String) = mail(c, app, version(c))

    /** 開 C520 首頁（就是作者其他 App 的清單）。 */
    fun more(c: Context) = open(
        c,
        Intent(Intent.ACTION_VIEW, Uri.parse(HOME)),
        L.t("找不到瀏覽器。網址：$HOME", "No browser found. Address: $HOME")
    )

    /**
     * 叫相應的 App 出來。
     *
     * 一個 App 都找不到就 Toast——不能默默什麼都不做，不然使用者會以為
     * 按鈕壞了。Toast 順手把網址或信箱位址也秀出來，當備案抄得走。
     */
    private fun open(c: Context, intent: Intent, fallback: String) {
        try {
            // The NEW_TASK flag lets this start from a Context that isn't an Activity.
            c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught; any other failure from startActivity still
            // propagates.
            Toast.makeText(c, fallback, Toast.LENGTH_LONG).show()
        }
    }
}
