/*
 * Enumerates keys for values kept through LocalDataSvc. Callers pass a constant rather than a raw
 * string, as HistoryDataSvc does with getString, saveString and removeObject.
 */
package com.solroro.studio.services

enum class LocalDataKey {
    AuthTokenModel,
    TimelapseDataModelVersion,
    IsDevEnvironment,
    IsUserLoggedIn,
    UserData,
    ShowDraftExp,
    SubscribeScreenShowed,
    CurrentEvent,
    CurrentProject,
    TimelapseEnabled,
    AppLaunchedBefore,
    DismissedCategoryItems,
    FirstArDetectionEventSent,
    IsSmartTraceMode,
    WasSmartTraceModeInitialized,
    LastFCMToken,
    LastRegisteredFCMToken,
    ShowClaimGiftRibbon,
    PreCreationPopupShowed,
    SmartTraceOnPopupShowed,
    ExperimentOffer,
    SubtitlesEnabledByDefault,
    BrowseModeGalleryByDefault,
    FirstTimeArtworkSelected,
    CreationSessionsCount,
    BookmarksCount,
    NotificationChannelsVersion,
    FeaturedSpacesLastUpdate,
    CurrentHomeFeedId,
    FeaturedCatFeedItemsData,
    LastAppMinimizedTime,
    LastSubscribeScreenBgIndex,
    TextEditorTipShowed,
    /**
     * Holds the full JSON history list that HistoryDataSvc rewrites on each change; removing it
     * clears history and bookmarks together.
     */
    HistoryItems,
    TimelapsePopupShowed,
    SpacesReminderPopupShowed,
    UserWatchedAtLeast5MinutesExperience,
    InAppReviewFlowShowedTimes,
    LastTimeReviewFlowShowed,
    SystemRateFlowShowedSuccessfully,
    SystemRateFlowShowedInCurrentPeriod,
    UserEligibleForReview,
    ShareMembershipPopupShowed,
    LastVideoViewScale,
}
