/*
 * Sets up process-wide services when the app starts: the native library, utility and config
 * singletons, localization, analytics, the image pipeline with downsampling, in-app messaging and
 * a media download manager. It registers itself with the process lifecycle, so the app going to
 * the background logs an analytics event. The download manager, its database provider, cache and
 * directory live in fields. onCreate builds them eagerly, and later callers go through
 * getDownloadManager, which rebuilds nothing while they are set, so the whole app shares one
 * instance.
 */
package com.solroro.canvas

import android.app.Application
import android.preference.PreferenceManager
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.LocalizationHelper
import com.solroro.canvas.Utils.Networking.NetworkManager
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import io.intercom.android.sdk.Intercom
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class SolroroApp : Application(), LifecycleObserver {

	private val TAG = "SolroroApp"
	var userAgent = ""

	override fun onCreate() {
		super.onCreate()

		System.loadLibrary("native-lib")
		Utils.init(applicationContext)

		val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
		val cacheDir = cacheDir.absolutePath
		val filesDir = filesDir.absolutePath
		// AppConfig gets the default preferences plus the cache and files directories as absolute
		// path strings rather than File objects.
		AppConfig.init(preferences, cacheDir, filesDir)

		LocalizationHelper.init(this)

		AnalyticsUtils.initializeAmplitude(applicationContext)

		@Suppress("ConstantConditionIf")
		if (BuildConfig.FLAVOR == "beta") {
            WebView.setWebContentsDebuggingEnabled(true)
        }

		// Combines the given name with the app's version name and the Android release into the
		// user-agent string kept for later requests.
		userAgent = Util.getUserAgent(this, "Solroro")

		// Create an ImagePipelineConfig with downsampling enabled.
		val config = ImagePipelineConfig.newBuilder(this)
			.setDownsampleEnabled(true)
			.build()

		Fresco.initialize(this, config)

		Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")

		// Observing the process owner makes ON_START and ON_STOP fire when the whole app enters or
		// leaves the foreground, not per activity.
		ProcessLifecycleOwner.get().lifecycle.addObserver(this)

		initDownloadManager()
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // App in foreground
    }

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	fun onAppBackgrounded() {
		// Runs on the process-wide ON_STOP, so one event is logged each time the app as a whole is
		// minimized.
		AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.appMinimized)
	}

	private val DOWNLOAD_ACTION_FILE = "actions"
	private val DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions"
	private val DOWNLOAD_CONTENT_DIRECTORY = "downloads"

	private var downloadCache: Cache? = null
	private var downloadDirectory: File? = null
	private var mDownloadManager: DownloadManager? = null
	private var databaseProvider: DatabaseProvider? = null

	fun getDownloadManager(): DownloadManager {
		initDownloadManager()
		// Cannot be null here, because initDownloadManager has just created the manager if it was
		// missing.
		return mDownloadManager!!
	}

	/**
	 * Synchronized on the app instance so concurrent first calls build only one manager and one
	 * cache; SimpleCache allows only one instance per folder.
	 */
	@Synchronized
	private fun initDownloadManager() {
		if (mDownloadManager == null) {
			databaseProvider = getDatabaseProvider()

			val downloadDirectory = getDownloadDirectory()
			val httpDataSourceFactory = DefaultHttpDataSource.Factory()

			val evictor: CacheEvictor = NoOpCacheEvictor()
			// The cache sits directly in the download directory. NoOpCacheEvictor never removes
			// content, so downloaded media stays until it is deleted explicitly.
			downloadCache = SimpleCache(downloadDirectory, evictor, databaseProvider!!)
			// Downloads run on the download manager's own thread.
			val downloadExecutor = Executor { it.run() }
			mDownloadManager = DownloadManager(applicationContext, databaseProvider!!, downloadCache!!, httpDataSourceFactory, downloadExecutor)
			// NetworkManager receives the manager before the listener is attached, so listener
			// callbacks only start after this load.
			NetworkManager.loadDownloads(mDownloadManager!!)
			mDownloadManager?.addListener(NetworkManager.DownloadManagerListener())
		}
	}

	fun stopAllDownloads() {
		mDownloadManager?.currentDownloads?.forEach {
			// A null download id applies the stop reason to every download.
			mDownloadManager?.setStopReason(null, 1)
		}
	}

	private fun getDatabaseProvider(): DatabaseProvider {
		if (databaseProvider == null) {
			databaseProvider = ExoDatabaseProvider(this)
		}
		return databaseProvider!!
	}

	/**
	 * Moves entries from a legacy action file into downloadIndex and deletes the file; an
	 * IOException is logged and swallowed, so startup continues.
	 */
	private fun upgradeActionFile(fileName: String, downloadIndex: DefaultDownloadIndex, addNewDownloadsAsCompleted: Boolean) {
		try {
			ActionFileUpgradeUtil.upgradeAndDelete(File(getDownloadDirectory(), fileName), null, downloadIndex, true, addNewDownloadsAsCompleted)
		} catch (e: IOException) {
			Log.e(TAG, "Failed to upgrade action file: $fileName", e)
		}

	}

	/**
	 * Prefers the app-specific external files directory. If that is unavailable,
	 * getExternalFilesDir returns null and the internal files directory is used instead. The
	 * choice is cached for later calls.
	 */
	private fun getDownloadDirectory(): File {
		if (downloadDirectory == null) {
			downloadDirectory = getExternalFilesDir(null)
			if (downloadDirectory == null) {
				downloadDirectory = getFilesDir()
			}
		}
		return downloadDirectory!!
	}

	@Synchronized
	protected fun getDownloadCache(): Cache {
		// Once initDownloadManager has run, downloadCache is already set and this returns that
		// cache; the downloads subfolder is used only when no cache exists yet.
		if (downloadCache == null) {
			val downloadContentDirectory = File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY)
			downloadCache = SimpleCache(downloadContentDirectory, NoOpCacheEvictor(), getDatabaseProvider())
		}
		return downloadCache!!
	}

	/**
	 * Returns a new factory with default settings on every call.
	 */
	fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
		return DefaultHttpDataSource.Factory()
	}

	fun buildCacheDataSourceFactory(): CacheDataSource.Factory {
		return CacheDataSource.Factory().setCache(getDownloadCache())
	}
}
