package com.solroro.canvas

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.facebook.internal.FacebookInitProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.oned.Code128Writer
import com.journeyapps.barcodescanner.BarcodeResult
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The side menu after logging out (its drawer listener refreshes the login item), and a box
 * activated by a scanned barcode (an unknown code refused) before a project is made; a box of
 * another product refused; a logged-out user logs in before a protected experience starts, and
 * before joining an event that requires an account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuBoxScanTest : CanvasTest() {

	private val sunflowers = Seeds.experience("e1", "Sunflowers")

	@Before
	fun seed() {
		server.putFile("appconfig_e1.dat", Seeds.config())
		server.addExperience(sunflowers)
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = sunflowers)))
		AppConfig.setWasOnboardingShowed(true)
		AppConfig.setToken(server.addUser("ann@example.com"))
	}

	private fun menuLabel(main: MainActivity) = main.requireViewById<View>(R.id.log_in_out).findViewById<TextView>(R.id.text_view).text.toString()

	private inline fun <reified T : Fragment> child(parent: Fragment, tag: String): View =
		waitFor { (parent.childFragmentManager.findFragmentByTag(tag) as? T)?.view?.takeIf { it.isShown } }

	/** Taps the dialog box's first button once it has sprung in; gives its body text. */
	private fun answerDialog(main: MainActivity): String {
		val box = waitFor { main.supportFragmentManager.findFragmentByTag(DialogBoxFragment.TAG)?.view?.takeIf { it.isShown } }
		val body = box.requireViewById<TextView>(R.id.body_text).text.toString()
		idle(2000)
		(box.requireViewById<ViewGroup>(R.id.buttons_container).getChildAt(0) as TextView).performClick()
		idle()
		return body
	}

	/** Logged out, the side menu opened again offers "Log in" (the log out clears the settings behind the token's listener). */
	@Test
	fun sideMenuOffersLogInAfterLogOut() {
		val main = openFeed()
		assertEquals("Log out", menuLabel(main))
		main.requireViewById<View>(R.id.log_in_out).performClick()
		assertEquals("Do you want to log out?", answerDialog(main))
		waitFor { main.takeIf { AppConfig.getToken() == "" } }
		idle(1000) // the home feed comes back
		waitFor { Seeds.topFeed(main)?.takeIf { it.isResumed } }.btnMenu.performClick()
		val drawer = main.requireViewById<DrawerLayout>(R.id.drawer_layout)
		// the drawer slides on drawn frames (computeScroll), which Robolectric doesn't make: draw them
		val frame = Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888)
		waitFor { main.window.decorView.draw(android.graphics.Canvas(frame)); drawer.takeIf { it.isDrawerOpen(GravityCompat.END) } }
		assertEquals("Log in", menuLabel(main))
	}

	/** Taps Sunflowers in the feed and its page's start; gives the project creation. */
	private fun startSunflowers(main: MainActivity): Fragment {
		server.putFile("gallery/image/img-e1", """{"image":{"id":"img-e1","name":"Sunflowers","url":"https://media.example/e1.png","outline":"https://media.example/e1-outline.png"}}""")
		Seeds.tapItem(Seeds.topFeed(main)!!, "Sunflowers", ::idle)
		waitFor { (main.supportFragmentManager.findFragmentByTag(ExpPageFragment.TAG) as? ExpPageFragment)?.takeIf { it.isResumed } }.btnStart.performClick()
		return waitFor { main.supportFragmentManager.findFragmentByTag(ProjectCreationFragment.TAG) }
	}

	/** Starts Sunflowers, which asks for a box: "connect my box", then "scan"; gives the box activation screen. */
	private fun scanScreen(main: MainActivity): BoxActivationFragment {
		val creation = startSunflowers(main)
		val boxes = waitFor { creation.childFragmentManager.findFragmentByTag(BoxActivationFragment.TAG) as? BoxActivationFragment }
		child<BoxActivationFragment>(creation, BoxActivationFragment.TAG).requireViewById<View>(R.id.btn_connect).performClick()
		child<BoxActivationReadyToScanFragment>(boxes, BoxActivationReadyToScanFragment.TAG).requireViewById<View>(R.id.btn_scan).performClick()
		child<BoxActivationScanCodeFragment>(boxes, BoxActivationScanCodeFragment.TAG)
		return boxes
	}

	/**
	 * The scan screen's barcode view gets what its decoder reads from a CODE_128 label: an unknown
	 * code is refused with a message and scanning goes on; the box's code activates it and the
	 * project is made with that box.
	 */
	@Test
	fun boxActivatedByScannedBarcode() {
		server.addBox("12345678", "Sketch", "k2")
		val main = openFeed()
		val boxes = scanScreen(main)
		val scanner = boxes.childFragmentManager.findFragmentByTag(BoxActivationScanCodeFragment.TAG) as BoxActivationScanCodeFragment
		fun scan(code: String) {
			val bits = Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120)
			val pixels = IntArray(bits.width * bits.height) { if (bits[it % bits.width, it / bits.width]) 0xFF000000.toInt() else -1 }
			val read = scanner.barcodeView.decoderFactory.createDecoder(emptyMap<DecodeHintType, Any>())
				.decode(RGBLuminanceSource(bits.width, bits.height, pixels))
			scanner.barcodeCallBack.barcodeResult(BarcodeResult(read, null))
		}

		scan("00000000")
		assertEquals("BoxWrongPINScan".localized().toString(), answerDialog(main))
		assertEquals(null, AppConfig.currentBox)
		assertTrue(scanner.isScanning)
		scan("12345678")
		val project = waitFor { server.projects.values.firstOrNull() }
		assertEquals("box-12345678", project.getString("box"))
		assertEquals("k2", project.getString("kitVersion"))
	}

	/** A box the user activated before is used at once: the project is made with that box's kit version. */
	@Test
	fun boxActivatedBeforeGivesItsKitVersion() {
		server.addBox("12345678", "Sketch", "k2")
		server.boxes["12345678"]!!.put("owner", server.findUser("ann@example.com")!!.id)
		val main = openFeed()
		startSunflowers(main)
		val project = waitFor { server.projects.values.firstOrNull() }
		assertEquals("box-12345678", project.getString("box"))
		assertEquals("k2", project.getString("kitVersion"))
	}

	/** A typed code of a box for another product is refused; the message's button opens that product's feed. */
	@Test
	fun boxOfAnotherProductRefused() {
		server.putFile("appconfig_e1.dat", Seeds.config().replace("\"products\":{", "\"products\":{\"Paper\":{\"defaultFeedId\":\"paper\"},"))
		server.addFeed(Seeds.feed("paper", Seeds.item(0, "Birthday card", experience = Seeds.experience("pa1", "Birthday card", product = "Paper"))))
		server.addBox("87654321", "Paper", "k3")
		val main = openFeed()
		val boxes = scanScreen(main)
		child<BoxActivationScanCodeFragment>(boxes, BoxActivationScanCodeFragment.TAG).requireViewById<View>(R.id.btn_enter_code).performClick()
		child<LoginPinCodeFragment>(boxes, LoginPinCodeFragment.TAG).requireViewById<EditText>(R.id.pin_field).setText("87654321")
		assertEquals("This experience needs another kit version.", answerDialog(main))
		assertEquals(null, AppConfig.currentBox)
		waitFor { Seeds.topFeed(main)?.takeIf { f -> f.adapter.items.map { it.name } == listOf("Birthday card") } }
	}

	private fun loggedOut() {
		// a device starts the manifest's FacebookInitProvider (Facebook SDK, on the login screen) before the app; Robolectric does not
		Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.solroro.canvas.FacebookInitProvider")
		AppConfig.setToken("")
		server.addUser("bob@example.com")
	}

	/** The login's "log in by email" screen. */
	private fun emailScreen(login: LoginFragment): View {
		child<LoginChooseMethodFragment>(login, LoginChooseMethodFragment.TAG).requireViewById<View>(R.id.btn_login_email).performClick()
		return child<LoginEmailFragment>(login, LoginEmailFragment.TAG)
	}

	/** Sends [email] from the email screen and types the PIN the server mailed. */
	private fun logIn(login: LoginFragment, screen: View, email: String) {
		screen.requireViewById<EditText>(R.id.email_field).setText(email)
		screen.requireViewById<View>(R.id.btn_login).performClick()
		child<LoginPinCodeFragment>(login, LoginPinCodeFragment.TAG).requireViewById<EditText>(R.id.pin_field).setText(server.pinFor(email))
	}

	/** Logged out, a protected product's experience asks to log in first (an invalid email sends nothing), then for a box. */
	@Test
	fun protectedExperienceAsksToLogInFirst() {
		loggedOut()
		val main = openFeed()
		val creation = startSunflowers(main)
		val login = waitFor { creation.childFragmentManager.findFragmentByTag(LoginFragment.TAG) as? LoginFragment }
		val screen = emailScreen(login)
		screen.requireViewById<EditText>(R.id.email_field).setText("bob@")
		screen.requireViewById<View>(R.id.btn_login).performClick()
		idle(1000)
		assertEquals(null, login.childFragmentManager.findFragmentByTag(LoginPinCodeFragment.TAG))
		logIn(login, screen, "bob@example.com")
		child<BoxActivationFragment>(creation, BoxActivationFragment.TAG)
		assertEquals("bob@example.com", AppConfig.userData?.email)
	}

	/** Logged out, the code of an event that requires an account asks to log in first (email + PIN); then the event is joined. */
	@Test
	fun eventRequiringAccountJoinedAfterLogIn() {
		loggedOut()
		server.addEvent("""{"id":"ev2","name":"Members night","unlockCode":"5151","loginRequired":true,"feed":"night","enabled":true}""")
		val main = openFeed()
		main.requireViewById<View>(R.id.join_event).performClick()
		val login = waitFor { main.supportFragmentManager.findFragmentByTag(LoginFragment.TAG) as? LoginFragment }
		child<LoginPinCodeFragment>(login, LoginPinCodeFragment.TAG).requireViewById<EditText>(R.id.pin_field).setText("5151")
		logIn(login, emailScreen(login), "bob@example.com")
		waitFor { main.takeIf { AppConfig.isEventLogin() && it.supportFragmentManager.findFragmentByTag(LoginFragment.TAG) == null } }
		assertEquals("Members night" to "bob@example.com", AppConfig.lastEventName to AppConfig.userData?.email)
	}
}
