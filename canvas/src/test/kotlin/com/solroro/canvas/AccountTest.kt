package com.solroro.canvas

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.VideoPlayerActivity
import com.solroro.canvas.View.Activity.WebActivity
import com.solroro.canvas.View.Fragment.BoxActivation.BoxActivationFragment
import com.solroro.canvas.View.Fragment.BoxActivation.BoxActivationReadyToScanFragment
import com.solroro.canvas.View.Fragment.BoxActivation.BoxActivationScanCodeFragment
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.Login.LoginChooseMethodFragment
import com.solroro.canvas.View.Fragment.Login.LoginEmailFragment
import com.solroro.canvas.View.Fragment.Login.LoginFragment
import com.solroro.canvas.View.Fragment.Login.LoginPinCodeFragment
import com.solroro.canvas.View.Fragment.ProjectCreationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Canvas's account flows against the stand-in server: log in by email and PIN (a wrong PIN
 * refused), register, log out, join an event by code (an unknown code refused) and its event
 * feed, and creating a project from an experience, which asks for a box: the buy-a-box video and
 * activation by a typed code (an unknown code refused).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest : CanvasTest() {

	private val sunflowers = Seeds.experience("e1", "Sunflowers")

	@Before
	fun seed() {
		// a device starts the manifest's FacebookInitProvider (Facebook SDK) before the app; Robolectric does not
		Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.solroro.canvas.FacebookInitProvider")
		server.putFile("appconfig_e1.dat", Seeds.config())
		server.addExperience(sunflowers)
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = sunflowers)))
		AppConfig.setWasOnboardingShowed(true)
	}

	private fun menuLabel(main: MainActivity) = main.requireViewById<View>(R.id.log_in_out).findViewById<TextView>(R.id.text_view).text.toString()

	private inline fun <reified T : Fragment> child(parent: Fragment, tag: String): View =
		waitFor { (parent.childFragmentManager.findFragmentByTag(tag) as? T)?.view?.takeIf { it.isShown } }

	private fun login(main: MainActivity): LoginFragment = waitFor { main.supportFragmentManager.findFragmentByTag(LoginFragment.TAG) as? LoginFragment }

	/** Sends an email from the side menu's login; gives the login screen. */
	private fun emailLogin(main: MainActivity, email: String): LoginFragment {
		main.requireViewById<View>(R.id.log_in_out).performClick()
		val login = login(main)
		child<LoginChooseMethodFragment>(login, LoginChooseMethodFragment.TAG).requireViewById<View>(R.id.btn_login_email).performClick()
		val screen = child<LoginEmailFragment>(login, LoginEmailFragment.TAG)
		screen.requireViewById<EditText>(R.id.email_field).setText(email)
		screen.requireViewById<View>(R.id.btn_login).performClick()
		return login
	}

	/** A known email gets a PIN by mail: a wrong PIN is refused, the mailed one logs in; then log out. */
	@Test
	fun logInByEmailAndPinThenLogOut() {
		server.addUser("ann@example.com")
		val main = openFeed()
		assertEquals("Log in", menuLabel(main))
		val login = emailLogin(main, "ann@example.com")
		val pin = child<LoginPinCodeFragment>(login, LoginPinCodeFragment.TAG).requireViewById<EditText>(R.id.pin_field)
		pin.setText("0000")
		waitFor { pin.takeIf { it.text.isEmpty() } }
		assertEquals("", AppConfig.getToken())
		pin.setText(server.pinFor("ann@example.com"))
		waitFor { AppConfig.getToken().takeIf { it != "" } }
		waitFor { main.takeIf { it.supportFragmentManager.findFragmentByTag(LoginFragment.TAG) == null } }
		assertEquals("ann@example.com", AppConfig.userData?.email)
		assertEquals("Log out", menuLabel(main))

		main.requireViewById<View>(R.id.log_in_out).performClick()
		val box = waitFor { main.supportFragmentManager.findFragmentByTag(DialogBoxFragment.TAG)?.view?.takeIf { it.isShown } }
		assertEquals("Do you want to log out?", box.requireViewById<TextView>(R.id.body_text).text.toString())
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the box springs in
		(box.requireViewById<ViewGroup>(R.id.buttons_container).getChildAt(0) as TextView).performClick()
		waitFor { main.takeIf { AppConfig.getToken() == "" } }
		// logged out, the menu item opens the login again
		main.requireViewById<View>(R.id.log_in_out).performClick()
		login(main)
	}

	/** An email the server doesn't know registers a new user, logged in at once. */
	@Test
	fun registerByEmail() {
		val main = openFeed()
		emailLogin(main, "new@example.com")
		waitFor { AppConfig.getToken().takeIf { it != "" } }
		assertNotNull(server.findUser("new@example.com"))
		waitFor { menuLabel(main).takeIf { it == "Log out" } }
	}

	/** A tap on login with text that is no email sends nothing and leaves no spinner over the screen. */
	@Test
	fun loginWithAnInvalidEmailLeavesNoSpinner() {
		val main = openFeed()
		emailLogin(main, "new@example")
		shadowOf(android.os.Looper.getMainLooper()).idle()
		assertEquals(View.GONE, main.windowWithSpinner!!.spinnerView!!.visibility)
		assertEquals(null, server.findUser("new@example"))
	}

	/** The side menu's "Join an event": an unknown code is refused, the event's code joins it and its feed is offered. */
	@Test
	fun joinEventByCode() {
		server.addEvent("""{"id":"ev1","name":"Paint party","unlockCode":"4242","loginRequired":false,"feed":"party","enabled":true}""")
		server.addFeed(Seeds.feed("party", Seeds.item(0, "Party piece", experience = Seeds.experience("p1", "Party piece"))))
		val main = openFeed()
		main.requireViewById<View>(R.id.join_event).performClick()
		val code = child<LoginPinCodeFragment>(login(main), LoginPinCodeFragment.TAG).requireViewById<EditText>(R.id.pin_field)
		code.setText("9999")
		waitFor { code.takeIf { it.text.isEmpty() } }
		assertFalse(AppConfig.isEventLogin())
		code.setText("4242")
		waitFor { main.takeIf { AppConfig.isEventLogin() && it.supportFragmentManager.findFragmentByTag(LoginFragment.TAG) == null } }
		assertEquals("Paint party", AppConfig.lastEventName)
		val feed = waitFor { Seeds.topFeed(main)?.takeIf { it.bottomBar.isShown } }
		feed.btnEventFeed.performClick()
		waitFor { Seeds.topFeed(main)?.takeIf { f -> f.adapter.items.map { it.name } == listOf("Party piece") } }
		print(main, "canvas-event-feed.png")
	}

	/**
	 * Starting an experience that needs a box: the buy-a-box video with its shop link; an unknown
	 * typed box code is refused, a known one activates the box and the project is made on the server
	 * with the experience's gallery image.
	 */
	@Test
	fun createProjectWithBoxActivatedByTypedCode() {
		server.putFile("appconfig_e1.dat", Seeds.config().replace("\"sku\":", "\"buyNowVideo\":\"https://media.example/box.mp4\",\"sku\":"))
		server.putFile("gallery/image/img-e1", """{"image":{"id":"img-e1","name":"Sunflowers","url":"https://media.example/e1.png","outline":"https://media.example/e1-outline.png"}}""")
		server.addBox("12345678", "Sketch", "k2")
		AppConfig.setToken(server.addUser("ann@example.com"))
		val main = openFeed()
		Seeds.tapItem(Seeds.topFeed(main)!!, "Sunflowers", ::idle)
		val page = waitFor { (main.supportFragmentManager.findFragmentByTag(ExpPageFragment.TAG) as? ExpPageFragment)?.takeIf { it.isResumed } }
		page.btnStart.performClick()
		val creation = waitFor { main.supportFragmentManager.findFragmentByTag(ProjectCreationFragment.TAG) }
		val boxes = waitFor { creation.childFragmentManager.findFragmentByTag(BoxActivationFragment.TAG) as? BoxActivationFragment }
		val activateOrBuy = child<BoxActivationFragment>(creation, BoxActivationFragment.TAG)
		print(main, "canvas-box.png")

		// buy a box: its video full screen, whose button opens the shop
		activateOrBuy.requireViewById<View>(R.id.btn_buy).performClick()
		val videoIntent = waitFor { shadowOf(main).nextStartedActivity }
		val video = Robolectric.buildActivity(VideoPlayerActivity::class.java, videoIntent).setup().get()
		assertEquals("https://media.example/box.mp4", video.player?.currentMediaItem?.localConfiguration?.uri.toString())
		video.btnBuy.performClick()
		val shop = waitFor { shadowOf(video).nextStartedActivity }
		assertEquals(WebActivity::class.java.name, shop.component?.className)
		assertEquals("https://shop.example/buy/SK-BOX?c=connect-my-box", shop.getStringExtra("url"))

		// connect my box: ready to scan, scan screen, type the code
		activateOrBuy.requireViewById<View>(R.id.btn_connect).performClick()
		child<BoxActivationReadyToScanFragment>(boxes, BoxActivationReadyToScanFragment.TAG).requireViewById<View>(R.id.btn_scan).performClick()
		child<BoxActivationScanCodeFragment>(boxes, BoxActivationScanCodeFragment.TAG).requireViewById<View>(R.id.btn_enter_code).performClick()
		val code = child<LoginPinCodeFragment>(boxes, LoginPinCodeFragment.TAG).requireViewById<EditText>(R.id.pin_field)
		code.setText("00000000")
		waitFor { code.takeIf { it.text.isEmpty() } }
		assertEquals(null, AppConfig.currentBox)
		code.setText("12345678")
		val project = waitFor { server.projects.values.firstOrNull() }
		assertEquals("e1", project.getJSONObject("experience").getString("id"))
		assertEquals("img-e1", project.getJSONObject("image").getString("id"))
		assertEquals("box-12345678", project.getString("box"))
		assertEquals("k2", project.getString("kitVersion"))
		assertEquals(project.getString("id"), waitFor { AppConfig.getCurrentProject()?.id })
	}

	/**
	 * Google sign-in: the test plays Google's sign-in activity (Play services, not on the JVM) and
	 * returns an account the server doesn't know, which is then registered by its email.
	 */
	@Test
	fun googleSignInRegistersANewAccount() {
		val main = openFeed()
		main.requireViewById<View>(R.id.log_in_out).performClick()
		val login = login(main)
		child<LoginChooseMethodFragment>(login, LoginChooseMethodFragment.TAG).requireViewById<View>(R.id.btn_login_google).performClick()
		val request = waitFor { shadowOf(main).nextStartedActivityForResult }
		val account = GoogleSignInAccount.fromAccount(Account("bob@gmail.com", "com.google"))
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
			Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
		waitFor { AppConfig.getToken().takeIf { it != "" } }
		assertEquals("bob@gmail.com", AppConfig.userData?.email)
	}

	/**
	 * Facebook sign-in: the test plays Facebook's login dialog (the Facebook app, not on the JVM) and
	 * hands its token to the fragment's callback; the server knows that Facebook account.
	 */
	@Test
	fun facebookSignInLogsInAKnownAccount() {
		server.addUser("fb-token-1@facebook.social")
		val main = openFeed()
		main.requireViewById<View>(R.id.log_in_out).performClick()
		val login = login(main)
		child<LoginChooseMethodFragment>(login, LoginChooseMethodFragment.TAG).requireViewById<View>(R.id.btn_login_facebook).performClick()
		val token = AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1", null, null, null, null, null, null, null)
		login.faceBookLoginCallback.onSuccess(LoginResult(token, null, setOf("email"), emptySet()))
		waitFor { AppConfig.getToken().takeIf { it != "" } }
		assertEquals("fb-token-1@facebook.social", AppConfig.userData?.email)
	}
}
