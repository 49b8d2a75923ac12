package com.solroro.canvas

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.solroro.canvas.Model.GalleryModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.WebActivity
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.GalleryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Canvas's feeds and what they open, fed by the stand-in server: the home feed and a sub feed,
 * a web link, experience pages (descriptions, related experiences, group members), sharing a
 * poster through the FileProvider, and the gallery with favourites.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedsTest : CanvasTest() {

	private val sunflowers = Seeds.experience("e1", "Sunflowers")
	private val lilies = Seeds.experience("e3", "Lilies")
	private val portraits = Seeds.experience("g1", "Portraits", imageType = "GroupMembers")
	private val owls = Seeds.experience("o1", "Owls")
	private val poster = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

	@Before
	fun seed() {
		listOf(sunflowers, lilies, portraits, owls, Seeds.experience("m1", "Anna", extra = ""","group":"g1""""),
			Seeds.experience("m2", "Ben", extra = ""","group":"g1"""")).forEach { server.addExperience(it) }
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = sunflowers), Seeds.item(0, "Lilies", experience = lilies),
			Seeds.item(3, "For kids", """{"feedId":"kids"}"""), Seeds.item(4, "Our shop", """{"openUrl":"https://shop.example/boxes"}"""),
			Seeds.item(0, "Portraits", experience = portraits), Seeds.item(1, "Gallery")))
		server.addFeed(Seeds.feed("kids", Seeds.item(0, "Owls", experience = owls)))
		server.putFile("e1.png", poster)
		AppConfig.setWasOnboardingShowed(true)
	}

	/** Home feed, a sub feed opened from it, and back to home. */
	@Test
	fun browseHomeAndSubFeed() {
		val main = openFeed()
		assertEquals(listOf("Sunflowers", "Lilies", "For kids", "Our shop", "Portraits", "Gallery"), Seeds.topFeed(main)!!.adapter.items.map { it.name })
		Seeds.tapItem(Seeds.topFeed(main)!!, "For kids", ::idle)
		val sub = waitFor { Seeds.topFeed(main)?.takeIf { it.isSubFeed && it.adapter.items.isNotEmpty() } }
		print(main, "canvas-subfeed.png")
		assertEquals(listOf("Owls"), sub.adapter.items.map { it.name })
		main.onBackPressed()
		idle()
		assertTrue(!Seeds.topFeed(main)!!.isSubFeed)
	}

	/** A web-link item opens WebActivity, which loads that page. */
	@Test
	fun webLinkOpensInWebActivity() {
		val main = openFeed()
		Seeds.tapItem(Seeds.topFeed(main)!!, "Our shop", ::idle)
		val intent = waitFor { shadowOf(main).nextStartedActivity }
		assertEquals(WebActivity::class.java.name, intent.component?.className)
		val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
		assertEquals("https://shop.example/boxes", shadowOf(web.webView).lastLoadedUrl)
	}

	/** An experience page shows its texts and related experiences; a group page its members. */
	@Test
	fun experiencePageWithRelatedAndGroupMembers() {
		val main = openFeed()
		val page = openPage(main, "Sunflowers")
		waitFor { page.relatedExperiencesView.takeIf { it.visibility == View.VISIBLE } }
		print(main, "canvas-exp-page.png")
		assertEquals("Sunflowers", page.titleText.text.toString())
		assertTrue(Seeds.texts(page.longDescriptionContainer).containsAll(listOf("What you paint", "Sunflowers in oils")))
		assertEquals(listOf("Lilies", "Portraits"), Seeds.texts(page.relatedExperiencesView).filter { it.isNotBlank() })

		main.onBackPressed()
		idle()
		val group = openPage(main, "Portraits")
		waitFor { group.getData().takeIf { it.size == 2 } }
		assertEquals(listOf("Anna", "Ben"), group.getData().map { it.name })
		assertEquals("2 artworks available", group.lodText.text.toString())
	}

	/** The gallery item opens the gallery of experiences; a logged-in user's favourites reach the server and leave it. */
	@Test
	fun galleryWithFavourites() {
		val token = server.addUser("ann@example.com")
		AppConfig.setToken(token)
		val main = openFeed()
		Seeds.tapItem(Seeds.topFeed(main)!!, "Gallery", ::idle)
		val gallery = waitFor { (main.supportFragmentManager.findFragmentByTag(GalleryFragment.TAG) as? GalleryFragment)?.takeIf { it.adapter.items.isNotEmpty() } }
		print(main, "canvas-gallery.png")
		assertEquals(listOf("Sunflowers", "Lilies", "Portraits", "Owls", "Anna", "Ben"), gallery.adapter.items.map { it.experience?.name })
		// no screen calls the favourite actions (IGalleryContract.IModel); the gallery's model does them
		val model = GalleryModel(WeakReference(main))
		val user = server.findUser("ann@example.com")!!
		model.addToFav(gallery.adapter.items[0])
		waitFor { user.favorites.takeIf { "img-e1" in it } }
		model.removeFromFav(gallery.adapter.items[0])
		waitFor { user.favorites.takeIf { it.isEmpty() } }
	}

	/**
	 * Sharing through the FileProvider: the poster's share button offers the downloaded poster, a
	 * paper experience's step 1 the PDF page its gallery shows (one test: the provider keeps the
	 * first app's files folder for the JVM).
	 */
	@Test
	fun sharePosterAndPdfPage() {
		val pages = listOf("%PDF-1 page one", "%PDF-1 page two").map { it.toByteArray() }
		val paper = Seeds.experience("pa1", "Birthday card", product = "Paper", extra = ""","params":{"experienceSlideshowId":"ss1",
			"paperBackgrounds":[{"url":"https://media.example/page1.pdf","thumbnail":"https://media.example/page1.png"},
			{"url":"https://media.example/page2.pdf","thumbnail":"https://media.example/page2.png"}],
			"tutorialSlideshow":{"params":{"slideshowId":"tut1","poster":"https://media.example/tut.png"},"type":"Slideshow","aspectRatio":1.5}}""")
		server.addExperience(paper)
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = sunflowers), Seeds.item(0, "Birthday card", experience = paper)))
		server.putFile("page1.pdf", pages[0]).putFile("page2.pdf", pages[1])
		val main = openFeed()
		fun shared(type: String): ByteArray {
			val chooser = waitFor { shadowOf(main).nextStartedActivity }
			assertEquals(Intent.ACTION_CHOOSER, chooser.action)
			@Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
			assertEquals(Intent.ACTION_SEND to type, send.action to send.type)
			@Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
			assertEquals("com.solroro.canvas.provider", uri.authority)
			return File(main.filesDir, uri.path!!.removePrefix("/files/")).readBytes()
		}

		openPage(main, "Sunflowers").posterImage.findViewById<View>(R.id.btn_share).performClick()
		assertTrue(poster.contentEquals(shared("image/*")))

		main.onBackPressed()
		idle()
		val step1 = openPage(main, "Birthday card").pageStep1View
		step1.btnSendPdf.performClick()
		// the gallery shows the last page first
		val shown = listOf(pages[1], pages[0])[step1.paperBackgroundsGallery!!.currentPosition]
		assertTrue(shown.contentEquals(shared("application/pdf")))
	}
}
