/*
 * Routes a request to open an experience and gates content creation on the experience's status and
 * access level. The caller's activity supplier, listener, experience, event id and permission
 * controller are stored in fields, and dialogs and permission callbacks later read them there.
 * Coming-soon (RC) experiences get a dialog offering notifications. Other experiences may pass
 * through sign-in or subscription flows, whose callbacks become suspend results, before
 * projectSvc.startCreation runs. Errors from that call open dialogs whose buttons re-enter the
 * flow by launching coroutines in a captured coroutine context. Each startExperience call
 * overwrites the previous call's fields.
 */
package com.solroro.studio.services

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.ExperienceDomainModel.AccessLevel
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.utils.localized
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class StartExperienceSvc : KoinComponent {
    private var startExperienceListener: StartExperienceListener? = null
    /**
     * Callbacks run by showCreationScreen: showLoading before startCreation and creationStarted
     * after it returns.
     */
    class StartExperienceListener(
        var showLoading: () -> Unit,
        var creationStarted: () -> Unit,
    )

    /**
     * Supplies the activity only when an intent is launched; addEvent and openPermissions do
     * nothing while this is null.
     */
    private var findActivity: (() -> ComponentActivity)? = null
    private var experience: ExperienceDomainModel? = null
    private var creationNavParams: CreationNavParams? = null
    private var eventId: String? = null

    private val authenticationSvc: AuthenticationSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val notificationsSvc: NotificationsSvc by inject()
    private val experienceDataSvc: ExperienceDataSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val projectSvc: ProjectSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()

    /**
     * Set by startExperience; checkNotificationPermission returns early while it is null.
     */
    private var permissionController: PermissionController? = null

    /**
     * Every argument is saved into fields first, so later dialog actions and permission callbacks
     * can use them; currentVideoPosition goes only into the nav params.
     */
    suspend fun startExperience(
        findActivity: () -> ComponentActivity,
        permissionController: PermissionController,
        startExperienceListener: StartExperienceListener,
        experience: ExperienceDomainModel,
        currentVideoPosition: Long = 0,
        eventId: String?,
    ) {
        this.startExperienceListener = startExperienceListener
        this.findActivity = findActivity
        this.experience = experience
        this.eventId = eventId
        this.permissionController = permissionController

        // RC experiences never reach creation: the coming-soon dialog is shown instead, and
        // creationNavParams keeps whatever value it already had.
        if (experience.status == ExperienceDomainModel.ExperienceStatus.RC) {
            return showExpComingSoonDialogBox()
        }

        this.creationNavParams = CreationNavParams(experience, currentVideoPosition)

        when (experience.accessLevel) {
            AccessLevel.Guest -> {
                showCreationScreen()
            }

            AccessLevel.User -> {
                // ensureLogin resumes when the sign-in flow ends, whatever its outcome, so
                // creation is attempted afterwards in either case.
                ensureLogin()
                showCreationScreen()
            }

            AccessLevel.Subscriber -> {
                // Without an active membership, creation proceeds only if the subscribe flow
                // reports true.
                if (authenticationSvc.isMembershipActive()) {
                    showCreationScreen()
                } else {
                    if (launchSubscriptionFlow()) {
                        showCreationScreen()
                    }
                }
            }
        }
    }

    /**
     * Suspends until signInFlowSvc calls onEnd; an already logged-in user skips the flow entirely.
     */
    private suspend fun ensureLogin() {
        if (authenticationSvc.isUserLoggedIn()) {
            return
        }
        suspendCoroutine { continuation ->
            signInFlowSvc.start(onEnd = {
                continuation.resume(Unit)
            })
        }
    }

    /**
     * Turns the callback-based subscribe flow into a suspend call that returns the boolean passed
     * to onEnd, with the experience page given as referrer.
     */
    private suspend fun launchSubscriptionFlow(): Boolean {
        return suspendCoroutine { continuation ->
            subscribeFlowSvc.start(
                referrer = SubscribeFlowStartReferrer.ExpPage,
                onEnd = { boughtSubscription ->
                    continuation.resume(boughtSubscription)
                },
            )
        }
    }

    /**
     * showLoading fires first, so if either field is null the method returns after showing loading
     * and never calls creationStarted.
     */
    private suspend fun showCreationScreen() {
        startExperienceListener?.showLoading?.invoke()

        val experience = this.experience ?: return
        val creationNavParams = this.creationNavParams ?: return
        val eventId = this.eventId
        // handleProjectStartError is passed as onError, and creationStarted runs once
        // startCreation returns, with no check of whether onError was called.
        projectSvc.startCreation(
            experience = experience,
            eventId = eventId,
            navParams = creationNavParams,
            onError = this::handleProjectStartError,
        )

        startExperienceListener?.creationStarted?.invoke()
    }

    /**
     * Maps startCreation error codes to dialogs: MEMBERS_ONLY offers a subscription,
     * LIVE_NOT_STARTED offers a calendar entry, and any other value, null included, shows a retry
     * dialog.
     */
    private suspend fun handleProjectStartError(error: String?) {
        // Captured here because the button actions are plain lambdas; they launch new coroutines
        // in this context to call suspend functions.
        val context = coroutineContext
        if (error == "MEMBERS_ONLY") {
            dialogBoxSvc.showRegularDialogBox(
                title = "MembersProjectDialogBoxTitle".localized(),
                body = "MembersProjectDialogBoxDescriptionTitle".localized(),
                buttons =
                listOf(
                    DialogBoxButtonModel("DialogBoxCancel".localized, DialogBoxButtonColor.Neutral),
                    DialogBoxButtonModel(
                        text = "MembersProjectDialogBoxPositiveAction".localized,
                        color = DialogBoxButtonColor.Positive,
                        action = {
                             CoroutineScope(context).launch {
                                // A purchase reruns the whole creation path, which can land in
                                // this handler again.
                                if (launchSubscriptionFlow()) {
                                    showCreationScreen()
                                }
                            }
                        },
                    ),
                ),
            )
        } else if (error == "LIVE_NOT_STARTED") {
            showLiveNotStartedDialogBox()
        } else {
            dialogBoxSvc.showRetryableError(
                action = {
                     CoroutineScope(context).launch {
                        // Retrying repeats showCreationScreen from the start, so showLoading fires
                        // again.
                        showCreationScreen()
                    }
                },
            )
        }
    }

    private fun showLiveNotStartedDialogBox() {
        val experience = this.experience ?: return
        // publishDate is placed in the UTC zone and converted to epoch milliseconds for the
        // calendar begin time; a missing date gives 0.
        val publishDate = experience.publishDate?.atZone(ZoneId.of("UTC"))?.toInstant()?.toEpochMilli() ?: 0L

        // The calendar description joins a localized lead-in, the experience deep link with %s
        // replaced by the experience id, and the experience description, separated by line breaks.
        dialogBoxSvc.showRegularDialogBox(
            title = "ExpPageLiveStartDialogBoxTitle".localized(),
            body = "ExpPageLiveStartDialogBoxDescription".localized(),
            buttons =
            listOf(
                DialogBoxButtonModel(text = "ExpPageLiveStartDialogBoxCloseButton".localized, color = DialogBoxButtonColor.Neutral),
                DialogBoxButtonModel(
                    text = "ExpPageLiveStartDialogBoxAddToCalendarButton".localized,
                    color = DialogBoxButtonColor.Yellow,
                    action = {
                        val title = "LiveAddToCalendarTitle".localized(experience.name, experience.instructorName)
                        val description = "LiveAddToCalendarDescription".localized + "\n" +
                            appConfigSvc.getExpPageDeepLink(experience.id.rawValue)?.replace("%s", experience.id.rawValue) + "\n\n" +
                            experience.description
                        addEvent(title.toString(), description, publishDate)
                    },
                ),
            ),
        )
    }

    private fun addEvent(
        title: String,
        description: String,
        begin: Long,
    ) {
        // Nothing happens if no activity supplier has been stored.
        findActivity?.invoke()?.let { activity ->
            val intent =
                Intent(Intent.ACTION_INSERT).apply {
                    data = CalendarContract.Events.CONTENT_URI
                    putExtra(CalendarContract.Events.TITLE, title)
                    putExtra(CalendarContract.Events.DESCRIPTION, description)
                    putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                }
            // Checks that some app can handle the insert intent first, since startActivity throws
            // ActivityNotFoundException when none can.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Notify me launches checkNotificationPermission in the captured caller context; the second
     * button has no action.
     */
    private suspend fun showExpComingSoonDialogBox() {
        val experience = this.experience ?: return
        val context = coroutineContext

        dialogBoxSvc.showRegularDialogBox(
            title = "ComingSoonExperienceDialogBoxTitle".localized(),
            body = "ComingSoonExperienceDialogBoxDescription".localized(experience.publishDateString),
            buttons =
            listOf(
                DialogBoxButtonModel(
                    text = "ComingSoonExperienceDialogBoxNotifyMeButton".localized,
                    color = DialogBoxButtonColor.Yellow,
                    action = {
                        CoroutineScope(context).launch {
                            checkNotificationPermission()
                        }
                    },
                ),
                DialogBoxButtonModel(text = "DialogBoxGotIt".localized, color = DialogBoxButtonColor.Positive),
            ),
        )
    }

    /**
     * Called by the host after a granted permission; it subscribes for whichever experience was
     * stored last.
     */
    suspend fun onNotificationPermissionGranted() {
        subscribeToComingSoonExpNotification()
    }

    /**
     * Shows the settings prompt through a main-looper Handler 300 ms later rather than
     * immediately.
     */
    suspend fun onNotificationPermissionNotAllowed() {
        Handler(Looper.getMainLooper()).postDelayed({
            dialogBoxSvc.showRegularDialogBox(
                title = "PushPermissionDialogBoxTitle".localized(),
                body = "PushPermissionDialogBoxDescription".localized(),
                buttons =
                listOf(
                    DialogBoxButtonModel(
                        text = "PushPermissionDialogBoxPositiveAction".localized,
                        color = DialogBoxButtonColor.Positive,
                        action = ::openPermissions,
                    ),
                ),
            )
        }, 300)
    }

    /**
     * Opens this app's details page in system settings through a package: URI; assigning flags
     * replaces any flags set earlier.
     */
    private fun openPermissions() {
        findActivity?.invoke()?.let { activity ->
            val intent =
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.packageName),
                ).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

            activity.startActivity(intent)
        }
    }

    /**
     * Logs the tap first. It subscribes directly when the FCM token is non-empty and notifications
     * are enabled, or on API levels below 33, which have no runtime notification permission.
     * Otherwise it asks the host through permissionController, which does nothing if that callback
     * is null.
     */
    private suspend fun checkNotificationPermission() {
        val experience = this.experience ?: return
        val permissionController = this.permissionController ?: return

        this.analyticsSvc.log(
            CPXAnalyticsEvent.screen_exp_page.exp_rc_notify_tap(experience.id.rawValue, experience.name),
        )
        if ((notificationsSvc.getLastFCMToken() != "" && notificationsSvc.notificationsEnabled()) || Build.VERSION.SDK_INT < 33) {
            subscribeToComingSoonExpNotification()
        } else {
            permissionController.requestNotificationPermission?.invoke()
        }
    }

    /**
     * Registers the stored experience for notifications, then confirms with a snackbar in the low
     * position; onNotificationPermissionGranted also calls this.
     */
    suspend fun subscribeToComingSoonExpNotification() {
        val experience = this.experience ?: return
        this.experienceDataSvc.subscribeToExpNotification(experience.id)
        this.snackBarSvc
            .showSnackBar(text = "RCNotifySnackbarMessage".localized, position = SnackbarPosition.Low)
    }

    /**
     * Mutable holder for the host's permission request callback, read only when a request is
     * needed, so it can be assigned after the controller is passed in.
     */
    class PermissionController(
        var requestNotificationPermission: (() -> Unit)? = null,
    )
}
