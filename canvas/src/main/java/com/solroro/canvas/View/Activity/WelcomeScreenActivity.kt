/*
 * Runs the app's startup screen: it tidies stored files, downloads remote config, tries a
 * saved-token login, checks the app version and, on the first start of the process, plays a logo
 * animation. Three kinds of work report back through endAction: the post-config coroutine, the
 * version request callback and the logo fade-out. endAction counts these calls against
 * neededRequestsCount (3 on first start, 2 otherwise). Once the count is reached it hides the
 * spinner and either opens MainActivity or shows an update dialog, depending on the version
 * status.
 */
package com.solroro.canvas.View.Activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.view.ViewCompat
import com.solroro.canvas.Model.DataModels.VersionResponseDataModel
import com.solroro.canvas.Model.FilesStructureModel
import com.solroro.canvas.Model.LoginModel
import com.solroro.canvas.Model.SavedVideosModel
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Common.LocalizationHelper
import com.solroro.canvas.Utils.CustomListener.CustomAnimationListener
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.CommonView.WindowWithSpinner
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.roundToInt

class WelcomeScreenActivity : BaseActivity() {

    /**
     * Created in onCreate and attached to the root frame, then shown while waiting and hidden once
     * all counted work has finished.
     */
    var windowWithSpinner: WindowWithSpinner? = null

    /**
     * Assigned only in the first-start branch, so it must not be touched on any other path.
     */
    lateinit var draweeView: SimpleDraweeView

    /**
     * Logo width, set to 70% of the screen width in onCreate.
     */
    var imageWidth = 0f

    /**
     * Both stay null when the version check fails or returns no body; a null status is treated
     * like "OK".
     */
    var versionStatus: String? = null
    var versionDays: Int? = null

    /**
     * Incremented by endAction and compared for equality, so each counted task must call endAction
     * exactly once.
     */
    var requestedCount: Int = 0
    var neededRequestsCount = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppConfig.setIsLogoOrientationEnabled(false)
        AppConfig.setIsMCRemovalEnabled(false)

        //delete files if needed
        FilesStructureModel.checkFilesStructure(applicationContext)
        FilesStructureModel.clearCacheFolders(applicationContext)
        SavedVideosModel(applicationContext).removeInvalidSavedVideos()

        imageWidth = Utils.screenWidth * 0.7f

        // Only a non-empty user id is reported to Crashlytics.
        AppConfig.userData?.id?.let { if (it != "") FirebaseCrashlytics.getInstance().setUserId(it) }

        AppConfig.downloadConfig {
            var kitVersion = AppConfig.getKitVersion()
            // An empty kit version means none is stored yet, so the product default is set and
            // read back.
            if (kitVersion == "") {
                AppConfig.setProductKitVersion()
                kitVersion = AppConfig.getKitVersion()
            }

            // save selected kit
            GlobalScope.launch {
                UserSettingsModel.updateLocalKit(kitVersion)
                // This is the first of the counted endAction calls, made off the main thread.
                endAction()
            }

            //prepare localizations strings
            LocalizationHelper.initDictionary()
        }

        AnalyticsUtils.setUserEmail()

        val token = AppConfig.getToken()
        if (token != "")
            tryLoginByToken(token)
        else {
            // Event login state survives only when event login is on and not required; every other
            // case clears it.
            if ((AppConfig.isEventLogin() && AppConfig.getIsEventLoginRequired()) || !AppConfig.isEventLogin()) {
                AppConfig.setIsEventLogin(false)
                AppConfig.setIsEventFeed(false)
                AppConfig.eventFeedId = ""
            }
            IntercomHelper.tryRegisterUser()
        }

