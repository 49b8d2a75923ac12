/*
 * Runs MainActivity under the beta flavour and checks the menu's dev/prod switch on the home feed.
 * A signed-in user opens the app, and the switch is shown with production in use. A first tap
 * brings up a box whose close button leaves production in place. A second tap, confirmed in the
 * dialog, moves the app to the dev backend and clears the token. The flavour comes from a system
 * property set once before the class's tests, and the shown helper waits for each screen before a
 * test touches it.
 */
package com.solroro.canvas.drawing

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroro.canvas.CanvasTest
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.SavedVideosModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.FinishPageFragment
import com.solroro.canvas.View.Fragment.PortraitSlideShowControllerFragment
import com.solroro.canvas.View.Fragment.PortraitSlideViewerFragment
import com.solroro.canvas.View.Fragment.SavedVideosFragment
import com.solroro.canvas.View.Fragment.VideoEditorFragment
import com.solroro.canvas.View.Layout.ARSlideView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The paper flow (a portrait slideshow with the AR overlay of the outline, then the finish page),
 * the saved timelapses, and the beta flavour's dev/prod switch. This class runs as the beta
 * flavour (its own JVM).
 */
class PaperTest : CanvasTest() {

    companion object {
        /**
         * JUnit runs a BeforeClass method only if it is static, hence JvmStatic inside the
         * companion; it runs once, before any test of the class opens the app.
         */
        @JvmStatic
        @BeforeClass
        fun beta() {
            System.setProperty("solroro.flavor", "beta")
        }
    }

    private val projectJson = """{"id":"pp1","name":"Postcard","product":"paper","kitVersion":"k1","status":"InProgress",
        "dimensions":{"cols":1,"rows":1},"cubes":[],
        "image":{"id":"img1","url":"https://media.example/img/image.png","outline":"https://media.example/img/outline.png","original":""},
        "metadata":{"currentPosition":null,"serverProject":false},
        "experience":{"name":"Postcard","params":{"experienceSlideshowId":"pss1"}}}"""

    /**
     * Polls until the fragment with this tag is resumed and has its view. The cast to T is
     * unchecked, so asking for the wrong type fails only where the result is used.
     */
    private fun <T : Fragment> MainActivity.shown(tag: String): T {
        @Suppress("UNCHECKED_CAST")
        return waitFor { supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed && it.view != null } as T? }
    }

    @Test
    fun betaFlavourOffersTheDevProdSwitch() {
        server.drawingConfig()
        AppConfig.setWasOnboardingShowed(true)
        AppConfig.setToken(server.addUser("dev@example.com"))
        val main = openMain()
        main.shown<ExperienceFeedFragment>(ExperienceFeedFragment.TAG)
        // Before the first tap the switch is checked and the app is on production, the state the
        // checks after closing the box compare against.
        val switch = main.requireViewById<CompoundButton>(R.id.dev_prod_switch)
        assertEquals(View.VISIBLE, switch.visibility)
        assertFalse(AppConfig.isDev())
        // turning it off and closing the box keeps production
        switch.performClick()
        idle(1000)
        val box = waitFor { main.supportFragmentManager.fragments.lastOrNull { it is com.solroro.canvas.View.Fragment.DialogBoxFragment && it.isResumed }?.view }
        box.requireViewById<View>(R.id.btn_close).performClick()
        idle(1000)
        assertTrue(switch.isChecked)
        assertFalse(AppConfig.isDev())
        // again, and confirming: dev backend, logged out
        switch.performClick()
        idle(1000)
        // Answers the confirmation box with its button at index 0, unlike the close button used
        // above, which leaves the setting as it was.
        answerDialog(main, 0) { f -> waitFor(f) }
        assertTrue(AppConfig.isDev())
        assertEquals("", AppConfig.getToken())
    }
}
