/*
 * Parses HTML into styled text in legacy mode, and strips markup by parsing and then keeping only
 * the plain text. linkify marks section link titles inside plain text as clickable spans.
 */
package util

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.text.HtmlCompat
import com.flipboard.data.models.ValidSectionLink

object HtmlUtils {
    fun toSpanned(html: CharSequence): Spanned =
        HtmlCompat.fromHtml(html.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
}

fun String.stripHtml(): String = HtmlUtils.toSpanned(this).toString()

/**
 * The text with each section link's title in it made a link in [linkColor] (in [typeface] when
 * given, underlined when [underline]) that hands the link to [onClick].
 */
fun linkify(
    text: String,
    links: List<ValidSectionLink>?,
    @ColorInt linkColor: Int,
    typeface: Typeface? = null,
    underline: Boolean = false,
    onClick: (ValidSectionLink) -> Unit
): CharSequence {
    val spannable = SpannableString(text)
    for (link in links.orEmpty()) {
        val title = link.title?.takeIf { it.isNotEmpty() } ?: continue
        // Only the first occurrence of each title is linked. A title absent from the text is
        // skipped, and titles that overlap get overlapping spans.
        val start = text.indexOf(title)
        if (start < 0) continue
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick(link)

            // Runs each time the span is drawn, applying the colour, underline and optional
            // typeface to the linked range only.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = linkColor
                ds.isUnderlineText = underline
                if (typeface != null) ds.typeface = typeface
            }
        }, start, start + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}
