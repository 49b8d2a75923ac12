package com.solroro.studio.screens.timelapses

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import com.solroro.studio.services.AudioSvc
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.AppStartTest
import com.solroro.studio.models.domain.TimelapseDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.screens.timelapses.components.timelapsePreview.TimelapsePreviewViewModel
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.solroroApp.ScreenRoute
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The timelapses a creation leaves on the device: their list (sort, delete), the preview that puts
 * music under the video, share, and posting to the experience's space. The device's media
 * extractor reads tracks that the tests register for the files (Robolectric parses no MP4).
 */
class TimelapsesTest : AppStartTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val json = Json { ignoreUnknownKeys = true }

    /** A recorded timelapse as TimelapseSvc.mergeRecordedTimelapses leaves it: data.json and the merged video. */
    private fun seedTimelapse(id: String, name: String, created: Long, spaceId: String? = null, finalFrame: Boolean = false): File {
        val dir = File(app.filesDir, "timelapse/$id").apply { mkdirs() }
        val model = TimelapseDomainModel(2, name, created, 12_000, ExperienceId("e-$id"),
            Uri.fromFile(File(dir, "thumbnail.jpg")), TimelapseId(id), spaceId?.let { SpaceId(it) }, true)
        File(dir, "data.json").writeText(json.encodeToString(TimelapseDomainModel.serializer(), model))
        val video = File(dir, "raw_timelapse.mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 768, 1024).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 30); setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.absolutePath), format, ByteArray(256) { 7 })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "timelapse_final_frame.mp4").absolutePath), format, ByteArray(256) { 7 })
        if (finalFrame) File(dir, "timelapse_final_frame.mp4").writeBytes(ByteArray(64) { 2 })
        return dir
    }

    /** Later start (HomeScreen); then [seed], after the app's start has checked the saved timelapses. */
    private fun startHome(seed: () -> Unit) {
        // the music assets, opened by file descriptor (the asset's offset in the app's package): one audio track each,
        // whose samples are its name, and a length for the player that previews it
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        for (name in listOf("Calm", "Upbeat")) {
            val source = DataSource.toDataSource(music(name))
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), name.uppercase().toByteArray())
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(30_000, 0))
        }
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("timelapses-home.png") { route().startsWith("HomeScreen") }
        seed()
    }

    private fun nav() = GlobalContext.get().get<NavigationSvc>()

    private fun music(name: String) = app.assets.openFd("timelapse_music/$name.aac").use { "asset@${it.startOffset}" }

    /** The preview of [id] and its view model (the screen's own). */
    private fun preview(id: String): TimelapsePreviewViewModel {
        nav().navigate(ScreenRoute.TimelapsePreviewScreen.createDestination(TimelapseId(id)))
        waitFor({ route().startsWith("TimelapsePreview") }, 10)
        val field = NavigationSvc::class.java.getDeclaredField("navController").apply { isAccessible = true }
        return ViewModelProvider((field.get(nav()) as NavHostController).currentBackStackEntry!!)[TimelapsePreviewViewModel::class.java]
    }

    /** Clicks the [n]th control after (n > 0) or before (n < 0) the node whose own text or label holds [text]: icon buttons carry no label. */
    private fun clickNear(text: String, n: Int, then: (List<String>) -> Boolean = { false }): List<String> {
        val all = nodes()
        fun own(node: SemanticsNode) = listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).any { text in it }
        val at = all.indexOfLast { own(it) }
        assertTrue("no \"$text\" on ${screen()}", at >= 0)
        val clickable = { node: SemanticsNode -> node.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = if (n > 0) all.drop(at + 1).filter(clickable)[n - 1] else all.take(at).filter(clickable).reversed()[-n - 1]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    private fun names(lines: List<String>) = lines.filter { it == "text: Sunflowers" || it == "text: Vase" }

    private fun saved(id: String) = json.decodeFromString(TimelapseDomainModel.serializer(), File(app.filesDir, "timelapse/$id/data.json").readText())

    private fun openPreview(id: String): List<String> {
        nav().navigate(ScreenRoute.TimelapsePreviewScreen.createDestination(TimelapseId(id)))
        waitFor({ route().startsWith("TimelapsePreview") }, 10)
        videoLoaded()
        return waitFor({ l -> l.any { "Final video editor post to spaces" in it } })
    }

    /**
     * The video's size and length, as the player reports them once it has decoded the first frame: the decoders
     * are native, device-only code, so here the test gives that report to the screen's view model.
     */
    private fun videoLoaded() {
        val field = NavigationSvc::class.java.getDeclaredField("navController").apply { isAccessible = true }
        val entry = (field.get(nav()) as NavHostController).currentBackStackEntry!!
        ViewModelProvider(entry)[TimelapsePreviewViewModel::class.java].onVideoLoaded(Size(768f, 1024f), 12_000L)
    }

    @Test
    fun listSortsAndAsksBeforeDeleting() {
        startHome {
            seedTimelapse("t1", "Sunflowers", 1_000_000L)
            seedTimelapse("t2", "Vase", 2_000_000L)
        }
        nav().navigate(ScreenRoute.Timelapses)
        val lines = waitFor({ l -> l.contains("text: Vase") })
        assertEquals(listOf("text: Vase", "text: Sunflowers"), names(lines))
        val sorted = clickNear("History oldest first", -1)
        assertEquals(listOf("text: Sunflowers", "text: Vase"), names(sorted))
        // the trash of Vase's row asks before removing
        val asked = clickNear("Vase", 1) { l -> l.any { "Remove" in it } }
        assertTrue(asked.toString(), asked.contains("TextView: Remove"))
        drawn()
        val left = tap("Remove") { l -> !l.contains("text: Vase") }
        assertEquals(listOf("text: Sunflowers"), names(left))
        assertFalse(File(app.filesDir, "timelapse/t2").exists())
    }

    @Test
    fun guestSharesThenIsSentToLogInToPost() {
        startHome { seedTimelapse("t1", "Sunflowers", 1_000_000L, spaceId = "sp1") }
        nav().navigate(ScreenRoute.TimelapsePreviewScreen.createDestination(TimelapseId("t1")))
        waitFor({ route().startsWith("TimelapsePreview") }, 10)
        val field = NavigationSvc::class.java.getDeclaredField("navController").apply { isAccessible = true }
        val preview = ViewModelProvider((field.get(nav()) as NavHostController).currentBackStackEntry!!)[TimelapsePreviewViewModel::class.java]
        // the share and post buttons show once the player has decoded a frame (native, device-only): their handlers run here
        preview.onShareBtnClick()
        waitFor({ shadowOf(app).peekNextStartedActivity() != null }, 10)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("video/mp4", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        preview.onPostToSpacesBtnClick()
        waitFor({ shows("Space post access denied") }, 10)
        assertTrue(everything().toString(), shows("Space post access denied"))
        drawn()
        tap("Space post access denied user") { route().startsWith("Login") }
        assertTrue(route(), route().startsWith("Login"))
    }


    /**
     * The preview puts a track of the timelapse music under the video (muxed into the full video the player gets); the
     * user opens the music list, hears a track looping, and on closing the list the video is muxed again with it.
     * The editor's buttons show once the player has decoded a frame (native, device-only): the music button's handler
     * runs here.
     */
    @Test
    fun previewPutsTheChosenMusicUnderTheVideo() {
        startHome { seedTimelapse("t1", "Sunflowers", 1_000_000L, finalFrame = true) }
        val preview = preview("t1")
        val full = File(app.filesDir, "timelapse/t1/Solroro timelapse.mp4")
        waitFor({ preview.uiState.videoUrl != null && !preview.uiState.showProcessingSpinner }, 10)
        assertEquals(Uri.fromFile(full), preview.uiState.videoUrl)
        val first = listOf("Calm", "Upbeat")[preview.uiState.currentMusicSelectedItem]
        assertTrue(String(full.readBytes()), String(full.readBytes()).endsWith(first.uppercase()))
        assertEquals(ByteArray(256) { 7 }.toList(), full.readBytes().take(256))

        preview.onMusicBtnClick()
        val other = if (first == "Calm") "Upbeat" else "Calm"
        val lines = waitFor({ l -> shows("No sound", l) && shows(other, l) }, 10)
        assertTrue(lines.toString(), shows("No sound", lines))
        drawn()
        tap(other) { preview.uiState.currentMusicSelectedItem == listOf("Calm", "Upbeat").indexOf(other) }
        val player = AudioSvc::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(svc<AudioSvc>()) as MediaPlayer
        assertEquals(DataSource.toDataSource(music(other)), shadowOf(player).dataSource)
        assertTrue("previewed, looping", player.isPlaying && player.isLooping)

        // a tap outside the list (or on its music button) closes it
        val root = activity.window.decorView
        touch(root, root.width / 2f, root.height - 126 * activity.resources.displayMetrics.density)
        waitFor({ !preview.uiState.musicSelectorVisible && !preview.uiState.showProcessingSpinner && String(full.readBytes()).endsWith(other.uppercase()) }, 10)
        assertFalse(preview.uiState.musicSelectorVisible)
        assertFalse("preview stopped", player.isPlaying)
        assertTrue(String(full.readBytes()), String(full.readBytes()).endsWith(other.uppercase()))
        assertEquals(Uri.fromFile(full), preview.uiState.videoUrl)
        assertEquals(listOf("Calm", "Upbeat").indexOf(other), saved("t1").selectedMusicTrackIndex)
    }

    /**
     * The final frame: the camera button opens the picture view; its gallery button asks for an image, which is cropped
     * and shown for "keep it"; keeping it starts the rebuild of the video. That rebuild draws the picture into a MediaCodec
     * encoder's input surface with OpenGL ES (device-only): not followed here.
     */
    @Test
    @Config(qualifiers = "w411dp-h1400dp")
    fun finalFrameFromTheGalleryIsCroppedAndKept() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        startHome { seedTimelapse("t1", "Sunflowers", 1_000_000L, finalFrame = true) }
        val preview = preview("t1")
        waitFor({ preview.uiState.videoUrl != null && !preview.uiState.showProcessingSpinner }, 10)
        preview.onCameraBtnClick()
        waitFor({ l -> l.contains("text: Video camera") }, 10)
        // the gallery button: right of the shutter, in the row under the description (CameraAndGalleryButtons)
        val dp = activity.resources.displayMetrics.density
        val text = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == "Video camera" }.boundsInWindow
        val root = activity.window.decorView
        touch(root, root.width / 2f + 77 * dp, text.bottom + 47 * dp)
        var picker: ShadowActivity.IntentForResult? = null
        waitFor({ picker = picker ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }; picker != null }, 5)
        assertEquals("image/*", picker?.intent?.type)
        val picture = File(app.cacheDir, "frame.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor({ l -> shows("Crop subtitle", l) }, 10)
        drawn()
        tap("Crop") { l -> shows("Video camera keep it", l) }
        // the kept picture fills the camera's place
        val frame = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(android.graphics.Canvas(it)) }
        File(File(javaClass.getResource("/appconfig.json")!!.toURI()).parentFile.parentFile, "timelapse-final-frame.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val magenta = (0 until frame.height step 8).sumOf { y -> (0 until frame.width step 8).count { x -> frame.getPixel(x, y).let { Color.red(it) > 230 && Color.green(it) < 25 && Color.blue(it) > 230 } } }
        assertTrue("picture shown: $magenta", magenta > frame.width / 8 * frame.height / 8 / 4)
        drawn()
        tap("Video camera keep it") { !preview.uiState.finalFrameScreenVisible }
        assertFalse(preview.uiState.finalFrameScreenVisible)
        assertTrue("video being rebuilt", preview.uiState.showProcessingSpinner)
    }


    /** Draws the windows once, as a device does each frame: Compose lays out its Android views (the dialog's texts) when drawn. */
    private fun drawn() {
        windows().filter { it.width > 0 && it.height > 0 }.forEach { it.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(it.width, it.height, android.graphics.Bitmap.Config.ARGB_8888))) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }
}
