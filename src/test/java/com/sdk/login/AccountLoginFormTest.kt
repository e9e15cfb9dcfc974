/*
 * Robolectric tests that drive AccountLoginForm through the real login layout: each test resets
 * the shared AccountStore, binds a fresh form, types into fields and clicks icons or rows, then
 * checks visibility, text, popup state and store contents. The last test checks InputValidator's
 * edges directly.
 */
package com.sdk.login

import android.app.Activity
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.quickgame.android.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountLoginFormTest {
    private lateinit var activity: Activity

    /** Stores the accounts, oldest first, then shows the form layout and binds the form on it. */
    private fun bind(vararg stored: String): AccountLoginForm {
        val store = AccountStore.getInstance()
        // The store is a singleton that outlives each test, so it is emptied first; toList()
        // copies because the record is the live list, and removing from it while iterating would
        // fail.
        store.getAccountRecord().getAccounts().toList().forEach(store::removeAccount)
        // addAccount puts each account first, so passing oldest first leaves the last argument on
        // top.
        stored.forEach(store::addAccount)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(R.layout.qg_view_login)
        return AccountLoginForm(activity, activity.findViewById(android.R.id.content))
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Robolectric records the most recently shown PopupWindow on the application, which is the
     * drop-down opened just before.
     */
    private fun popup(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    /**
     * The popup's content wraps a single container whose children are the account rows.
     */
    private fun rows(p: PopupWindow) = (p.contentView as ViewGroup).getChildAt(0) as ViewGroup

    @Test
    fun bindingFiltersAndCapsTheFields() {
        bind()
        val email = view<EditText>(R.id.et_email)
        email.setText("a b")
        assertEquals("ab", email.text.toString())
        // 60 characters are cut to 50 for the email, and 30 to 20 for the password, matching the
        // validator's password maximum.
        email.setText("a".repeat(60))
        assertEquals(50, email.text.length)
        view<EditText>(R.id.et_password).setText("a".repeat(30))
        assertEquals(20, text(R.id.et_password).length)
    }

    @Test
    fun emailTypingShowsClearIconAndHint() {
        bind()
        view<EditText>(R.id.et_email).setText("me")
        // Any text shows both the clear icon and the tip line, and clearing hides both again.
        assertTrue(visible(R.id.iv_email_clear) && visible(R.id.tv_tips_email))
        view<View>(R.id.iv_email_clear).performClick()
        assertEquals("", text(R.id.et_email))
        assertFalse(visible(R.id.iv_email_clear) || visible(R.id.tv_tips_email))
    }

    @Test
    fun passwordTypingReportsValidityAndShowsIcons() {
        val form = bind()
        val reports = mutableListOf<Boolean>()
        form.listener = object : AccountLoginForm.PasswordValidityListener {
            override fun onPasswordValidityChanged(valid: Boolean) { reports.add(valid) }
        }
        val password = view<EditText>(R.id.et_password)
        // "abc" is too short and reports false, "abcdef" reports true, and the clear click below
        // empties the field for a final false, giving the list asserted at the end.
        password.setText("abc")
        password.setText("abcdef")
        assertTrue(visible(R.id.iv_password_clear) && visible(R.id.iv_password_eye) && visible(R.id.tv_tips_password))
        view<View>(R.id.iv_password_clear).performClick()
        assertEquals("", password.text.toString())
        assertFalse(visible(R.id.iv_password_clear) || visible(R.id.iv_password_eye) || visible(R.id.tv_tips_password))
        assertEquals(listOf(false, true, false), reports)
    }

    @Test
    fun eyeIconTogglesThePassword() {
        bind()
        val password = view<EditText>(R.id.et_password)
        val eye = view<ImageView>(R.id.iv_password_eye)
        // Starting from masked text, each click flips between shown text with the open-eye icon
        // and masked text with the closed-eye icon.
        eye.performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.hw_eye_open, shadowOf(eye.drawable).createdFromResId)
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.hw_eye_close, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun storedAccountsFillTheDropDown() {
        val form = bind("old@example.com", "not-an-email", "new@example.com")
        assertEquals("new@example.com", text(R.id.et_email))
        assertTrue(visible(R.id.fl_email_more))
        view<View>(R.id.fl_email_more).performClick()
        var popup = popup()
        assertEquals(2, rows(popup).childCount)
        rows(popup).getChildAt(1).findViewById<View>(R.id.qg_txt_login_item).performClick()
        assertEquals("old@example.com", text(R.id.et_email))
        assertFalse(popup.isShowing)

        view<View>(R.id.fl_email_more).performClick()
        popup = popup()
        // Deleting the shown account removes it from the store and clears the field, but the list
        // stays open until dismissPopup is called.
        rows(popup).getChildAt(1).findViewById<View>(R.id.qg_img_login_info_delete).performClick()
        assertEquals("", text(R.id.et_email))
        assertEquals(listOf("new@example.com", "not-an-email"), AccountStore.getInstance().getAccountRecord().getAccounts())
        assertTrue(popup.isShowing)
        form.dismissPopup()
        assertFalse(popup.isShowing)

        view<View>(R.id.fl_email_more).performClick()
        popup = popup()
        assertEquals(1, rows(popup).childCount)
        rows(popup).getChildAt(0).findViewById<View>(R.id.qg_img_login_info_delete).performClick()
        assertFalse(popup.isShowing || visible(R.id.iv_email_more))
    }

    @Test
    fun oneStoredAccountIsPrefilledWithoutDropDown() {
        // With a single stored account the field is prefilled, but the drop-down toggle stays
        // hidden.
        bind("me@example.com")
        assertEquals("me@example.com", text(R.id.et_email))
        assertFalse(visible(R.id.fl_email_more))
    }

    /** Reads a field empty, then holding [invalid], then [valid]: "" twice with the alert and message, then the text. */
    private fun checkRead(read: () -> String, field: Int, alert: Int, tips: Int, emptyMessage: Int, invalidMessage: Int,
                          invalid: String, valid: String) {
        // Each bad read returns "" instead of the text and puts the matching error message in the
        // tip line.
        assertEquals("", read())
        assertTrue(visible(alert))
        assertEquals(activity.getString(emptyMessage), text(tips))
        view<EditText>(field).setText(invalid)
        assertEquals("", read())
        assertEquals(activity.getString(invalidMessage), text(tips))
        view<EditText>(field).setText(valid)
        assertEquals(valid, read())
        // A valid read hides the alert and returns the tip line to the normal hint color.
        assertFalse(visible(alert))
        assertEquals(activity.getColor(R.color.hw_inputBox_hint_textColor), view<TextView>(tips).currentTextColor)
    }

    @Test
    fun readingEmailValidatesIt() {
        val form = bind()
        checkRead({ form.email }, R.id.et_email, R.id.iv_email_alert, R.id.tv_tips_email,
            R.string.hw_error_email_empty, R.string.hw_error_email_invalid, "not-an-email", "me@example.com")
    }

    @Test
    fun readingPasswordValidatesIt() {
        val form = bind()
        // "abc!23" is six characters long, so it fails on the symbol alone.
        checkRead({ form.password }, R.id.et_password, R.id.iv_password_alert, R.id.tv_tips_password,
            R.string.hw_error_password_empty, R.string.hw_error_password_invalid, "abc!23", "abc123")
    }

    @Test
    fun validatorRules() {
        assertFalse(InputValidator.isValidEmail(null) || InputValidator.isValidEmail("") || InputValidator.isValidEmail("me@"))
        assertFalse(InputValidator.isValidPassword(null) || InputValidator.isValidPassword(""))
        // 21 and 20 characters sit on either side of the password's upper limit.
        assertFalse(InputValidator.isValidPassword("a".repeat(21)))
        assertTrue(InputValidator.isValidPassword("a".repeat(20)))
    }
}
