/*
 * Hosts every screen of the app in one fragment container and moves the user from start-up through
 * login, the experience feed and a sketch project's stages. onCreate binds the views and builds
 * the side menu and the AR settings menu. On a fresh launch init hands over to handleFirstStart,
 * which routes to onboarding, a token login or the feed. For a project, checkLastState reads the
 * saved stage from the project metadata, and showScreen sends it along the chain base layer,
 * tracing stage, tracing, paint stage, completion and finish stage. Each step updates the shared
 * currentProject and pushes its stages and metadata to the server through
 * updateProjectStagesAndMetaData. It also declares the native detector functions and keeps the
 * orientation, system UI and drawer lock in step with the screen on top.
 */
package com.solroro.canvas.View.Activity

import android.content.pm.ActivityInfo
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.solroro.canvas.BuildConfig
import com.solroro.canvas.R
import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.ErrorResponseDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.DataModels.ProjectMetadata
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.KeyboardHeightObserver
import com.solroro.canvas.Utils.Common.KeyboardHeightProvider
import com.solroro.canvas.Utils.Common.RateAppManager
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Networking.ErrorHandler
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.CommonView.WindowWithSpinner
import com.solroro.canvas.View.Fragment.BaseFragment
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.FineTunePPFragment
import com.solroro.canvas.View.Fragment.FinishPageFragment
import com.solroro.canvas.View.Fragment.Login.LoginFragment
import com.solroro.canvas.View.Fragment.OnboardingFragment
import com.solroro.canvas.View.Fragment.OrientationFragment
import com.solroro.canvas.View.Fragment.PaintingFragment
import com.solroro.canvas.View.Fragment.SavedVideosFragment
import com.solroro.canvas.View.Fragment.SlideViewerFragment
import com.solroro.canvas.View.Fragment.StageFragment
import com.solroro.canvas.View.Fragment.TracingFragment
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.ARCameraViewPortrait
import com.solroro.canvas.View.Layout.ToolBarView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Is also the API error handler, but only while resumed (set in onResume, cleared in onPause), and
 * the keyboard height observer over the same window. Fragments reach it through IActivity or by
 * casting their activity.
 */
class MainActivity : BaseActivity(), ErrorHandler, KeyboardHeightObserver, IActivity {
    lateinit var content: FrameLayout
    lateinit var blackOverlay: View
    /**
     * toolbarView is lateinit, so calling this before onCreate has bound it throws
     * UninitializedPropertyAccessException.
     */
    override fun getToolBarView(): ToolBarView = toolbarView
    lateinit var toolbarView: ToolBarView
    lateinit var drawerLayout: DrawerLayout
    lateinit var navView: NavigationView
    lateinit var rootLt:RelativeLayout
    /**
     * Created in onCreate and started only after rootLt's first post. Its observer is attached
     * only between onResume and onPause, and it is closed in onDestroy.
     */
    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    lateinit var logInOutButton: TextView
    /**
     * Built in init. Until then showLoading and hideLoading reach it through ?. and do nothing.
     */
    var windowWithSpinner: WindowWithSpinner? = null
    /**
     * Full-screen view that fades: showLoadingOverlay makes it visible and fades it to alpha 1,
     * and hideLoading fades it to 0 and then sets it to GONE.
     */
    lateinit var loadingOverlay: View
    /**
     * Lazily filled from AppConfig. Setting it to null does not keep it null, because the next
     * read asks AppConfig.getCurrentProject() again and caches whatever that returns.
     */
    var currentProject: Project? = null
        get() {
            if (field == null) {
                field = AppConfig.getCurrentProject()
            }
            return field
        }
    /**
     * One-shot action: onPostResume invokes it and then clears it, so it runs on the next resume
     * only.
     */
    var resumeBlock: (() -> Unit)? = null
    var startState: String = ""

    /**
     * The when takes only the first matching branch. An unshown onboarding wins first, then a
     * stored token, then the local-project check. With a token, the loading spinner is shown again
     * while loginByToken runs: success continues to checkProjectAfterLogin and failure goes to the
     * feed.
     */
    fun handleFirstStart() {
        hideLoading()

        when {
            !AppConfig.wasOnboardingShowed() -> {
                showFragment(OnboardingFragment.newInstance(),
                    OnboardingFragment.TAG)
            }
            AppConfig.getToken() != "" -> {
                showLoading()
                loginByToken(AppConfig.getToken()) {
                    if (it) {
                        checkProjectAfterLogin()
                    } else {
                        goToExpFeed()
                    }
                }
            }
            // checkLocalProject is the branch test and has a side effect: when it returns true it
            // has already scheduled the paper slideshow, so only false falls through to the feed.
            // With no saved project the id is "", null == "" is false, and the user lands on the
            // feed.
            !checkLocalProject(AppConfig.getCurrentProject()?.id ?: "") -> {
                goToExpFeed()
            }
        }

        Log.v("start_tag", "try to handle first start")
    }

    /**
     * The callback is run through runOnUiThread, so callers may touch views inside it whatever
     * thread updateLocalUserSettings answers on.
     */
    fun updateUserSettingsAndProject(callback: (() -> Unit)? = null) {
        UserSettingsModel.updateLocalUserSettings {
            runOnUiThread { callback?.invoke() }
        }
    }

    /**
     * Decides whether settings must be refreshed before routing. An event login that doesn't
     * require a login and has no token skips the refresh. Every other case refreshes the local
     * user settings first and then calls checkLastState with the given flag.
     */
    fun checkProjectAfterLogin(checkLastState: Boolean = true) {
        //If Login Event without token

        when {
            AppConfig.isEventLogin() &&
                    !AppConfig.getIsEventLoginRequired() &&
                    AppConfig.getToken() == "" -> {
                // Passes the given flag on, so a call with false restores the saved stage.
                this@MainActivity.checkLastState(checkLastState)
            }

            else -> {
                UserSettingsModel.updateLocalUserSettings {
                    var kitVersion = AppConfig.getKitVersion()

                    // Runs off the main thread, which is allowed because checkLastState does all
                    // its work inside runOnUiThread.
                    GlobalScope.launch {
                        if (kitVersion == null) {
                            kitVersion = AppConfig.getKitVersion()
                        }
                        this@MainActivity.checkLastState(checkLastState)
                    }
                }
            }
        }
    }

    /**
     * Returns true and opens the paper slideshow only when the saved project has this id and
     * either the slideshow-on-start flag or the last-screen-was-finish-page flag is set. Example:
     * ids match, slideshow flag false, finish-page flag true: the finish flag is cleared, the
     * slideshow is posted, and the result is true.
     */
    fun checkLocalProject(projectId: String): Boolean {
        val project = AppConfig.getCurrentProject()

        if (project?.id == projectId &&
            (AppConfig.getShouldProjectSlideShowOpenOnStart() ||
                    AppConfig.getWasLastScreenFinishPage())
        ) {
            // Clears the finish-page flag after use, so the next start does not reopen the
            // slideshow because of it.
            AppConfig.getWasLastScreenFinishPage().let {
                if (it) {
                    AppConfig.setWasLastScreenFinishPage(false)
                }
            }

            // Inside this branch project cannot be null: a null project gives a null id, which
            // never equals the non-null projectId. The slideshow starts 300 ms later on the main
            // looper.
            Handler(Looper.getMainLooper()).postDelayed({
                startPaperSlideShow(project!!)
            }, 300)

            return true
        }

        return false
    }

