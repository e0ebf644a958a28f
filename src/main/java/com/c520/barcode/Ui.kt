/*
 * Builds the app's views in code from dimen and color resources, through small extension functions
 * on Context. The drawable helpers box and pressable make the rounded fills and ripple backgrounds
 * that button, input, card and cardRow reuse. cardRow puts an icon, a text column and an optional
 * trailing view into one tappable row. permissionCard puts text, a gap and a button inside a card.
 * Each call returns new views, which callers add to their own layouts.
 */
package com.c520.barcode

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

// Small view factories. Everything is built in code.

internal fun Context.px(id: Int) = resources.getDimensionPixelSize(id)

/**
 * Defaults are full width, wrapped height and no weight; lp(0, WRAP_CONTENT, 1f) in cardRow gives
 * the text column whatever width the icon and trailing view leave.
 */
internal fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
                weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)

internal fun Context.text(s: CharSequence, size: Int = R.dimen.text_body,
                          color: Int = R.color.primary, bold: Boolean = false) =
    TextView(this).apply {
        text = s
        // getDimension already converts the dimen's own unit to pixels, so the size is applied as
        // COMPLEX_UNIT_PX to avoid scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(size))
        setTextColor(getColor(color))
        if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
    }

/** Monospace — for barcode / membership-card values. */
internal fun TextView.mono(bold: Boolean = false) = apply {
    // Keeps the monospace family and switches only the weight; apply returns the same view, so it
    // chains after text().
    typeface = android.graphics.Typeface.create(
        android.graphics.Typeface.MONOSPACE,
        if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
}

/** A flat rounded surface. Radius from a dimen token. */
internal fun Context.box(fill: Int, radius: Int, stroke: Int? = null) =
    GradientDrawable().apply {
        setColor(getColor(fill))
        cornerRadius = resources.getDimension(radius)
        // Stroke is optional: null gives a borderless fill, otherwise a hairline-wide border in
        // the given color.
        if (stroke != null) setStroke(px(R.dimen.hairline), getColor(stroke))
    }

/** Ripple feedback on top of [d]. */
internal fun Context.pressable(d: Drawable): RippleDrawable =
    RippleDrawable(ColorStateList.valueOf(getColor(R.color.border)), d, null)

internal fun Context.gap(h: Int) = View(this).apply {
    // Only the height matters as a spacer in a vertical LinearLayout, so the width is a single
    // pixel.
    layoutParams = LinearLayout.LayoutParams(1, px(h))
}

internal fun Context.button(label: String, kind: Kind = Kind.SECONDARY,
                            onClick: () -> Unit) = Button(this).apply {
    text = label
    isAllCaps = false
    // Clearing the state list animator removes the default press elevation, so the flat box
    // background is shown as-is.
    stateListAnimator = null
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_body))
    setTextColor(getColor(when (kind) {
        Kind.PRIMARY -> R.color.on_accent
        Kind.SECONDARY -> R.color.primary
        Kind.DANGER -> R.color.error
    }))
    // Only PRIMARY gets the accent fill; SECONDARY and DANGER share the bordered surface and
    // differ only in the text color chosen above.
    background = pressable(
        if (kind == Kind.PRIMARY) box(R.color.accent, R.dimen.radius_md)
        else box(R.color.surface, R.dimen.radius_md, R.color.border))
    minHeight = px(R.dimen.touch)
    // TextView and View keep separate minimum heights, so both are set to the touch size.
    minimumHeight = px(R.dimen.touch)
    setPadding(px(R.dimen.space_md), 0, px(R.dimen.space_md), 0)
    setOnClickListener { onClick() }
}

/**
 * Surface input: border, accent focus ring.
 *
 * Autofill is disabled.
 */
internal fun Context.input(hint: String) = object : EditText(this) {
    // AUTOFILL_TYPE_NONE tells the autofill framework this field holds no value it can fill.
    override fun getAutofillType(): Int = View.AUTOFILL_TYPE_NONE
}.apply {
    // Views without an id skip state saving. A generated id differs each time a screen is rebuilt,
    // so the manifest keeps the form screens across a rotation instead of rebuilding them.
    id = View.generateViewId()
    this.hint = hint
    isSingleLine = true
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_body))
    setTextColor(getColor(R.color.primary))
    setHintTextColor(getColor(R.color.secondary))
    // StateListDrawable uses the first matching entry, so the focused box must come before the
    // empty state set, which matches every state.
    background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused),
            box(R.color.surface, R.dimen.radius_md, R.color.accent))
        addState(intArrayOf(), box(R.color.surface, R.dimen.radius_md, R.color.border))
    }
    setPadding(px(R.dimen.space_md), px(R.dimen.input_pad_v),
        px(R.dimen.space_md), px(R.dimen.input_pad_v))
    minHeight = px(R.dimen.touch)
}

internal fun Context.radio(s: String) = RadioButton(this).apply {
    // The generated id gives the button an id for checked-state tracking; as with input, it is new
    // each time the view is built.
    id = View.generateViewId()
    text = s
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_body))
    setTextColor(getColor(R.color.primary))
    minHeight = px(R.dimen.touch)
}

/** The card shell. */
internal fun Context.card() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = box(R.color.surface, R.dimen.radius_lg, R.color.border)
    val p = px(R.dimen.space_md); setPadding(p, p, p, p)
}

/** A full-width tappable row: icon · name + kind·format + value · trailing. */
internal fun Context.cardRow(k: Card, trailing: View?, description: String,
                             onClick: () -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    background = pressable(box(R.color.surface, R.dimen.radius_lg, R.color.border))
    val p = px(R.dimen.space_md); setPadding(p, p, p, p)

    addView(ImageView(context).apply {
        // The icon is a fixed square of the icon dimen, chosen from the card by Icons.of.
        setImageBitmap(Icons.of(context, k))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO // kind is in the row text
    }, lp(px(R.dimen.icon), px(R.dimen.icon)))

    addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(k.name, bold = true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        // Carrier cards say which kind: "Taiwan e-invoice" vs "Membership card".
        val kind = if (k.carrier) L.t("發票載具", "Taiwan e-invoice") else L.t("會員卡", "Membership card")
        // The caption joins the kind label and the format's Barcode label with a middle dot.
        addView(text("$kind · ${Barcode.label(k.format)}",
            R.dimen.text_caption, R.color.secondary))
        // The value stays on one line, ellipsized at the end, in monospace at the smaller body
        // size.
        addView(text(k.value, R.dimen.text_body_sm).mono().apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
    }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        .apply { marginStart = p; marginEnd = px(R.dimen.space_sm) })

    // A null trailing view is simply omitted; otherwise it is added with default params after the
    // text column.
    trailing?.let { addView(it) }
    // The caller's description stands for the whole row, since the icon is hidden from
    // accessibility.
    contentDescription = description
    setOnClickListener { onClick() }
}

/** Notice card shown while the write-settings permission is missing. */
internal fun Activity.permissionCard() = card().also { c ->
    c.addView(text(L.t(
        "小工具要把螢幕調到最亮，需要允許「修改系統設定」。",
        "Widgets need \"Modify system settings\" to turn the screen up to full brightness."
    )))
    c.addView(gap(R.dimen.space_sm))
    // The button passes the Activity to Bright.openSettings; its WRAP_CONTENT width keeps it from
    // stretching across the card.
    c.addView(button(L.t("前往允許", "Allow")) { Bright.openSettings(this) },
        lp(ViewGroup.LayoutParams.WRAP_CONTENT))
}
