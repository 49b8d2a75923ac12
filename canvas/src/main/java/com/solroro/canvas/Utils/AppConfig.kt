/*
 * Holds the app's persistent settings and the remote JSON configuration in a single object.
 * Settings are typed wrappers over a SharedPreferences instance handed in by init, which must run
 * before anything else; writes use commit, so they are on disk when the call returns. The remote
 * config is downloaded as bytes, decrypted natively, parsed into mConfig and cached as plain JSON
 * in the cache directory, with separate files for dev and production. When the download fails,
 * runDownload and getStringByPath fall back to that cached copy. Objects such as the current
 * project, image, box and user are stored as Gson JSON strings and read back with failures mapped
 * to null.
 */
package com.solroro.canvas.Utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.solroro.canvas.Model.DataModels.BoxData
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.UserData
import com.solroro.canvas.Model.DataModels.UserDataModel
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Common.LocalizationHelper
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Networking.NetworkManager
import com.solroro.canvas.View.Fragment.SlideViewerFragment
import com.solroro.canvas.View.Fragment.StageFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.PrintWriter

object AppConfig {
    /**
     * These strings are the stored preference keys, so renaming one makes existing installs lose
     * the saved value under it.
     */
    private const val ORIENTATION_LEFT_HANDED = "ORIENTATION_LEFT_HANDED";
    private const val IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    private const val WAS_TROUBLESHOOTING_SHOWED = "WAS_TROUBLESHOOTING_SHOWED";
    private const val WAS_COLOR_HELP_TEXT_SHOWED = "WAS_COLOR_HELP_TEXT_SHOWED";
    private const val WAS_ORIENTATION_SCREEN_SHOWED = "WAS_ORIENTATION_SCREEN_SHOWED";
    private const val IS_DEV = "IS_DEV";
    private const val IS_EVENT_LOGIN = "IS_EVENT_LOGIN"
    private const val KIT_VERSION = "KIT_VERSION";
    private const val LAST_STAGE = "LAST_STAGE";
    private const val LATEST_STAGE = "LATEST_STAGE";
    private const val EVENT_CODE = "EVENT_CODE";
    private const val USER_DATA = "USER_DATA";
    private const val IS_CURRENT_IMAGE_PP = "IS_CURRENT_IMAGE_PP";
    private const val LAST_AR_OPACITY = "LAST_AR_OPACITY";
    private const val WAS_LEARN_TO_SKETCH_SHOWED_FOR_EVENT_USER = "WAS_LEARN_TO_SKETCH_SHOWED_FOR_EVENT_USER";
    private const val FAV_IDS = "FAV_IDS";
    private const val WAS_PAINTING_TUTORIAL_SHOWED = "WAS_PAINTING_TUTORIAL_SHOWED";
    private const val WAS_REMOVED_MESSAGE_SHOWED = "WAS_REMOVED_MESSAGE_SHOWED";

    private const val IS_CONT_RECOGNITION_ENABLED = "IS_CONT_RECOGNITION_ENABLED";
    private const val IS_LOGO_ORIENTATION_ENABLED = "IS_LOGO_ORIENTATION_ENABLED";
    private const val IS_MC_REMOVAL_ENABLED = "IS_MC_REMOVAL_ENABLED";
    /**
     * The constant name and the stored key differ; the key string must stay as it is so the flag
     * already saved on devices is still found.
     */
    private const val WAS_ONBOARDING_SHOWED = "WAS_WELCOME_VIDEOS_SHOWED";

    private const val CURRENT_IMAGE_ID = "CURRENT_IMAGE_ID"
    private const val EVENT_FEED_ID = "EVENT_FEED_ID"
    private const val IS_DEVICE_HAS_A_CUTOUT = "IS_DEVICE_HAS_A_CUTOUT"

    private const val IS_EVENT_FEED = "IS_EVENT_FEED"
    private const val IS_EVENT_LOGIN_REQUIRED = "IS_EVENT_LOGIN_REQUIRED"
    private const val EVENT_ID = "EVENT_ID"
    private const val LAST_EVENT_ID = "LAST_EVENT_ID"
    private const val LAST_EXPERIENCE_SLIDESHOW_ID = "LAST_EXPERIENCE_SLIDESHOW_ID"
    private const val LAST_EVENT_NAME = "LAST_EVENT_NAME"
    private const val WAS_LAST_SCREEN_FINISH_PAGE = "WAS_LAST_SCREEN_FINISH_PAGE"
    private const val SHOULD_PROJECT_SLIDE_SHOW_OPEN_ON_START = "SHOULD_PROJECT_SLIDE_SHOW_OPEN_ON_START"

    val DEFAULT_DEV_API_ADDRESS = "https://api.dev.paintapp.example/"

    private const val FILES_STRUCTURE_VERSION = "FILES_STRUCTURE_VERSION"
    private const val SHOW_ACTIVE_SAVED_VIDEOS_ICON = "SHOW_ACTIVE_SAVED_VIDEOS_ICON"

