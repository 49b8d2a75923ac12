package com.solroro.studio.screens.account

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solroro.studio.AppStartTest
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * What the account screens' tests share: a later start to home (intro and offer seen before), the main menu
 * opened as the home toolbar's menu button opens it, and typing into PIN-style fields.
 */
@Config(qualifiers = "w411dp-h1400dp")
abstract class AccountTest : AppStartTest() {

    /** The device's "animations off" setting, so a screen that slides in stands where it ends. */
    @Before
    fun animationsOff() {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    protected fun laterStart(email: String? = null, member: Boolean = false) {
        email?.let { signedIn(it, member) }
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("account-${email ?: "guest"}.png") { route().startsWith("HomeScreen") }
    }

    protected fun openMenu() {
        svc<NavigationSvc>().navigate(ScreenRoute.Menu.createDestination(MenuID.Main), NavigationTransition.SlideHorizontallyLTR)
        waitFor({ shows("Menu item terms") })
    }

    /** Types into the last text field shown (PIN and code fields come after any other field). */
    protected fun typeLast(text: String) {
        nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        waitFor(seconds = 1)
    }
}