    /**
     * Reports true only for an HTTP success that carries a body. Error statuses, empty bodies and
     * transport failures all report false, and the listener is called exactly once either way.
     */
    fun loginByToken(token: String, listener: ((Boolean) -> Unit)) {
        API.instance().login(mapOf("type" to "Token", "authToken" to token)).enqueue(object: Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                listener.invoke(false)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                listener.invoke(response.isSuccessful && response.body() != null)
            }
        })
    }

    /**
     * Restores the screen that matches the project's saved stage, on the UI thread. An event login
     * reached right after login always goes to the feed, and so does a missing project, a missing
     * metadata position or an unknown stage name.
     */
    fun checkLastState(isCalledAfterLogin: Boolean = true) {
        runOnUiThread {
            if (AppConfig.isEventLogin() && isCalledAfterLogin) {
                goToExpFeed()
                return@runOnUiThread
            }

            // Rereads the project from AppConfig, so a project stored by a login or a settings
            // refresh replaces the cached one.
            currentProject = AppConfig.getCurrentProject()
            val project = currentProject
            if (project == null) {
                goToExpFeed()
                return@runOnUiThread
            }

            // Example: currentPosition {stage "trace", step ""} opens the tracing screen itself
            // through TRACING. {stage "trace", step "intro"} or a null step opens the tracing
            // stage page instead, because only an exact "" counts as the tracing screen.
            when (project.metadata?.currentPosition?.stage) {
                ProjectMetadata.Stage.final.name ->
                    showScreen(AppConfig.SCREEN.FINISH_STAGE)
                ProjectMetadata.Stage.trace.name -> {
                    if (project.metadata?.currentPosition?.step == "") {
                        showScreen(AppConfig.SCREEN.TRACING)
                    } else {
                        showScreen(AppConfig.SCREEN.TRACING_STAGE)
                    }
                }
                ProjectMetadata.Stage.baselayer.name ->
                    showScreen(AppConfig.SCREEN.BASE_LAYER_STAGE)
                ProjectMetadata.Stage.paint.name -> {
                    // The paint stage type picks the screen: Predefined opens the gallery-images
                    // stage and every other type opens the personal-photos stage.
                    if (currentProject!!.stages?.paint?.type == ProjectDataModel.StageType.Predefined.value) {
                        showScreen(AppConfig.SCREEN.PAINTING_PREDEFINED_STAGE)
                    } else {
                        showScreen(AppConfig.SCREEN.PAINTING_PP_STAGE)
                    }
                }
                else -> goToExpFeed()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marks the saved state so that init, on a recreation such as an orientation change, skips
        // handleFirstStart and leaves the restored fragments in place.
        outState.putBoolean("was_started", true)
    }

    /**
     * Must run after onCreate has bound mainMenuContainer, arMenu and the switches. It ends by
     * calling prepareMainMenu, so the main menu is the one visible at first.
     */
    fun initMenu() {
        setTextToMenuItem(R.id.skip_outline, "SkipOutlining")
        setTextToMenuItem(R.id.gallery, "ReplaceImage")
        setTextToMenuItem(R.id.painting_tutorial, "paintingTutorial")
        setTextToMenuItem(R.id.log_out, "Logout")
        setTextToMenuItem(R.id.rotate_app, "RotateAppButton")
        setTextToMenuItem(R.id.header_main, "SolroroSketch")
        setTextToMenuItem(R.id.header_others, "MoreOptions")
        setTextToMenuItem(R.id.join_event, "JoinPartyButton")
        setTextToMenuItem(R.id.about, "About")

        devProdSwitch = mainMenuContainer.findViewById(R.id.dev_prod_switch)
        devProdSwitch.text = "ToggleEnv".localized()
        // Checked means the production environment, the opposite of AppConfig.isDev().
        devProdSwitch.isChecked = !AppConfig.isDev()
        //hide toggle button on prod

        if (BuildConfig.FLAVOR == "beta") {
            devProdSwitch.visibility = View.VISIBLE
        } else {
            devProdSwitch.visibility = View.GONE
        }

        // Programmatic changes made while isDevProdToggleListenerEnabled is false, as in
        // disableToggleEnv, are ignored here. A user toggle opens the confirmation dialog and
        // closes the drawer after 300 ms.
        devProdSwitch.setOnCheckedChangeListener { _, _ ->
            if (isDevProdToggleListenerEnabled) {
                Handler().postDelayed({
                    showToggleEnvMessageBox()
                    drawerLayout.closeDrawer(GravityCompat.END)
                }, 300)
            }
        }

        // All of these items share menuClickListener, which dispatches on the clicked view's id.
        setMenuClickListeners(
            R.id.skip_outline, R.id.gallery, R.id.painting_tutorial, R.id.log_out, R.id.rotate_app,
            R.id.join_event, R.id.about, R.id.log_in_out, R.id.test_btn
        )
        // Uses raw text instead of a localization key, unlike the items set above.
        setSimpleTextToMenuButton(R.id.test_btn, "Log fragments Count")

        (arMenu.findViewById<TextView>(R.id.header_view)).text =
                "DetectionSettings".localized()
        setTextsToArMenuItem(
            R.id.cont_recognition,
            "ContRecognition",
            "ContRecognition_Description"
        )
        setTextsToArMenuItem(
            R.id.logo_orientation,
            "LogoOrientation",
            "LogoOrientation_Description"
        )
        setTextsToArMenuItem(
            R.id.canvas_removal,
            "CanvasRemoval",
            "CanvasRemoval_Description"
        )

        prepareMainMenu()
    }

    /**
     * clearAnimation first stops a fade-out still running from hideLoading, so that fade's end
     * action cannot hide the overlay again after it is shown.
     */
    fun showLoadingOverlay(duration: Long = 1000) {
        loadingOverlay.clearAnimation()
        loadingOverlay.visibility = View.VISIBLE
        loadingOverlay.animate().alpha(1f).setDuration(duration)
    }

    /**
     * Replaces everything with a fresh main feed, opened on the product's default sub-feed when
     * the config has one. The overlay fades in over 250 ms, the swap happens after those 250 ms,
     * and the overlay fades out 500 ms after the commit.
     */
    fun goToProductFeed(product: String?) {
        hideToolBar()
        enablePortraitOrientation()
        unlockMenu()
        showLoadingOverlay(250)
        Handler().postDelayed({
            val fragment = ExperienceFeedFragment.newInstance()
            fragment.isMainHomeFeed = true

            // Example: product "kit" reads config path "products/kit/defaultFeedId". A null
            // product, or a missing entry, gives "", and the feed opens on its default section.
            val feedId = product?.let { AppConfig.getStringByPath("products/$it/defaultFeedId") } ?: ""
            if (feedId != "") {
                fragment.startSubFeedId = feedId
            }

            // Pops once per back-stack entry. The do-while behind the count > 0 guard runs exactly
            // count times, for example three pops for count 3. popBackStack only queues the pops,
            // and they run ahead of the transaction committed below.
            val count = supportFragmentManager.backStackEntryCount
            var i = 0

            if (count > 0) {
                do {
                    i += 1
                    supportFragmentManager.popBackStack()
                } while (i < count)
            }

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out
                )

                // Also removes fragments that were added without a back-stack entry, so the feed
                // ends up as the only fragment in the container.
                supportFragmentManager.fragments.forEach {
                    this.remove(it)
                }

                add(R.id.fragment_container, fragment, ExperienceFeedFragment.TAG)
            }.commit()

            // The 500 ms delay is counted from the commit, which itself came 250 ms after the
            // overlay started fading in.
            Handler().postDelayed({ hideLoading() }, 500)
        }, 250)
    }

    /**
     * Prepares the portrait feed state. If the top fragment is already the feed, it is reloaded in
     * place instead of being rebuilt. Otherwise a new main feed either replaces all fragments
     * through showFragment or, with removeAllFragments false, is added over the existing ones.
     */
    fun goToExpFeed(removeAllFragments: Boolean = true) {
        runOnUiThread {
            hideToolBar()
            enablePortraitOrientation()
            unlockMenu()

            val fragment = supportFragmentManager.fragments.lastOrNull()
            if (fragment is ExperienceFeedFragment) {
                fragment.reload(true)
                if (!AppConfig.isEventLogin()) {
                    // Event logins keep the bottom bar. Other users have it hidden one second
                    // after the reload.
                    Handler().postDelayed({ fragment.hideBottomBar() }, 1000)
                }
            } else {
                val feedFragment = ExperienceFeedFragment.newInstance()
                feedFragment.isMainHomeFeed = true
                if (removeAllFragments) {
                    showFragment(feedFragment, ExperienceFeedFragment.TAG)
                } else {
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, feedFragment, ExperienceFeedFragment.TAG)
                        .commit()
                }
            }
        }
    }

    /**
     * Each id must name a RelativeLayout inside mainMenuContainer.
     */
    fun setMenuClickListeners(vararg ids: Int) {
        for(id in ids) {
            mainMenuContainer.findViewById<RelativeLayout>(id).apply {
                setOnClickListener(menuClickListener)
            }
        }
    }

    /**
     * Remembers whether the painting tutorial item was visible before hiding it, so that
     * prepareLandscapeMenu can restore it. The read has to come before the hide below.
     */
    fun preparePortraitMenu() {
        wasPaintingTutorialVisible = (mainMenuContainer
            .findViewById<View>(R.id.painting_tutorial) as RelativeLayout).visibility == View.VISIBLE

        changeButtonsVisibility(
            false,
            R.id.skip_outline, R.id.gallery, R.id.painting_tutorial, R.id.log_out,
            R.id.rotate_app, R.id.test_btn, R.id.header_others
        )
        changeButtonsVisibility(
            true, R.id.join_event, R.id.about, R.id.log_in_out
        )

        if (BuildConfig.FLAVOR == "beta") {
            devProdSwitch.visibility = View.VISIBLE
        } else {
            devProdSwitch.visibility = View.GONE
        }
    }

    /**
     * Shows the landscape items and restores the tutorial item from the flag saved by
     * preparePortraitMenu or prepareArMenu. It hides the portrait-only items and always hides the
     * environment switch.
     */
    fun prepareLandscapeMenu() {
        changeButtonsVisibility(
            true,
            R.id.skip_outline, R.id.gallery, R.id.log_out, R.id.rotate_app, R.id.header_others
        )
        changeButtonsVisibility(
            wasPaintingTutorialVisible,
            R.id.painting_tutorial
        )

        changeButtonsVisibility(
            false,
            R.id.join_event, R.id.about, R.id.log_in_out
        )
        devProdSwitch.visibility = View.GONE
    }

    /**
     * Each switch forwards its new state only while isArMenuListenerEnabled is true, so the
     * programmatic updates in setARMenuSwitchersEnabled reach no caller. Passing null for a
     * listener makes that switch silent.
     */
    fun setARMenuSwitchersListeners(
        contRecognitionListener: ((Boolean) -> Unit)?,
        orientationChangedListener: ((Boolean) -> Unit)?,
        mcRemovalListener: ((Boolean) -> Unit)?
    ) {
        contRecognitionSwitcher.setOnCheckedChangeListener { _, isChecked ->
            if (isArMenuListenerEnabled) contRecognitionListener?.invoke(isChecked)
        }
        logoOrientationSwitcher.setOnCheckedChangeListener { _, isChecked ->
            if (isArMenuListenerEnabled) orientationChangedListener?.invoke(isChecked)
        }
        mcRemovalSwitcher.setOnCheckedChangeListener { _, isChecked ->
            if (isArMenuListenerEnabled) mcRemovalListener?.invoke(isChecked)
        }
    }

    /**
     * Detaches the handlers from all three switches. Calling setARMenuSwitchersListeners again
     * installs new ones.
     */
    fun unregisterSwitcherListeners() {
        contRecognitionSwitcher.setOnCheckedChangeListener(null)
        logoOrientationSwitcher.setOnCheckedChangeListener(null)
        mcRemovalSwitcher.setOnCheckedChangeListener(null)
    }

    /**
     * Sets the switch states without calling the AR listeners. The flag has to be cleared before
     * the isChecked writes and set back after them, or each write would be reported as a user
     * change.
     */
    fun setARMenuSwitchersEnabled(
        contRecognitionEnable: Boolean,
        orientationChangeEnabled: Boolean,
        mcRemovalEnabled: Boolean
    ) {
        isArMenuListenerEnabled = false
        contRecognitionSwitcher.isChecked = contRecognitionEnable
        logoOrientationSwitcher.isChecked = orientationChangeEnabled
        mcRemovalSwitcher.isChecked = mcRemovalEnabled
        isArMenuListenerEnabled = true
    }

    /**
     * Hides the landscape items and swaps the main container for the AR menu. prepareMainMenu
     * undoes this, and menuMode records which menu is showing.
     */
    fun prepareArMenu() {
        //save visibility of painting tutorial btn
        wasPaintingTutorialVisible = (mainMenuContainer
            .findViewById<View>(R.id.painting_tutorial) as RelativeLayout).visibility == View.VISIBLE
        changeButtonsVisibility(
            false,
            R.id.skip_outline, R.id.gallery, R.id.painting_tutorial,
            R.id.log_out, R.id.rotate_app, R.id.test_btn
        )
        mainMenuContainer.visibility = View.GONE
        arMenu.visibility = View.VISIBLE
        menuMode = MenuMode.AR
    }

    /**
     * Goes through prepareLandscapeMenu, which restores the tutorial item from
     * wasPaintingTutorialVisible, before swapping the containers back.
     */
    fun prepareMainMenu() {
        prepareLandscapeMenu()
        arMenu.visibility = View.GONE
        mainMenuContainer.visibility = View.VISIBLE
        menuMode = MenuMode.MAIN
    }

    /**
     * Each id must be a RelativeLayout in mainMenuContainer. The cast throws ClassCastException
     * for any other view type.
     */
    fun changeButtonsVisibility(visibility: Boolean, vararg ids: Int) {
        for(id in ids) {
            mainMenuContainer.findViewById<View>(id).apply {
                this as RelativeLayout
                val v = if(visibility) View.VISIBLE else View.GONE
                this.visibility = v
            }
        }
    }

    /**
     * Sets the text as given, whereas setTextToMenuItem treats its argument as a localization key.
     * Both need a child TextView with id text_view.
     */
    fun setSimpleTextToMenuButton(id: Int, text: String) {
        mainMenuContainer.findViewById<View>(id).apply {
            this as RelativeLayout
            findViewById<TextView>(R.id.text_view).text = text
        }
    }

    fun setTextToMenuItem(id: Int, text: String) {
        mainMenuContainer.findViewById<View>(id).apply {
            this as RelativeLayout
            findViewById<TextView>(R.id.text_view).text = text.localized()
        }
    }

    /**
     * AR menu items need child TextViews with ids text_title and text_body. Both strings are
     * localization keys.
     */
    fun setTextsToArMenuItem(id: Int, title: String, body: String) {
        (arMenu.findViewById<View>(id) as ViewGroup).apply {
            val tit = this.findViewById<TextView>(R.id.text_title)
            val bo = this.findViewById<TextView>(R.id.text_body)
            tit.text = title.localized()
            bo.text = body.localized()
        }
    }

    /**
     * Safe to call from any thread, because the work is posted to the UI thread. It does nothing
     * before init has created windowWithSpinner.
     */
    override fun showLoading() {
        runOnUiThread {
            Log.v("Finalize_time", "show loading")
            windowWithSpinner?.showLoading()
        }
    }

    /**
     * Fades the overlay only if it is showing. The spinner is hidden either way, so this method
     * ends both loading indicators.
     */
    override fun hideLoading() {
        runOnUiThread {
            Log.v("Finalize_time", "hide loading")
            if (loadingOverlay.visibility == View.VISIBLE) {
                loadingOverlay.animate().alpha(0f).setDuration(1000).withEndAction {
                    loadingOverlay.visibility = View.GONE
                }
            }
            windowWithSpinner?.hideLoading()
        }
    }

    /**
     * Ends the session: logs the analytics event, clears the crash reporter's user id and wipes
     * the user config. Three device-level settings survive the wipe, and the user lands on the
     * feed 500 ms later.
     */
    fun logout() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.logout)
        AnalyticsUtils.logOut()
        FirebaseCrashlytics.getInstance().setUserId("")

        val isDev = AppConfig.isDev()
        // These values are read before clearUserConfig and written back after it. Reading them
        // afterwards would return the cleared values.
        val wasOnboardingShowed = AppConfig.wasOnboardingShowed()
        val isDeviceHasACutOut = AppConfig.getIsDeviceHasACutout()

        AppConfig.clearUserConfig()
        AppConfig.setWasOnboardingShowed(wasOnboardingShowed)
        AppConfig.setIsDev(isDev)
        AppConfig.setIsDeviceHasACutout(isDeviceHasACutOut)
        // Only clears the cached field. The getter reloads from AppConfig on the next read.
        currentProject = null

        runOnUiThread {
            Handler().postDelayed({
                goToExpFeed()
            }, 500)
        }
    }

    /**
     * clearAnimation cancels a running showToolBar fade. The animated path sets GONE only when its
     * 200 ms fade ends, and alpha stays at 0 until showToolBar resets it.
     */
    fun hideToolBar(animation: Boolean = true) {
        toolbarView.clearAnimation()
        if (animation) {
            toolbarView.animate().alpha(0f).setDuration(200).withEndAction {
                toolbarView.visibility = View.GONE
            }
        } else {
            toolbarView.visibility = View.GONE
        }
    }

    /**
     * Made visible before fading, because hideToolBar leaves alpha at 0. The non-animated path
     * sets alpha to 1 directly for the same reason.
     */
    fun showToolBar(animation: Boolean = true) {
        toolbarView.clearAnimation()
        toolbarView.visibility = View.VISIBLE
        if (animation) {
            toolbarView.animate().alpha(1f).setDuration(200)
        } else {
            toolbarView.alpha = 1f
        }
    }

    companion object {
        /**
         * Value that init assigns to startState.
         */
        public val STATE_GALLERY = "STATE_GALLERY"
        public val TAG = "MAIN_ACTIVITY"
    }

    /**
     * Dispatches taps on the side-menu items by view id and then closes the drawer for every tap,
     * including ids not listed here. Most actions open a dialog that showDialogBox shows later on
     * its own.
     */
    var menuClickListener: (View) -> Unit = { it ->
        when (it.id) {
            R.id.gallery -> {
                // The overlay fades in over its default 1000 ms, and the feed is rebuilt after 500
                // ms, while it is still fading in.
                showLoadingOverlay()
                Handler().postDelayed({ goToExpFeed() }, 500)
            }
            R.id.painting_tutorial -> {
                runPaintingTutorial()
            }
            R.id.skip_outline -> {
                AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.skipOutliningTap)
                showSkipOutlineMessageBox()
            }
            R.id.rotate_app -> {
                showOrientationMessageBox()
            }
            R.id.log_out -> {
                showLogOutMessageBox()
            }
            R.id.about -> {
                showInfoMessageBox()
            }
            R.id.test_btn -> {
                testFunction()
            }
            R.id.join_event -> {
                showJoinEventFragment()
            }
            R.id.log_in_out -> {
                // An empty token means no user is signed in, so this item opens the login
                // fragment. Otherwise it asks for logout confirmation.
                if (AppConfig.getToken() == "") {
                    loginFromSideMenu()
                } else {
                    showLogOutMessageBox()
                }
            }
        }
        this.drawerLayout.closeDrawer(GravityCompat.END)
    }

    /**
     * The order of the lookups matters. arMenu must be bound before its switches are read,
     * mainMenuContainer before logInOutButton and initMenu, and toolbarView, drawerLayout and
     * rootLt before init uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        this.content = findViewById(R.id.fragment_container)
        rootLt = findViewById(R.id.root_lt)
        toolbarView = findViewById(R.id.toolbar)
        arMenu = findViewById(R.id.ar_menu)
        blackOverlay = findViewById(R.id.black_overlay)
        loadingOverlay = findViewById(R.id.loading_overlay)

        contRecognitionSwitcher = arMenu
            .findViewById<ViewGroup>(R.id.cont_recognition)
            .findViewById<SwitchCompat>(R.id.switch_view)
        logoOrientationSwitcher = arMenu
            .findViewById<ViewGroup>(R.id.logo_orientation)
            .findViewById<SwitchCompat>(R.id.switch_view)
        mcRemovalSwitcher = arMenu
            .findViewById<ViewGroup>(R.id.canvas_removal)
            .findViewById<SwitchCompat>(R.id.switch_view)
        mainMenuContainer = findViewById(R.id.main_menu_container)

        logInOutButton = (mainMenuContainer
            .findViewById<View>(R.id.log_in_out) as RelativeLayout)
            .findViewById<TextView>(R.id.text_view)
        // The drawer stays locked closed until a screen change, such as goToExpFeed or
        // enableLandscapeOrientation, unlocks it.
        lockMenu()
        // Keeps the login/logout label in step with token changes. The listener is cleared in
        // onDestroy.
        AppConfig.setTokenListener { checkSideMenuLoginBtnText() }

        checkSideMenuLoginBtnText()

        var params = navView.layoutParams
        // Example: a 1080 x 2340 px screen gives min 1080 x 0.7 = 756 px of drawer width, rounded
        // to the nearest int.
        val sideMenuApproximateWidth = (min(Utils.screenWidth, Utils.screenHeight) * 0.7f).roundToInt()

        params.width = sideMenuApproximateWidth
        navView.layoutParams = params

        keyboardHeightProvider = KeyboardHeightProvider(this)

        // Starting is deferred until rootLt has been attached and has run its first posted
        // message.
        rootLt.post {
            keyboardHeightProvider?.start()
        }

        initMenu()
        init(savedInstanceState)

        // Runs on every layout pass and stores rootLt's horizontal offset inside the window in
        // Utils.leftOffset for other code to use. The listener is never removed.
        rootLt.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val iss = IntArray(2)
                this@MainActivity.rootLt.getLocationInWindow(iss)
                Utils.leftOffset = iss[0]

                Log.v("view_tree_oberver_tag", "offset: ${Utils.leftOffset}")
            }
        })

        AnalyticsUtils.setApmlitudeIdToCrashlyics()

        // Routes the toolbar back button through onBackPressed, so the drawer and the top
        // BaseFragment get the first say.
        toolbarView.backButton.setOnClickListener {
            onBackPressed()
        }
    }


    /**
     * Configures the drawer, the toolbar menu button and the spinner. Routing starts only when
     * there is no saved state carrying "was_started", which onSaveInstanceState always writes.
     */
    fun init(savedInstanceState: Bundle?) {
        drawerLayout.setDrawerElevation(0f)
        drawerLayout.setScrimColor(0)
        // moves the content along with the side menu, dims it and refreshes the login label
        val toggleListener = DrawerToggleListener(this, drawerLayout)
        drawerLayout.addDrawerListener(toggleListener)

        toolbarView.menuButton.apply {
            setOnClickListener {
                toggleMenu()
            }
        }
        // The spinner is hosted inside rootLt, above the fragment container.
        windowWithSpinner = WindowWithSpinner(this).apply {
            addSpinner(rootLt)
        }

        startState = STATE_GALLERY
        // showLoading here is undone immediately by the hideLoading at the start of
        // handleFirstStart, unless the token branch shows it again.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("was_started", false)) {
            showLoading()
            handleFirstStart()
        }
    }

    fun toggleMenu() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            drawerLayout.openDrawer(GravityCompat.END)
        }
    }

    fun testFunction() {

        logAllFragments()
    }

    /**
     * Opens a StageFragment for the given stage, replacing every fragment in the container. It
     * requires a non-null currentProject. commitAllowingStateLoss lets it run from network
     * callbacks that arrive after the state has been saved.
     */
    fun showStage(
        stageName: StageFragment.StageName,
        callback: ((Fragment, Boolean, Boolean) -> Unit),
        hasNextButton: Boolean = true,
        amplitudeName: AnalyticsTypes.Screen? = null,
        introNextAction: ((Fragment, Boolean) -> Unit)? = null,
        canGoBack: Boolean = true,
        isStageStatusNew: Boolean) {

        amplitudeName?.let { AnalyticsUtils.logAmplitudeScreen(it) }

        // The config entry "stages/" plus the stage's path is the default link, or "" when the
        // config has none. A project-specific link overrides it unless that link is null or
        // STAGE_SKIP. Example: the project's stages.baselayer set to a link is used, and
        // STAGE_SKIP there falls back to the config value.
        var url = AppConfig.getStringByPath("stages/" + stageName.path) ?: ""
        val project = currentProject!!
        val stages = project.experience.stages

        when (stageName) {
            StageFragment.StageName.baseLayer -> {
                if (stages?.baselayer != null && stages.baselayer != StageFragment.STAGE_SKIP) {
                    url = stages.baselayer!!
                }
            }
            StageFragment.StageName.traceFeedForEvents -> {
                if (stages?.traceFeedForEvents != null && stages.traceFeedForEvents != StageFragment.STAGE_SKIP) {
                    url = stages.traceFeedForEvents!!
                }
            }
            StageFragment.StageName.traceFeed -> {
                if (stages?.traceFeed != null && stages.traceFeed != StageFragment.STAGE_SKIP) {
                    url = stages.traceFeed!!
                }
            }
            StageFragment.StageName.paintingGalleryImages,
            StageFragment.StageName.paintingPersonalPhotos -> {
                if (stages?.paint != null && stages.paint != StageFragment.STAGE_SKIP) {
                    url = stages.paint!!
                }
            }
            StageFragment.StageName.finalTouches -> {
                if (stages?.final != null && stages.final != StageFragment.STAGE_SKIP) {
                    url = stages.final!!
                }
            }
            else -> {
            }
        }

        // A null analytics name is passed as "".
        val stageFragment = StageFragment.newInstance(
            url,
            hasNextButton,
            callback,
            stageName.name,
            amplitudeName?.name ?: "",
            introNextAction,
            canGoBack,
            isStageStatusNew
        )
        supportFragmentManager.beginTransaction().run {
            replace(R.id.fragment_container, stageFragment, StageFragment.TAG)
            commitAllowingStateLoss()
        }
    }

    /**
     * Builds one line per attached fragment tag, so an untagged fragment prints as "null".
     */
    fun logAllFragments() {
        var out = ""
        for (fragment in supportFragmentManager.fragments) {
            out += "${fragment.tag}\n"
        }

        Log.v("MainActivity", "current fragments:\n${out}")
    }

    /**
     * Hides the tutorial menu item and the toolbar, and records paint as the current stage. When
     * the slideshow closes, onSlideViewerResult shows the item again and opens PaintingFragment if
     * it is not already there.
     */
    fun runPaintingTutorial() {
        setPaintingTutorialVisibility(false)
        hideToolBar()
        setPaintingMetadata()
        val slideShowName = SlideViewerFragment.SlideShowName.paintingScreen
        val slideshowId = AppConfig.getSlideShowId(slideShowName)

        slideshowId?.let {
            runSlideViewer(it, slideShowName, isBackButtonX = true, addFragment = true)
        }
    }

    /**
     * Hides the toolbar before the slideshow opens. onSlideViewerResult shows it again when a
     * slideshow closes, unless that slideshow's branch turns this off.
     */
    override fun runSlideViewer(
        id: String,
        slideShowName: SlideViewerFragment.SlideShowName?,
        isBackButtonX: Boolean,
        inputSlides: ArrayList<SlideShowDataModel.Slide>?,
        addFragment: Boolean,
        hasSkipButton: Boolean,
        isTapEvent: Boolean,
        palette: ColorPaletteDataModel?,
        blendSlides: HashMap<String, List<SlideAdapter.Slide>>?,
        extraInstructionsKey: String,
        hasBackButton: Boolean,
        arUrl: String?
    ) {
        hideToolBar()
        Utils.runSlideViewer(this, R.id.fragment_container, id, slideShowName, isBackButtonX, inputSlides, addFragment, hasSkipButton, isTapEvent, palette, blendSlides, extraInstructionsKey, hasBackButton, arUrl)
    }

    fun runPortraitSlideViewer(
        id: String,
        slideShowName: SlideViewerFragment.SlideShowName,
        arUrl: String? = null,
        resumeState: Boolean = false,
        showCloseDialog: Boolean = false,
        showFinishPage: Boolean = false
    ) {
        hideToolBar()
        // Passes the fragment container id so that Utils puts the portrait viewer in the same
        // container as every other screen.
        Utils.runPortraitSlideViewer(
            this,
            R.id.fragment_container,
            id,
            slideShowName,
            arUrl,
            resumeState,
            showCloseDialog,
            showFinishPage
        )
    }

    /**
     * Runs when a slideshow reports back, and dispatches on its name. Most branches act only when
     * isAnimFinished is false, and isBackButton tells a back exit from a forward one. At the end
     * the toolbar is shown again for calls with isAnimFinished false, unless a branch cleared
     * shouldShowToolbarOnIntroEnded.
     */
    override fun onSlideViewerResult(
        name: SlideViewerFragment.SlideShowName?,
        isBackButton: Boolean,
        isAnimFinished: Boolean
    ) {
        var shouldShowToolbarOnIntroEnded = true
        when (name) {
            SlideViewerFragment.SlideShowName.expPaperSlideShow -> {
                // Clears the stored experience slideshow id and paper project id.
                AppConfig.setLastExperienceSlideShowId("")
                AppConfig.setCurrentPaperProjectId("")
                if (!isAnimFinished) {
                    enablePortraitOrientation()
                    val fineTuneFragment = supportFragmentManager.findFragmentByTag(FineTunePPFragment.TAG)
                    // Only a forward exit pops the fine-tune screen. A back exit leaves it in
                    // place.
                    if (fineTuneFragment != null && !isBackButton) {
                        supportFragmentManager.popBackStack()
                    }

                    val expPageFragment = supportFragmentManager.findFragmentByTag(ExpPageFragment.TAG)
                    if (expPageFragment is ExpPageFragment) {
                        if (isBackButton)
                            expPageFragment.checkScrollAfterResume()
                        else {
                            expPageFragment.resetPosition()
                            // A forward exit resets the experience page and gives RateAppManager a
                            // chance to ask for a rating.
                            RateAppManager.rateApp(this, { }, "Paper Finished")
                        }
                    }

                    val feedFragment = supportFragmentManager.findFragmentByTag(ExperienceFeedFragment.TAG)
                    // A back exit with none of the feed, experience page or fine-tune fragments
                    // left would show an empty container, so the feed is opened instead.
                    if (isBackButton && feedFragment == null && expPageFragment == null && fineTuneFragment == null) {
                        goToExpFeed()
                    }
                }
                shouldShowToolbarOnIntroEnded = false
            }

            SlideViewerFragment.SlideShowName.stageIntroSlideShow -> {
                val stageFragment = supportFragmentManager.findFragmentByTag(StageFragment.TAG)
                stageFragment?.let {
                    if (it is StageFragment) {
                        it.onSlideShowResult(isBackButton, isAnimFinished)
                    }
                }
            }

            SlideViewerFragment.SlideShowName.paintingScreen -> {
                if (!isAnimFinished) {
                    setPaintingTutorialVisibility(true)
                    // Checks first so that a second PaintingFragment is never added over an
                    // existing one.
                    if (supportFragmentManager.findFragmentByTag(PaintingFragment.TAG) == null) {
                        runPaintingFragment()
                    }
                }
            }

            SlideViewerFragment.SlideShowName.expPaperHowItWork -> {
                if (!isAnimFinished) {
                    enablePortraitOrientation()
                }
                shouldShowToolbarOnIntroEnded = false
            }

            SlideViewerFragment.SlideShowName.simpleSlideShow -> {
                if (!isAnimFinished) {
                    // The listener is cleared after one call, so a later simple slideshow does not
                    // run an old action.
                    simpleSlideShowClosedListener?.invoke()
                    simpleSlideShowClosedListener = null
                }
                shouldShowToolbarOnIntroEnded = false
            }

            SlideViewerFragment.SlideShowName.learnToSketch -> {
                if (!isAnimFinished) {
                    if (!isBackButton) {
                        // A forward exit moves on to the tracing screen. It passes false, which
                        // also triggers the rating prompt in goToTracingFragment.
                        goToTracingFragment(isBackButton = false)
                    } else {
                        // go back to previous stage
                        val frag = supportFragmentManager.findFragmentByTag(StageFragment.TAG)

                        if(frag is StageFragment) {
                            val cProject = currentProject

                            // Going back from inside a stage fragment sets the saved position back
                            // to the trace stage with an empty step and pushes it to the server.
                            // The fragment then shows its next button again.
                            cProject?.let {
                                val stage =
                                        ProjectMetadata.StagePosition(ProjectMetadata.Stage.trace.name, "")
                                it.metadata?.currentPosition = stage
                                updateProjectStagesAndMetaData()
                            }
                            frag.showNextButton()

                        } else {
                            showBaseLayerStage()
                        }
                    }

                }
            }

            SlideViewerFragment.SlideShowName.learnToSketchStageItem -> {
                if (!isAnimFinished && !isBackButton) {
                    // Closing the learn-to-trace item forward records the skip in the local
                    // settings object and on the server.
                    UserSettingsModel.getUserSettings()?.apply {
                        skipLearnToTrace = true
                        UserSettingsModel.updateSettingsObject(this)
                    }

                    setSkipLearnToTraceSetting()
                }

                if (isAnimFinished) {
                    val frag = supportFragmentManager.findFragmentByTag(StageFragment.TAG)

                    if(frag is StageFragment) {
                        frag.showNextButton()
                    }
                }

            }

            else -> {
            }
        }

        if (!isAnimFinished && shouldShowToolbarOnIntroEnded) {
            showToolBar()
        }
    }

    /**
     * Reads the project from AppConfig rather than currentProject and does nothing when there is
     * none. The finish page is added over the current screen with a back-stack entry, so back
     * removes it again.
     */
    fun showPaperFinishPage(timelapseUrl: String) {
        AppConfig.getCurrentProject()?.let {
            val finishPageFragment = FinishPageFragment.newInstance(
                it.image.url ?: "", timelapseUrl, it
            )

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out
                )
                add(
                    R.id.fragment_container, finishPageFragment, FinishPageFragment.TAG
                ).addToBackStack(FinishPageFragment.TAG).commit()
            }
        }

    }

    /**
     * Only the learn-to-sketch slideshow reacts to its skip button. Other names are ignored.
     */
    override fun slideShowSkipButtonPressed(name: SlideViewerFragment.SlideShowName?) {
        when(name) {
            SlideViewerFragment.SlideShowName.learnToSketch -> {
                showSkipMessageBox()
            }
            else -> {
            }
        }
    }

    /**
     * The dialog opens after 500 ms. The Skip button finds the activity through the dialog
     * fragment, so it acts on whichever MainActivity hosts the dialog when tapped.
     */
    fun showSkipMessageBox() {
        Handler().postDelayed({
            showDialogBox(
                    body = "LearnToSketch_SkipPopupContent".localized(),
                    buttons = arrayOf(
                            DialogBoxFragment.DialogBoxButton {
                                (it.activity as? MainActivity)?.skipLearnToTrace()
                            }.apply {
                                text = "LearnToSketch_SkipPopupSkipButton".localized()
                            },
                            DialogBoxFragment.DialogBoxButton { }.apply {
                                text = "LearnToSketch_SkipPopupContinueButton".localized()
                            }
                    )
            )
        }, 500)
    }

    /**
     * Saves the skip setting on the server right away. After 500 ms it plays the closing animation
     * of a Tracing-type stage fragment, if one is showing, and then opens the tracing screen.
     */
    fun skipLearnToTrace() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerSkipYes)

        setSkipLearnToTraceSetting()

        // go to tracing screen
        Handler().postDelayed({
            val frag = supportFragmentManager.findFragmentByTag(StageFragment.TAG)
            if (frag is StageFragment) {
                if (frag.currentStageObject?.stage?.type == "Tracing") {
                    frag.runClosingAnimation(false)
                }
            }
            goToTracingFragment(false)
        }, 500)
    }

    fun showOrientationMessageBox() {
        Handler().postDelayed({
            showDialogBox(
                    body = "RotateDescription".localized(),
                    buttons = arrayOf(
                            DialogBoxFragment.DialogBoxButton {
                                (it.activity as? MainActivity)?.rotateApp()
                            }.apply {
                                text = "RotateAppButton".localized()
                            }
                    )
            )
        }, 500)
    }

    /**
     * Flips between the two landscape directions. Example: requestedOrientation LANDSCAPE becomes
     * REVERSE_LANDSCAPE and saves left-handed as false, and any other value becomes LANDSCAPE with
     * left-handed true. enableLandscapeOrientation then requests the orientation from that saved
     * flag.
     */
    fun rotateApp() {
        val orientation =
                if (requestedOrientation ==
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        AppConfig.setIsLeftHandedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        enableLandscapeOrientation()
    }

    /**
     * A locked-closed drawer can't be opened by a swipe.
     */
    fun lockMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun unlockMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Counts the cubes whose mode equals 2. Example: 3 cubes with 2 of them at mode 2 and status
     * "InProgress" gives false. A project with no cubes gives 0 == 0, so true. No saved project
     * gives false.
     */
    fun isSketchDone(): Boolean {
        var counter = 0
        val currProject = AppConfig.getCurrentProject() ?: return false

        currProject.cubes.forEach {
            if (it.mode == 2)
                counter++
        }

        return counter == currProject.cubes.size || currProject.status == "Completed"
    }

    /**
     * Sets the position to the trace stage with an empty step, which checkLastState maps back to
     * this screen. true logs the back-to-sketch event, false may ask for a rating, and null does
     * neither. It then swaps all fragments for a TracingFragment, in redo mode when isSketchDone.
     */
    fun goToTracingFragment(isBackButton: Boolean? = null) {
        val cProject = currentProject

        cProject?.let {
            val stage = ProjectMetadata.StagePosition(ProjectMetadata.Stage.trace.name, "")
            it.metadata?.currentPosition = stage
            updateProjectStagesAndMetaData()
        }

        if (isBackButton == true) {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.backToSketchStage)
        }

        if (isBackButton == false) {
            RateAppManager.rateApp(this, { }, "Sketch Finished Outline")
        }

        val isSketchDone = isSketchDone()

        val fragment = TracingFragment.newInstance()
        fragment.isRedoMode = (isSketchDone)

        val fragments = supportFragmentManager.fragments

        supportFragmentManager.beginTransaction().apply {
            for (fr in fragments) {
                remove(fr)
            }
            // Custom animations apply only to operations added after this call, so the removals
            // above are not animated and only the add fades in.
            setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out
            )
            add(R.id.fragment_container, fragment, TracingFragment.TAG)
        }.commit()
    }

    fun showSkipOutlineMessageBox() {
        Handler().postDelayed({
            showDialogBox(
                    body = "RotateDescription".localized(),
                    buttons = arrayOf(
                            DialogBoxFragment.DialogBoxButton { }.apply {
                                text = "CloseDeckButtonCancel".localized()
                            },
                            DialogBoxFragment.DialogBoxButton {
                                (it.activity as? MainActivity)?.skipOutline()
                            }.apply {
                                text = "CloseDeckButtonConfirm".localized()
                            }
                    ),
                    closeAction = {}
            )
        }, 500)
    }

    /**
     * Marks every cube of the saved project with mode 2 and status "New" and sends only the
     * "cubes" array. On a response, after 500 ms, a returned project hides the skip item, replaces
     * the current one and continues to the paint stage through traceDone.
     */
    fun skipOutline() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.skipOutliningConfirmed)
        showLoading()
        AppConfig.getCurrentProject()?.let {
            it.cubes.forEach {
                it.mode = 2
                it.status = "New"
            }

            // A default Gson drops null fields and applies no exclusion strategy, unlike the
            // client used by markProjectAsCompleted and updateProjectStagesAndMetaData.
            val json = JsonObject().apply {
                add(
                    "cubes",
                    Gson().fromJson(
                        Gson().toJson(it), JsonObject::class.java
                    ).get("cubes")
                )
            }

            API.instance().updateProject(it.id, json).enqueue(object : Callback<ProjectDataModel> {
                override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                    t.printStackTrace()
                    // Failures only clear the loading state. The locally changed cubes stay in the
                    // saved project object.
                    hideLoading()
                }

                override fun onResponse(
                    call: Call<ProjectDataModel>,
                    response: Response<ProjectDataModel>
                ) {
                    hideLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        response.body()?.project?.let { project ->
                            setSkipOutlineVisibility(false)
                            currentProject = project
                            AppConfig.setCurrentProject(project)
                            traceDone()
                        }
                    }, 500)
                }
            })
        }
    }

    /**
     * Bound in onCreate. prepareArMenu and prepareMainMenu toggle its visibility against
     * mainMenuContainer.
     */
    lateinit var arMenu: View
    lateinit var mainMenuContainer: ViewGroup
    /**
     * Top safe inset of the display cutout in px, set in onAttachedToWindow on API 28 and later,
     * and 0 otherwise.
     */
    var cutOutSize = 0
    var menuMode = MenuMode.MAIN
    lateinit var contRecognitionSwitcher: SwitchCompat
    lateinit var logoOrientationSwitcher: SwitchCompat
    lateinit var mcRemovalSwitcher: SwitchCompat
    /**
     * Guards the AR switch listeners and is cleared only while setARMenuSwitchersEnabled writes
     * the states.
     */
    var isArMenuListenerEnabled = true
    /**
     * Guards the environment switch in the same way during disableToggleEnv.
     */
    var isDevProdToggleListenerEnabled = true
    /**
     * One-shot action run when a simpleSlideShow closes, and then cleared.
     */
    var simpleSlideShowClosedListener: (() -> Unit)? = null
    lateinit var devProdSwitch: SwitchCompat
    /**
     * Tutorial item visibility saved before the portrait or AR menu hides it, and restored by
     * prepareLandscapeMenu.
     */
    var wasPaintingTutorialVisible = false
    enum class MenuMode {
        AR,
        MAIN
    }

    /**
     * Points the current position at the paint stage with an empty step and pushes stages and
     * metadata. Nothing happens without a project.
     */
    fun setPaintingMetadata() {
        val project = currentProject

        project?.let {
            val stage = ProjectMetadata.StagePosition(ProjectMetadata.Stage.paint.name, "")
            it.metadata?.currentPosition = stage
            updateProjectStagesAndMetaData()
        }
    }

    /**
     * Adds the painting screen on top without a back-stack entry. commitAllowingStateLoss lets it
     * run from a slideshow callback after the state has been saved.
     */
    fun runPaintingFragment() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.paintScreen)
        setPaintingTutorialVisibility(true)
        setPaintingMetadata()
        setSkipOutlineVisibility(false)

        val fragment = PaintingFragment.newInstance()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out
            )

            this.add(R.id.fragment_container, fragment, PaintingFragment.TAG)
            commitAllowingStateLoss()
        }
    }

    fun traceDone() {
        showPaintStage(isBack = false)
    }

    /**
     * A paint stage marked STAGE_SKIP goes back to tracing on a back move and completes the
     * project on a forward move. Otherwise the stage opens, with the paint type choosing its
     * variant and the saved last screen. It then moves trace from InProgress to Completed and
     * paint from New to InProgress.
     */
    fun showPaintStage(isBack: Boolean = false) {
        val currProject = currentProject!!
        val stages = currProject.experience.stages

        if (stages?.paint == StageFragment.STAGE_SKIP) {
            //Skip Stage

            if (isBack) {
                goToTracingFragment(true)
            } else
                markProjectAsCompleted()

        } else {
            //Not Skip Stage
            setPaintingMetadata()

            val stageName = if (currentProject!!.stages?.paint?.type == ProjectDataModel.StageType.Predefined.value) {
                AppConfig.setLastScreen(AppConfig.SCREEN.PAINTING_PREDEFINED_STAGE)
                StageFragment.StageName.paintingGalleryImages
            } else {
                AppConfig.setLastScreen(AppConfig.SCREEN.PAINTING_PP_STAGE)
                StageFragment.StageName.paintingPersonalPhotos
            }

            // isStageStatusNew is computed before paint's status is moved to InProgress below, so
            // the stage still sees "New" on its first visit.
            showStage(stageName, MainActivityShowPaintStage, amplitudeName = AnalyticsTypes.Screen.paintStage,
                isStageStatusNew = (currentProject?.stages?.paint?.status == ProjectDataModel.StageStatus.New.value))

            if (currentProject?.stages?.trace?.status == ProjectDataModel.StageStatus.InProgress.value) {
                currentProject!!.stages?.trace?.status = ProjectDataModel.StageStatus.Completed.value
            }

            if (currentProject?.stages?.paint?.status == ProjectDataModel.StageStatus.New.value) {
                currentProject!!.stages?.paint?.status = ProjectDataModel.StageStatus.InProgress.value
            }

            updateProjectStagesAndMetaData()
        }
    }

    /**
     * Sends only "stages" and "metadata" from currentProject. The exclusion strategy and
     * serializeNulls mean excluded fields are left out and nulls are sent explicitly. A returned
     * project replaces both currentProject and the stored copy. On failure the local changes stay
     * in memory only.
     */
    fun updateProjectStagesAndMetaData() {
        val project = currentProject

        project?.let { prj ->
            val json = JsonObject().apply {
                val client = GsonBuilder()
                        .setExclusionStrategies(API.ExclusionSkipSerializationForeServerStrategy())
                        .serializeNulls()
                        .create()
                val data =
                        client.fromJson(client.toJson(prj), JsonObject::class.java)
                add("stages", data.getAsJsonObject("stages"))
                add("metadata", data.getAsJsonObject("metadata"))
            }

            API.instance().updateProject(prj.id, json)
                    .enqueue(object : Callback<ProjectDataModel> {
                        override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                            t.printStackTrace()
                        }

                        override fun onResponse(
                                call: Call<ProjectDataModel>,
                                response: Response<ProjectDataModel>
                        ) {
                            response.body()?.project?.let {
                                currentProject = it
                                AppConfig.setCurrentProject(it)
                            }
                        }
                    })
        }
    }

    /**
     * Saves BASE_LAYER_STAGE as the last screen. A base layer marked STAGE_SKIP goes to the feed
     * on back and to the tracing stage forward. Otherwise the stage opens, its callback continues
     * to the tracing stage, a New status becomes InProgress, and the position is set to baselayer.
     */
    fun showBaseLayerStage(isBack: Boolean = false) {
        AppConfig.setLastScreen(AppConfig.SCREEN.BASE_LAYER_STAGE)
        val currProject = currentProject!!
        val stages = currProject.experience.stages

        if (stages?.baselayer == StageFragment.STAGE_SKIP) {
            //do not show stage

            if (isBack) {
                goToExpFeed()
            } else
                showTracingStage()

        } else {

            showStage(StageFragment.StageName.baseLayer, BaseLayerStageCallback, amplitudeName = AnalyticsTypes.Screen.baseLayerStage,
                    isStageStatusNew = currentProject?.stages?.baselayer?.status == ProjectDataModel.StageStatus.New.value
            )

            currentProject?.let { it ->
                if (it.stages?.baselayer?.status == ProjectDataModel.StageStatus.New.value) {
                    it.stages?.baselayer?.status = ProjectDataModel.StageStatus.InProgress.value
                }

                val stage = ProjectMetadata.StagePosition(ProjectMetadata.Stage.baselayer.name, "")
                it.metadata?.currentPosition = stage
                updateProjectStagesAndMetaData()
            }
        }
    }

    /**
     * Has no skip check and no next button; going back returns to the paint stage. It sets the
     * position to final, completes an in-progress paint stage and starts a new final stage.
     */
    fun showFinishStage() {
        AppConfig.setLastScreen(AppConfig.SCREEN.FINISH_STAGE)
        showStage(StageFragment.StageName.finalTouches, MainActivityShowFinishStage, hasNextButton = false, amplitudeName = AnalyticsTypes.Screen.finishStage,
                isStageStatusNew = currentProject?.stages?.final?.status == ProjectDataModel.StageStatus.New.value
        )
        currentProject?.let { it ->
            val stage = ProjectMetadata.StagePosition(ProjectMetadata.Stage.final.name, "")
            it.metadata?.currentPosition = stage

            if (it.stages?.paint?.status == ProjectDataModel.StageStatus.InProgress.value) {
                it.stages?.paint?.status = ProjectDataModel.StageStatus.Completed.value
            }

            if (it.stages?.final?.status == ProjectDataModel.StageStatus.New.value) {
                it.stages?.final?.status = ProjectDataModel.StageStatus.InProgress.value
            }

            updateProjectStagesAndMetaData()
        }
    }

    /**
     * Event logins use the events-specific trace link. On STAGE_SKIP a back move returns to the
     * base layer stage and a forward move opens tracing directly. Otherwise the stage opens with a
     * callback to tracing, completes an in-progress base layer and starts a new trace stage.
     */
    fun showTracingStage(isBack: Boolean = false) {
        AppConfig.setLastScreen(AppConfig.SCREEN.TRACING_STAGE)
        val stageLink = if (AppConfig.isEventLogin())
            currentProject!!.experience.stages?.traceFeedForEvents
        else
            currentProject!!.experience.stages?.traceFeed

        if (stageLink == StageFragment.STAGE_SKIP) {
            //Skip Stage

            if (isBack) {
                showBaseLayerStage(true)
            } else
                goToTracingFragment(false)

        } else {
            //Not Skip Stage
            val stageName =
                if (AppConfig.isEventLogin()) StageFragment.StageName.traceFeedForEvents
                else StageFragment.StageName.traceFeed

            showStage(stageName, MainActivityShowTracingStage, isStageStatusNew = currentProject?.stages?.trace?.status == ProjectDataModel.StageStatus.New.value)

            if (currentProject?.stages?.baselayer?.status == ProjectDataModel.StageStatus.InProgress.value) {
                currentProject!!.stages?.baselayer?.status =
                    ProjectDataModel.StageStatus.Completed.value
            }

            if (currentProject?.stages?.trace?.status == ProjectDataModel.StageStatus.New.value) {
                currentProject!!.stages?.trace?.status = ProjectDataModel.StageStatus.InProgress.value
            }

            updateProjectStagesAndMetaData()
        }
    }

    /**
     * Posts to the UI thread, switches to landscape, hides loading and adds the orientation screen
     * on top without a back-stack entry.
     */
    fun showOrientationScreen() {
        runOnUiThread {
            enableLandscapeOrientation()
            hideLoading()
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out
                )
                .add(R.id.fragment_container, OrientationFragment.newInstance(), OrientationFragment.TAG)
                .commit()
        }
    }

    /**
     * Always switches to landscape before routing. Both painting screens go through
     * showPaintStage, which picks the variant again from the project's paint type. Screens not
     * listed do nothing beyond the orientation change.
     */
    fun showScreen(screen: AppConfig.SCREEN) {
        enableLandscapeOrientation()

        when (screen) {
            AppConfig.SCREEN.BASE_LAYER_STAGE ->
                showBaseLayerStage()
            AppConfig.SCREEN.ORIENTATION ->
                showOrientationScreen()
            AppConfig.SCREEN.TRACING_STAGE ->
                showTracingStage()
            AppConfig.SCREEN.PAINTING_PP_STAGE ->
                showPaintStage()
            AppConfig.SCREEN.PAINTING_PREDEFINED_STAGE ->
                showPaintStage()
            AppConfig.SCREEN.FINISH_STAGE ->
                showFinishStage()
            AppConfig.SCREEN.TRACING ->
                goToTracingFragment()
            else -> {
            }
        }
    }

    /**
     * Returns early only when the requested tag belongs to the single attached fragment. Example:
     * the feed alone and a request for the feed does nothing, while the feed plus a login fragment
     * rebuilds the feed. It otherwise pops the whole back stack, removes every fragment and adds
     * this one.
     */
    fun showFragment(fragment: Fragment, tag: String) {
        if (supportFragmentManager.fragments.size == 1 && supportFragmentManager.findFragmentByTag(tag) != null) {
            return
        }

        val count = supportFragmentManager.backStackEntryCount
        var i = 0

        if (count > 0) {
            do {
                i += 1
                supportFragmentManager.popBackStack()

            } while (i < count)
        }

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out
            )

            supportFragmentManager.fragments.forEach {
                this.remove(it)
            }

            add(R.id.fragment_container, fragment, tag)
            commitAllowingStateLoss()

        }
    }

    /**
     * The skip-outline item is shown or hidden directly, with no animation.
     */
    fun setSkipOutlineVisibility(isVisible: Boolean) {
        val menuItemSkipOutliningRelative =
                mainMenuContainer.findViewById<View>(R.id.skip_outline) as RelativeLayout
        menuItemSkipOutliningRelative.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setPaintingTutorialVisibility(isVisible: Boolean) {
        (mainMenuContainer.findViewById<View>(R.id.painting_tutorial) as RelativeLayout)
                .visibility = if (isVisible){
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun showErrorMessageBox() {
        showDialogBox(
                body = "UnknownError".localized(),
                buttons = arrayOf(
                        DialogBoxFragment.DialogBoxButton { }.apply {
                            text = "GotIt".localized()
                        }
                )
        )
    }

    /**
     * The confirm button switches the environment and logs out. Closing the dialog any other way
     * resets the switch to the stored environment through disableToggleEnv.
     */
    fun showToggleEnvMessageBox() {
        Handler().postDelayed({
            showDialogBox(
                    body = "ToggleEnvConfirmation".localized(),
                    buttons = arrayOf(
                            DialogBoxFragment.DialogBoxButton {
                                (it.activity as? MainActivity)?.saveIsDevAndLogout()
                            }.apply {
                                text = "ToggleEnvAction".localized()
                            }
                    ),
                    closeAction = { (it.activity as? MainActivity)?.disableToggleEnv() }
            )
        }, 500)
    }

    /**
     * Sets the switch back to the stored environment with its listener muted, so this programmatic
     * change does not reopen the dialog.
     */
    fun disableToggleEnv() {
        isDevProdToggleListenerEnabled = false
        devProdSwitch.isChecked = !AppConfig.isDev()
        isDevProdToggleListenerEnabled = true
    }

    /**
     * Flips the stored flag first. logout then reads and keeps the new value across the config
     * wipe.
     */
    fun saveIsDevAndLogout() {
        AppConfig.setIsDev(!AppConfig.isDev())
        logout()
    }

    fun showInfoMessageBox() {
        Handler(Looper.getMainLooper()).postDelayed({
            val email = AppConfig.getUserData()?.email
            // The email line appears only for a non-empty email, and the environment note only in
            // development.
            val emailLine = if (email != null && email != "") "Your Email: $email\n\n" else ""
            val info = emailLine + "Version: 5.4.0 (287) " +
                    (if (AppConfig.isDev()) "Enviroment: development" else "")

            showDialogBox(body = SpannableString(info))
        }, 500)
    }

    /**
     * Marks every cube of the saved project with mode 2 and "Completed" and sends only the cubes.
     * Any HTTP response, even one without a body, hides loading and moves on to the finish stage,
     * while a transport failure only hides loading. The skip-intro setting is sent right away
     * without waiting for this call.
     */
    fun markProjectAsCompleted() {

        AppConfig.getCurrentProject()?.let {
            it.cubes.forEach {
                it.mode = 2
                it.status = "Completed"
            }

            val client = GsonBuilder()
                    .setExclusionStrategies(API.ExclusionSkipSerializationForeServerStrategy())
                    .serializeNulls()
                    .create()

            val json = JsonObject().apply {
                add(
                        "cubes",
                        client.fromJson(
                                client.toJson(it), JsonObject::class.java
                        ).get("cubes")
                )
            }

            API.instance().updateProject( it.id, json).enqueue(object :
                    Callback<ProjectDataModel> {
                override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                    t.printStackTrace()
                    hideLoading()
                }

                override fun onResponse(
                        call: Call<ProjectDataModel>,
                        response: Response<ProjectDataModel>
                ) {
                    response.body()?.project?.let {
                        currentProject = it
                        AppConfig.setCurrentProject(it)
                    }
                    hideLoading()
                    showFinishStage()
                }
            })
            setSkipStageIntroSetting()
        }
    }

    /**
     * && binds tighter than ||, so this logs out for UNAUTHORIZED with any message other than
     * "Invalid permit", or for USER_INACTIVE with any message. Returning true tells the API layer
     * the error was handled. Bodies that cannot be parsed are logged and give false.
     */
    override fun handleError(respString: String): Boolean {
        try {
            Gson().fromJson(respString, ErrorResponseDataModel::class.java).apply {
                if (code == "UNAUTHORIZED" && message != "Invalid permit" || code == "USER_INACTIVE") {
                    logout()
                    return true
                }
            }
        } catch (err: Exception) {
            Log.e("API", "can't parse error body")
        }

        return false
    }


    /**
     * Sends {"settings":{"skipStageIntro":true},"cat":"general"} with a blocking execute on a
     * coroutine. Any error is swallowed, and the result is not read.
     */
    fun setSkipStageIntroSetting() {
        val json = JsonObject().apply {
            val settings = JsonObject().apply {
                addProperty("skipStageIntro", true)
            }

            add("settings", settings)

            addProperty("cat", "general")
        }

        GlobalScope.launch {
            val request = API.instance().updateUserSettings(json)

            try {
                request.execute()
            } catch (err: Throwable) {
            }
        }
    }

    /**
     * Same request shape as setSkipStageIntroSetting, but carrying skipLearnToTrace with the given
     * value.
     */
    fun setSkipLearnToTraceSetting(value: Boolean = true) {
        val json = JsonObject().apply {
            val settings = JsonObject().apply {
                addProperty("skipLearnToTrace", value)
            }

            add("settings", settings)

            addProperty("cat", "general")
        }

        GlobalScope.launch {
            val request = API.instance().updateUserSettings(json)

            try {
                request.execute()
            } catch (err: Throwable) {
            }
        }
    }

    /**
     * Does nothing when the config has no "ar/helpSlideshow" id. Otherwise it sets the one-shot
     * close listener, which resets the portrait AR view's troubleshooting timer if that view is
     * present, before the slideshow opens.
     */
    fun showArHelpSlideShow() {
        AppConfig.getStringByPath("ar/helpSlideshow")?.let {
            simpleSlideShowClosedListener = {
                val arCV = findViewById<ARCameraViewPortrait>(R.id.ar_camera_view_portrait)
                arCV?.resetTroubleshootingTimer()
            }

            runPortraitSlideViewer(
                    id = it,
                    slideShowName = SlideViewerFragment.SlideShowName.simpleSlideShow,
                    resumeState = true
            )
        }
    }

    /**
     * Implemented in native code through JNI. Each call needs the native library that defines it
     * to be loaded in the process.
     */
    external fun initMCDetector(
        assetManager: AssetManager,
        minCorners: Int,
        snapToCorners: Boolean,
        minCornerDiffThreshold: Int,
        minCornersMovedThreshold: Int
    ): Long

    external fun perspectiveTransform(
        bitmapInput: Bitmap?,
        dstBitmap: Bitmap?,
        sourcePoints: FloatArray,
        destPoints: FloatArray,
        width: Int,
        height: Int
    )

    external fun detect(
        detectorAddr: Long,
        srcAddr: ByteArray,
        width: Int,
        height: Int,
        rotation: Int
    ): FloatArray

    external fun yuvBytesToMat(
        src: ByteArray,
        rgba: IntArray?,
        width: Int,
        height: Int,
        rotation: Int
    )

    external fun setErrorOnWrongOrientation(detectorAddr: Long, errorEnabled: Boolean)
    external fun setReportRemoval(detectorAddr: Long, enabled: Boolean)
    external fun restartDetector(detectorAddr: Long)

    /**
     * Switches the menu to portrait. The drawer is unlocked only when the top fragment is the feed
     * and locked otherwise. The orientation is recorded in Utils before being requested, and the
     * system UI flags are then reapplied.
     */
    fun enablePortraitOrientation() {

        preparePortraitMenu()
        val fragments = supportFragmentManager.fragments
        if (fragments.lastOrNull() is ExperienceFeedFragment) {
            unlockMenu()
        } else lockMenu()

        Utils.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        checkUiVisibility()
    }

    /**
     * Landscape always unlocks the drawer. A left-handed setting requests LANDSCAPE, and otherwise
     * REVERSE_LANDSCAPE.
     */
    fun enableLandscapeOrientation() {
        prepareLandscapeMenu()

        unlockMenu()
        Utils.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        if (AppConfig.isLeftHandedOrientation()) requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

        checkUiVisibility()
    }

    /**
     * Portrait keeps the status bar visible on devices with a cutout and hides it on others.
     * Landscape hides the status and navigation bars in sticky immersive mode.
     */
    fun checkUiVisibility() {
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            val portraitProperty =
                if (AppConfig.getIsDeviceHasACutout()) View.SYSTEM_UI_FLAG_VISIBLE
                else View.SYSTEM_UI_FLAG_FULLSCREEN
            window.decorView.systemUiVisibility = portraitProperty
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Confirming goes through the dialog fragment's activity to logout. The dialog has no cancel
     * button of its own.
     */
    fun showLogOutMessageBox() {
        showDialogBox(
                body = "LogoutConfirmation".localized(),
                buttons = arrayOf(
                        DialogBoxFragment.DialogBoxButton {
                            (it.activity as? MainActivity)?.logout()
                        }.apply {
                            text = "LogoutAction".localized()
                        }
                )
        )
    }

    /**
     * Slides in from the right with a back-stack entry, so back pops it with slide_out_right.
     */
    fun showSavedVideosScreen() {
        val savedVideosFragment = SavedVideosFragment.newInstance()

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.slide_in_right,
                0,
                0,
                R.anim.slide_out_right
            )
            add(
                R.id.fragment_container,
                savedVideosFragment,
                SavedVideosFragment.TAG
            ).addToBackStack(
                SavedVideosFragment.TAG
            ).commit()
        }
    }

    /**
     * An open drawer takes the back press first. Otherwise a BaseFragment on top decides:
     * returning true lets the activity pop or finish, and false consumes the press. The drawer is
     * unlocked when the feed ends up on top.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            //check if fragment should handle back button action first and based on this invoke onBackPressed in activity
            //or not
            val fragments = supportFragmentManager.fragments
            val fragment = fragments.lastOrNull()
            if (fragment is BaseFragment) {
                if (fragment.onBackPressed()) {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }

            if (supportFragmentManager.fragments.lastOrNull() is ExperienceFeedFragment) {
                unlockMenu()
            }
        }
    }

    /**
     * An empty token shows the login label and any other token shows the logout label.
     */
    fun checkSideMenuLoginBtnText(){
        if (AppConfig.getToken() == "") {
            logInOutButton.text = "LoginMenu".localized()
        } else {
            logInOutButton.text = "Logout".localized()
        }
    }

    /**
     * On API 28 and later, a positive top safe inset marks the device as having a cutout. This
     * code only ever sets the flag to true and never clears it. The portrait system UI flag is
     * applied from the flag, and the inset size is recorded.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val insets = window.decorView.rootWindowInsets.displayCutout
            if ((insets?.safeInsetTop ?: 0) > 0) {
                AppConfig.setIsDeviceHasACutout(true)
            }

            val portraitProperty =
                if (AppConfig.getIsDeviceHasACutout()) View.SYSTEM_UI_FLAG_VISIBLE
                else View.SYSTEM_UI_FLAG_FULLSCREEN
            window.decorView.systemUiVisibility = portraitProperty


            cutOutSize = insets?.safeInsetTop ?: 0
            Log.v("cutout_tag", cutOutSize.toString())
        }
    }

    /**
     * Runs the pending resumeBlock once, after fragments have resumed, and then clears it.
     */
    override fun onPostResume() {
        super.onPostResume()
        resumeBlock?.invoke()
        resumeBlock = null
    }

    /**
     * Registers for API errors and keyboard changes, and reapplies the system UI flags for the
     * current orientation.
     */
    override fun onResume() {
        super.onResume()
        API.setErrorHandler(this)
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        checkUiVisibility()
    }

    /**
     * Unregisters both, so a paused activity neither handles API errors nor receives keyboard
     * callbacks.
     */
    override fun onPause() {
        API.setErrorHandler(null)
        super.onPause()
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    /**
     * Drops the token listener installed in onCreate and shuts down the keyboard provider.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppConfig.setTokenListener(null)
        keyboardHeightProvider?.close()
    }

    /**
     * Only logs the height and orientation. No layout changes are made here.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        val orientationStr = if (orientation == Configuration.ORIENTATION_PORTRAIT) "portrait"
        else "landscape"

        Log.i("tag", "onKeyboardHeightChanged in pixels: $height $orientationStr")
    }

    /**
     * Dialogs go into message_box_container, separate from the fragment container, so opening one
     * leaves the current screen in place.
     */
    fun showDialogBox(
        title: Spanned = SpannedString(""),
        body: Spanned,
        soundResource: Int? = null,
        buttons: Array<DialogBoxFragment.DialogBoxButton>? = null,
        closeAction: ((Fragment) -> Unit)? = null
    ) {
        Utils.showDialogBox(this, R.id.message_box_container, title, body, soundResource, buttons, closeAction)
    }

    /**
     * Opens the login fragment in event-join mode, optionally prefilled with a code. It is added
     * with a back-stack entry so back returns to the previous screen.
     */
    fun showJoinEventFragment(code: String = "") {
        val loginFragment =
            LoginFragment.newInstance(loginFinishCallback, true, code)

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.slide_in_right,
                0,
                0,
                R.anim.slide_out_right
            )
            add(
                R.id.fragment_container,
                loginFragment,
                LoginFragment.TAG
            ).addToBackStack(
                LoginFragment.TAG
            ).commit()

        }
    }

    /**
     * Same slide-in and back-stack entry as showJoinEventFragment, but in plain login mode.
     */
    fun loginFromSideMenu() {
        val loginFragment =
            LoginFragment.newInstance(loginFinishCallback)

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.slide_in_right,
                0,
                0,
                R.anim.slide_out_right
            )
            add(
                R.id.fragment_container,
                loginFragment,
                LoginFragment.TAG
            ).addToBackStack(
                LoginFragment.TAG
            ).commit()
        }
    }

    /**
     * Reaches the activity through the fragment, so the result goes to whichever MainActivity
     * hosts the login fragment when it finishes.
     */
    var loginFinishCallback: ((fragment: Fragment, isSuccess: Boolean) -> Unit) =
        { fragment, isSuccess -> (fragment.activity as? MainActivity)?.onLoginFinish(isSuccess) }

    /**
     * A successful login routes with checkLastState false, so event logins go to their saved stage
     * instead of straight to the feed. A failed login only hides loading.
     */
    fun onLoginFinish(isSuccess: Boolean) {
        hideLoading()
        if (isSuccess) {
            checkProjectAfterLogin(false)
        }
    }

    /**
     * Sets the project and switches to landscape. The orientation screen is shown until it has
     * been seen once, and after that the project starts at the base layer stage.
     */
    fun startSketchProject(project: Project) {
        currentProject = project
        enableLandscapeOrientation()
        if (AppConfig.wasOrientationScreenShowed()) {
            showBaseLayerStage()
        } else {
            showOrientationScreen()
        }
    }

    /**
     * Opens the paper slideshow in portrait, with the project's outline image as the AR url,
     * resuming from its saved state, asking before closing and ending on the finish page.
     */
    fun startPaperSlideShow(project: Project) {
        runPortraitSlideViewer(
            id = project.experience.params.experienceSlideshowId,
            slideShowName = SlideViewerFragment.SlideShowName.expPaperSlideShow,
            arUrl = project.image.outline,
            resumeState = true,
            showCloseDialog = true,
            showFinishPage = true
        )

        hideLoading()
    }

    /**
     * Reads the detector tuning from the config with fallbacks of 4, true, 10 and 4. Example:
     * "ar/minCorners" set to "abc" fails toIntOrNull and gives 4. "ar/snapToCorners" becomes true
     * only for "true" in any case, so "yes" gives false and a missing entry gives true.
     */
    fun initMCDetectorWithAppConfig(): Long {
        val minCornersCount = AppConfig.getStringByPath("ar/minCorners")?.toIntOrNull() ?: 4
        val snapToCorners = AppConfig.getStringByPath("ar/snapToCorners")?.toBoolean() ?: true
        val minCornerDiffThreshold = AppConfig.getStringByPath("ar/minCornerDiffThreshold")?.toIntOrNull() ?: 10
        val minCornersMovedThreshold = AppConfig.getStringByPath("ar/minCornersMovedThreshold")?.toIntOrNull() ?: 4
        return initMCDetector(
            assets,
            minCornersCount,
            snapToCorners,
            minCornerDiffThreshold,
            minCornersMovedThreshold
        )
    }
}
