/*
 * Turns push-message data maps into Android system notifications and keeps this device's messaging
 * token registered with the backend for the logged-in user. A new token is saved by
 * onFCMTokenChange and sent by registerFCMToken, which stores the last registered token in
 * localDataSvc so the same token is not sent twice. unregisterFCMToken deletes that token when a
 * message addressed to another user arrives. registerChannels creates the system channels that
 * getDefaultBuilder later looks up, and any channel missing at post time falls back to OTHER. The
 * public showNotification parses the map, downloads optional pictures and picks a style, then a
 * per-channel helper attaches a PendingIntent to SolroroAppScreen and posts through the
 * permission-checking private showNotification.
 */
package com.solroro.studio.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmapOrNull
import coil.ImageLoader
import coil.request.ImageRequest
import com.solroro.studio.R
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.solroroApp.SolroroAppScreen
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the application Context used for every notification, PendingIntent, FileProvider and image
 * request; the other services come from Koin.
 */
class NotificationsSvc(val context: Context) : KoinComponent {
    /**
     * Each `by inject()` property is resolved lazily from Koin on first access, so the services
     * only need to be registered by the time a method first touches them.
     */
    val cacheSvc: CacheSvc by inject()
    val localDataSvc: LocalDataSvc by inject()
    val apiSvc: APISvc by inject()
    val authenticationSvc: AuthenticationSvc by inject()
    val appConfigSvc: AppConfigSvc by inject()
    val bitmapSvc: BitmapSvc by inject()
    /**
     * Compared in registerChannels with the version saved in localDataSvc; any mismatch deletes
     * every registered channel and recreates the list below.
     */
    val currentChannelsVersion = 2

    /**
     * The numeric value only feeds registrationName; push payloads select a channel by the enum
     * constant's name, not by this number.
     */
    enum class ChannelId(val value: Int) {
        SPACE_POST_COMMENT(0),
        SPACE_POST_FEATURED(1),
        FEATURED_EXPERIENCES(2),
        LIVE_EXP_REMINDER(3),
        NEW_EXP_COMING(4),
        SPACE_POST_PUBLISHED(5),
        OTHER(999);

        /**
         * Zero-pads the value to at least two digits and appends the constant name, so
         * SPACE_POST_COMMENT gives "00_SPACE_POST_COMMENT" and OTHER gives "999_OTHER", since
         * padStart never shortens a string.
         */
        val registrationName: String get() = "${value.toString().padStart(2, '0')}_$name"
    }

    /**
     * Pairs a channel id with the user-visible channel name and an optional description; a null
     * description is simply not set on the system channel.
     */
    class ChannelInfo(val id: ChannelId, val name: String, val description: String? = null)

    val channels = listOf(
        // if adding a new channel, increase currentChannelsVersion above, so the registered channels are recreated
        ChannelInfo(ChannelId.SPACE_POST_COMMENT, "Spaces Comments", "We will let you know when someone comments on your Space Post"),
        ChannelInfo(ChannelId.SPACE_POST_FEATURED, "Featured on Spaces", "We will let you know when one of your posts got featured on our Featured Spaces"),
        ChannelInfo(ChannelId.FEATURED_EXPERIENCES, "Special Experiences", "We will let you know about new and special experiences we release"),
        ChannelInfo(ChannelId.LIVE_EXP_REMINDER, "Live Experience Reminders", "We will let you know when a LIVE experience is about to start"),
        ChannelInfo(ChannelId.NEW_EXP_COMING, "New Experience Reminder", "We will let you know when the experience you are interested in is released"),
        ChannelInfo(ChannelId.SPACE_POST_PUBLISHED, "Space Uploads", "We will let you know when your space post was uploaded successfully"),
        ChannelInfo(ChannelId.OTHER, "Other"),
    )

