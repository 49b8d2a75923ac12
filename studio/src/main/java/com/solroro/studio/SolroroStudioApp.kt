package com.solroro.studio

import android.app.Application
import androidx.compose.ui.unit.Density
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.InstallerInfoSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.LocalizationSvc
import com.solroro.studio.services.ServiceRegistry
import com.solroro.studio.services.UISvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.Globals
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.nativecode.ImagePipelineNativeLoader
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import io.intercom.android.sdk.Intercom
import org.koin.android.ext.android.inject

/**
 * Main Application class for the Solroro Studio app.
 *
 * This class extends Application and serves as the entry point for application-wide
 * initialization and configuration. It is responsible for setting up services,
 * libraries, and handling application lifecycle events.
 */
class SolroroStudioApp : Application() {

    /**
     * Set once by the first onStart, so later starts are reported as restores rather than opens;
     * lives for the whole process.
     */
    var isFirstStart = true

    /**
     * Called when the application is starting.
     *
     * This method is the primary place to perform app-wide setup and initialization.
     * It configures critical services like Crashlytics, RevenueCat, Intercom, and image loading.
     * It also sets up a lifecycle observer to track app open/close events for analytics and
     * logic that needs to run when the app is backgrounded.
     */
    override fun onCreate() {
        super.onCreate()

        UISvc.init(Density(resources.displayMetrics.density))

        // FirebaseInitProvider does this before onCreate where providers run first (not under
        // Robolectric); a second call returns the app already made.
        FirebaseApp.initializeApp(this)
        // FacebookInitProvider likewise starts the Facebook SDK (login) from the manifest's app id
        FacebookSdk.sdkInitialize(this)
        Firebase.crashlytics.setCustomKey("installerPackageName", InstallerInfoSvc(this).getInstallerPackageName())

        // Robolectric sets this variable; loading the native library under unit tests would fail,
        // so it is skipped there.
        if (System.getenv("ROBOLECTRIC") == null) {
            System.loadLibrary("native-lib")
        }

        Globals.devMode = false

        Purchases.configure(
            PurchasesConfiguration.Builder(this, getString(R.string.revenue_cat_public_key))
                .build()
        )

        // devMode is forced false just above, so this verbose logging branch never runs as
        // written.
        if (Globals.devMode) {
            Purchases.logLevel = LogLevel.INFO
        }

        Intercom.initialize(
            this, apiKey = "YOUR_INTERCOM_API_KEY", appId = "YOUR_INTERCOM_APP_ID"
        )

        // Registers the services that the inject() calls further down resolve; those injections
        // must stay after this call.
        ServiceRegistry.registerServices(this)

        val imagePipelineConfig = ImagePipelineConfig.newBuilder(this)

        Fresco.initialize(
            this, imagePipelineConfig
                .setDiskCacheEnabled(true)
                .setDownsampleEnabled(true)
                .setResizeAndRotateEnabledForNetwork(true)
                .build()
        )

        // Fresco is first started with native code; if its native loader cannot link, it is shut
        // down and started again with native code disabled, so image loading still works without
        // the library.
        try {
            ImagePipelineNativeLoader.load()
        } catch (e: UnsatisfiedLinkError) {
            Fresco.shutDown()
            // Reuses the same builder, so the rebuilt config keeps the disk cache, downsampling
            // and resize settings and differs only in having native code off.
            imagePipelineConfig.experiment().setNativeCodeDisabled(true)
            // Native memory chunks need that library too: Java buffers instead.
            imagePipelineConfig.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            Fresco.initialize(
                this, imagePipelineConfig
                    .setDiskCacheEnabled(true)
                    .setDownsampleEnabled(true)
                    .setResizeAndRotateEnabledForNetwork(true)
                    .build()
            )
            e.printStackTrace()
        }

        ScreenRoute.initialize()

        LocalizationSvc.initWithContext(this)

        val analyticsSvc: AnalyticsSvc by inject()
        val localDataSvc: LocalDataSvc by inject()

        // ProcessLifecycleOwner reports the app as a whole, so onStart and onStop fire when the
        // first activity becomes visible and shortly after the last one stops, not for every
        // activity change.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    super.onCreate(owner)
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    super.onDestroy(owner)
                }

                override fun onPause(owner: LifecycleOwner) {
                    super.onPause(owner)
                }

                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)
                }

                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)

                    // The first start of the process logs app_open; every later return from
                    // background logs app_restore and notifies appResumeListener.
                    if (isFirstStart) {
                        analyticsSvc.log(CPXAnalyticsEvent.app_global.app_open())
                        isFirstStart = false
                    } else {
                        analyticsSvc.log(CPXAnalyticsEvent.app_global.app_restore())
                        appResumeListener?.invoke()
                    }
                }

                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)

                    analyticsSvc.log(CPXAnalyticsEvent.app_global.app_close())

                    // Stores when the app went to background so later code can measure how long it
                    // was away.
                    localDataSvc.saveLong(LocalDataKey.LastAppMinimizedTime, System.currentTimeMillis())
                }
            }
        )
    }

    /**
     * Called when the application is terminating.
     *
     * This method is for cleaning up any resources held by registered services.
     */
    override fun onTerminate() {
        super.onTerminate()

        // Android only calls onTerminate on emulators, so on real devices this cleanup is not
        // guaranteed to run.
        ServiceRegistry.unregister()
    }

    companion object {
        /**
         * A single process-wide slot: setting it replaces any earlier listener, and it must be
         * cleared by whoever set it to avoid holding that owner.
         */
        var appResumeListener: (() -> Unit)? = null
    }
}
