/*
 * Keeps Compose-observable state for the app's bottom bar: the selected tab, whether the bar and
 * its gradient show, and a dot that marks new featured spaces. checkFeaturedSpacesLastTimeUpdate
 * asks the server once per instance for the featured spaces update time and compares it with the
 * locally stored one. featuredSpacesOpened then saves that server time and clears the dot, so it
 * only stores something after the check found a newer date. navigateToTab records the latest Uri
 * and browse text, switches tabs, pops back to the home screen, shows a one-time Spaces popup and
 * logs an analytics event for each tab.
 */
package com.solroro.studio.services

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.rateApp.PopupButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.server.FeaturedSpacesLastUpdateServerModel
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toLocalDateTime
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

class BottomBarSvc : KoinComponent
{
    enum class BottomBarTab()
    {
        Home, Categories, Browse, MyStudio, Spaces, None
    }

    private val navigationSvc : NavigationSvc by inject()
    private val analyticsSvc : AnalyticsSvc by inject()
    private val localDataSvc : LocalDataSvc by inject()
    private val apiSvc : APISvc by inject()
    private val popupSvc : PopupSvc by inject()

    val showBottomBar : MutableState<Boolean> = mutableStateOf(false)

    var showGradientBackground by mutableStateOf(true)
    var selectedTab by mutableStateOf(BottomBarTab.Home)
    // Holds the last real tab, because navigating to None leaves this value unchanged.
    var lastSelectedTab by mutableStateOf(BottomBarTab.Home)

    var showFeaturedSpacesDot by mutableStateOf(false)
    var lastDataUri by mutableStateOf<Uri?>(null)
    var lastBrowseString by mutableStateOf<String?>(null)

    // Guards the request so it runs at most once per instance, even when the first attempt failed.
    private var wasFeaturedSpacesLastUpdateReceived = false
    // Set only when the server date is newer than the stored one, and saved later by
    // featuredSpacesOpened.
    private var serverLastUpdate : LocalDateTime? = null

    var onHomeBtnSecondClick: (() -> Unit)? = null

    suspend fun checkFeaturedSpacesLastTimeUpdate()
    {
        if (wasFeaturedSpacesLastUpdateReceived)
        {
            return
        }

        // Set before the call, so a thrown error or a failed response is never retried and the dot
        // stays hidden.
        wasFeaturedSpacesLastUpdateReceived = true

        val serverResponse : Response<FeaturedSpacesLastUpdateServerModel>? = try
        {
            apiSvc.api.getFeaturedSpacesLastUpdate()
        }
        catch (e : Throwable)
        {
            e.printStackTrace()
            null
        }

        // A thrown exception becomes code 0 with neither a result nor an error.
        val response : APIResponse<FeaturedSpacesLastUpdateServerModel> = if (serverResponse == null)
        {
            APIResponse(null, null, 0)
        }
        else
        {
            val code = serverResponse.code()

            if (serverResponse.isSuccessful)
            {
                APIResponse(serverResponse.body(), null, code)
            }
            else
            {
                // Try to read the server error payload, fall back to an empty error response
                try
                {
                    // A null error body makes the !! throw, and that lands in the same fallback
                    // below.
                    val error = Json.decodeFromString(ResponseError.serializer(), serverResponse.errorBody()!!.string())
                    APIResponse(null, error, code)
                }
                catch (e : Exception)
                {
                    APIResponse(null, null, code)
                }
            }
        }

        // Only a successful body can yield a date, and the decoded error is not read.
        val serverDate = response.result?.toModel()?.lastUpdateDate
        val localDate = localDataSvc.getString(LocalDataKey.FeaturedSpacesLastUpdate).toLocalDateTime()

        // When nothing is stored (localDate is null), any server date shows the dot. An equal or
        // older server date does not.
        if (serverDate != null && (localDate == null || serverDate > localDate))
        {
            serverLastUpdate = serverDate
            showFeaturedSpacesDot = true
        }
    }

    fun featuredSpacesOpened()
    {
        serverLastUpdate?.let {
            // The LocalDateTime is treated as UTC and written as an ISO offset string ending in
            // "Z".
            localDataSvc.saveString(LocalDataKey.FeaturedSpacesLastUpdate, it.atOffset(ZoneOffset.UTC).format(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME))
        }

        showFeaturedSpacesDot = false
    }

    fun navigateToTab(tab: BottomBarTab, sendAnalytics: Boolean = true, dataUri : Uri? = null, browseString : String? = null)
    {
        // Stored before the early return, so a repeated tap still replaces the previous values.
        lastDataUri = dataUri
        lastBrowseString = browseString

        // Tapping the current tab does nothing unless a dataUri is passed, and a browseString
        // alone does not force navigation. On Home, the registered callback runs instead.
        if (tab == selectedTab && dataUri == null)
        {
            if (tab == BottomBarTab.Home && onHomeBtnSecondClick != null)
            {
                onHomeBtnSecondClick?.invoke()
                return
            }

            return
        }

        selectedTab = tab

        if (tab != BottomBarTab.None)
        {
            lastSelectedTab = tab
        }

        // A prefix match, so home routes with arguments appended still count as the home screen.
        if (!navigationSvc.getActiveScreenRoute().startsWith(ScreenRoute.HomeScreen.route))
        {
            navigationSvc.pop(ScreenRoute.HomeScreen, false)
        }

        if (selectedTab == BottomBarTab.Spaces && !localDataSvc.getBoolean(LocalDataKey.SpacesReminderPopupShowed))
        {
            // Saved before the popup is shown, so it appears only once per stored flag.
            localDataSvc.saveBoolean(LocalDataKey.SpacesReminderPopupShowed, true)
            popupSvc.show(
                "SpacesReminderPopupTitle".getLocalized(),
                "SpacesReminderPopupDescription".localized(),
                listOf(
                    PopupButtonModel(
                        "DialogBoxGotIt".getLocalized(),
                        AppColor.accent1,
                        122.dp,
                        true,
                        {}
                    )
                ),
                R.drawable.spaces_popup
            )
        }

        if (sendAnalytics)
        {
            // None maps to null, and the elvis return skips logging.
            analyticsSvc.log(when(tab)
                             {
                                 BottomBarTab.Home -> {CPXAnalyticsEvent.component_bottom_bar.btn_bottombar_home()}

                                 BottomBarTab.Categories -> {CPXAnalyticsEvent.component_bottom_bar.btn_bottombar_categories()}

                                 BottomBarTab.Browse -> {CPXAnalyticsEvent.component_bottom_bar.btn_bottombar_browse()}

                                 BottomBarTab.MyStudio -> {CPXAnalyticsEvent.component_bottom_bar.btn_bottombar_studio()}

                                 BottomBarTab.Spaces -> {CPXAnalyticsEvent.component_bottom_bar.btn_bottombar_spaces()}

                                 else -> {null}
                             } ?: return)
        }
    }
}
