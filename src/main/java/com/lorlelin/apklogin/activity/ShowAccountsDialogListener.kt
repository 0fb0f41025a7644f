/*
 * Takes the finished read of this device's accounts for MainActivity and turns it into an account
 * picker. It first hides the progress dialog, then appends one Account per child to the list it
 * was given, with a missing username or password becoming an empty string. It then shows an
 * AccountsDialog over that same list and stores the dialog on the activity. The list is appended
 * to, not cleared, so a reused list would collect duplicates.
 */
package com.lorlelin.apklogin.activity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.lorlelin.apklogin.dialog.AccountsDialog

class ShowAccountsDialogListener(
    private val activity: MainActivity,
    private val accountList: MutableList<Account>
) : OnCompleteListener<DataSnapshot> {
    override fun onComplete(task: Task<DataSnapshot>) {
        activity.hideProgressDialog()
        task.result.children.forEach {
            accountList.add(
                Account(
                    it.child("username").getValue(String::class.java) ?: "",
                    it.child("password").getValue(String::class.java) ?: ""
                )
            )
        }
        val dialog = AccountsDialog(accountList)
        dialog.show(activity.fragmentManager, "accounts")
        activity.dialogFragment = dialog
    }
}
