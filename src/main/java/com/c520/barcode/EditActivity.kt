/*
 * Runs the add-or-edit screen for one barcode card, with every view built in code. onCreate reads
 * the id extra, loads the card from Store, builds the views, copies the card into them and then
 * attaches listeners, so the initial setText calls fire no watchers. Each later edit goes through
 * refresh, which takes the cleaned value and format from current() and either draws a preview or
 * shows the reason it cannot. The fields kind, format and formatTouched, and the three icon
 * fields, are shared by the listeners, renderIcon and save. save writes the card to Store,
 * refreshes the widgets and closes the screen.
 */
package com.c520.barcode

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix

/**
 * Add and edit use one screen.
 */
class EditActivity : Activity() {

    companion object {
        /**
         * Key for the card id; onCreate reads it with a default of 0, and a positive id with no
         * stored card closes the screen.
         */
        private const val EXTRA_ID = "id"
        private const val REQ_IMAGE = 1
        /**
         * Used by the name input filter and again by take() in save, so a name never goes past 20
         * characters.
         */
        private const val MAX_NAME = 20

        /**
         * A getter, so L.t runs on every read; applyKind uses it both to fill in the default name
         * and to recognise that default again.
         */
        private val CARRIER_NAME get() = L.t("發票載具", "E-invoice carrier")

        fun intent(c: Context, id: Long) =
            Intent(c, EditActivity::class.java).putExtra(EXTRA_ID, id)
    }

    private var cardId = 0L
    private var kind = Card.MEMBER
    private var format: BarcodeFormat = BarcodeFormat.CODE_128
    /**
     * Once true, typing no longer re-guesses the format; an existing card starts with it true so
     * its stored format is kept.
     */
    private var formatTouched = false
    /**
     * Icon state: savedIcon is the one on disk, newIcon was picked on this screen and is not yet
     * saved, and iconRemoved means the user chose the letter icon instead. renderIcon and save
     * rank them newIcon first, then removal, then savedIcon.
     */
    private var savedIcon: Bitmap? = null
    private var newIcon: Bitmap? = null
    private var iconRemoved = false

    private lateinit var carrierBtn: RadioButton
    private lateinit var memberBtn: RadioButton
    private lateinit var nameIn: EditText
    private lateinit var valueIn: EditText
    private lateinit var valueHint: TextView
    private lateinit var formatSpin: Spinner
    private lateinit var formatBox: View
    private lateinit var iconView: ImageView
    private lateinit var iconReset: Button
    private lateinit var previewBox: View
    private lateinit var previewImg: ImageView
    private lateinit var previewName: TextView
    private lateinit var previewValue: TextView
    private lateinit var error: TextView
    private lateinit var kindGroup: RadioGroup

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        cardId = intent.getLongExtra(EXTRA_ID, 0L)
        val existing = Store.get(this, cardId)