    /**
     * Dev and production configs are cached under different file names, so switching the dev flag
     * never reads the other mode's config.
     */
    private const val FILE_NAME = "app.config"
    private const val FILE_NAME_DEV = "app_dev.config"
    private const val FILE_REMOTE_URL = "https://config.paintapp.example/appconfig_e1.dat";
    private const val FILE_REMOTE_URL_DEV = "https://config.dev.paintapp.example/appconfig_e1.dat";
    private const val DEFAULT_API_ADDRESS = "https://api.paintapp.example/";

    /**
     * Key under which init records the settings layout version; compared against
     * ACTUAL_CONFIG_VERSION.
     */
    private const val CONFIG_VERSION = "CONFIG_VERSION"

    /**
     * Public key suffixes: PINCH_ANIM_VIEWED and TAP_ANIM_VIEWED are appended to the current paper
     * project id to form per-project keys.
     */
    val CURRENT_PAPER_PROJECT_ID = "CURRENT_PAPER_PROJECT_ID"

    val PINCH_ANIM_VIEWED = "PINCH_ANIM_VIEWED"
    val TAP_ANIM_VIEWED = "TAP_ANIM_VIEWED"

    /**
     * Raising this number makes init run migrateToActualVersion once more on every install and
     * then store the new number.
     */
    private const val ACTUAL_CONFIG_VERSION = 1

    /**
     * Set only by init; any getter or setter called before init throws because this lateinit
     * property is not yet assigned.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Parsed remote config; stays null until a download or a read of the cached file succeeds, and
     * getStringByPath reads it lazily.
     */
    internal var mConfig: JsonObject? = null
    internal lateinit var cacheDirPath: String
    private lateinit var filesDirPath: String

    /**
     * Kept only in memory, so it resets to false whenever the process starts.
     */
    var isEventLoginStarted: Boolean = false

    /**
     * Called after every token write, so the listener already sees the new value.
     */
    var tokenListener: (() -> Unit)? = null

    /**
     * Returns an empty string when no token has been stored; the setter commits synchronously
     * before notifying tokenListener.
     */
    var token: String
    get() {
        return preferences.getString("token", "") ?: ""
    }
    set(value) {
        preferences.edit().putString("token", value).commit()
        tokenListener?.invoke()
    }

    // The Java-style functions read and written as properties by callers; the accessors carry
    // other JVM names so they don't clash with the functions.
    @JvmName("getTokenValue") fun getToken(): String = token
    @JvmName("setTokenValue") fun setToken(value: String) { token = value }
    @JvmName("setTokenListenerValue") fun setTokenListener(listener: (() -> Unit)?) { tokenListener = listener }
    var currentBox: BoxData? @JvmName("currentBoxGet") get() = getCurrentBox(); @JvmName("currentBoxSet") set(value) = setCurrentBox(value)
    var currentImage: GalleryItemDataModel? @JvmName("currentImageGet") get() = getCurrentImage(); @JvmName("currentImageSet") set(value) { value?.let { setCurrentImage(it) } }
    var currentProject: Project? @JvmName("currentProjectGet") get() = getCurrentProject(); @JvmName("currentProjectSet") set(value) { value?.let { setCurrentProject(it) } }
    var eventCode: String @JvmName("eventCodeGet") get() = getEventCode(); @JvmName("eventCodeSet") set(value) = setEventCode(value)
    var eventFeedId: String @JvmName("eventFeedIdGet") get() = getEventFeedId(); @JvmName("eventFeedIdSet") set(value) = setEventFeedId(value)
    val eventId: String @JvmName("eventIdGet") get() = getEventId()
    var filesStructureVersion: Int @JvmName("filesStructureVersionGet") get() = getFilesStructureVersion(); @JvmName("filesStructureVersionSet") set(value) = setFilesStructureVersion(value)
    val isDeviceHasACutout: Boolean @JvmName("isDeviceHasACutoutGet") get() = getIsDeviceHasACutout()
    var kitVersion: String @JvmName("kitVersionGet") get() = getKitVersion(); @JvmName("kitVersionSet") set(value) = setKitVersion(value)
    val lastArOpacity: Float @JvmName("lastArOpacityGet") get() = getLastArOpacity()
    var lastEventId: String @JvmName("lastEventIdGet") get() = getLastEventId(); @JvmName("lastEventIdSet") set(value) = setLastEventId(value)
    var lastEventName: String @JvmName("lastEventNameGet") get() = getLastEventName(); @JvmName("lastEventNameSet") set(value) = setLastEventName(value)
    var lastFeedItemBeforeLogin: ExperienceFeedDataModel.FeedItem? @JvmName("lastFeedItemBeforeLoginGet") get() = getLastFeedItemBeforeLogin(); @JvmName("lastFeedItemBeforeLoginSet") set(value) = setLastFeedItemBeforeLogin(value)
    var lastScreen: SCREEN? @JvmName("lastScreenGet") get() = getLastScreen(); @JvmName("lastScreenSet") set(value) { value?.let { setLastScreen(it) } }
    var showActiveSavedVideosIcon: Boolean @JvmName("showActiveSavedVideosIconGet") get() = getShowActiveSavedVideosIcon(); @JvmName("showActiveSavedVideosIconSet") set(value) = setShowActiveSavedVideosIcon(value)
    val userData: UserData? @JvmName("userDataGet") get() = getUserData()
    var wasLastScreenFinishPage: Boolean @JvmName("wasLastScreenFinishPageGet") get() = getWasLastScreenFinishPage(); @JvmName("wasLastScreenFinishPageSet") set(value) = setWasLastScreenFinishPage(value)
    var wasPaintingTutorialShowed: Boolean @JvmName("wasPaintingTutorialShowedGet") get() = getWasPaintingTutorialShowed(); @JvmName("wasPaintingTutorialShowedSet") set(value) = setWasPaintingTutorialShowed(value)
    var isEventFeed: Boolean @JvmName("isEventFeedGet") get() = isEventFeed(); @JvmName("isEventFeedSet") set(value) = setIsEventFeed(value)
    var isEventLogin: Boolean @JvmName("isEventLoginGet") get() = isEventLogin(); @JvmName("isEventLoginSet") set(value) = setIsEventLogin(value)
    val isDev: Boolean @JvmName("isDevGet") get() = isDev()
    var wasOnboardingShowed: Boolean @JvmName("wasOnboardingShowedGet") get() = wasOnboardingShowed(); @JvmName("wasOnboardingShowedSet") set(value) = setWasOnboardingShowed(value)
    var wasOrientationScreenShowed: Boolean @JvmName("wasOrientationScreenShowedGet") get() = wasOrientationScreenShowed(); @JvmName("wasOrientationScreenShowedSet") set(value) = setWasOrientationScreenShowed(value)

