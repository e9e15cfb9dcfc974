/*
 * Runs an email-and-password login form whose views already exist in a parent layout: it wires
 * their listeners, prefills the email from stored accounts and offers a dropdown of saved
 * accounts. Text watchers reset each field to its hint state on every edit. The email and password
 * getters re-run validation, which can switch a field into its error state. The dropdown is a
 * PopupWindow rebuilt on each open from the shared accounts list, and its delete buttons remove
 * entries from that list and from AccountStore. All listeners are installed in init before the
 * stored accounts are loaded, so prefilling already runs the email watcher.
 */
package com.sdk.login

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import com.quickgame.android.sdk.R

import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * Looks up every view once in init; nothing is rebound later, so the form stays tied to the
 * parentView it was built with.
 */
class AccountLoginForm(activity: Activity, parentView: View) {
    /**
     * Validators and the popup read the activity through this reference; when it has been
     * collected, the validators fall back to fixed colors and showAccountPopup does nothing.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Filled once by setupAccountList with the stored accounts that pass isValidEmail. The popup
     * receives this same list, so deleting a row shrinks it too.
     */
    private val accounts = mutableListOf<String>()

    /**
     * findViewById returns null when the layout has no view with that id, and every use below is
     * null-safe, so missing views are skipped instead of crashing.
     */
    private var emailContainer: LinearLayout?
    private var emailEdit: EditText?
    private var emailClear: ImageView?
    private var emailAlert: ImageView?
    private var emailTips: TextView?

    private var passwordContainer: LinearLayout?
    private var passwordEdit: EditText?
    private var passwordTips: TextView?
    private var passwordAlert: ImageView?
    private var passwordClear: ImageView?
    private var passwordEye: ImageView?

    private var emailMore: FrameLayout?
    private var emailMoreIcon: ImageView?
    private var popupWindow: PopupWindow? = null

    /**
     * Called after every password edit, not only when validity flips, with true once the text
     * reaches six characters.
     */
    var listener: PasswordValidityListener? = null

