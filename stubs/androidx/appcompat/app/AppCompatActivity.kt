// Stand-in for androidx.appcompat's AppCompatActivity, which Maven can't put on a class path (an AAR):
// a plain Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