    /**
     * Picks the dev or production remote file by isDev, decrypts the bytes with decryptConfig,
     * parses them into mConfig, writes the plain JSON to the cache file and switches the API end
     * point. The callback gets true only when all of these steps finish; a null payload, a failed
     * request or any exception gives false.
     */
    private fun downLoadFile(callback: (result: Boolean) -> Unit) {
        var url = FILE_REMOTE_URL;
        if (isDev()) {
            url = FILE_REMOTE_URL_DEV;
        }

        NetworkManager.downloadByteFile(url, { result, data ->
            if (result) {
                try {
                    if (data != null) {
                        val rez = decryptConfig(data, data.size);

                        // mConfig is assigned before the file write, so if writing then throws,
                        // mConfig already holds the new config even though the callback reports
                        // false.
                        mConfig = Gson().fromJson(rez, JsonObject::class.java)

                        val localPath = StringBuilder()
                                .append(cacheDirPath)
                                .append(File.separator)
                                .append(getLocalFileName())
                                .toString();

                        val f = File(localPath);
                        f.createNewFile();

                        // The decrypted JSON is written so readConfigFile can restore the config
                        // without network access.
                        PrintWriter(f).use { out -> out.println(rez) };

                        API.changeEndPoint()

                        callback(true)
                    } else {
                        Log.e("AppConfig", "ErrorDownloading")
                        callback(false)
                    }
                    // Leaves the lambda so the success and null-data paths do not reach the
                    // trailing callback(false); only the catch path falls through to it.
                    return@downloadByteFile
                } catch (e: Exception) {
                    Log.e("AppConfig", "ErrorDownloading")
                }
                callback(false)
            } else {
                callback(false)
            }
        })
    }

    /**
     * Builds the same cacheDirPath + separator + getLocalFileName path used for writing, so the
     * answer depends on the current dev flag.
     */
    private fun isConfigFileExist(): Boolean {
        val localPath = StringBuilder()
                .append(cacheDirPath)
                .append(File.separator)
                .append(getLocalFileName())
                .toString();

        val f = File(localPath)

        return f.exists()
    }

    /**
     * Restores mConfig from the cached JSON file; when the file is absent, mConfig is left as it
     * was.
     */
    fun readConfigFile() {
        if (isConfigFileExist()) {
            val localPath = StringBuilder()
                    .append(cacheDirPath)
                    .append(File.separator)
                    .append(getLocalFileName())
                    .toString();

            var content = StringBuilder();
            try {
                val br = BufferedReader(FileReader(localPath))
                var line: String? = br.readLine()
                // Lines are joined without separators; this keeps the JSON valid because
                // whitespace between tokens is optional and JSON strings cannot hold raw newlines.
                while (line != null) {
                    content.append(line)
                    line = br.readLine()
                }
                br.close()

                // change api end point
                API.changeEndPoint()
                mConfig = Gson().fromJson(content.toString(), JsonObject::class.java)

            } catch (e: IOException) {
                Log.e("AppConfig", "ErrorReadingFile")
            }
        }
    }

