package com.solroro.canvas

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.VideoPlayerActivity
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.FullscreenHorizontalGallery
import com.solroro.canvas.View.Fragment.GalleryFragment
import com.solroro.canvas.View.Fragment.GalleryPreviewFragment
import com.solroro.canvas.View.Fragment.PicPreviewFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Experience pages and what they open: a paper experience's PDF pages full screen, one shared
 * through the FileProvider (the only share of this JVM: the provider keeps the first app's files
 * folder); a project made with the user's own image, uploaded first; video and image posters,
 * sample images full screen; a paper group's member started with its image; related experiences,
 * also over the gallery.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagesUploadTest : CanvasTest() {

	private val sunflowers = Seeds.experience("e1", "Sunflowers")
	private val paperParams = ""","params":{"experienceSlideshowId":"ss1",
		"paperBackgrounds":[{"url":"https://media.example/page1.pdf","thumbnail":"https://media.example/page1.png"},
		{"url":"https://media.example/page2.pdf","thumbnail":"https://media.example/page2.png"}],
		"tutorialSlideshow":{"params":{"slideshowId":"tut1","poster":"https://media.example/tut.png"},"type":"Slideshow","aspectRatio":1.5}}"""
	private val paper = Seeds.experience("pa1", "Birthday card", product = "Paper", extra = paperParams)
	private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

	@Before
	fun seed() {
		listOf(sunflowers, paper).forEach { server.addExperience(it) }
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = sunflowers), Seeds.item(0, "Birthday card", experience = paper)))
		AppConfig.setWasOnboardingShowed(true)
	}

	/** Tapping the page gallery opens the pages full screen; the one turned to is sent as a PDF. */
	@Test
	fun pdfPagesFullScreenAndOneShared() {
		server.putFile("page1.pdf", "%PDF-1 page one".toByteArray()).putFile("page2.pdf", "%PDF-1 page two".toByteArray())
		val main = openFeed()
		val gallery = openPage(main, "Birthday card").pageStep1View.paperBackgroundsGallery!!
		idle(1000)
		val pages = (0 until gallery.recyclerView.childCount).mapNotNull { gallery.recyclerView.getChildAt(it).findViewById<View>(R.id.image) }
		pages.first { it.isShown }.performClick()
		val full = waitFor { (main.supportFragmentManager.findFragmentByTag(FullscreenHorizontalGallery.TAG) as? FullscreenHorizontalGallery)?.takeIf { it.isResumed } }
		print(main, "canvas-pdf-pages.png")
		assertEquals(2, full.viewPager.adapter!!.count)
		// the pages come last first, as the page gallery shows them: the second is page one
		full.viewPager.currentItem = 1
		full.btnSendPdf.performClick()

		val chooser = waitFor { shadowOf(main).nextStartedActivity }
		@Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
		@Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
		assertEquals("%PDF-1 page one", File(main.filesDir, uri.path!!.removePrefix("/files/")).readText())
	}

	/**
	 * The user's own drawing and outline (what the text editor and the photo fine tune hand the page)
	 * are uploaded as one gallery image, and the project is made on the server with it.
	 */
	@Test
	fun projectMadeWithTheUploadedImage() {
		server.putFile("appconfig_e1.dat", Seeds.config().replace("\"requiresBox\":\"true\"", "\"requiresBox\":\"false\""))
		AppConfig.setToken(server.addUser("ann@example.com"))
		val main = openFeed()
		val page = openPage(main, "Sunflowers")
		val (image, outline) = listOf("text.png", "outline.png").map { Uri.fromFile(File(main.cacheDir, it).apply { writeBytes(png) }).toString() }
		page.onTextEditorResult(image, outline)

		val project = waitFor { server.projects.values.firstOrNull() }
		val uploaded = project.getJSONObject("image").getString("id")
		assertEquals(listOf("/me/gallery/image" to "image", "/me/gallery/image/$uploaded" to "outline"),
			server.uploads().map { it.path to it.files.single().name })
		assertEquals("e1", project.getJSONObject("experience").getString("id"))
		assertEquals("k1", project.getString("kitVersion"))
		assertEquals(project.getString("id"), waitFor { AppConfig.getCurrentProject()?.id })
	}

	/** A page's video poster plays full screen (no buy button from a page); a sample image opens the samples full screen at it. */
	@Test
	fun posterVideoAndSamplesFullScreen() {
		val sea = Seeds.experience("v1", "Sea", extra = ""","moreSamplesImages":["https://media.example/s1.png","https://media.example/s2.png"]""")
			.replace(""""type":"FullCardImage","params":{"url":"https://media.example/v1.png"}""",
				""""type":"FullCardVideo","params":{"url":"https://media.example/v1.mp4","poster":"https://media.example/v1.png"}""")
		server.addExperience(sea)
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sea", experience = sea)))
		val main = openFeed()
		val page = openPage(main, "Sea")
		page.posterImage.performClick()
		val video = Robolectric.buildActivity(VideoPlayerActivity::class.java, waitFor { shadowOf(main).nextStartedActivity }).setup().get()
		assertEquals("https://media.example/v1.mp4", video.player?.currentMediaItem?.localConfiguration?.uri.toString())
		assertEquals(View.GONE, video.btnBuy.visibility)

		val samples = page.horizontalGalleryView!!.recyclerView
		samples.scrollToPosition(2) // the second sample, after the list's gap row
		idle()
		samples.layoutManager!!.findViewByPosition(2)!!.findViewById<View>(R.id.image).performClick()
		val full = waitFor { (main.supportFragmentManager.findFragmentByTag(FullscreenHorizontalGallery.TAG) as? FullscreenHorizontalGallery)?.takeIf { it.isResumed } }
		assertEquals(2 to 1, full.viewPager.adapter!!.count to full.viewPager.currentItem)
		assertEquals(View.GONE, full.btnSendPdf.visibility)
	}

	/** A paper group page lists its members; the one picked, shown full screen, starts the experience with its gallery image. */
	@Test
	fun paperGroupMemberStartedWithItsImage() {
		server.putFile("appconfig_e1.dat", Seeds.config().replace("\"products\":{", "\"products\":{\"Paper\":{\"kitVersion\":\"k1\",\"flow\":\"Paper\"},"))
		val cards = Seeds.experience("cards", "Cards", imageType = "GroupMembers", product = "Paper", extra = paperParams)
		listOf(cards, Seeds.experience("m1", "Anna", product = "Paper", extra = ""","group":"cards""""),
			Seeds.experience("m2", "Ben", product = "Paper", extra = ""","group":"cards"""")).forEach { server.addExperience(it) }
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Cards", experience = cards)))
		server.putFile("gallery/image/img-m2", """{"image":{"id":"img-m2","name":"Ben","url":"https://media.example/m2.png","outline":"https://media.example/m2-outline.png"}}""")
		AppConfig.setToken(server.addUser("ann@example.com"))
		val main = openFeed()
		val page = openPage(main, "Cards")
		waitFor { page.getData().takeIf { it.size == 2 } }
		page.recyclerView.scrollToPosition(2)
		idle()
		val ben = (0 until page.recyclerView.childCount).map { page.recyclerView.getChildAt(it) }.first { "Ben" in Seeds.texts(it) }
		ben.findViewById<View>(R.id.root_lt).performClick()
		idle(1000)
		// the picked member tapped again shows the members full screen, with a start of their own
		ben.findViewById<View>(R.id.root_lt).performClick()
		val preview = waitFor { (main.supportFragmentManager.findFragmentByTag(GalleryPreviewFragment.TAG) as? GalleryPreviewFragment)?.takeIf { it.isResumed } }
		idle(1000)
		assertEquals(listOf("Ben"), Seeds.texts(preview.recyclerView).filter { it.isNotBlank() })
		preview.requireView().findViewById<View>(R.id.btn_start).performClick()
		val project = waitFor { server.projects.values.firstOrNull() }
		assertEquals("img-m2" to "cards", project.getJSONObject("image").getString("id") to project.getJSONObject("experience").getString("id"))
	}

	/** The view under [view] that reacts to a tap and shows [text]. */
	private fun tappable(view: View, text: String): View? =
		if (view.hasOnClickListeners() && text in Seeds.texts(view)) view
		else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { tappable(group.getChildAt(it), text) } }

	/** An image poster tapped opens the picture preview; a related experience tapped opens its own page, back returns to the first. */
	@Test
	fun imagePosterAndRelatedExperience() {
		val main = openFeed()
		val page = openPage(main, "Sunflowers")
		page.posterImage.performClick()
		val preview = waitFor { (main.supportFragmentManager.findFragmentByTag(PicPreviewFragment.TAG) as? PicPreviewFragment)?.takeIf { it.isResumed } }
		assertEquals("https://media.example/e1.png", preview.imageUri)
		main.onBackPressed()
		idle()
		val related = waitFor { page.relatedExperiencesView.takeIf { it.visibility == View.VISIBLE } }
		tappable(related, "Birthday card")!!.performClick()
		val next = waitFor { (main.supportFragmentManager.fragments.lastOrNull { it.tag == ExpPageFragment.TAG } as? ExpPageFragment)?.takeIf { it !== page && it.isResumed } }
		assertEquals("Birthday card", next.titleText.text.toString())
		main.onBackPressed()
		idle()
		assertEquals(page, main.supportFragmentManager.fragments.lastOrNull { it.tag == ExpPageFragment.TAG })
	}

	/** A gallery picture opens its experience's page over the gallery, and so does a related experience tapped there. */
	@Test
	fun galleryPictureAndRelatedOpenOverTheGallery() {
		server.addFeed(Seeds.feed("home", Seeds.item(0, "Sunflowers", experience = sunflowers), Seeds.item(0, "Birthday card", experience = paper), Seeds.item(1, "Gallery")))
		val main = openFeed()
		Seeds.tapItem(Seeds.topFeed(main)!!, "Gallery", ::idle)
		val gallery = waitFor { (main.supportFragmentManager.findFragmentByTag(GalleryFragment.TAG) as? GalleryFragment)?.takeIf { it.adapter.items.isNotEmpty() } }
		val index = gallery.adapter.items.indexOfFirst { it.experience?.name == "Sunflowers" }
		gallery.gridLayoutManager.scrollToPosition(index + 1)
		idle()
		gallery.gridLayoutManager.findViewByPosition(index + 1)!!.findViewById<View>(R.id.image).performClick()
		fun shownPage() = waitFor { (main.supportFragmentManager.fragments.lastOrNull { it.tag == ExpPageFragment.TAG } as? ExpPageFragment)?.takeIf { it.isResumed } }
		val page = shownPage()
		assertEquals("Sunflowers" to R.id.gallery_fragment_container, page.titleText.text.toString() to (page.requireView().parent as View).id)
		tappable(waitFor { page.relatedExperiencesView.takeIf { it.visibility == View.VISIBLE } }, "Birthday card")!!.performClick()
		val next = waitFor { shownPage().takeIf { it !== page } }
		assertEquals("Birthday card" to R.id.gallery_fragment_container, next.titleText.text.toString() to (next.requireView().parent as View).id)
	}
}
