/*
 * Builds a vertical screen with a title, an error hint, a four-dot progress line and a 3×4 key
 * grid, and collects digits into code. The fourth digit clears the buffer and, 120 ms later,
 * reports the PIN through onPin. The fingerprint key and the forgot link appear only when their
 * callbacks are non-null. Callers change the title or show an error through say, and hash salts
 * and digests a PIN.
 */
package ru.elretro.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest

/** Экран с PIN-клавиатурой: вход, установка нового кода, запрос подтверждения. */
class PinPad(
    c: Context,
    title: String,
    private val onFinger: (() -> Unit)?,
    private val onForgot: (() -> Unit)?,
    private val onPin: (String) -> Unit,
) : LinearLayout(c) {
    private val dp = resources.displayMetrics.density
    private val head = TextView(c)
    private val hint = TextView(c)
    private val dots = TextView(c)
    private var code = ""

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(76) gives 209.
     */
    private fun dp(v: Int) = (v * dp).toInt()

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#16181d"))
        // A clickable root consumes touches that land between keys.
        isClickable = true
        addView(TextView(c).apply { text = "//"; textSize = 34f; setTextColor(Color.parseColor("#9aa1b0")); gravity = Gravity.CENTER })
        head.text = title; head.textSize = 18f; head.setTextColor(Color.WHITE); head.gravity = Gravity.CENTER; head.setPadding(0, dp(10), 0, dp(6))
        hint.textSize = 13f; hint.setTextColor(Color.parseColor("#ff7a6e")); hint.gravity = Gravity.CENTER; hint.minHeight = dp(20)
        dots.textSize = 28f; dots.setTextColor(Color.WHITE); dots.gravity = Gravity.CENTER; dots.letterSpacing = 0.4f; dots.setPadding(0, dp(8), 0, dp(18))
        addView(head); addView(hint); addView(dots)

        val grid = GridLayout(c).apply { columnCount = 3 }
        // Without onFinger the bottom-left slot is an empty, disabled placeholder, which keeps 0
        // in the middle column.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", if (onFinger != null) "☝" else "", "0", "⌫")
        keys.forEach { k -> grid.addView(key(k)) }
        addView(grid, LayoutParams(dp(276), LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        if (onForgot != null) {
            addView(
                TextView(c).apply {
                    text = "Забыли код?"
                    textSize = 14f
                    setTextColor(Color.parseColor("#7fa0ff"))
                    gravity = Gravity.CENTER
                    setPadding(0, dp(22), 0, 0)
                    setOnClickListener { onForgot.invoke() }
                },
            )
        }
        draw()
    }

    private fun key(k: String): TextView = TextView(context).apply {
        text = k; textSize = 26f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
        layoutParams = GridLayout.LayoutParams().apply { width = dp(76); height = dp(76); setMargins(dp(8), dp(6), dp(8), dp(6)) }
        // Only digit keys get the round background; the erase, fingerprint and blank keys stay
        // flat.
        if (k.isNotEmpty() && k != "⌫" && k != "☝") {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#262a33")) }
        }
        contentDescription = when (k) { "⌫" -> "Стереть"; "☝" -> "Войти по отпечатку"; else -> k }
        if (k.isEmpty()) isEnabled = false
        setOnClickListener {
            when (k) {
                "⌫" -> code = code.dropLast(1)
                "☝" -> onFinger?.invoke()
                else -> if (code.length < 4) code += k
            }
            draw()
            // The buffer is copied and cleared at once, so taps made during the 120 ms delay start
            // a new entry. The four filled dots drawn just above stay visible until the delayed
            // draw.
            if (code.length == 4) {
                val entered = code
                code = ""
                postDelayed({ draw(); onPin(entered) }, 120)
            }
        }
    }

    private fun draw() {
        // Always four symbols; two digits show as ●●○○.
        dots.text = "●".repeat(code.length) + "○".repeat(4 - code.length)
    }

    /**
     * Also discards any partial entry; an empty error clears the hint.
     */
    fun say(title: String? = null, error: String = "") {
        if (title != null) head.text = title
        hint.text = error
        code = ""
        draw()
    }

    /**
     * Salt is prepended to the PIN, and each digest byte becomes two lowercase hex digits, 64
     * characters in all.
     */
    companion object {
        /** SHA-256 от соли и PIN-кода в виде hex-строки. */
        fun hash(pin: String, salt: String): String =
            MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