        // Editing a card that is gone: close instead of showing a blank form.
        if (cardId > 0 && existing == null) {
            finish()
            return
        }
        setContentView(buildUi(existing != null))
        if (existing != null) {
            kind = existing.kind
            // A stored format name that Barcode.formatOf does not recognise falls back to
            // CODE_128.
            format = Barcode.formatOf(existing.format) ?: BarcodeFormat.CODE_128
            formatTouched = true
            // If the file cannot be decoded, savedIcon stays null, so the letter icon shows and
            // save deletes the icon file.
            if (existing.icon) savedIcon = BitmapFactory.decodeFile(Store.iconFile(this, existing.id).path)
            nameIn.setText(existing.name)
            valueIn.setText(existing.value)
        }
        // Called before listen(), so no listener is attached yet. If the spinner reports this
        // selection later, onItemSelected finds it equal to format and returns without setting
        // formatTouched.
        formatSpin.setSelection(indexOf(format))
        (if (kind == Card.CARRIER) carrierBtn else memberBtn).isChecked = true
        applyKind()
        listen()
        renderIcon()
        refresh()
    }

    /**
     * indexOfFirst gives -1 for a format not in CHOICES; coerceAtLeast turns that into 0, the
     * first entry.
     */
    private fun indexOf(f: BarcodeFormat) = Barcode.CHOICES.indexOfFirst { it.first == f }.coerceAtLeast(0)

    private fun applyKind() {
        val isCarrier = kind == Card.CARRIER
        formatBox.visibility = if (isCarrier) View.GONE else View.VISIBLE
        if (isCarrier) {
            valueIn.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            // Filters only act on later edits, so a longer value typed as a member card stays in
            // the field after switching; refresh still rejects it through isCarrier.
            valueIn.filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(8)
            )
            valueIn.hint = "/ABC1234"
            valueHint.text = L.t(
                "手機條碼共 8 碼，第 1 碼是「/」",
                "Taiwan e-invoice mobile barcode: 8 characters, starting with \"/\""
            )
            if (nameIn.text.isBlank()) nameIn.setText(CARRIER_NAME)
        } else {
            valueIn.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            valueIn.filters = arrayOf(InputFilter.LengthFilter(500))
            valueIn.hint = L.t("卡片條碼下面的號碼", "The number under the barcode on your card")
            valueHint.text = L.t(
                "格式會依號碼自動判斷；店家掃不到再換一種試試",
                "The format is picked from the number. If the store can't scan it, try another one"
            )
            if (nameIn.text.toString() == CARRIER_NAME) nameIn.setText("")
        }
    }

    private fun listen() {
        kindGroup.setOnCheckedChangeListener { _, id ->
            kind = if (id == carrierBtn.id) Card.CARRIER else Card.MEMBER
            applyKind()
            refresh()
        }
        // The fallback letter icon is drawn from the name, so the icon is redrawn as the name
        // changes.
        nameIn.addTextChangedListener(watcher { renderIcon(); refresh() })
        valueIn.addTextChangedListener(watcher {
            // Guess the format on every keystroke until the user touches the
            // spinner: once they have said which one, typing no longer moves it.
            if (kind == Card.MEMBER && !formatTouched) {
                // The guess always normalizes with CODE_128 rather than the current format, so the
                // previous guess does not shape the next one.
                val guessed = Barcode.guess(Barcode.normalize(valueIn.text.toString(), BarcodeFormat.CODE_128))
                // format is updated before setSelection, so the onItemSelected that follows sees
                // no change and returns early, leaving formatTouched false.
                if (guessed != format) { format = guessed; formatSpin.setSelection(indexOf(guessed)) }
            }
            refresh()
        })
        formatSpin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val chosen = Barcode.CHOICES[pos].first
                // Ignores selections that match format, both the ones the code makes itself and a
                // repeat of the current one, so only a real choice by the user sets formatTouched.
                if (chosen == format) return
                format = chosen
                formatTouched = true
                refresh()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun watcher(after: () -> Unit) = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = after()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, n: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /** What is actually going into the barcode, and the format it will be drawn as. */
    private fun current(): Pair<String, BarcodeFormat> {
        // A carrier is always drawn as CODE_39, whatever the spinner shows.
        val f = if (kind == Card.CARRIER) BarcodeFormat.CODE_39 else format
        return Pair(Barcode.normalize(valueIn.text.toString(), f, kind == Card.CARRIER), f)
    }

    /** Show the barcode if the number will draw, otherwise say why not. */
    private fun refresh(): String? {
        val (v, f) = current()
        var error: String? = if (v.isEmpty()) L.t("請輸入號碼", "Enter the number") else null
        if (error == null && kind == Card.CARRIER && !Barcode.isCarrier(v)) {
            error = L.t(
                "手機條碼要 8 碼：第 1 碼是「/」，後 7 碼是數字、大寫英文或 + - .",
                "The mobile barcode has 8 characters: \"/\" first, then 7 digits, capital letters or + - ."
            )
        }
        if (error == null) {
            try {
                val m: BitMatrix = Barcode.encode(v, f)
                // Screen width minus two space_lg and two space_md. For example, 1080 px with
                // space_lg 48 and space_md 32 gives 1080 - 96 - 64 = 920 px.
                val w = resources.displayMetrics.widthPixels - px(R.dimen.space_lg) * 2 - px(R.dimen.space_md) * 2
                previewImg.setImageBitmap(Barcode.bitmap(m, w, px(R.dimen.preview_h),
                    getColor(R.color.barcode_ink), getColor(R.color.barcode_paper)))
                previewName.text = nameIn.text.toString().trim()
                previewValue.text = v
            } catch (e: IllegalArgumentException) {
                // The number cannot be encoded: show the format's rule instead of a preview.
                error = e.message ?: Barcode.rule(f)
            }
        }
        // The preview hides on any error, including an empty value.
        previewBox.visibility = if (error == null) View.VISIBLE else View.GONE
        // Do not scold them for a form they have only just opened.
        showError(if (v.isEmpty()) null else error)
        // Still returns "Enter the number" for an empty value even though it was not shown, so
        // save can report it.
        return error
    }

    private fun showError(msg: String?) {
        error.text = msg ?: ""
        error.visibility = if (msg == null) View.GONE else View.VISIBLE
    }

    private fun renderIcon() {
        // A picked image wins over removal, and removal hides the stored image; with none of them,
        // the letter icon is drawn and the reset button hides.
        val show = newIcon ?: if (iconRemoved) null else savedIcon
        iconView.setImageBitmap(show ?: Icons.letter(this, nameIn.text.toString()))
        iconReset.visibility = if (show != null) View.VISIBLE else View.GONE
    }

    private fun save() {
        val name = nameIn.text.toString().trim()
        // Runs refresh first so the returned problem matches the current input. The name is
        // checked before the value, so only one message shows at a time.
        val problem = refresh()
        if (name.isEmpty()) {
            showError(L.t("請輸入名稱", "Enter a name"))
            nameIn.requestFocus()
            return
        }
        if (problem != null) { showError(problem); valueIn.requestFocus(); return }
        val (v, f) = current()
        // A new card takes the current time in milliseconds as its id.
        val id = if (cardId > 0) cardId else System.currentTimeMillis()
        // If saving newIcon fails, hasIcon keeps this value, which comes only from the stored icon
        // and the removal flag.
        var hasIcon = savedIcon != null && !iconRemoved
        newIcon?.let { if (Icons.save(this, id, it)) hasIcon = true
            else Toast.makeText(this, L.t("圖示存不起來，先用文字圖示",
                "Couldn't save the icon. Using a letter icon for now"), Toast.LENGTH_LONG).show()
        }
        // Removes any icon file left for this id when the card ends up without an icon.
        if (!hasIcon) Store.iconFile(this, id).delete()
        // The format is stored by enum name, which onCreate turns back into a format through
        // Barcode.formatOf.
        Store.put(this, Card(id, name.take(MAX_NAME), kind, v, f.name, hasIcon))
        // Called after the Store write so the widgets read the updated card.
        Widgets.refreshAll(this)
        finish()
    }

    private fun confirmDelete() {
        val name = nameIn.text.toString().trim().ifEmpty { L.t("這張條碼", "this barcode") }
        // The positive button is recoloured after show(), because AlertDialog.getButton returns
        // null until the dialog is shown.
        AlertDialog.Builder(this)
            .setTitle(L.t("刪除「$name」？", "Delete \"$name\"?"))
            .setMessage(L.t("小工具上的這張條碼也會一起移除。",
                "It will be removed from your widgets too."))
            .setNegativeButton(L.t("取消", "Cancel"), null)
            .setPositiveButton(L.t("刪除", "Delete")) { _, _ ->
                Store.delete(this, cardId); Widgets.refreshAll(this); finish()
            }.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.error))
    }

    private fun pickImage() {
        val i = if (Build.VERSION.SDK_INT >= 33) Intent(MediaStore.ACTION_PICK_IMAGES)
        else Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(i, REQ_IMAGE)
        } catch (e: ActivityNotFoundException) {
            // No app can pick an image. Say so rather than crash.
            Toast.makeText(this, L.t("找不到可以選圖片的 App",
                "No app found to pick an image"), Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(req: Int, res: Int, d: Intent?) {
        super.onActivityResult(req, res, d)
        // Ignores other request codes and cancelled picks.
        if (req != REQ_IMAGE || res != RESULT_OK) return
        val uri: Uri = d?.data ?: return
        // A successful pick clears iconRemoved so the new image shows; if fromUri returns null,
        // only a toast appears and the icon state stays as it was.
        Icons.fromUri(this, uri)?.let { newIcon = it; iconRemoved = false; renderIcon() }
            ?: Toast.makeText(this, L.t("這張圖片讀不到，換一張試試",
                "Can't read this image. Try another one"), Toast.LENGTH_LONG).show()
    }

    // --- UI, built in code. ---

    private fun label(text: String, forView: View? = null) = text(text, R.dimen.text_body_sm, R.color.secondary).also {
        // labelFor needs the target view's id, which is why kindGroup and formatSpin get generated
        // ids.
        forView?.let { v -> it.labelFor = v.id }
        it.setPadding(0, 0, 0, px(R.dimen.space_xs))
    }

    /**
     * Assigns every lateinit view, so it must run before applyKind, listen, renderIcon or refresh.
     */
    private fun buildUi(editing: Boolean): View {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val pad = px(R.dimen.space_lg)
        root.setPadding(pad, pad, pad, pad)

        root.addView(text(L.t(if (editing) "編輯條碼" else "新增條碼", if (editing) "Edit barcode" else "Add barcode"),
            R.dimen.text_h3, bold = true).apply { isAccessibilityHeading = true })
        root.addView(gap(R.dimen.space_lg))

        carrierBtn = radio(L.t("發票載具", "Taiwan e-invoice"))
        memberBtn = radio(L.t("會員卡", "Membership card"))
        kindGroup = RadioGroup(this).apply {
            id = View.generateViewId()
            orientation = RadioGroup.HORIZONTAL
            addView(carrierBtn)
            addView(memberBtn, RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = px(R.dimen.space_lg) })
        }
        root.addView(label(L.t("類型", "Type"), kindGroup))
        root.addView(kindGroup)
        root.addView(gap(R.dimen.space_md))

        nameIn = input(L.t("例如：全聯、家樂福", "e.g. the store name")).apply {
            inputType = InputType.TYPE_CLASS_TEXT; filters = arrayOf(InputFilter.LengthFilter(MAX_NAME))
        }
        root.addView(label(L.t("名稱", "Name"), nameIn)); root.addView(nameIn, lp())
        root.addView(gap(R.dimen.space_md))

        // The hint, input type and filters for this field are set later by applyKind, according to
        // kind.
        valueIn = input("")
        root.addView(label(L.t("號碼", "Number"), valueIn)); root.addView(valueIn, lp())
        valueHint = text("", R.dimen.text_caption, R.color.secondary)
        root.addView(valueHint, lp().apply { topMargin = px(R.dimen.space_xs) })
        root.addView(gap(R.dimen.space_md))

        formatSpin = Spinner(this).apply {
            id = View.generateViewId()
            adapter = ArrayAdapter(this@EditActivity, android.R.layout.simple_spinner_item,
                Barcode.CHOICES.map { it.second }).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            minimumHeight = px(R.dimen.touch)
        }
        // applyKind hides this whole box for carriers, whose format is fixed.
        formatBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(L.t("格式", "Format"), formatSpin))
            addView(formatSpin, lp(ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(gap(R.dimen.space_md))
        }
        root.addView(formatBox, lp())

        iconView = ImageView(this).apply { setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO) }
        // Drops both the picked image and the stored one, so the letter icon shows until another
        // image is chosen.
        iconReset = button(L.t("改用文字", "Use a letter")) { newIcon = null; iconRemoved = true; renderIcon() }
        root.addView(label(L.t("圖示", "Icon")))
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(iconView, lp(px(R.dimen.icon), px(R.dimen.icon)))
            addView(button(L.t("選擇圖片", "Choose image")) { pickImage() },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = px(R.dimen.space_md) })
            addView(iconReset, lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = px(R.dimen.space_sm) })
        })
        root.addView(gap(R.dimen.space_lg))

        previewImg = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        previewName = text("", R.dimen.text_micro, R.color.secondary)
        previewValue = text("", R.dimen.text_caption).mono()
        previewBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(L.t("預覽", "Preview")))
            addView(card().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(previewImg, lp())
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                    addView(previewName)
                    addView(previewValue,
                        lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = px(R.dimen.space_sm) })
                }, lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(R.dimen.space_xs) })
            }, lp())
        }
        root.addView(previewBox, lp())

        error = text("", R.dimen.text_body_sm, R.color.error).apply {
            // A polite live region, so accessibility services read out error text when it changes.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; visibility = View.GONE
        }
        root.addView(error, lp().apply { topMargin = px(R.dimen.space_md) })
        root.addView(gap(R.dimen.space_lg))

        root.addView(button(L.t("儲存", "Save"), Kind.PRIMARY) { save() }, lp())
        // The delete button exists only when an existing card is being edited.
        if (editing) {
            root.addView(gap(R.dimen.space_sm))
            root.addView(button(L.t("刪除", "Delete"), Kind.DANGER) { confirmDelete() }, lp())
        }

        // fillViewport lets the form fill the screen when it is shorter than the screen.
        return ScrollView(this).apply {
            isFillViewport = true; fitsSystemWindows = true; addView(root)
        }
    }
}