        setContentView(R.layout.activity_welcome_screen)

        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            Utils.screenTop = insets.stableInsetTop
            // Records the stable top inset for layout elsewhere, then consumes the insets so child
            // views do not apply them again.
            insets.consumeSystemWindowInsets()
        }

        val spinner = WindowWithSpinner(this)
        windowWithSpinner = spinner
        spinner.addSpinner(findViewById(R.id.root_frame))

        val animationEndListener = CustomAnimationListener {
            // View.animate() returns the same animator each time, so this delay applies to the
            // fade below.
            draweeView.animate().startDelay = 1000
            draweeView.animate().alpha(0f).setDuration(1000).withEndAction {
                // Runs on the UI thread, so the spinner appears at once; endAction hides it again
                // if the fade was the last pending task.
                runOnUiThread { windowWithSpinner?.showLoading() }
                endAction()
            }.start()
        }

        if (savedInstanceState == null) {
            Log.v("start_tag", "wasStarted: " + StartObject.wasStarted)

            // Logo animation wil start only once during app live cycle
            if (!StartObject.wasStarted) {
                StartObject.wasStarted = true
                val uri = Uri.parse("asset:///logo_tag.webp")
                draweeView = findViewById(R.id.animation_image_view)
                draweeView.layoutParams?.width = imageWidth.roundToInt()
                val controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .setControllerListener(object : BaseControllerListener<ImageInfo>() {

                            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                imageInfo?.let {
                                    // The height keeps the image's aspect ratio, e.g. screen width
                                    // 1000 gives width 700, and a 400×200 image gives height 350;
                                    // the top is then placed 350 above the screen centre, so the
                                    // logo's bottom edge sits at mid-screen.
                                    var height = (imageWidth * it.height / it.width).roundToInt()
                                    draweeView.y = Utils.screenHeight / 2f - height
                                    draweeView.layoutParams?.height = height
                                    draweeView.aspectRatio = it.width.toFloat() / it.height.toFloat()
                                }

                                // When the animated WebP finishes playing, the listener starts the
                                // delayed fade-out, which counts as the third task.
                                if (animatable != null)
                                    (animatable as AnimatedDrawable2).setAnimationListener(animationEndListener)
                            }
                        })
                        .build()
                draweeView.controller = controller

                // Three tasks here: config, version check and logo fade; the branch below waits
                // only for config and version.
                neededRequestsCount = 3
                startRequests()
            }
            else {
                neededRequestsCount = 2
                startRequests()
            }
        } else {
            neededRequestsCount = 2
            startRequests()
        }
    }

    fun startRequests() {
        API.instance().checkVersion(osVer = Build.VERSION.SDK_INT, appVer = "5.4.0").enqueue(object : Callback<VersionResponseDataModel> {
            override fun onFailure(call: Call<VersionResponseDataModel>, t: Throwable) {
                t.printStackTrace()
                endAction()
            }

            override fun onResponse(call: Call<VersionResponseDataModel>, response: Response<VersionResponseDataModel>) {
                // A non-success code or empty body leaves versionDays and versionStatus null, so
                // startup continues normally.
                if (response.isSuccessful && response.body() != null) {
                    response.body()!!.let {
                        versionDays = it.expiration
                        versionStatus = it.status
                    }
                }
                endAction()
            }
        })
    }

    fun tryLoginByToken(token: String) {
        // Login is not counted by endAction, so navigation does not wait for it; on failure the
        // stored token is cleared.
        LoginModel().loginByToken(token) {
            if (!it) {
                AppConfig.setToken("")
                IntercomHelper.tryRegisterUser()
            }
        }
    }

    @Synchronized
    fun endAction() {
        requestedCount++
        Log.v("start_tag", "requests: $requestedCount/$neededRequestsCount")
        // Equality rather than >= means the continuation runs once, even if extra calls arrive
        // later.
        if (requestedCount == neededRequestsCount) {
            // endAction can run on a coroutine thread, so the spinner is hidden on the UI thread.
            runOnUiThread { windowWithSpinner?.hideLoading() }
            if (versionStatus == "OK" || versionStatus == null)
                continueWithActivity()
            else
                showUpdateMessageBox(versionDays)
        }
    }

    fun showUpdateMessageBox(days: Int?) {
        val descriptionWithoutDays = "appUpdateDescriptionWithoutDays".localized()
        // Uses the text that includes the number of days when the server supplied an expiration.
        val description = if (days != null) "appUpdateDescriptionWithDays".localized(days) else descriptionWithoutDays

        Utils.showDialogBox(this, R.id.root_frame, "appUpdateTitle".localized(), description, buttons = arrayOf(DialogBoxFragment.DialogBoxButton {
            // The button callback receives the dialog fragment, so the store is opened through its
            // host activity when that is this screen.
            if (it.activity is WelcomeScreenActivity)
                (it.activity as WelcomeScreenActivity).openGooglePlay()
        }.apply { text = "appUpdateButton".localized() }))
    }

    fun openGooglePlay() {
        val appPackageName = packageName
        try {
            // The market scheme opens the store app; if no app handles it, the web store page
            // opens instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    fun continueWithActivity() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.appStarted)
        startMainActivity()
    }

    fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the startup screen from the back stack, so Back does not return to it.
        finish()
    }
}