    /**
     * Builds a payload with the same keys a push message carries and runs it through the normal
     * showNotification path. With no "recipient" key the user check is skipped, so it always
     * reaches the builder; avatar and image are added only when requested, which selects between
     * messaging, big-picture and plain styles.
     */
    suspend fun showTestNotification(channelId: ChannelId, showAvatar: Boolean, showImage: Boolean) {
        val data = HashMap<String, String>()
        data["channelId"] = channelId.name
        data["title"] = "Test Title"
        data["body"] = "Test Body"
        data["spaceId"] = "6316b989d207f9985805d2a3"
        data["spacePostId"] = "0646232d-602d-7000-8728-34125eb5a88b"
        data["experienceId"] = "62fff667c02d1537a3efcd32"
        if (showImage)
            data["image"] = "https://media.example/image/upload/t_media_thumb/sample_image"
        if (showAvatar)
            data["avatar"] = "https://media.example/image/upload/t_avatar/sample_avatar"
        showNotification(data)
    }

    /**
     * The token must be saved before the launch, because registerFCMToken reads it back from
     * localDataSvc instead of taking it as a parameter.
     */
    fun onFCMTokenChange(token: String) {
        localDataSvc.saveString(LocalDataKey.LastFCMToken, token)
        // GlobalScope keeps registration running independently of any screen lifecycle; the result
        // is not awaited and failures are only logged.
        GlobalScope.launch {
            registerFCMToken()
        }
    }

    private val topicsToSubscribeOnStart = listOf(
        "GENERAL",
        "LIVE_EXP_REMINDER"
    )

    /**
     * Subscribes to each topic independently; a failed subscription is reported to Crashlytics and
     * printed, and is not retried here.
     */
    fun subscribeToTopicsOnStart() {
        topicsToSubscribeOnStart.forEach {
            Firebase.messaging.subscribeToTopic(it).addOnCompleteListener { task ->
                task.exception?.let {
                    Firebase.crashlytics.recordException(it)
                    it.printStackTrace()
                }
            }
        }
    }

    /**
     * Reflects whether the user has notifications enabled for the whole app, not for any single
     * channel.
     */
    fun notificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun getLastFCMToken(): String {
        return localDataSvc.getString(LocalDataKey.LastFCMToken)
    }