    init {
        emailContainer = parentView.findViewById(R.id.ll_email)
        emailEdit = parentView.findViewById(R.id.et_email)
        emailClear = parentView.findViewById(R.id.iv_email_clear)
        emailAlert = parentView.findViewById(R.id.iv_email_alert)
        emailTips = parentView.findViewById(R.id.tv_tips_email)

        passwordContainer = parentView.findViewById(R.id.ll_password)
        passwordEdit = parentView.findViewById(R.id.et_password)
        passwordTips = parentView.findViewById(R.id.tv_tips_password)
        passwordAlert = parentView.findViewById(R.id.iv_password_alert)
        passwordClear = parentView.findViewById(R.id.iv_password_clear)
        passwordEye = parentView.findViewById(R.id.iv_password_eye)

        emailMore = parentView.findViewById(R.id.fl_email_more)
        emailMoreIcon = parentView.findViewById(R.id.iv_email_more)

        // Giving focus to either field closes an open account dropdown.
        emailEdit?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) dismissPopupIfShowing(v)
        }
        passwordEdit?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) dismissPopupIfShowing(v)
        }

        emailEdit?.apply {
            // Input passes the factory filter, then the length filter rejects anything past 50
            // characters.
            filters = arrayOf(InputFilterFactory.create(), InputFilter.LengthFilter(50))
            setOnClickListener { dismissPopupIfShowing(it) }
        }
        emailClear?.setOnClickListener { emailEdit?.setText("") }
        emailEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit clears a shown error icon and puts the hint text back. The clear button and
            // hint show only while the field holds text.
            override fun afterTextChanged(s: Editable?) {
                emailAlert?.visibility = View.GONE
                emailTips?.visibility = View.VISIBLE
                emailTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                emailTips?.text = activity.resources.getString(R.string.hw_inputBox_email_hint)
                if ("" != s?.toString()) {
                    emailClear?.visibility = View.VISIBLE
                } else {
                    emailClear?.visibility = View.GONE
                    emailTips?.visibility = View.GONE
                }
            }
        })

        passwordEdit?.apply {
            // Same filter chain as the email field, capped at 20 characters.
            filters = arrayOf(InputFilterFactory.create(), InputFilter.LengthFilter(20))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    passwordAlert?.visibility = View.GONE
                    passwordTips?.visibility = View.VISIBLE
                    passwordTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                    passwordTips?.text = activity.resources.getString(R.string.hw_inputBox_password_hint)
                    if ("" != s?.toString()) {
                        passwordClear?.visibility = View.VISIBLE
                        passwordEye?.visibility = View.VISIBLE
                    } else {
                        passwordClear?.visibility = View.GONE
                        passwordEye?.visibility = View.GONE
                        passwordTips?.visibility = View.GONE
                    }
                    // This check only counts characters. Typing "abcde" reports false and the
                    // sixth character reports true, while the password getter applies
                    // InputValidator.isValidPassword instead.
                    listener?.onPasswordValidityChanged((s?.length ?: 0) >= 6)
                }
            })
        }

        passwordClear?.setOnClickListener { passwordEdit?.setText("") }
        passwordEye?.setOnClickListener {
            // Anything other than the shared HideReturns instance, including the field's starting
            // method, counts as hidden, so the first tap reveals the text.
            if (passwordEdit?.transformationMethod != HideReturnsTransformationMethod.getInstance()) {
                showPassword()
            } else {
                hidePassword()
            }
        }

        // Toggles the dropdown: a tap closes it when it is open and rebuilds it otherwise.
        emailMore?.setOnClickListener {
            if (popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            } else {
                showAccountPopup()
            }
        }

        // Runs last so the watchers are already attached and react to the prefilled text.
        setupAccountList()
    }

    private fun setupAccountList() {
        val accountRecord = AccountStore.getInstance().getAccountRecord()
        // With no record or no accounts, the dropdown button is hidden and the list stays empty.
        if (accountRecord == null || accountRecord.getAccounts() == null || accountRecord.getAccounts().isEmpty()) {
            emailMore?.visibility = View.GONE
            return
        }
        for (account in accountRecord.getAccounts()) {
            if (InputValidator.isValidEmail(account)) accounts.add(account)
        }
        // With several valid accounts, the first is prefilled and the dropdown is offered. With
        // exactly one, it is prefilled without a dropdown. For example, five stored entries of
        // which two pass produce a dropdown of those two.
        if (accounts.size > 1) {
            emailMore?.visibility = View.VISIBLE
            emailMore?.isClickable = true
            emailMore?.isFocusable = true
            emailClear?.visibility = View.GONE
            emailEdit?.setText(accounts[0])
        } else if (accounts.size == 1) {
            emailEdit?.setText(accounts[0])
            emailMore?.visibility = View.GONE
        } else {
            emailMore?.visibility = View.GONE
        }
    }

    /**
     * Run by the password getter. On failure it shows the alert icon, error color and error
     * background, with a separate message for empty input. On success it restores the hint color,
     * text and normal background.
     */
    private fun validatePassword(): Boolean {
        val password = passwordEdit?.text.toString()
        val valid = InputValidator.isValidPassword(password)
        if (!valid) {
            passwordAlert?.visibility = View.VISIBLE
            passwordTips?.visibility = View.VISIBLE
            // The fixed colors apply only once the activity has been collected.
            passwordTips?.setTextColor(activityRef.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW)
            if (TextUtils.isEmpty(password)) {
                passwordTips?.setText(R.string.hw_error_password_empty)
            } else {
                passwordTips?.setText(R.string.hw_error_password_invalid)
            }
            passwordContainer?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)
        } else {
            passwordAlert?.visibility = View.GONE
            passwordTips?.setTextColor(activityRef.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE)
            passwordTips?.setText(R.string.hw_inputBox_password_hint)
            passwordContainer?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return valid
    }

    /**
     * Mirrors validatePassword for the email field and is run by the email getter.
     */
    private fun validateEmail(): Boolean {
        val email = emailEdit?.text.toString()
        val valid = InputValidator.isValidEmail(email)
        if (!valid) {
            emailAlert?.visibility = View.VISIBLE
            emailTips?.visibility = View.VISIBLE
            emailTips?.setTextColor(activityRef.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW)
            if (TextUtils.isEmpty(email)) {
                emailTips?.setText(R.string.hw_error_email_empty)
            } else {
                emailTips?.setText(R.string.hw_error_email_invalid)
            }
            emailContainer?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)
        } else {
            emailAlert?.visibility = View.GONE
            emailTips?.setTextColor(activityRef.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE)
            emailTips?.text = activityRef.get()?.resources?.getString(R.string.hw_inputBox_email_hint)
            emailContainer?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return valid
    }

    /**
     * Only dismisses; it never opens the popup.
     */
    private fun dismissPopupIfShowing(view: View) {
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }
    }

    private fun hideKeyboard(activity: Activity) {
        // Uses the decor view's window token, so the keyboard closes whichever field has focus.
        val imm = activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    /**
     * Builds one row per account, each as wide as the email container, or as the field when the
     * container is missing, and as tall as the email field. Tapping a row dismisses the popup,
     * clears any error and copies the account into the field.
     */
    private fun buildAccountPopupView(activity: Activity, accountList: MutableList<String>, emailEditText: EditText): View {
        val container = LinearLayout(activity)
        container.setBackgroundColor(Color.TRANSPARENT)
        val width = emailContainer?.width ?: emailEditText.width
        val height = emailEditText.height
        val params = LinearLayout.LayoutParams(width, height)
        for (account in accountList) {
            // Inflated without a parent, so the row's size comes from the params passed to
            // addView.
            val item = activity.layoutInflater.inflate(R.layout.qg_view_login_item, null)
            val emailTextView: TextView = item.findViewById(R.id.qg_txt_login_item)
            emailTextView.text = account
            emailTextView.setOnClickListener {
                popupWindow?.dismiss()
                if (emailAlert != null && emailTips != null) {
                    emailAlert?.visibility = View.GONE
                    emailTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                    emailTips?.text = activity.resources.getString(R.string.hw_inputBox_email_hint)
                }
                emailEditText.setText(emailTextView.text.toString())
            }
            val deleteButton: ImageView = item.findViewById(R.id.qg_img_login_info_delete)
            deleteButton.setOnClickListener {
                val selectedAccount = emailTextView.text.toString()
                // Empties the field only when it holds the deleted account.
                if (emailEditText.text.toString() == selectedAccount) {
                    emailEditText.setText("")
                }
                item.visibility = View.GONE
                container.removeView(item)
                // Removing the account from both AccountStore and the shared list keeps it out of
                // later popups.
                AccountStore.getInstance().removeAccount(selectedAccount)
                accountList.remove(selectedAccount)
                // After the last row goes, the arrow icon is hidden and the popup closes.
                // Otherwise the popup is resized to the remaining rows, still capped at five.
                if (container.childCount == 0) {
                    emailMoreIcon?.visibility = View.GONE
                    popupWindow?.dismiss()
                    accountList.clear()
                } else {
                    container.invalidate()
                    // With 7 accounts, one delete leaves 6 and the height stays 5 rows. With 3
                    // accounts, it drops to 2 rows.
                    popupWindow?.update(emailContainer?.width ?: emailEditText.width, emailEditText.height * min(5, accountList.size))
                }
            }
            container.addView(item, params)
        }
        // Dividers are drawn only between rows, not above the first or below the last.
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.setPadding(1, 1, 1, 1)
        container.setBackgroundResource(R.drawable.qg_account_pop_bg)
        container.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        container.dividerDrawable = activity.resources.getDrawable(R.drawable.qg_input_divider_s)
        container.invalidate()
        // The ScrollView lets rows beyond the five-row popup height scroll.
        val scrollView = ScrollView(activity)
        scrollView.addView(container)
        return scrollView
    }

    private fun showAccountPopup() {
        // Without a live activity or an email field, no popup is shown.
        val currentActivity = activityRef.get() ?: return
        val emailEdit = emailEdit ?: return
        hideKeyboard(currentActivity)
        // At most five rows are shown before the list scrolls
        popupWindow = PopupWindow(
            buildAccountPopupView(currentActivity, accounts, emailEdit),
            emailContainer?.width ?: emailEdit.width,
            emailEdit.height * min(5, accounts.size)
        ).apply {
            // The popup never needs the soft keyboard
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        }
        // A fresh PopupWindow replaces the previous one on every open, anchored below the email
        // field.
        popupWindow?.showAsDropDown(emailEdit)
    }

    /**
     * Lets the host close the dropdown, for example when the form leaves the screen.
     */
    fun dismissPopup() {
        popupWindow?.dismiss()
    }

    /**
     * Each read validates, which can switch the field into its error state. Failure returns an
     * empty string, so callers must treat empty as invalid.
     */
    val email: String
        get() = if (validateEmail()) emailEdit?.text.toString() else ""

    /**
     * Moving the selection to the end keeps the cursor after the text once the transformation is
     * swapped.
     */
    fun showPassword() {
        passwordEdit?.transformationMethod = HideReturnsTransformationMethod.getInstance()
        passwordEdit?.setSelection(passwordEdit?.text?.length ?: 0)
        passwordEye?.setImageResource(R.drawable.hw_eye_open)
    }

    /**
     * Restores masking, keeps the cursor at the end and shows the closed-eye icon.
     */
    fun hidePassword() {
        passwordEdit?.transformationMethod = PasswordTransformationMethod.getInstance()
        passwordEdit?.setSelection(passwordEdit?.text?.length ?: 0)
        passwordEye?.setImageResource(R.drawable.hw_eye_close)
    }

    /**
     * Validates on each read, with the same side effects and empty-on-failure result as the email
     * getter.
     */
    val password: String
        get() = if (validatePassword()) passwordEdit?.text.toString() else ""

    /**
     * Implemented by the host to enable or disable its submit control as the password length
     * changes.
     */
    interface PasswordValidityListener {
        fun onPasswordValidityChanged(valid: Boolean)
    }
}
