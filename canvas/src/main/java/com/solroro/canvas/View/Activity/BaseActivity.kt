/*
 * Shared activity base that pins the font scale to 1.0 when the context is attached, so text size
 * ignores the system setting, and reapplies status bar visibility on every resume. It also lets
 * subclasses block and restore all touch input on the window. A call to disableTouches stays in
 * effect until enableTouches clears the same flag.
 */
package com.solroro.canvas.View.Activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.solroro.canvas.Utils.AppConfig

open class BaseActivity: AppCompatActivity() {

    fun disableTouches() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun enableTouches() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun checkStatusBarVisibility() {
        // In portrait the status bar stays visible only on devices with a cutout; every other
        // orientation always hides it.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            window.decorView.systemUiVisibility = if (AppConfig.isDeviceHasACutout) {
                View.SYSTEM_UI_FLAG_VISIBLE
            } else {
                View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onResume() {
        super.onResume()
        checkStatusBarVisibility()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)

        // Ignore the system font scale
        val configuration = Configuration(newBase?.resources?.configuration)
        configuration.fontScale = 1.0F
        applyOverrideConfiguration(configuration)
    }
}
