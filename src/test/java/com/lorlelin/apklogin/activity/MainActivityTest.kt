/*
 * Robolectric tests drive MainActivity, AccountFormActivity and AccountListActivity against an
 * in-memory Firebase database that is kept for the whole process. Before each test, the apklogin
 * tree is wiped and refilled with a main page URL, a login page URL and two accounts for device1.
 * ANDROID_ID is also set to device1, so that getDeviceId finds those accounts. Helpers call the
 * WebView client directly: navigate fakes a request and fail fakes a load error. accountsDialog
 * runs queued main-looper work and then picks the newest dialog.
 */
package com.lorlelin.apklogin.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Adapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This matches the app only while R.string.app_name reads apklogin, because the activities
     * build every path from that string.
     */
    private val root = FirebaseDatabase.getInstance().getReference("apklogin")

    @Before
    fun writeDatabase() {
        // Clearing the tree first is needed because the database is one instance per process, so a
        // previous test's writes would otherwise still be there.
        root.setValue(null)
        root.child("config/main-page-url").setValue("https://site.test/")
        root.child("config/login-page-url").setValue("/login")
        // One password holds a single quote and the other a double quote, so the tests can check
        // how the values are escaped in the injected script.
        for ((username, password) in listOf("ann" to "pa'ss", "bob" to "pb\"ss")) {
            // Push keys are made in increasing order, so ann sorts before bob and every list shows
            // them in that order.
            val account = root.child("accounts/device1").push()
            account.child("username").setValue(username)
            account.child("password").setValue(password)
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device1")
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * fully on screen and its start-up read has already run.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun navigate(activity: MainActivity, url: String): Boolean {
        // WebResourceRequest is an interface, so a dynamic proxy answers getUrl with the given URL
        // and every other call with null.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "getUrl") Uri.parse(url) else null
        } as WebResourceRequest
        // Returns the activity client's answer; the tests expect true both for web pages and for
        // external schemes, meaning the client handles every such load itself.
        return shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request)
    }

    private fun fail(activity: MainActivity, description: String) {
        // The request is null and the error code is fixed, so the tests vary only the description,
        // which decides whether the error is shown or stored.
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, null, object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = description
        })
    }

    private fun accountsDialog(): AlertDialog {
        // Idling the main looper first lets posted work, such as the read that builds the dialog,
        // finish before the latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads every adapter item in position order, so the assertions can compare whole lists such
     * as ann, bob.
     */
    private fun items(adapter: Adapter) = (0 until adapter.count).map { adapter.getItem(it) }

    private fun saveAccount(intent: Intent, username: String) =
        Robolectric.buildActivity(AccountFormActivity::class.java, intent).setup().get().apply {
            findViewById<EditText>(R.id.username).setText(username)
            findViewById<EditText>(R.id.password).setText("secret")
            findViewById<Button>(R.id.btn_save).performClick()
        }

    @Test
    fun startLoadsMainPageAndHidesStartingPanelOnceVisible() {
        val activity = start()
        val startingLayout = activity.findViewById<View>(R.id.starting_layout)
        assertEquals("https://site.test/", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, startingLayout.visibility)
        // The starting panel stays visible while loading and disappears only once the first page
        // is committed visible.
        shadowOf(activity.webView).webViewClient.onPageCommitVisible(activity.webView, "https://site.test/")
        assertEquals(View.GONE, startingLayout.visibility)
    }

    @Test
    fun startWithoutConfigLoadsNothing() {
        // With config removed there is no main page URL, so the activity is expected to load
        // nothing and leave the starting panel up.
        root.child("config").setValue(null)
        val activity = start()
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.starting_layout).visibility)
    }

    @Test
    fun browseKeepsHttpInWebViewSendsOtherSchemesOutAndGoesBack() {
        val activity = start()
        // For an https URL, true means the client loaded it into the WebView itself.
        assertTrue(navigate(activity, "https://site.test/news"))
        assertEquals("https://site.test/news", shadowOf(activity.webView).lastLoadedUrl)
        // A tel: URL leaves the WebView on its last page and goes out as an ACTION_VIEW intent
        // carrying that URI.
        assertTrue(navigate(activity, "tel:123"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("tel:123"), intent.data)
        assertEquals("https://site.test/news", shadowOf(activity.webView).lastLoadedUrl)
        // With two history entries, the first back press goes back in the WebView; after that
        // nothing is left to go back to, so the second press finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory("https://site.test/")
        shadowOf(activity.webView).pushEntryToHistory("https://site.test/news")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedConnectionShowsReloadPanelWithReloadAndHome() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        client.onPageFinished(activity.webView, "https://site.test/page")
        fail(activity, "net::ERR_CONNECTION_REFUSED")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reload_layout).visibility)
        assertEquals("net::ERR_CONNECTION_REFUSED", activity.findViewById<Button>(R.id.error_message).text.toString())
        activity.findViewById<Button>(R.id.btn_reload).performClick()
        assertEquals("https://site.test/page/", shadowOf(activity.webView).lastLoadedUrl)
        activity.findViewById<Button>(R.id.btn_home).performClick()
        assertEquals("https://site.test/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun otherErrorIsStoredForThisDevice() {
        val activity = start()
        // Any other error is not shown but is added under error/device1; get() here completes at
        // once, so result can be read straight away.
        fail(activity, "net::ERR_NAME_NOT_RESOLVED")
        val errors = root.child("error/device1").get().result.children.map { it.getValue(String::class.java) }
        assertEquals(listOf("net::ERR_NAME_NOT_RESOLVED"), errors)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.reload_layout).visibility)
    }

    @Test
    fun pageScriptFillsTheFormThroughTheBridge() {
        val activity = start()
        // The activity registers itself as the JavaScript object named Android, so page script can
        // call setAccount on it.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android")
        assertSame(activity, bridge)
        (bridge as MainActivity).setAccount("ann", "pa'ss")
        // setAccount's script runs through the main looper, hence the idle before checking what
        // was evaluated.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("usernameInput.value = \"ann\";"))
    }

    @Test
    fun loginPageShowsAccountsAndOtherPageDismissesThem() {
        val activity = start()
        // The configured login path is /login, and a URL with that path plus a query still counts
        // as the login page.
        navigate(activity, "https://site.test/login?next=home")
        val dialog = accountsDialog()
        assertEquals(listOf(dialog), ShadowDialog.getShownDialogs().filter { it.isShowing })
        assertEquals(listOf("ann", "bob"), items(dialog.listView.adapter))
        // Leaving for a page that is not the login page dismisses the dialog once the looper has
        // run.
        navigate(activity, "https://site.test/home")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun defaultLoginPageIsAccountLogin() {
        // Without login-page-url in config, the activity is expected to fall back to
        // /account/login.
        root.child("config/login-page-url").setValue(null)
        val activity = start()
        navigate(activity, "https://site.test/account/login")
        assertTrue(accountsDialog().isShowing)
    }

    @Test
    fun pickedAccountFillsTheLoginForm() {
        val activity = start()
        navigate(activity, "https://site.test/login")
        // Item 1 is bob, the second account pushed.
        shadowOf(accountsDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).runOneTask()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script.contains("usernameInput.value = \"bob\";"))
        // The double quote in pb"ss arrives escaped as pb\"ss inside a double-quoted string.
        assertTrue(script.contains("passwordInput.value = \"pb\\\"ss\";"))
    }

    @Test
    fun addedAccountShowsWhenTheDialogOpensAgain() {
        val activity = start()
        navigate(activity, "https://site.test/login")
        // Add is expected to start the form for a result, with request code 88 and a login extra
        // set to true.
        accountsDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(88, started.requestCode)
        assertTrue(started.intent.getBooleanExtra("login", false))
        assertTrue(saveAccount(started.intent, "cid").isFinishing)
        // The new account is the last child, because its push key is the largest yet made.
        val saved = root.child("accounts/device1").get().result.children.last()
        assertEquals("secret", saved.child("password").getValue(String::class.java))
        // Delivering RESULT_OK back is expected to read the accounts again and reopen the dialog
        // with cid third.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        assertEquals(listOf("ann", "bob", "cid"), items(accountsDialog().listView.adapter))
    }

    @Test
    fun settingsListsAccountsAndShowsOneAdded() {
        val activity = start()
        // The settings button starts AccountListActivity as a plain start, with no result
        // requested.
        activity.findViewById<View>(R.id.btn_setting).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val controller = Robolectric.buildActivity(AccountListActivity::class.java, intent).setup()
        val list = controller.get().findViewById<ListView>(R.id.account_list)
        assertEquals(listOf("ann", "bob"), items(list.adapter))
        controller.get().findViewById<Button>(R.id.btn_add).performClick()
        saveAccount(shadowOf(controller.get()).nextStartedActivity, "cid")
        // Pausing and resuming reruns onResume, which rereads the accounts, so cid appears without
        // a result being delivered.
        controller.pause().resume()
        assertEquals(listOf("ann", "bob", "cid"), items(list.adapter))
    }
}
