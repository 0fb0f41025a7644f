/*
 * Lists the usernames of the accounts stored for this device and opens the account form from its
 * add button. The adapter is created and bound to the ListView once in onCreate, and each later
 * read only refills it. Every read clears the adapter before adding, so the snapshot replaces what
 * was shown instead of appending duplicates. Usernames appear in the order the snapshot yields its
 * children.
 */
package com.lorlelin.apklogin.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.utils.getDeviceId

class AccountListActivity : AppCompatActivity() {
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_list)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.account_list).adapter = adapter
        findViewById<Button>(R.id.btn_add).setOnClickListener {
            // The form is started without asking for a result, so the new account appears only
            // through the read in onResume.
            startActivity(Intent(this, AccountFormActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so an account added in the form shows on return.
        FirebaseDatabase.getInstance().getReference(getString(R.string.app_name)).child("accounts").child(
            getDeviceId(this)
        ).get().addOnSuccessListener { snapshot ->
            adapter.clear()
            snapshot.children.forEach { adapter.add(it.child("username").getValue(String::class.java)) }
        }
    }
}