    /**
     * Sends the stored token to the backend only when a user is logged in, a token exists and it
     * differs from the last one registered.
     */
    suspend fun registerFCMToken() {
        Log.v("Registering_token", "register function called")
        val isDev = appConfigSvc.isDevEnvironment

        if (!authenticationSvc.isUserLoggedIn()) {
            Log.v("Registering_token", "user is not logged in!")
            return
        }

        // An empty string means onFCMTokenChange has not saved a token yet.
        val lastFCMToken = localDataSvc.getString(LocalDataKey.LastFCMToken)
        val lastRegisteredToken = localDataSvc.getString(LocalDataKey.LastRegisteredFCMToken)
        if (lastFCMToken == "") {
            Log.v("Registering_token", "----lastFCMToken is empty!!!")
            return
        }
        // Comparing with the last registered token makes repeated calls cheap: once a token
        // succeeds, later calls return here until the token changes or the registered value is
        // removed by unregisterFCMToken.
        if (lastFCMToken == lastRegisteredToken) {
            Log.v("Registering_token", "token already registered")
            return
        }

        var registered = false
        // The try expression always yields an APIResponse: the body on success, a decoded
        // ResponseError on an HTTP error, an empty response with the HTTP code if that error body
        // can't be read or parsed, and code 0 when the call itself throws.
        val res: APIResponse<*> = try {
            val response = apiSvc.api.registerFCMToken(token = lastFCMToken)
            val code = response.code()
            if (response.isSuccessful) {
                registered = true
                APIResponse(response.body(), null, code)
            } else {
                try {
                    // A missing error body makes the `!!` throw, which the inner catch turns into
                    // an error-less response that still keeps the HTTP code.
                    val error = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(null, error, code)
                } catch (e: Exception) {
                    APIResponse(null, null, code)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            APIResponse(null, null, 0)
        }
        // Only a successful response records the token as registered; any failure leaves it to be
        // registered on a later call.
        if (registered) {
            Log.v("Registering_token", "token registered successful")
            localDataSvc.saveString(LocalDataKey.LastRegisteredFCMToken, lastFCMToken)
        }
        else {
            // res.error is null for network failures and for undecodable error bodies, so the log
            // then shows "null" as the message.
            Log.v("Registering_token", "token registration error: ${res.error?.message}")
        }
    }

    /**
     * recipientId is sent as the userId alongside the stored token.
     */
    suspend fun unregisterFCMToken(recipientId: String) {
        // Called when a notification arrives for a different user: the token is removed
        // from the backend so the previous user doesn't get notifications on this device anymore.
        Log.v("Registering_token", "UNREGISTER function called")
        val isDev = appConfigSvc.isDevEnvironment
        // Loads the app configuration if it has not been initialized yet, before the delete
        // request is made.
        if (!appConfigSvc.isInitialized())
            appConfigSvc.load()


        val lastRegisteredToken = localDataSvc.getString(LocalDataKey.LastRegisteredFCMToken)
        // An empty stored value means no registration ever succeeded or it was already removed, so
        // there is nothing to delete.
        if (lastRegisteredToken == "") {
            Log.v("Registering_token", "UNREGISTER cancelled, no token was successfully registered")
            return // no token is registered, dont need to call api
        }

        var deleted = false
        // Same response shaping as in registerFCMToken: body, parsed error, error-less response
        // with the HTTP code, or code 0 on an exception.
        val res: APIResponse<*> = try {
            val response = apiSvc.api.deleteFCMToken(token = lastRegisteredToken, userId = recipientId)
            val code = response.code()
            if (response.isSuccessful) {
                deleted = true
                APIResponse(response.body(), null, code)
            } else {
                try {
                    val error = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(null, error, code)
                } catch (e: Exception) {
                    APIResponse(null, null, code)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            APIResponse(null, null, 0)
        }
        // As in registration, only a successful response removes the stored token, so later
        // unregister calls return early; any failure keeps it.
        if (deleted) {
            localDataSvc.removeString(LocalDataKey.LastRegisteredFCMToken)
            Log.v("Registering_token", "UNREGISTER success")
        }
        else {
            Log.v("Registering_token", "UNREGISTER error: ${res.error?.message}")
        }
    }

    /**
     * Safe to call repeatedly: channels that already exist are left alone and only missing ones
     * are created.
     */
    fun registerChannels() {
        val notificationManager = NotificationManagerCompat.from(context)

        // The default of 0 never matches currentChannelsVersion, so on first run this branch saves
        // the version and deletes whatever channels exist, none on a fresh install. The version is
        // saved before deleting, so the wipe runs only once per version bump.
        if (localDataSvc.getInt(LocalDataKey.NotificationChannelsVersion, 0) != currentChannelsVersion) {
            localDataSvc.saveInt(LocalDataKey.NotificationChannelsVersion, currentChannelsVersion)
            // Deletes every channel the app has registered, including ones no longer in the list,
            // so renamed or removed channels do not linger in system settings.
            notificationManager.notificationChannels.forEach { notificationManager.deleteNotificationChannel(it.id) }
        }

        // Channels are looked up by registrationName, so changing an enum's number or name creates
        // a new system channel instead of reusing the old one.
        channels.forEach {
            if (notificationManager.getNotificationChannel(it.id.registrationName) == null)
                createNotificationChannel(notificationManager, it.id.registrationName, it.name, it.description)
        }
    }

    /**
     * Reads every field as a string with a default: missing title, body, avatar and image become
     * "", and any priority other than "high" uses IMPORTANCE_DEFAULT, with a missing priority
     * counting as "high".
     */
    suspend fun showNotification(data: Map<String, String>) {
        val notificationRecipient = data["recipient"]
        // valueOf is case-sensitive and throws for unknown names, so "SPACE_POST_COMMENT" maps to
        // a constant while "space_post_comment" or a missing key becomes null and later takes the
        // else branch.
        val channelId = try { ChannelId.valueOf(data["channelId"] ?: "") } catch (e: Exception) { null }
        val priority = if ((data["priority"] ?: "high") == "high") NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
        val title = data["title"] ?: ""
        val body = data["body"] ?: ""
        val avatar = data["avatar"] ?: ""
        val image = data["image"] ?: ""

        val notificationManager = NotificationManagerCompat.from(context)
        // Falls back to "" when no user is logged in, so any non-empty recipient then counts as a
        // different user.
        val builtInUserId = authenticationSvc.currentUserDomainModel?.id?.rawValue ?: ""
        // A message with a non-empty recipient that differs from the current user id is never
        // shown; it only triggers token removal. A missing or empty recipient skips the check and
        // the notification is shown.
        if (notificationRecipient != builtInUserId && !notificationRecipient.isNullOrEmpty()) {
            // Unregister this token, because is not for the user that is logged now
            Log.v("Registering_token", "UNREGISTER TOKEN because notificationRecipient!=userId. notificationRecipient: $notificationRecipient, userId: $builtInUserId")
            unregisterFCMToken(notificationRecipient)
            return
        }

        // getDefaultBuilder picks the channel and common styling; title and body are set here for
        // every style chosen below.
        var notificationBuilder = getDefaultBuilder(notificationManager, channelId, priority)
            .setContentTitle(title)
            .setContentText(body)

        // Each picture is downloaded only when its URL is non-empty; a failed download yields null
        // and the notification is built as if that picture were absent.
        val smallAvatar = if (avatar.isEmpty()) null else downloadImage(avatar)
        val bigImage = if (image.isEmpty()) null else downloadImage(image)
        val bigImageUri = if (bigImage == null) null else {
            // A time-based file name in the cache, so an image notification does not overwrite the
            // file of an earlier one.
            val file = bitmapSvc.saveBitmap(bitmap = bigImage, filename = "notificationImage_${System.currentTimeMillis()}.jpg", fileLocation = BitmapSvc.FileLocation.Cache)
            // getUriForFile resolves the authority packageName + ".provider", so a FileProvider
            // with that authority has to be declared for the big image to be shared with the
            // system UI.
            FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        }

        val messageTimestamp = System.currentTimeMillis()
        // With an avatar, a MessagingStyle is used whose sender is named after the title and shows
        // the avatar; the big image, when present, is added as a second message carrying the
        // content URI.
        if (smallAvatar != null) {
            val person = Person.Builder().setIcon(IconCompat.createWithBitmap(smallAvatar)).setName(title).build()
            var builder = NotificationCompat.MessagingStyle(person).addMessage(NotificationCompat.MessagingStyle.Message(body, messageTimestamp, person))
            if (bigImageUri != null) {
                // The image message has empty text and the same timestamp as the text message, so
                // it appears as part of the same exchange.
                val messageImg = NotificationCompat.MessagingStyle.Message("", messageTimestamp, person)
                messageImg.setData("image/", bigImageUri)
                builder = builder.addMessage(messageImg)
            }
            notificationBuilder = notificationBuilder.setStyle(builder)
        }
        else if (bigImage != null) {
            notificationBuilder = notificationBuilder
                .setLargeIcon(bigImage)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigImage).bigLargeIcon(null as Bitmap?))
        }

        // Each branch reads only the payload keys its target screen needs; a null channelId, OTHER
        // and any unlisted constant take the else branch.
        when (channelId) {
            ChannelId.SPACE_POST_COMMENT -> {
                val spacePostId = data["spacePostId"]?.let { SpacePostId(it) }
                val experienceId = data["experienceId"]?.let { ExperienceId(it) }
                val spaceId = data["spaceId"]?.let { SpaceId(it) }
                // Matches the payload string against each level's value in text form; a missing or
                // unmatched value falls back to Member.
                val postAccessLevel = ExperienceDomainModel.SpacePostAccessLevel.values().firstOrNull {
                    it.value.toString() == data["postAccessLevel"]
                } ?: ExperienceDomainModel.SpacePostAccessLevel.Member
                // String.toBoolean returns true only for "true" ignoring case, so any other text,
                // like a missing key, gives false.
                val isReply = data["isReply"]?.toBoolean() ?: false
                showSpaceCommentNotification(notificationManager, notificationBuilder, channelId,
                    spacePostId = spacePostId,
                    spaceId = spaceId,
                    isReply = isReply,
                    experienceId = experienceId,
                    spacePostAccessLevel = postAccessLevel
                )
            }
            ChannelId.NEW_EXP_COMING, ChannelId.LIVE_EXP_REMINDER -> {
                val experienceId = data["experienceId"]?.let { ExperienceId(it) }
                showExpPageNotification(notificationManager, notificationBuilder, channelId, experienceId)
            }
            ChannelId.SPACE_POST_FEATURED -> {
                showSpaceFeaturedNotification(notificationManager, notificationBuilder, channelId)
            }
            // An experience id takes precedence over a feed id. If neither key has a non-empty
            // value, the when ends without posting anything for this message.
            ChannelId.FEATURED_EXPERIENCES -> {
                val experienceId = data["experienceId"]
                if (!experienceId.isNullOrEmpty()) {
                    showExpPageNotification(notificationManager, notificationBuilder, channelId, ExperienceId(experienceId))
                    return
                }
                val expFeedId = data["expFeedId"]
                if (!expFeedId.isNullOrEmpty()) {
                    showExpFeedNotification(notificationManager, notificationBuilder, channelId, ExpFeedId(expFeedId))
                    return
                }
            }
            ChannelId.SPACE_POST_PUBLISHED -> {
                val experienceId = data["experienceId"]?.let { ExperienceId(it) }
                val spaceId = data["spaceId"]?.let { SpaceId(it) }
                val postAccessLevel = ExperienceDomainModel.SpacePostAccessLevel.values().firstOrNull {
                    it.value.toString() == data["postAccessLevel"]
                } ?: ExperienceDomainModel.SpacePostAccessLevel.Member
                showSpaceFeedNotification(notificationManager, notificationBuilder, channelId,
                    spaceId = spaceId,
                    experienceId = experienceId,
                    postAccessLevel,
                )
            }
            else -> showSimpleNotification(notificationManager, notificationBuilder, channelId)
        }
    }

    /**
     * The only helper that accepts a null channel; the extra then names OTHER so the activity
     * still receives a channel name.
     */
    private fun showSimpleNotification(notificationManager: NotificationManagerCompat, notificationBuilder: NotificationCompat.Builder, channelId: ChannelId?) {
        val intent = Intent(context, SolroroAppScreen::class.java).apply {
            putExtra("notification_channel", (channelId ?: ChannelId.OTHER).name)
        }
        // A time-based request code gives each notification its own PendingIntent, so tapping an
        // older notification opens its own extras.
        val builder = notificationBuilder.setContentIntent(PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        showNotification(
            notificationManager = notificationManager,
            notification = builder.build()
        )
    }

    /**
     * Both experience reminder channels open the same screen, distinguished only by the channel
     * name extra; a missing id puts a null "expIdToNavigate" extra.
     */
    private fun showExpPageNotification(notificationManager: NotificationManagerCompat, notificationBuilder: NotificationCompat.Builder, channelId: ChannelId, experienceId: ExperienceId?) {
        val intent = Intent(context, SolroroAppScreen::class.java).apply {
            putExtra("notification_channel", channelId.name)
            putExtra("expIdToNavigate", experienceId?.rawValue)
        }
        val builder = notificationBuilder.setContentIntent(PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        showNotification(notificationManager = notificationManager, notification = builder.build())
    }

    /**
     * Puts the feed id under "expFeedIdToNavigate" for SolroroAppScreen, the only difference from
     * the experience-page helper.
     */
    private fun showExpFeedNotification(
        notificationManager: NotificationManagerCompat,
        notificationBuilder: NotificationCompat.Builder,
        channelId: ChannelId,
        expFeedId: ExpFeedId?
    ) {
        val intent = Intent(context, SolroroAppScreen::class.java).apply {
            putExtra("notification_channel", channelId.name)
            putExtra("expFeedIdToNavigate", expFeedId?.rawValue)
        }
        val builder = notificationBuilder.setContentIntent(PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        showNotification(notificationManager = notificationManager, notification = builder.build())
    }

    /**
     * Carries no ids, only a boolean flag that asks SolroroAppScreen to open the featured spaces
     * screen.
     */
    private fun showSpaceFeaturedNotification(notificationManager: NotificationManagerCompat, notificationBuilder: NotificationCompat.Builder, channelId: ChannelId) {
        val intent = Intent(context, SolroroAppScreen::class.java).apply {
            putExtra("notification_channel", channelId.name)
            putExtra("Screen_featuredSpaces", true)
        }
        val builder = notificationBuilder.setContentIntent(PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        showNotification(notificationManager = notificationManager, notification = builder.build())
    }

    /**
     * Packs the ids and access level into SpaceCommentsScreenNavParams as one extra, with the
     * reply flag sent separately; any id may be null when its payload key was missing.
     */
    private fun showSpaceCommentNotification(
        notificationManager: NotificationManagerCompat,
        notificationBuilder: NotificationCompat.Builder,
        channelId: ChannelId,
        spacePostId: SpacePostId?,
        spaceId: SpaceId?,
        isReply: Boolean,
        experienceId: ExperienceId?,
        spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel,
    ) {
        val params = SpaceCommentsScreenNavParams(
            spacePostId = spacePostId,
            spaceId = spaceId,
            expId = experienceId,
            spacePostAccessLevel = spacePostAccessLevel,
        )
        val intent = Intent(context, SolroroAppScreen::class.java).apply {
            putExtra("notification_channel", channelId.name)
            putExtra("spaceCommentsNavParams", params)
            putExtra("spaceCommentsIsReply", isReply)
        }
        val builder = notificationBuilder.setContentIntent(PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        showNotification(notificationManager = notificationManager, notification = builder.build())
    }

    private fun showSpaceFeedNotification(
        notificationManager: NotificationManagerCompat,
        notificationBuilder: NotificationCompat.Builder,
        channelId: ChannelId,
        spaceId: SpaceId?,
        experienceId: ExperienceId?,
        spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel,
    ) {
        // Opens the space feed through SpaceNavParams with host ExpPage, passing raw id strings
        // rather than the wrapped id types.
        val intent = Intent(context, SolroroAppScreen::class.java).apply {
            putExtra("notification_channel", channelId.name)
            putExtra(
                "spaceNavParams",
                SpaceNavParams(
                    spaceId = spaceId?.rawValue,
                    expId = experienceId?.rawValue,
                    spacePostAccessLevel = spacePostAccessLevel,
                    host = SpaceScreenHost.ExpPage
                ),
            )
        }
        val builder = notificationBuilder.setContentIntent(PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        showNotification(notificationManager = notificationManager, notification = builder.build())
    }

    /**
     * Without the POST_NOTIFICATIONS grant the notification is dropped silently, after any images
     * have already been downloaded and saved.
     */
    private fun showNotification(notificationManager: NotificationManagerCompat, notification: Notification) {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The millisecond clock is used as the tag with id 0, so notifications posted at different
        // milliseconds stack side by side, while two posted in the same millisecond share the
        // tag-id pair and the later one replaces the earlier.
        val notificationId = System.currentTimeMillis().toString()
        notificationManager.notify(notificationId, 0, notification)
    }

    private fun getDefaultBuilder(notificationManager: NotificationManagerCompat, channelId: ChannelId?, priority: Int): NotificationCompat.Builder {
        // Uses the requested channel only if it is registered on the device; a null channel or one
        // missing because registerChannels has not created it is posted to OTHER.
        val usedChannelId = if (channelId == null || notificationManager.getNotificationChannel(channelId.registrationName) == null) ChannelId.OTHER.registrationName else channelId.registrationName
        return NotificationCompat.Builder(context, usedChannelId)
            .setSmallIcon(if (Build.VERSION.SDK_INT > 30) R.drawable.ic_notification_above_api_30 else R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setAutoCancel(true)
            .setPriority(priority)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
    }

    private fun createNotificationChannel(notificationManager: NotificationManagerCompat, id: String, name: String, description: String?) {
        // Every channel is created with IMPORTANCE_HIGH regardless of the per-message priority,
        // and the system keeps this importance fixed after creation unless the channel is deleted,
        // as registerChannels does on a version change.
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
        if (description != null) {
            channel.description = description
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Creates a new Coil ImageLoader for each call and suspends until the request finishes.
     * allowHardware(false) requests a software bitmap, whose pixels can be read when it is saved
     * to a file or given to the notification. Returns null when loading yields no drawable or it
     * can't be converted to a bitmap.
     */
    private suspend fun downloadImage(url: String): Bitmap? {
        val imageLoader = ImageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .build()
        return imageLoader.execute(request).drawable?.toBitmapOrNull()
    }
}
