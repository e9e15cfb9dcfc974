/*
 * Holds the form's two checks: an email must match Android's email pattern, and a password must be
 * 6 to 20 ASCII letters or digits.
 */
package com.sdk.login

import android.util.Patterns

/** The rules that the login form checks its email and password against. */
class InputValidator {
    companion object {
        /**
         * Regex.matches needs the whole string to fit, so 21 characters or any symbol fail.
         */
        private val PASSWORD = Regex("[A-Za-z0-9]{6,20}")

        /** True for a non-empty, well-formed email address. */
        fun isValidEmail(email: String?): Boolean =
            !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /** True for 6 to 20 characters, letters and digits only. */
        fun isValidPassword(password: String?): Boolean =
            password != null && PASSWORD.matches(password)
    }
}
