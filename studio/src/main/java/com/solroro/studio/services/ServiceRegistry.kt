/*
 * Builds one Koin module that binds the app's services as shared instances, and starts or stops
 * Koin's global container with it. registerServices must run before any component asks Koin for
 * these services. Services that need a Context get the one passed to registerServices through
 * androidContext(). unregister tears the container down so that a later registerServices can start
 * afresh.
 */
package com.solroro.studio.services

import android.content.Context

import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.services.redeemPromoFlow.RedeemPromoFlowSvc
import com.solroro.studio.utils.FileUtils

import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.dsl.module

object ServiceRegistry {

    /**
     * Every definition uses single, so Koin builds each service lazily on its first request and
     * then hands that same instance to every later caller.
     */
    private val appModule = module {
        single { NavigationSvc() }
        single { AppConfigSvc() }
        // androidContext() resolves to the Context given in registerServices, so these definitions
        // cannot be resolved before startKoin has run.
        single { HTTPSvc(androidContext()) }
        single { APISvc() }
        single { CatFeedDataSvc() }
        single { ExpFeedDataSvc() }
        single { ExperienceDataSvc() }
        single { TextImagesDataSvc(androidContext()) }
        single { PhotoImagesDataSvc(androidContext()) }
        single { CacheSvc() }
        single { BitmapSvc(androidContext()) }
        single { BottomBarSvc() }
        single { ShareIntentSvc(androidContext()) }
        single { DialogBoxSvc(androidContext()) }
        single { AuthenticationSvc(androidContext()) }
        single { LocalDataSvc(androidContext()) }
        single { SubscribeFlowSvc(androidContext()) }
        single { FreeStandFlowSvc() }
        single { RedeemPromoFlowSvc() }
        single { PersonalizationFlowSvc() }
        single { TimelapseSvc(androidContext()) }
        single { EventsSvc() }
        single { AnalyticsSvc(androidContext()) }
        // androidApplication() needs the registered context to be an Application, so
        // registerServices must receive the application context rather than an Activity, or
        // resolving this service fails.
        single { IntercomSvc(androidApplication()) }
        single { ProjectSvc() }
        single { SignInFlowSvc() }
        single { FilesSvc(androidContext()) }
        single { SpaceDataSvc() }
        single { AudioSvc(androidContext()) }
        single { SnackBarSvc() }
        single { RateAppSvc(androidContext()) }
        single { ToolsDataSvc() }
        single { DeepLinkDataSvc() }
        single { LogReportSvc(androidContext()) }
        single { FilterExperiencesDataSvc() }
        single { NotificationsSvc(androidContext()) }
        single { BookmarksDataSvc()}
        single { ExperimentsSvc() }
        single { VideoControlsHelperSvc() }
        single { NavigationHelperSvc() }
        single { InstallerInfoSvc(androidContext()) }
        single { VideoCacheSvc(androidContext()) }
        single { FileUtils(androidContext()) }
        single { VideoAudioMuxerSvc(androidContext()) }
        single { TimelapseDialogBoxSvc() }
        single { VideoFinalFrameSvc(androidContext()) }
        single { PictureInPictureSvc() }
        single { TextUtilsSvc(androidContext()) }
        single { ScreenDimensionsSvc(androidContext()) }
        single { StartExperienceSvc() }
        single { HapticSvc(androidContext()) }
        single { HistoryDataSvc(androidContext()) }
        single { PopupSvc() }
        single { CalendarSvc() }
        single { ShareMembershipPopupSvc() }
        single { ImageProcessingSvc(androidContext()) }
    }

    // MARK: - Registration and resetting
    fun registerServices(appContext: Context) {
        // Koin throws if a global container is already running, so call this once per process, or
        // only after unregister.
        GlobalContext.startKoin {
            androidContext(appContext)
            modules(appModule)
        }
    }

    fun unregister() {
        // Stopping drops every singleton. Services resolved after this point need registerServices
        // to run again, which then builds fresh instances.
        GlobalContext.stopKoin()
    }
}
