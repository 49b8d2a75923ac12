/*
 * Declares the fixed set of analytics keys: events, screens, parameters, parameter values, the
 * screen tag and the two Amplitude client keys. Every entry implements AnalyticsKey, takes its
 * name from its enum identifier, and returns from root the RootKey member for its group.
 * AnalyticsUtils passes these entries to CrossPlatformKeyReader to get the strings it actually
 * sends. An entry's spelling and group together identify a key, and the same spelling may appear
 * in several groups.
 */
package com.solroro.canvas.Utils.Analytics

import com.solroro.canvas.Utils.Analytics.AnalyticsUtils.CrossPlatformKey
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils.CrossPlatformRootKey

/**
 * Serves only as a namespace for the nested key types and holds no state.
 */
class AnalyticsTypes {
    /**
     * Redeclares name and root from CrossPlatformKey so that every group shares one type.
     * AnalyticsUtils accepts that type wherever any key will do, for example as a property value.
     */
    interface AnalyticsKey : CrossPlatformKey {
        override val name: String
        override val root: CrossPlatformRootKey
    }

    /**
     * Holds a single entry whose translated string prefixes every screen event name built in
     * AnalyticsUtils.mLogAmplitudeScreen.
     */
    enum class Tag : AnalyticsKey {
        /**
         * Shares its spelling with Parameter.screen; only root, Tag here and Parameter there,
         * tells the two apart.
         */
        screen {
            override val root: CrossPlatformRootKey
                get() = RootKey.Tag

        }
    }

