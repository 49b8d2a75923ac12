package com.solroro.canvas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.StartObject
import com.solroro.canvas.View.Activity.WelcomeScreenActivity
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.OnboardingFragment
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.amplitude.api.Amplitude
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.startup.InitializationProvider
import org.robolectric.android.controller.ActivityController
import com.solroro.standin.StandInServer
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The program's start, as the README's start command runs it: the Application named in the
 * manifest, then the MAIN/LAUNCHER activity with the real classes, against the stand-in server
 * (stubs/server) serving the app config and the version check. Prints the text and the controls
 * of the first screen and writes a screenshot to target/canvas-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : CanvasTest() {

    /** First start of the process: the launcher shows only the animated logo (its WebP decoder is native: a device matter). */
    @Test
    fun launcherActivityShowsItsFirstScreen() {
        StartObject.wasStarted = false
        val activity = launch()
        val logo = activity.requireViewById<View>(R.id.animation_image_view)
        print(activity, "canvas-start.png")
        assertTrue("the logo is not shown", logo.isShown && logo.layoutParams.width > 0)
    }

    /** A later start of the process goes on once config and version check answer: MainActivity with onboarding on a first app start. */
    @Test
    fun laterStartOpensMainActivityWithOnboarding() {
        val main = openMain()
        waitFor { main.findViewById<View>(R.id.player_view)?.takeIf { it.isShown } }
        print(main, "canvas-main.png")
        assertTrue("no onboarding", main.supportFragmentManager.findFragmentByTag(OnboardingFragment.TAG)?.isVisible == true)
        // the start button comes up when the third video ends
        assertEquals("Let's go", main.requireViewById<TextView>(R.id.btn_start).text.toString())
        assertEquals("k1", AppConfig.getKitVersion()) // from the config the stand-in served
    }

    /** The version check answering Expired shows the update prompt, whose button opens the store. */
    @Test
    fun expiredVersionShowsTheUpdatePrompt() {
        server.setVersionStatus(expiredBelow = "99")
        StartObject.wasStarted = true
        val welcome = launch()
        val box = waitFor { welcome.supportFragmentManager.findFragmentByTag(DialogBoxFragment.TAG)?.view?.takeIf { it.isShown } }
        print(welcome, "canvas-update.png")
        assertEquals("Update available", box.requireViewById<TextView>(R.id.title_text).text.toString())
        val button = box.requireViewById<ViewGroup>(R.id.buttons_container).getChildAt(0) as TextView
        assertEquals("Update", button.text.toString())
        button.performClick()
        assertEquals("market://details?id=${welcome.packageName}", waitFor { shadowOf(welcome).nextStartedActivity }.dataString)
    }

    /** A saved token logs in silently: the user's data and a fresh token come from the server. */
    @Test
    fun savedTokenLogsInSilently() {
        val token = server.addUser("ann@example.com")
        AppConfig.setToken(token)
        StartObject.wasStarted = true
        launch()
        assertEquals("ann@example.com", waitFor { AppConfig.userData?.email })
        assertTrue(AppConfig.getToken().let { it != "" && it != token })
    }

    /** Expiring: the prompt tells the days left. A version check that gets no answer lets the start go on (the code shows no message then). */
    @Test
    fun versionCheckExpiringOrUnanswered() {
        server.setVersionStatus(expiredBelow = null, latest = "99", daysLeft = 5)
        StartObject.wasStarted = true
        val welcome = launch()
        val box = waitFor { welcome.supportFragmentManager.findFragmentByTag(DialogBoxFragment.TAG)?.view?.takeIf { it.isShown } }
        assertTrue(Seeds.texts(box).toString(), "A new version of the app is available. Please update within 5 days." in Seeds.texts(box))
        server.stop()
        val next = launch()
        assertEquals(MainActivity::class.java.name, waitFor { shadowOf(next).nextStartedActivity }.component?.className)
    }

    /** After onboarding, a later start shows the home feed the server gives. */
    @Test
    fun experienceFeedIsShown() {
        server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = Seeds.experience("e1", "Sunflowers")), Seeds.item(3, "For kids", """{"feedId":"kids"}""")))
        AppConfig.setWasOnboardingShowed(true)
        val main = openMain()
        val feed = waitFor { Seeds.topFeed(main)?.takeIf { it.adapter.items.size == 2 } }
        print(main, "canvas-feed.png")
        assertEquals(listOf("Sunflowers", "For kids"), Seeds.texts(feed.recyclerView).filter { it.isNotBlank() })
    }

    /** The feed's menu button opens the side menu with its portrait items. */
    @Test
    fun sideMenuOpensWithItsItems() {
        server.addFeed(Seeds.feed("home"))
        AppConfig.setWasOnboardingShowed(true)
        val main = openMain()
        val feed = waitFor { Seeds.topFeed(main)?.takeIf { it.isResumed } }
        feed.btnMenu.performClick()
        val drawer = main.requireViewById<DrawerLayout>(R.id.drawer_layout)
        // the drawer slides on drawn frames (computeScroll), which Robolectric doesn't make: draw them
        val frame = Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888)
        waitFor { main.window.decorView.draw(android.graphics.Canvas(frame)); drawer.takeIf { it.isDrawerOpen(GravityCompat.END) } }
        print(main, "canvas-menu.png")
        assertEquals(listOf("Solroro Sketch", "Join an event", "About", "Log in"), Seeds.texts(main.requireViewById(R.id.main_menu_container)).filter { it.isNotBlank() })
    }

    /** The app going to the background logs appMinimized to Amplitude. */
    @Test
    fun goingToBackgroundLogsAnAnalyticsEvent() {
        // a device starts androidx.startup's provider (ProcessLifecycleOwner) before the app; Robolectric does not
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solroro.canvas.androidx-startup")
        StartObject.wasStarted = true
        val welcome = Robolectric.buildActivity(WelcomeScreenActivity::class.java).setup()
        val next = waitFor { shadowOf(welcome.get()).nextStartedActivity }
        welcome.pause().stop().destroy()
        val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        fun minimized() = AnalyticsTypes.AmplitudeKey.values().sumOf { key -> Amplitude.getInstance(key.name).loggedEvents.count { it.first == "appMinimized" } }
        val before = minimized()
        main.pause().stop()
        waitFor { minimized().takeIf { it > before } }
    }
}
