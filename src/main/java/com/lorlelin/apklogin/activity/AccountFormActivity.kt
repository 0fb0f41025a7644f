/*
 * Lets the user enter a username and password and, on save, writes them as a new entry in the
 * Firebase database, then finishes with RESULT_OK so that a caller that started it for a result
 * can reread the list. Both fields are stored exactly as typed, so empty fields are stored as
 * empty strings. The two setValue writes are fired without waiting for their tasks, and the
 * activity closes right after starting them.
 */
package com.lorlelin.apklogin.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.utils.getDeviceId

class AccountFormActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_form)
        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // Saved where MainActivity reads accounts: <app_name>/accounts/<deviceId>/<pushKey>.
            val account = FirebaseDatabase.getInstance().getReference(getString(R.string.app_name)).child("accounts").child(
                getDeviceId(this)
            ).push()
            // push() makes a fresh key on every save, so saving the same username twice adds a
            // second entry rather than replacing the first.
            account.child("username").setValue(username.text.toString())
            account.child("password").setValue(password.text.toString())
            setResult(RESULT_OK)
            finish()
        }
    }
}