    /**
     * Events passed to AnalyticsUtils.logAmplitudeEvent. Each entry's name is looked up through
     * CrossPlatformKeyReader, so renaming an entry changes the key that is looked up, not just a
     * label.
     */
    enum class Event : AnalyticsKey {
        /**
         * Each entry overrides root with the same getter. A new event must do the same, because
         * AnalyticsKey leaves root abstract and this enum declares no shared default.
         */
        enterCodeManuallyTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        loginButtonTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        loginEmailClicked {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        loginAttempt {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        enteredInvalidEventCode {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        enteredValidEventCode {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        clickedGoToWebsite {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        returnedFromWebsite {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        buyBoxOpened {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        userClosedBuyBox {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        /**
         * loginAttempt and eventLoginAttempt are separate keys; choosing one over the other
         * changes which string is logged.
         */
        eventLoginAttempt {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        promptUserForInAppReview {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        outlineCanvasClick {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        doneOutliningGroup {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        outlineRedoTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        appStarted {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        appMinimized {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        supportTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        mcRecognized {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        arBack {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        recalibrateTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        arChangeTransparency {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        arDoneTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        logout {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        wrongPin {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        /**
         * Has the same spelling as Parameter.offline and is distinguished by root: this one names
         * an event, the Parameter one names a property key.
         */
        offline {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        timeout {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        /**
         * apiError is an event of its own, whereas Parameter.api and Parameter.error are property
         * keys that may accompany any event.
         */
        apiError {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        inspirationTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        inspirationStoryFavorite {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        inspirationStoryUnfavorite {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        backToSketchStage {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        slideViewerTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        /**
         * The slideViewer entries are independent events; nothing here enforces an order such as
         * started before finished.
         */
        slideViewerStarted {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        slideViewerClosed {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        slideViewerFinished {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        slideViewerSkipped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        slideViewerSkipYes {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        slideViewerSkipNo {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        reviewAppTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        goToGalleryTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        boxCodeScanned {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        userTapContinueWithThisCode {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        userTapScanANewCode {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        /**
         * Despite its wording, paintScreen is an Event. It is logged through logAmplitudeEvent,
         * not through the screen path that prefixes Tag.screen.
         */
        paintScreen {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        arSettingsChanged {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        arWrongOrientation {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        skipOutliningTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        /**
         * skipOutliningTap, skipOutliningCancelled and skipOutliningConfirmed are three
         * independent keys; nothing in this type links them, so any sequence is up to the callers.
         */
        skipOutliningCancelled {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        skipOutliningConfirmed {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        experienceOpen {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        startExperienceTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        feedItemTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        videoTutorialTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        fileDownloadTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        startTextEditorExperience {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        expFeedBarDisplayed {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        expFeedBarTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        promotionalSlideTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },

        promotionCampaignSent {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        linkTapped {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        imageProcessingError {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        projectFinished {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        timelapseShare {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        artworkShare {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        },
        /**
         * This is the last event entry and has no trailing comma, so a comma must be added after
         * this block before appending a new entry.
         */
        buyABoxTap {
            override val root: CrossPlatformRootKey
                get() = RootKey.Event

        }
    }

    /**
     * Screen names are not translated: mLogAmplitudeScreen appends screen.name verbatim to the
     * Tag.screen string, so renaming an entry changes the logged event name directly. Screen
     * properties still use Parameter keys.
     */
    enum class Screen : AnalyticsKey {
        /**
         * Writes the fully qualified AnalyticsUtils.CrossPlatformRootKey type, which is the same
         * interface the other groups import by its short name.
         */
        ar {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },

        deck {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        /**
         * Entry identity matters: mLogAmplitudeScreen compares the entry passed in with the last
         * one to decide whether to update its record.
         */
        gallery {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        sideMenu {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        login {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        welcome {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        baseLayerStage {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        paintStage {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },

        finishStage {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        projectFinal {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        timelapseEditor {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        },
        expFeed {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.Screen

        }
    }

    /**
     * Each name here is used twice in AnalyticsUtils: as the Amplitude instance name and as the
     * key looked up for that client's initialize call.
     */
    enum class AmplitudeKey : AnalyticsKey {
        /**
         * dev is the client used when getShouldUseDevAnalytics returns true; prod is used
         * otherwise.
         */
        dev {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.AmplitudeKey

        },
        prod {
            override val root: AnalyticsUtils.CrossPlatformRootKey
                get() = RootKey.AmplitudeKey

        }
    }

    /**
     * Property keys. AnalyticsUtils translates each one through CrossPlatformKeyReader before
     * building the JSONObject, so callers pass maps keyed by these entries, not by strings.
     */
    enum class Parameter : AnalyticsKey {
        progress {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        type {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        status {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * kitVersion is added to every event whenever AppConfig.kitVersion is not empty, replacing
         * any value a caller passed.
         */
        kitVersion {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        email {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        code {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        cubeID {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * Spelled with a leading underscore; that exact spelling is the name
         * CrossPlatformKeyReader receives.
         */
        _name {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * projectID is filled from AppConfig.currentProject for every event while a project is
         * set, overriding any value a caller passed.
         */
        projectID {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        outlineAlpha {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        mode {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        searchTrigger {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        timeToRecognize {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        reviewReason {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        error {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        screen {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        productId {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * AnalyticsUtils copies non-key values unchanged into the JSONObject, so this value keeps
         * whatever type the caller passes.
         */
        success {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        message {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        offline {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        location {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        api {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        response {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        result {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        errorCode {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        line {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        position {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        title {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        id {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        slide {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        stage {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        source {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * Names mix snake_case (new_state, exp_id, event_id) and camelCase. Because name is the
         * identifier itself, each spelling is exactly what gets looked up.
         */
        new_state {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        exp_id {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        exp_name {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        exp_type {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        product {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        button {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        campaign {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * event_id is added automatically only when AppConfig.isEventLogin is true and eventId is
         * not empty.
         */
        event_id {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        url {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
        /**
         * A trailing comma after the last entry is legal in Kotlin and lets new entries be
         * appended directly.
         */
        sku {
            override val root: CrossPlatformRootKey
                get() = RootKey.Parameter
        },
    }

    /**
     * When a Value entry is passed as a property value to logAmplitudeEvent, it is translated
     * through CrossPlatformKeyReader like a key. logAmplitudeScreen passes the entry object
     * itself.
     */
    enum class Value : AnalyticsKey {
        recalibrate {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        auto {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        topBar {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        actionFeed {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        contRecognition {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        logoOrientation {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        canvasRemoval {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        on {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        off {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        right {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
        left {
            override val root: CrossPlatformRootKey
                get() = RootKey.Value
        },
    }

    // The enum's own name satisfies CrossPlatformRootKey.name
    enum class RootKey : CrossPlatformRootKey {
        /**
         * Group markers returned by each entry's root. Each group above maps to exactly one
         * member; these members share names with the nested enum classes but are separate objects.
         */
        AmplitudeKey,
        Screen,
        Tag,
        Value,
        Parameter,
        /**
         * Adding a new group means adding a member here and returning it from the new enum's root
         * overrides.
         */
        Event
    }

}
