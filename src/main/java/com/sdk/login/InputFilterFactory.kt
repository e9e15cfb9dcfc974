/*
 * Supplies an InputFilter that strips whitespace from every edit the login fields receive.
 */
package com.sdk.login

import android.text.InputFilter

/** Makes the input filter that the login fields share. */
object InputFilterFactory {
    /** Drops whitespace from what is typed or pasted, since neither an email nor a password holds any. */
    fun create(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        val typed = source.subSequence(start, end)
        val kept = typed.filterNot { it.isWhitespace() }
        // Null accepts the edit unchanged; otherwise the stripped text replaces it, so "a b"
        // becomes "ab".
        if (kept.length == typed.length) null else kept
    }
}
