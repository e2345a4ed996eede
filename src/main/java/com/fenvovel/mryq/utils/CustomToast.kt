/*
 * Shows a centered toast built from the custom_toast layout, with an icon chosen by Type and a
 * text size chosen by message length. show does all the work. The success, failure, error, warning
 * and info helpers only fix the Type. applyTextStyle runs after the text is set and picks a large
 * single line or a smaller two-line style.
 */
package com.fenvovel.mryq.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fenvovel.mryq.R

object CustomToast {

    /** 字符较少且无换行时保持大字号单行；超出则缩小并允许两行 */
    private const val MULTI_LINE_THRESHOLD = 16

    fun show(
        context: Context,
        message: String?,
        type: Type = Type.INFO,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        val inflater = LayoutInflater.from(context)
        // The layout is inflated without a parent because it becomes the toast's own view.
        val layout = inflater.inflate(R.layout.custom_toast, null)

        // The layout must contain toast_text and toast_icon. Otherwise the !! throws before any
        // toast is shown.
        val textView = layout.findViewById<TextView>(R.id.toast_text)!!
        val iconView = layout.findViewById<ImageView>(R.id.toast_icon)!!

        // A null message shows as empty text instead of failing.
        val safeMessage = message.orEmpty()
        textView.text = safeMessage
        applyTextStyle(textView, safeMessage)

        val iconRes = when (type) {
            Type.SUCCESS -> R.drawable.toast_s
            Type.FAILURE -> R.drawable.toast_e
            Type.WARNING -> R.drawable.toast_c
            Type.INFO -> R.drawable.toast_i
        }
        iconView.setImageResource(iconRes)

        val toast = Toast(context)
        toast.view = layout
        toast.duration = duration
        // The toast is centered with zero offsets.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    private fun applyTextStyle(textView: TextView, message: String) {
        // A 16-character message stays at 18sp on one line. A 17-character message, or any message
        // with a newline, drops to 14sp and may use two lines.
        val needCompact = message.contains('\n') || message.length > MULTI_LINE_THRESHOLD
        if (needCompact) {
            textView.textSize = 14f
            textView.maxLines = 2
        } else {
            textView.textSize = 18f
            textView.maxLines = 1
        }
    }

    fun success(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, message, Type.SUCCESS, duration)
    }

    fun failure(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, message, Type.FAILURE, duration)
    }

    /** Same as [failure]; some callers name the failure toast "error". */
    fun error(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, message, Type.FAILURE, duration)
    }

    fun warning(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, message, Type.WARNING, duration)
    }

    fun info(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        show(context, message, Type.INFO, duration)
    }

    /**
     * Type only selects the icon in show. The text style depends on the message alone.
     */
    enum class Type {
        SUCCESS,
        FAILURE,
        WARNING,
        INFO
    }
}
