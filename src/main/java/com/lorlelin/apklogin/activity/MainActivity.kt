/*
 * Hosts a WebView that loads a main page whose URL is read from a shared config node in Firebase
 * Realtime Database, and fills that site's login form with stored credentials. onCreate builds
 * three database references, wires the WebView and its buttons, and loads the configured page once
 * the config read succeeds. MyWebViewClient checks each intercepted navigation: a URL matching the
 * login path opens the accounts dialog, and any other URL hides it. Load errors either show the
 * reload panel or are pushed to this device's error node. setAccountOnWebview injects scripts into
 * the current page and then raises the keyboard.
 */
package com.lorlelin.apklogin.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.dialog.AccountsDialog
import com.lorlelin.apklogin.utils.getDeviceId

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var inputMethodManager: InputMethodManager
    internal lateinit var webView: WebView
    private lateinit var errorReference: DatabaseReference
    private lateinit var accountReference: DatabaseReference
    private lateinit var configReference: DatabaseReference
    /**
     * Nullable and never assigned in this class; hideAccountsDialog dismisses it only when
     * something outside has set it.
     */
    internal var dialogFragment: AccountsDialog? = null
    private lateinit var progressDialog: ProgressDialog
    /**
     * Set by shouldOverrideUrlLoading to whether the last intercepted URL matched the login path.
     */
    private var loginPage = false
    private lateinit var btnSetting: ImageButton
    private lateinit var btnReload: Button
    private lateinit var btnHome: Button
    private lateinit var startingLayout: LinearLayout
    private lateinit var reloadLayout: LinearLayout
    private lateinit var errorMessage: Button
    /**
     * Stays null until the config read succeeds; until then btnHome loads an empty string.
     */
    internal var mainPageUrl: String? = null
    /**
     * Starts as the main page URL and is replaced by every non-empty URL reported to
     * onPageFinished; the reload button targets it.
     */
    private var currentPageUrl: String? = null
    private var loginPageUrl: String? = null
    /**
     * False from onPageStarted until onPageFinished, so it is true only between completed loads.
     */
    internal var pageReady = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // All three references sit under the node named by the app_name string. Errors and
        // accounts are keyed by the device id, so each device reads and writes its own data, while
        // config is shared.
        errorReference = FirebaseDatabase.getInstance().getReference(getString(R.string.app_name)).child("error").child(
            getDeviceId(this)
        )
        accountReference = FirebaseDatabase.getInstance().getReference(getString(R.string.app_name)).child("accounts").child(
            getDeviceId(this)
        )
        configReference = FirebaseDatabase.getInstance().getReference(getString(R.string.app_name)).child("config")
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = WebChromeClient()
        // Exposes this activity to page scripts as "Android"; only methods marked
        // @JavascriptInterface, here setAccount, can be called from JS.
        webView.addJavascriptInterface(this, "Android")
        startingLayout = findViewById(R.id.starting_layout)
        startingLayout.visibility = View.VISIBLE
        reloadLayout = findViewById(R.id.reload_layout)
        btnReload = findViewById(R.id.btn_reload)
        btnReload.setOnClickListener {
            webView.loadUrl(if(currentPageUrl?.endsWith("/") == true) currentPageUrl.toString() else "$currentPageUrl/")
        }
        btnHome = findViewById(R.id.btn_home)
        btnHome.setOnClickListener {
            webView.loadUrl(mainPageUrl?:"")
        }
        errorMessage = findViewById(R.id.error_message)
        // One-shot read. If the config node is missing, nothing is loaded, and the starting layout
        // stays up because no page ever commits.
        configReference.get().addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                mainPageUrl = snapshot.child("main-page-url").getValue(String::class.java)
                currentPageUrl = mainPageUrl
                // When this is null, login detection falls back to matching "/account/login".
                loginPageUrl = snapshot.child("login-page-url").getValue(String::class.java)

                webView.loadUrl(mainPageUrl ?: "")
            }
        }.addOnFailureListener {
            Toast.makeText(this@MainActivity, "Fail, ${it.message}", Toast.LENGTH_SHORT).show()
        }
        btnSetting = findViewById(R.id.btn_setting)
        btnSetting.setOnClickListener {
            startActivity(Intent(this, AccountListActivity::class.java))
        }
    }

    /**
     * Walks back through WebView history first and leaves the activity only when there is none.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The progress dialog stays up until hideProgressDialog is called. The empty list and this
     * activity are handed to ShowAccountsDialogListener when the read of this device's accounts
     * node completes.
     */
    private fun showAccountsDialog() {

        showProgressDialog("Loading...")
        val accountList = mutableListOf<Account>()
        accountReference.get().addOnCompleteListener(ShowAccountsDialogListener(this, accountList))
    }

    private fun hideAccountsDialog() {
        dialogFragment?.dismiss()
    }

    /**
     * Request code 88 must match the check in onActivityResult.
     */
    internal fun navigateAccountForm() {
        val intent = Intent(this, AccountFormActivity::class.java)
        intent.putExtra("login", true)
        startActivityForResult(intent, 88)
    }

    /**
     * Reacts to any result code for 88, including cancel, by reading the accounts again and
     * reopening the dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 88) {
            showAccountsDialog()
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url.toString()
            Log.i("CHECK", "shouldOverrideUrlLoading : $url")
            if (url.contains(loginPageUrl ?: "/account/login")) {
                loginPage = true
                showAccountsDialog()
            } else {
                loginPage = false
                hideAccountsDialog()
            }
            // For http(s) the WebView loads the URL itself. Other schemes such as "tel:" go to an
            // external app. Returning false when no app exists lets the WebView handle the URL.
            return if (url.startsWith("http://") || url.startsWith("https://")) {
                // Handle the URL loading with your WebView.
                view?.loadUrl(url)
                true
            } else {
                // For other URI schemes, hand the URI to another app.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    true
                } catch (notFound: ActivityNotFoundException) {
                    // Handle the case where no suitable app is found to open the URI.
                    false
                }
            }
        }

        /**
         * Hides the reload panel at the start of every load, so a retry clears the previous error
         * view.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            reloadLayout.visibility = View.GONE
            pageReady = false
        }
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if(!url.isNullOrEmpty()) currentPageUrl = url
            pageReady = true
        }
        /**
         * Hides the starting layout once a page first paints; later commits set GONE again with no
         * change.
         */
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            startingLayout.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // WebResourceError.description needs API 23, so older devices neither report nor show
            // errors. This callback also fires for failed subresources, not only the main frame.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                val errorMessage = error?.description
                // Cache misses and refused connections show the reload panel with the error text.
                // Every other error is stored silently under a new key in this device's error
                // node.
                if(error == null || errorMessage == null || !errorMessage.contains("net::ERR_CACHE_MISS")){
                    if(error == null || errorMessage == null || !errorMessage.contains("net::ERR_CONNECTION_REFUSED")){
                        // push() generates a unique key; if it is null, nothing is written.
                        val key = errorReference.push().key
                        if (key != null) {
                            errorReference.child(key).setValue(error?.description?:"")
                        }
                    } else {
                        reloadLayout.visibility = View.VISIBLE
                        this@MainActivity.errorMessage.text = error.description.toString()
                    }
                } else {
                    reloadLayout.visibility = View.VISIBLE
                    this@MainActivity.errorMessage.text = error.description.toString()
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("CHECK", "onReceivedError : ${error?.description}")
            }
        }
    }

    /**
     * setAccount and hidePassword post their scripts, while disableUserName and
     * moveCursorToCaptcha evaluate at once. On the main thread the latter two are therefore issued
     * first; each script touches a different element.
     */
    internal fun setAccountOnWebview(username: String, password: String) {
        setAccount(username, password)
        disableUserName()
        hidePassword()
        moveCursorToCaptcha()
        showKeyboard()
    }

    /**
     * Page JS can also call this through the "Android" bridge, which runs it off the UI thread;
     * webView.post moves evaluation onto the UI thread. JSONObject.quote turns a password like a"b
     * into "a\"b", so the value stays one JS string literal.
     */
    @JavascriptInterface
    fun setAccount(username: String, password: String) {
        // Values are inserted as quoted JS string literals.
        val setValuesScript = """
            var usernameInput = document.getElementById('Username');
            var passwordInput = document.getElementById('Password');

            if (usernameInput && passwordInput) {
                usernameInput.value = ${JSONObject.quote(username)};
                passwordInput.value = ${JSONObject.quote(password)};
            }
        """.trimIndent()

        webView.post {
            webView.evaluateJavascript(setValuesScript, null)
        }
    }
    /**
     * Sets display to none on the PasswordCheck element; pages without it are left unchanged.
     */
    private fun hidePassword() {
        val hidePasswordCheckScript = """
        var passwordCheckElement = document.getElementById('PasswordCheck');
        if (passwordCheckElement) {
            passwordCheckElement.style.display = 'none';
        }
    """.trimIndent()

        webView.post {
            webView.evaluateJavascript(hidePasswordCheckScript, null)
        }
    }

    private fun moveCursorToCaptcha() {
        val javascriptCode = """
            var element = document.getElementById('Captcha');
            if (element) {
                element.focus();
            }
        """.trimIndent()

        // Called directly rather than posted, so this must run on the UI thread.
        webView.evaluateJavascript(javascriptCode, null)
    }
    private fun showKeyboard() {
        // Runs 500 ms later, after the Captcha focus script has been issued. toggleSoftInput
        // toggles, so if the keyboard is already showing this hides it.
        webView.postDelayed({
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }, 500)
    }
    private fun disableUserName() {
        val javascriptCode = """
            var element = document.getElementById('Username');
            if (element) {
                element.disabled = true;
            }
        """.trimIndent()

        webView.evaluateJavascript(javascriptCode, null)
    }

    /**
     * The guard keeps dialogs from stacking; if one is already showing, its message is not
     * updated.
     */
    private fun showProgressDialog(message: String) {
        if (!progressDialog.isShowing) {
            progressDialog.setMessage(message)
            progressDialog.show()
        }
    }

    internal fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }
}
