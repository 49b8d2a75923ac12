package com.solroro.studio.services

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.util.Range
import com.solroro.studio.screens.photoEditor.FilterParamName
import org.json.JSONArray
import org.json.JSONObject
import com.solroro.standin.StandInServer
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.AuthenticationSvc.LoginResult
import com.solroro.studio.services.auth.AuthenticationSvc.UserStatus
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.SolroroAppScreen
import com.solroro.studio.utils.PagingLoader
import com.solroro.studio.utils.localized
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The services of com.solroro.studio.services in the app's own Koin graph (the Application under
 * Robolectric registers them), against the stand-in server. Billing stays as RevenueCat answers
 * here: unpaid.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ServicesTest {

    /**
     * JUnit builds a new test instance per test method, so each test starts with its own server
     * and adds the users, experiences, events and files it needs.
     */
    private val server = StandInServer("studio")
    /**
     * Set only by startApp, so a test that reads it, as the review flow does, must call startApp
     * first.
     */
    private lateinit var activity: SolroroAppScreen

    @Before
    fun startServer() {
        // Install-time permissions, granted before the (lazy) Application is made, as in StartTest
        shadowOf(object : ContextWrapper(null) { override fun getDeviceId() = Context.DEVICE_ID_DEFAULT })
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
        // Crashlytics' handler ends the JVM on an uncaught exception when no handler was before it
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        // Makes the lazy Application now, after the permissions and the uncaught-exception handler
        // above are in place, so the Koin graph that svc() reads exists.
        RuntimeEnvironment.getApplication()
        // The default config; the config tests replace it with putFile before their own load.
        server.putFile("appconfig_e1.dat", javaClass.getResource("/appconfig.json")!!.readBytes())
        // Port 443 is one for the machine: waits while another test run holds it
        val end = System.currentTimeMillis() + 300_000
        // Retries once a second for at most 300 s; past that deadline the loop ends without
        // throwing, and the test goes on with the server not started.
        while (runCatching { server.start() }.isFailure && System.currentTimeMillis() < end) Thread.sleep(1000)
    }

    @After
    fun stop() {
        server.stop()
        RuntimeEnvironment.getApplication().onTerminate()
    }

    /**
     * Resolves from the global Koin context; the reified T lets each call site name only the type.
     */
    private inline fun <reified T : Any> svc(): T = GlobalContext.get().get()

    /** Runs [block] on the main dispatcher, as the view models do, idling the main looper until it ends (30 s at most). */
    private fun <T> onMain(block: suspend () -> T): T {
        // Under Robolectric the main looper runs nothing on its own, so work posted to
        // Dispatchers.Main waits until the loop below idles it.
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        val end = System.currentTimeMillis() + 30_000
        // Each pass moves the looper clock 50 ms and sleeps 5 ms of real time, so network replies
        // on other threads can post back before the next pass.
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // getCompleted rethrows the block's exception, and it throws if the job is still running
        // after the 30 s, so a hung call fails the test here.
        return job.getCompleted()
    }

    /** Starts the launcher activity and runs the main looper until the start has left the splash (30 s at most). */
    private fun startApp(): NavigationSvc {
        // setup() takes the activity through create, start and resume, which begins the app's
        // start flow.
        activity = Robolectric.buildActivity(SolroroAppScreen::class.java).setup().get()
        val navigation = svc<NavigationSvc>()
        val end = System.currentTimeMillis() + 30_000
        // An empty route means navigation has not begun yet. On timeout the loop simply ends and
        // the navigation is still returned.
        while (navigation.getActiveScreenRoute() in listOf("", ScreenRoute.Splash.route) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return navigation
    }

    @Test
    fun unknownEmailIsNotFound() {
        startApp()
        assertEquals(LoginResult.UserNotFound, onMain { svc<AuthenticationSvc>().loginWithEmail("nobody@example.com", false, null, null) })
    }

    @Test
    fun logInByEmailAndPinCodeThenLogOut() {
        startApp()
        val auth = svc<AuthenticationSvc>()
        val signIn = svc<SignInFlowSvc>()
        server.addUser("ann@example.com")
        var ended = false
        signIn.start(onEnd = { ended = true })

        // The order matters: the email login asks for a PIN, a wrong PIN is refused without
        // logging in, and only the server's PIN completes the login.
        assertEquals(LoginResult.Success, onMain { auth.loginWithEmail("ann@example.com", false, null, null) })
        assertFalse("a wrong PIN is refused", onMain { auth.sendPinCode("ann@example.com", "000000", null) })
        assertFalse(auth.isUserLoggedIn())
        assertTrue(onMain { auth.sendPinCode("ann@example.com", server.pinFor("ann@example.com")!!, null) })
        // onLoginSuccess ends the flow started above, which runs its onEnd callback.
        signIn.onLoginSuccess()
        assertTrue(ended)
        assertTrue(auth.isUserLoggedIn())
        assertEquals("ann@example.com", auth.currentUserDomainModel?.email)
        assertEquals(UserStatus.User, onMain { auth.getUserStatus() })

        assertTrue(onMain { auth.logOut() })
        assertFalse(auth.isUserLoggedIn())
        assertEquals(null, auth.getAuthToken())
    }

    @Test
    fun savedSessionTheServerRefusesEnds() {
        startApp()
        val auth = svc<AuthenticationSvc>()
        server.addUser("bob@example.com")
        onMain { auth.loginWithEmail("bob@example.com", false, null, null) }
        assertTrue(onMain { auth.sendPinCode("bob@example.com", server.pinFor("bob@example.com")!!, null) })
        // Replaces the saved token with one the server does not know, so the init that follows
        // starts from a refused session.
        svc<LocalDataSvc>().saveObject(LocalDataKey.AuthTokenModel, AuthenticationSvc.AuthTokenModel("revoked", null))

        onMain { auth.init() }
        assertFalse(auth.isUserLoggedIn())
    }

    @Test
    fun nextStartRenewsTheSessionAndReadsTheMembershipTheServerChanged() {
        startApp()
        val auth = svc<AuthenticationSvc>()
        server.addUser("cy@example.com")
        onMain { auth.loginWithEmail("cy@example.com", false, null, null) }
        assertTrue(onMain { auth.sendPinCode("cy@example.com", server.pinFor("cy@example.com")!!, null) })
        assertTrue(auth.showCrowns())
        val first = auth.getAuthToken()

        // Adding the same email again with member = true changes the membership on the server side
        // only; the app sees it only after init renews the session.
        server.addUser("cy@example.com", member = true)
        onMain { auth.init() }
        assertTrue(auth.isUserLoggedIn())
        assertTrue(auth.isMembershipActive())
        assertFalse(auth.showCrowns())
        assertNotEquals(first, auth.getAuthToken())
        // The renewed token is also the one saved in local data, so a later start reads the new
        // token.
        assertEquals(auth.getAuthToken(), svc<LocalDataSvc>().getObject<AuthenticationSvc.AuthTokenModel>(LocalDataKey.AuthTokenModel)?.token)

        // the in-app rate prompt, as Home asks at start: held back for 90 days after it was last shown
        val local = svc<LocalDataSvc>()
        local.saveBoolean(LocalDataKey.AppLaunchedBefore, true)
        local.saveBoolean(LocalDataKey.UserWatchedAtLeast5MinutesExperience, true)
        // One day is 86,400,000 ms, under the 90-day hold, so no prompt. The L suffix keeps 91 *
        // 86_400_000 = 7,862,400,000 in Long range, which Int would overflow.
        local.saveLong(LocalDataKey.LastTimeReviewFlowShowed, System.currentTimeMillis() - 86_400_000L)
        assertFalse(svc<RateAppSvc>().tryToShowInAppReviewFlow())
        local.saveLong(LocalDataKey.LastTimeReviewFlowShowed, System.currentTimeMillis() - 91 * 86_400_000L)
        assertTrue(svc<RateAppSvc>().tryToShowInAppReviewFlow())

        // Play review, as ExpPage asks for it once a member chose to rate: every outcome ends the flow
        svc<LocalDataSvc>().saveBoolean(LocalDataKey.SystemRateFlowShowedInCurrentPeriod, false)
        // Resets the state so the user may review again, then asks for the system flow. The flow's
        // callback only sets the flag.
        svc<RateAppSvc>().rateAppUIState.closeAndMakeUserEligibleForReview()
        var finished = false
        svc<RateAppSvc>().showSystemRateApp(activity) { finished = true }
        // Polls every 50 ms on the main dispatcher, so onMain's 30 s limit bounds the wait.
        onMain { while (!finished) kotlinx.coroutines.delay(50) }
        assertTrue(finished)
    }

    @Test
    fun configRangesFallBackToDefaultsAndAFailedReloadKeepsTheConfig() {
        val json = JSONObject(javaClass.getResource("/appconfig.json")!!.readText())
        // Blackness gets its own range and midtones loses its entry, so the asserts check both a
        // configured range and the fallback to the default.
        json.getJSONObject("cpxFilterRanges").put("blackness", JSONArray(listOf(0.1, 0.5))).remove("midtones")
        server.putFile("appconfig_e1.dat", json.toString())
        val config = svc<AppConfigSvc>()

        assertTrue(onMain { config.load() })
        assertEquals(Range(0.1f, 0.5f), config.configFilterRanges[FilterParamName.Blackness])
        assertEquals(config.defaultFilterRanges[FilterParamName.MidTones], config.configFilterRanges[FilterParamName.MidTones])

        // A body that is not JSON makes load return false, while the ranges loaded before stay in
        // place.
        server.putFile("appconfig_e1.dat", "<html>maintenance</html>")
        assertFalse(onMain { config.load() })
        assertTrue(config.isInitialized())
        assertEquals(Range(0.1f, 0.5f), config.configFilterRanges[FilterParamName.Blackness])
    }

    @Test
    fun aPagingLoadThatEndsBeforeItsLaunchReturnsIsNotReportedAsRunning() {
        // the lists' view models show their spinner only for a load the loader reports as running
        val loader = PagingLoader(CoroutineScope(Dispatchers.Main.immediate))
        // With Dispatchers.Main.immediate, a block that never suspends finishes inside the launch
        // call, so the loader reports no running load.
        assertFalse(loader.launchLoadMoreItemsJob(force = true, refresh = true) { updatePage(1) })
        val answer = CompletableDeferred<Unit>()
        // This block suspends on the deferred, so the load is still running when the launch
        // returns; completing it afterwards lets the job end.
        assertTrue(loader.launchLoadMoreItemsJob(force = true, refresh = true) { answer.await() })
        answer.complete(Unit)
    }

    @Test
    fun guestSeesCrownsAndIsSentToSubscribe() {
        // accessLevel 2 is the level this test expects to be closed to a guest.
        server.addExperience(
            """{"id":"e1","name":"Members only","accessLevel":2,"status":1,"isLive":false,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{}},"instructor":{"id":"i1","name":"Ida"}}"""
        )
        val navigation = startApp()
        val auth = svc<AuthenticationSvc>()
        assertTrue(auth.showCrowns())
        assertEquals(UserStatus.Guest, onMain { auth.getUserStatus() })

        val experience = onMain { svc<ExperienceDataSvc>().getExperience(ExperienceId("e1")) }
        var creation = false
        // Both callbacks set the same flag, so any sign of a creation starting makes the last
        // assert fail.
        val listener = StartExperienceSvc.StartExperienceListener(showLoading = { creation = true }, creationStarted = { creation = true })
        // Launched and not awaited, because the start suspends while the Subscribe screen is open.
        val start = CoroutineScope(Dispatchers.Main).launch {
            svc<StartExperienceSvc>().startExperience(
                { error("no activity needed") }, StartExperienceSvc.PermissionController(), listener, experience, eventId = null
            )
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ScreenRoute.Subscribe.route, navigation.getActiveScreenRoute())

        // Ends the subscribe flow without a purchase, which lets the suspended start return with
        // no creation.
        svc<SubscribeFlowSvc>().onFinish(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(start.isCompleted)
        assertFalse("no creation without membership", creation)
    }

    @Test
    fun aJoinedEventIsKeptWhileTheServerCannotBeReached() {
        server.addEvent("""{"id":"ev1","unlockCode":"4321","enabled":true,"loginRequired":false,"feed":"evfeed"}""")
        startApp()
        val events = svc<EventsSvc>()
        // The event is found by its unlock code and becomes the current event.
        assertEquals("ev1", onMain { events.validateEvent("4321") }?.id)
        // the check of the saved event at the next start, offline
        server.stop()
        onMain { events.load() }
        assertEquals("ev1", events.getCurrentEvent()?.id)
    }

    @Test
    fun aRepeatVisitKeepsTheBookmarkSetInTheHistory() {
        server.addExperience(
            """{"id":"e1","name":"Sunflowers","accessLevel":0,"status":1,"isLive":false,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{}},"instructor":{"id":"i1","name":"Ida"}}"""
        )
        startApp()
        val experience = onMain { svc<ExperienceDataSvc>().getExperience(ExperienceId("e1")) }
        val history = svc<HistoryDataSvc>()
        // a visit, a bookmark set on the History screen, another visit
        history.addHistoryItem(experience)
        history.updateBookmark(experience.id, true)
        history.addHistoryItem(experience)
        // single() also checks that the second visit did not add a duplicate entry.
        assertTrue(history.getHistoryItems().single().isBookmarked)
    }

    @Test
    fun configLocalizationAndAvatarsLoad() {
        // An in-memory zip holding one strings file for English, with a single key.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("Contents/Resources/en.lproj/Localizable.strings"))
                it.write("\"DialogBoxCancel\" = \"Abbrechen\";\n".toByteArray())
            }
        }.toByteArray()
        // putFile returns the server, so the calls chain.
        server.putFile("localization.zip", zip)
            .putFile("avatars.json", """{"avatars":[{"id":"a1","url":"https://media.example/a1.png"}]}""")
        val config = svc<AppConfigSvc>()

        assertTrue(onMain { config.load() })
        assertEquals("default", config.offeringId)
        onMain { LocalizationSvc.load() }
        // The translation comes from the zip served above.
        assertEquals("Abbrechen", "DialogBoxCancel".localized)
        val avatars = onMain { svc<PersonalizationFlowSvc>().getAvatars() }
        assertEquals(listOf("a1"), avatars.map { it.id.rawValue })
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyRegisteredServiceConstructs() {
        val koin = GlobalContext.get()
        // Collects the distinct primary types of every definition in the registry; the size floor
        // guards against an empty or partly loaded graph.
        val types = koin.instanceRegistry.instances.values.map { it.beanDefinition.primaryType }.distinct()
        assertTrue(types.size > 50)
        // koin.get constructs each type, so a definition whose constructor throws fails the test,
        // with the type's simple name in the message when null comes back.
        for (type in types) assertNotNull(type.simpleName, koin.get<Any>(type))
    }
}
