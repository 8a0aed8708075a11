package app.helpers

import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat
import java.io.InputStream

/**
 * Reads the HTML of a raw resource (help pages, news, credits) into styled text.
 *
 * Blocks are elements with a class attribute, e.g. `<div class="new_features">…</div>`. The news
 * marks some blocks with an ads type: "free" for users without ads (pro users) and "ads" for users
 * who see ads.
 */
object HtmlTextLoader {
    private val ADS_TYPES = listOf("free", "ads")

    private val CLASS_TAG = Regex(
        "<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*?\\bclass\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>"
    )

    /**
     * A non-empty includeClass keeps only the blocks marked with that class. A non-empty adsType
     * drops the blocks marked for the other kind of user. Null or empty means no filter.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadHtml(context: Context, stream: InputStream, includeClass: String?, adsType: String?): Spanned {
        var html = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }

        if (!adsType.isNullOrEmpty()) {
            val dropped = blocks(html) { classes -> ADS_TYPES.any { it != adsType && it in classes } }
            val kept = StringBuilder()
            var from = 0
            for (block in dropped) {
                kept.append(html, from, block.first)
                from = block.last + 1
            }
            kept.append(html, from, html.length)
            html = kept.toString()
        }

        if (!includeClass.isNullOrEmpty()) {
            html = blocks(html) { classes -> includeClass in classes }
                .joinToString("") { html.substring(it) }
        }

        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /** The outermost elements whose classes match, from their opening tag to their closing tag. */
    private fun blocks(html: String, matches: (List<String>) -> Boolean): List<IntRange> {
        val result = ArrayList<IntRange>()
        var from = 0
        while (true) {
            val tag = CLASS_TAG.find(html, from) ?: break
            val classes = tag.groupValues[2].trim().split(Regex("\\s+"))
            if (matches(classes)) {
                val end = if (tag.value.endsWith("/>")) {
                    tag.range.last + 1
                } else {
                    closingEnd(html, tag.groupValues[1], tag.range.last + 1)
                }
                result.add(tag.range.first until end)
                from = end
            } else {
                from = tag.range.last + 1
            }
        }
        return result
    }

    /** The index just after the tag that closes the element, counting nested ones of its name. */
    private fun closingEnd(html: String, name: String, from: Int): Int {
        var depth = 1
        for (tag in Regex("<(/?)$name\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html, from)) {
            if (tag.groupValues[1].isNotEmpty()) {
                depth--
            } else if (!tag.value.endsWith("/>")) {
                depth++
            }
            if (depth == 0) {
                return tag.range.last + 1
            }
        }
        return html.length
    }
}