    /**
     * Must be the first call on this object. It stores the preferences and directory paths, then
     * upgrades old stored data when the recorded version differs from ACTUAL_CONFIG_VERSION.
     */
    fun init(preferences: SharedPreferences, cacheDirPath: String, filesDirPath: String) {
        this.preferences = preferences;
        this.cacheDirPath = cacheDirPath;
        this.filesDirPath = filesDirPath;

        // getInt defaults to 0, so a fresh install or data written before versioning (0 != 1) also
        // goes through migration.
        val appConfigVersion = getInt(CONFIG_VERSION);
        if (appConfigVersion != ACTUAL_CONFIG_VERSION) {
            migrateToActualVersion();
            saveInt(CONFIG_VERSION, ACTUAL_CONFIG_VERSION);
        }
    }

    /**
     * Older data kept "current_project" as a JSON object whose "project" field held the Project
     * JSON as a string; this unwraps it and stores it again through setCurrentProject.
     */
    private fun migrateToActualVersion() {
        try {
            val currentProject = getString("current_project");
            // This is parsed into a local, so the downloaded config in mConfig is untouched.
            // With nothing stored, the parse gives null, and the exception from has() is caught,
            // which skips migration.
            val storedProjectJson = Gson().fromJson(currentProject, JsonObject::class.java)

            if (storedProjectJson.has("project")) {
                val projectJsonString = storedProjectJson.get("project").asString;
                val project = Gson().fromJson(projectJsonString, Project::class.java);
                setCurrentProject(project);
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Forwards runDownload's result unchanged.
     */
    fun downloadConfig(callback: (result: Boolean) -> Unit) {
        runDownload { result ->
            if (result) {
                callback(true);
            } else {
                callback(false);
            }
        }
    }

    /**
     * Wipes every preference, including token, dev flag and CONFIG_VERSION, but keeps the
     * handedness choice and marks the app as already launched. The next init therefore runs
     * migration again, which finds no project and does nothing.
     */
    fun clearUserConfig() {
        val side = isLeftHandedOrientation();
        preferences.edit().clear().commit()
        setIsLeftHandedOrientation(side);
        setIsFirstLaunch(false);
    }

    /**
     * Tries a fresh download first and falls back to the cached file. It reports true whenever
     * mConfig ends up non-null, even if the download itself failed.
     */
    fun runDownload(callback: (result: Boolean) -> Unit) {
        downLoadFile() { result: Boolean ->
            if (result && mConfig != null) {
                callback(true);
            } else {
                mConfig = null;
                readConfigFile();
                if (mConfig != null) {
                    callback(true);
                } else {
                    callback(false);
                }
            }
        }
    }

    /**
     * Resolves a slash-separated path through nested config objects. For example,
     * "general/defaultKitVersion" descends into "general" and returns its "defaultKitVersion". A
     * missing level yields null, and a non-object level throws, which is caught and also yields
     * null.
     */
    fun getStringByPath(path: String): String? {
        if (mConfig == null) {
            readConfigFile()
        }

        val paths = path.split("/")
        var json: JsonObject? = mConfig;
        try {
            for (key in paths.withIndex()) {
                // Every segment except the last must name a nested object; the last segment is
                // read separately below.
                if (key.index < paths.count() - 1) {
                    json = json?.getAsJsonObject(key.value)
                }
            }

            val element = json?.get(paths.last())
            // Arrays come back as their JSON text, and other values through asString, so callers
            // always receive a string.
            if (element is JsonArray) {
                return element.toString()
            } else {
                return element?.asString;
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            return null
        }
    }

    // Decrypts the downloaded config in native code
    external fun decryptConfig(b: ByteArray, size: Int): String;

    fun getApiBaseUrl(): String {
        try {
            var baseUrl = mConfig?.get("apiBaseUrl")?.asString ?: "";
            if (baseUrl != "") {
                return "https://$baseUrl/";
            } else {
                return DEFAULT_API_ADDRESS;
            }
        } catch (e: Exception) {
            return DEFAULT_API_ADDRESS;
        }
    }

    fun setFilesStructureVersion(version: Int) {
        return saveInt(FILES_STRUCTURE_VERSION, version)
    }

    fun getFilesStructureVersion(): Int {
        return getInt(FILES_STRUCTURE_VERSION, 0)
    }

    fun setShowActiveSavedVideosIcon(value: Boolean) {
        saveBoolean(SHOW_ACTIVE_SAVED_VIDEOS_ICON, value)
    }

    fun getShowActiveSavedVideosIcon(): Boolean {
        return getBoolean(SHOW_ACTIVE_SAVED_VIDEOS_ICON)
    }

    fun setShouldProjectSlideShowOpenOnStart(value: Boolean) {
        saveBoolean(SHOULD_PROJECT_SLIDE_SHOW_OPEN_ON_START, value)
    }

    fun getShouldProjectSlideShowOpenOnStart(): Boolean {
        return getBoolean(SHOULD_PROJECT_SLIDE_SHOW_OPEN_ON_START)
    }

    fun setWasLastScreenFinishPage(value: Boolean) {
        saveBoolean(WAS_LAST_SCREEN_FINISH_PAGE, value)
    }

    fun getWasLastScreenFinishPage(): Boolean {
        return getBoolean(WAS_LAST_SCREEN_FINISH_PAGE)
    }

    fun setLastExperienceSlideShowId(id: String) {
        return saveString(LAST_EXPERIENCE_SLIDESHOW_ID, id)
    }

    /**
     * Returns null when nothing is stored or when the stored name is no longer a SCREEN constant,
     * because valueOf throws and the exception is caught.
     */
    fun getLastScreen(): SCREEN? {
        try {
            val screen = getString(LAST_STAGE)
            return SCREEN.valueOf(screen ?: return null);
        } catch (e: Exception) {
            return null;
        }
    }

    fun getIsDeviceHasACutout(): Boolean {
        return getBoolean(IS_DEVICE_HAS_A_CUTOUT)
    }

    fun setIsDeviceHasACutout(value: Boolean) {
        saveBoolean(IS_DEVICE_HAS_A_CUTOUT, value)
    }

    fun getIsContRecognitionEnabled(): Boolean {
        // Defaults to true, so this feature is on until explicitly disabled.
        return getBoolean(IS_CONT_RECOGNITION_ENABLED, true);
    }

    fun setIsContRecognitionEnabled(value: Boolean) {
        saveBoolean(IS_CONT_RECOGNITION_ENABLED, value);
    }

    fun getIsLogoOrientationEnabled(): Boolean {
        return getBoolean(IS_LOGO_ORIENTATION_ENABLED);
    }

    fun setIsLogoOrientationEnabled(value: Boolean) {
        saveBoolean(IS_LOGO_ORIENTATION_ENABLED, value);
    }

    fun getIsMCRemovalEnabled(): Boolean {
        return getBoolean(IS_MC_REMOVAL_ENABLED);
    }

    fun setIsMCRemovalEnabled(value: Boolean) {
        saveBoolean(IS_MC_REMOVAL_ENABLED, value);
    }

    fun getWasPaintingTutorialShowed(): Boolean {
        return getBoolean(WAS_PAINTING_TUTORIAL_SHOWED)
    }

    fun setWasPaintingTutorialShowed(value: Boolean) {
        saveBoolean(WAS_PAINTING_TUTORIAL_SHOWED, value)
    }

    fun getIsEventLoginRequired(): Boolean {
        // Defaults to true until something stores false.
        return getBoolean(IS_EVENT_LOGIN_REQUIRED, true)
    }

    fun setIsEventLoginRequired(value: Boolean) {
        return saveBoolean(IS_EVENT_LOGIN_REQUIRED, value)
    }

    fun setWasLearnTosketchShowedForEventUser(value: Boolean) {
        return saveBoolean(WAS_LEARN_TO_SKETCH_SHOWED_FOR_EVENT_USER, value)
    }

    fun getWasRemovedMessageShowed(): Boolean {
        return getBoolean(WAS_REMOVED_MESSAGE_SHOWED)
    }

    fun setWasRemovedMessageShowed(value: Boolean) {
        return saveBoolean(WAS_REMOVED_MESSAGE_SHOWED, value)
    }

    /**
     * LATEST_STAGE only moves forward. For example, with TRACING (4) stored as the latest stage,
     * saving PAINTING_PP_STAGE (5) updates it because 5 > 4. GALLERY never updates it. The
     * comparison reads the stored LATEST_STAGE.
     */
    fun setLastScreen(stage: SCREEN) {
        val latest = getString(LATEST_STAGE)?.let { runCatching { SCREEN.valueOf(it).stageNumber }.getOrNull() } ?: 0
        if (stage != SCREEN.GALLERY && stage.stageNumber > latest) {
            saveString(LATEST_STAGE, stage.name);
        }
        saveString(LAST_STAGE, stage.name)
    }

    /**
     * Parses a full user response but stores only its user part. Crash reporting is tagged with
     * the user id, and the analytics and registration helpers are called after the save. A
     * response that Gson parses to null fails the !! check, and the method returns null.
     */
    fun saveUserData(value: String): UserDataModel? {
        return try {
            val userDataModel = Gson().fromJson<UserDataModel>(value, UserDataModel::class.java)!!
            FirebaseCrashlytics.getInstance().setUserId(userDataModel.user.id)
            saveString(USER_DATA, Gson().toJson(userDataModel.user));
            AnalyticsUtils.setUserEmail()
            IntercomHelper.tryRegisterUser()
            userDataModel
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Both an absent key and the empty string count as no user.
     */
    fun getUserData(): UserData? {
        try {
            val data = getString(USER_DATA);

            if (data != null && data != "") {
                return Gson().fromJson(data, UserData::class.java);
            }
            return null;
        } catch (e: Exception) {
            return null;
        }
    }

    /**
     * Chooses between the dev and production cache file names by the current dev flag.
     */
    fun getLocalFileName(): String {
        if (isDev()) {
            return FILE_NAME_DEV;
        }
        return FILE_NAME;
    }

    /**
     * A stored kit version wins; otherwise the config's general default is used, and an empty
     * string if both are missing.
     */
    fun getKitVersion(): String {
        if (getString(KIT_VERSION) != null && getString(KIT_VERSION) != "") {
            return getString(KIT_VERSION) ?: "";
        } else {
            return getStringByPath("general/defaultKitVersion") ?: "";
        }
    }

    /**
     * With product "X", the lookup path is "products/X/kitVersion"; without a product, the general
     * default is used. An empty result leaves the stored version unchanged, and exceptions are
     * swallowed.
     */
    fun setProductKitVersion() {
        try {
            val project = getCurrentProject();
            var kitVersion: String;
            if (project?.product != null) {
                kitVersion = getStringByPath("products/" + project.product + "/kitVersion") ?: ""
            } else {
                kitVersion = getStringByPath("general/defaultKitVersion") ?: ""
            }
            if (kitVersion != "") {
                setKitVersion(kitVersion)
            }
        } catch (e: Exception) {
        }
    }

    fun setKitVersion(version: String) {
        saveString(KIT_VERSION, version)
    }

    fun setCurrentImageId(id: String) {
        return saveString(CURRENT_IMAGE_ID, id)
    }

    /**
     * Prefers the id inside the stored current image and falls back to the separately saved
     * CURRENT_IMAGE_ID when there is no image or its id is empty.
     */
    fun getCurrentImageId(): String? {
        val image = getCurrentImage();
        if (image != null && image.id != "") {
            return image.id;
        }
        return getString(CURRENT_IMAGE_ID);
    }

    fun setWasTroubleshootingShowed(value: Boolean) {
        saveBoolean(WAS_TROUBLESHOOTING_SHOWED, value);
    }

    fun wasTroubleshootingShowed(): Boolean {
        return getBoolean(WAS_TROUBLESHOOTING_SHOWED, false);
    }

    fun setWasOrientationScreenShowed(value: Boolean) {
        saveBoolean(WAS_ORIENTATION_SCREEN_SHOWED, value);
    }

    fun wasOrientationScreenShowed(): Boolean {
        return getBoolean(WAS_ORIENTATION_SCREEN_SHOWED, false);
    }

    fun setWasOnboardingShowed(value: Boolean) {
        saveBoolean(WAS_ONBOARDING_SHOWED, value);
    }

    fun wasOnboardingShowed(): Boolean {
        return getBoolean(WAS_ONBOARDING_SHOWED);
    }

    fun setWasColorHelpTextShowed(value: Boolean) {
        saveBoolean(WAS_COLOR_HELP_TEXT_SHOWED, value);
    }

    fun setIsFirstLaunch(value: Boolean) {
        saveBoolean(IS_FIRST_LAUNCH, value);
    }

    fun setIsLeftHandedOrientation(value: Boolean) {
        saveBoolean(ORIENTATION_LEFT_HANDED, value);
    }

    fun isLeftHandedOrientation(): Boolean {
        return getBoolean(ORIENTATION_LEFT_HANDED, false);
    }

    /**
     * Reads preferences directly; the local file name and the remote URL both depend on this flag.
     */
    fun isDev(): Boolean {
        return preferences.getBoolean(IS_DEV, false)
    }

    /**
     * Switches modes and then loads the config for the new mode. If that mode has no cached file,
     * it downloads and rebuilds the dictionary in the callback, which runs whether or not the
     * download succeeded. Otherwise it reads the cached file and rebuilds the dictionary
     * synchronously.
     */
    fun setIsDev(value: Boolean) {
        API.changeEndPoint()
        saveBoolean(IS_DEV, value);
        if (!isConfigFileExist()) {
            runDownload {
                LocalizationHelper.initDictionary();
            };

        } else {
            readConfigFile();
            LocalizationHelper.initDictionary();
        }
    }

    fun isEventLogin(): Boolean {
        return getBoolean(IS_EVENT_LOGIN)
    }

    /**
     * Turns event login and the event feed flag on or off together. On true, EVENT_ID is restored
     * from LAST_EVENT_ID; on false, it is cleared to an empty string.
     */
    fun setIsEventLogin(value: Boolean) {
        saveBoolean(IS_EVENT_LOGIN, value)
        setIsEventFeed(value);
        if (value) {
            setEventId(getLastEventId())
        } else {
            setEventId("")
        }
    }

    fun getLastEventId(): String {
        return getString(LAST_EVENT_ID) ?: ""
    }

    fun setLastEventId(id: String) {
        return saveString(LAST_EVENT_ID, id)
    }

    fun getLastEventName(): String {
        return getString(LAST_EVENT_NAME) ?: ""
    }

    fun setLastEventName(name: String) {
        return saveString(LAST_EVENT_NAME, name)
    }

    fun getEventId(): String {
        return getString(EVENT_ID) ?: ""
    }

    fun setEventId(id: String) {
        return saveString(EVENT_ID, id)
    }

    fun isEventFeed(): Boolean {
        return getBoolean(IS_EVENT_FEED);
    }

    fun setIsEventFeed(value: Boolean) {
        saveBoolean(IS_EVENT_FEED, value);
    }

    fun getEventCode(): String {
        return preferences.getString(EVENT_CODE, "") ?: ""
    }

    fun setEventCode(value: String) {
        preferences.edit().putString(EVENT_CODE, value).commit()
    }

    fun getEventFeedId(): String {
        return preferences.getString(EVENT_FEED_ID, "") ?: ""
    }

    fun setEventFeedId(value: String) {
        preferences.edit().putString(EVENT_FEED_ID, value).commit()
    }

    /**
     * All savers use commit, so the value is persisted before the method returns; the commit
     * result is not checked.
     */
    fun saveString(key: String, text: String) {
        preferences.edit().putString(key, text).commit()
    }

    fun deleteString(key: String) {
        preferences.edit().remove(key).commit()
    }

    /**
     * Returns null for an absent key; the get methods that parse JSON rely on Gson turning that
     * null into a null object.
     */
    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun saveFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).commit()
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return preferences.getFloat(key, defaultValue)
    }

    fun saveInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).commit()
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun saveBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    /**
     * stageNumber orders the flow; setLastScreen uses it to decide whether a screen is further
     * along than the stored one.
     */
    enum class SCREEN(val stageNumber: Int) {
        BASE_LAYER_STAGE(1),
        ORIENTATION(2),
        TRACING_STAGE(3),
        TRACING(4),
        PAINTING_PP_STAGE(5),
        PAINTING_PREDEFINED_STAGE(6),
        PAINTING_SLIDESHOW(7),
        FINISH_STAGE(8),
        GALLERY_STAGE(9),
        GALLERY(10)
    }

    /**
     * A null item serialises to the string "null", which the getter parses back to null.
     */
    fun setLastFeedItemBeforeLogin(feedItem: ExperienceFeedDataModel.FeedItem?) {
        try {
            val sFeedItem = Gson().toJson(feedItem)
            AppConfig.saveString("LastFeedItemBeforeLogin", sFeedItem)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getLastFeedItemBeforeLogin(): ExperienceFeedDataModel.FeedItem? {
        return try {
            val sFeedItem = AppConfig.getString("LastFeedItemBeforeLogin");
            Gson().fromJson(sFeedItem, ExperienceFeedDataModel.FeedItem::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * An absent key gives a null string, which Gson parses to null, so this returns null when no
     * image was saved.
     */
    fun getCurrentImage(): GalleryItemDataModel? {
        try {
            val mCurrentImage: String? = getString("image_item")
            return Gson().fromJson(mCurrentImage, GalleryItemDataModel::class.java)
        } catch (e: Exception) {
            return null;
        }
    }

    /**
     * Keeps the previous local original image path when the new image has none. For example, if
     * the stored image has path "a" and the new one has "", the saved image gets "a".
     */
    fun setCurrentImage(image: GalleryItemDataModel) {
        try {
            val mCurrentImage: GalleryItemDataModel? = getCurrentImage()
            if (mCurrentImage != null) {
                if (mCurrentImage.localOriginalImage != "" && image.localOriginalImage == "") {
                    image.localOriginalImage = mCurrentImage.localOriginalImage
                }
            }
            saveString("image_item", Gson().toJson(image))
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Null is stored as an empty string, which getCurrentBox parses back to null.
     */
    fun setCurrentBox(box: BoxData?) {
        if (box == null) {
            saveString("current_box", "");
            return;
        }
        try {
            saveString("current_box", Gson().toJson(box));
        } catch (exception: Exception) {
        }
    }

    fun getCurrentBox(): BoxData? {
        val currentBox = getString("current_box");
        try {
            return Gson().fromJson(currentBox, BoxData::class.java)
        } catch (exception: Exception) {
            return null
        }
    }

    fun clearCurrentProject() {
        preferences.edit().remove("current_project").commit()
    }

    /**
     * Also saves the project's image as the current image, through setCurrentImage, which applies
     * its path-keeping rule.
     */
    fun setCurrentProject(project: Project) {
        try {
            saveString("current_project", Gson().toJson(project));
            setCurrentImage(project.image);
        } catch (exception: Exception) {
        }
    }

    /**
     * Returns null when no project is stored or its JSON no longer parses.
     */
    fun getCurrentProject(): Project? {
        try {
            val projectString = getString("current_project");
            val project = Gson().fromJson(projectString, Project::class.java)
            return project;
        } catch (exception: Exception) {
            return null;
        }
    }

    /**
     * Keys combine a fixed prefix with the enum name, such as "slide_viewed_" style prefixes plus
     * name, so each slideshow or stage has its own flag.
     */
    fun setSlideShowViewed(name: SlideViewerFragment.SlideShowName, value: Boolean) {
        saveBoolean("slide_viewer_" + name.name, value);
    }

    fun setStageViewed(name: StageFragment.StageName?, value: Boolean) {
        // A null stage name is ignored and nothing is stored.
        if (name == null) {
            return;
        }

        saveBoolean("stage_viewed_" + name.name, value);
    }

    fun setStageShowed(name: StageFragment.StageName?, value: Boolean) {
        if (name == null) {
            return;
        }

        saveBoolean("stage_showed_" + name.name, value);
    }

    /**
     * advanced defaults to true, so a call with only a name marks that stage as passed.
     */
    fun setUserAdvancedForStage(name: String, advanced: Boolean = true) {
        saveBoolean("user_advanced_in_stage_" + name, advanced);
    }

    fun getUserAdvancedForStage(name: String): Boolean {
        return getBoolean("user_advanced_in_stage_" + name, false);
    }

    fun getSlideShowId(name: SlideViewerFragment.SlideShowName): String? {
        return getStringByPath("slideshows/" + name.name)
    }

    fun isStoryLiked(id: String): Boolean {
        // The id is appended with no separator, giving keys such as "story_liked" + id.
        return getBoolean("story_liked" + id, false);
    }

    fun setIsStoryLiked(id: String, value: Boolean) {
        saveBoolean("story_liked" + id, value);
    }

    /**
     * Returns -1 when nothing was stored; the setter never stores less than 0.2, so -1 always
     * means unset.
     */
    fun getLastArOpacity(): Float {
        return getFloat(LAST_AR_OPACITY, -1f);
    }

    /**
     * Inputs below 0.2 are raised to 0.2, and exactly 1.0 is stored as 0.8. For example, 0.1 is
     * stored as 0.2, 1.0 as 0.8, and 0.5 unchanged.
     */
    fun setLastAROpacity(opacity: Float) {
        var normValue = opacity;
        // min 0.2
        if (opacity < 0.2f) {
            normValue = 0.2f;
        } else if (normValue == 1.0f) {
            // value can't be 1.0
            normValue = 0.8f;
        }
        saveFloat(LAST_AR_OPACITY, normValue);
    }

    fun getCurrentPaperProjectId(): String {
        return preferences.getString(CURRENT_PAPER_PROJECT_ID, "") ?: ""
    }

    fun setCurrentPaperProjectId(value: String) {
        preferences.edit().putString(CURRENT_PAPER_PROJECT_ID, value).commit()
    }

    /**
     * These flags are keyed by the current paper project id plus a suffix, so each project shows
     * its hint animations once. With an empty id, all projects share one key.
     */
    fun pinchToZoomAnimationViewed() {
        preferences.edit().putBoolean(getCurrentPaperProjectId() + PINCH_ANIM_VIEWED, true).commit()
    }

    fun tapToShowSideBarAnimViewed() {
        preferences.edit().putBoolean(getCurrentPaperProjectId() + TAP_ANIM_VIEWED, true).commit()
    }

    /**
     * True until the matching viewed method has stored its flag for the current paper project.
     */
    fun shouldPinchToZoomAnimShow(): Boolean {
        return !preferences.getBoolean(getCurrentPaperProjectId() + PINCH_ANIM_VIEWED, false)
    }

    fun shouldTapToShowSideBarAnimShow(): Boolean {
        return !preferences.getBoolean(getCurrentPaperProjectId() + TAP_ANIM_VIEWED, false)
    }

    /**
     * In-memory cache of favourite ids, loaded lazily from FAV_IDS; setting it to null makes the
     * next read reload from preferences.
     */
    private var localFavIds: ArrayList<String>? = null

    /**
     * After readFavIds, the list is never null, because readFavIds always assigns a list.
     */
    fun getLocalFavIds(): ArrayList<String>? {
        if (localFavIds == null) {
            readFavIds()
        }
        return localFavIds
    }

    fun setLocalFavIds(value: ArrayList<String>?) {
        localFavIds = value;
    }

    /**
     * Adding an id twice stores it twice, while removal deletes only the first occurrence; every
     * change rewrites the whole list.
     */
    fun addFavImage(id: String) {
        getLocalFavIds()?.add(id);
        saveFavIds();
    }

    fun removeFavImage(id: String) {
        getLocalFavIds()?.remove(id);
        saveFavIds();
    }

    /**
     * Persists the cached list as a JSON array under FAV_IDS.
     */
    fun saveFavIds() {
        val json: String
        json = Gson().toJson(getLocalFavIds())
        saveString(FAV_IDS, json)
    }

    /**
     * Missing or unparseable data gives an empty list instead of null.
     */
    fun readFavIds() {
        try {
            val json = getString(FAV_IDS)
            val array = Gson().fromJson(json, Array<String>::class.java)
            localFavIds = array?.toCollection(ArrayList()) ?: ArrayList<String>()
        } catch (e: Exception) {
            localFavIds = ArrayList<String>()
        }
    }

    /**
     * Loads the image file named after the current project id from the PP folder under the app
     * files directory; it returns null when there is no project or the load throws.
     */
    fun getPPBitmap(context: Context): Bitmap? {
        val currentProject = AppConfig.getCurrentProject();
        if (currentProject != null) {
            try {
                return MediaStore.Images.Media.getBitmap(
                        context.contentResolver,
                        Uri.fromFile(File(context.filesDir.absolutePath + File.separator + "PP/" + currentProject.id + ".png")))
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
