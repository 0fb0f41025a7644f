/*
 * Builds the account picker shown over MainActivity. Tapping a row passes that account's username
 * and password to setAccountOnWebview, and the Add button calls navigateAccountForm.
 * onCreateDialog casts its host to MainActivity, so the dialog works only when attached to one.
 * Because the list comes in through the constructor, a dialog built with the no-argument form gets
 * the empty default list.
 */
package com.lorlelin.apklogin.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.lorlelin.apklogin.activity.Account
import com.lorlelin.apklogin.activity.MainActivity

class AccountsDialog(private val accountList: List<Account> = emptyList()) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mainActivity = activity as MainActivity
        return AlertDialog.Builder(mainActivity)
            .setItems(accountList.map { it.username }.toTypedArray()) { _, which ->
                mainActivity.setAccountOnWebview(accountList[which].username, accountList[which].password)
            }
            .setPositiveButton("Add") { _, _ ->
                mainActivity.navigateAccountForm()
            }
            .create()
    }
}
