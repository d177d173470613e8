// Stand-in for Spanny (com.binaryfork:spanny, not served here): a SpannableStringBuilder with the calls the app makes.
package com.binaryfork.spanny

import android.text.SpannableStringBuilder
import android.text.Spanned

class Spanny(text: CharSequence? = "") : SpannableStringBuilder(text ?: "") {

    constructor(text: CharSequence?, span: Any) : this(text) {
        setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun interface GetSpan {
        fun getSpan(): Any
    }

    override fun append(text: CharSequence?): Spanny {
        super.append(text)
        return this
    }

    fun append(text: CharSequence, span: Any): Spanny {
        val start = length
        super.append(text)
        setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    /** Spans every occurrence of [search], each with a new span from [getSpan]. */
    fun findAndSpan(search: CharSequence, getSpan: GetSpan): Spanny {
        if (search.isEmpty()) return this
        var index = toString().indexOf(search.toString())
        while (index >= 0) {
            setSpan(getSpan.getSpan(), index, index + search.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            index = toString().indexOf(search.toString(), index + search.length)
        }
        return this
    }
}
