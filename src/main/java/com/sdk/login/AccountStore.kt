/*
 * Keeps one app-wide, in-memory list of account strings behind a singleton. addAccount moves an
 * account to the front and removeAccount drops it. AccountRecord hands that same list to readers.
 */
package com.sdk.login

/** The accounts remembered for the running app, held in memory, most recent first. */
class AccountStore private constructor() {
    private val accounts = mutableListOf<String>()
    /**
     * The record wraps this very list rather than a copy, so readers see every later add or
     * remove.
     */
    private val record = AccountRecord(accounts)

    fun getAccountRecord(): AccountRecord = record

    /** Records an account after a successful login: it goes first, dropping an earlier copy of itself. */
    fun addAccount(account: String) {
        accounts.remove(account)
        accounts.add(0, account)
    }

    fun removeAccount(account: String) {
        accounts.remove(account)
    }

    companion object {
        private val instance = AccountStore()

        @JvmStatic
        fun getInstance(): AccountStore = instance
    }
}

/** The stored accounts, as the store keeps them. */
class AccountRecord(private val accounts: List<String>) {
    fun getAccounts(): List<String> = accounts
}
