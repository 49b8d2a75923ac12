/*
 * Backs the join-event pin screen: a view model fills a PinCodeState with event texts, checks an
 * entered code with the events service and opens the event's feed when the event is found and
 * enabled. Lookup and joining run in viewModelScope coroutines, with loading shown during the
 * check. If the event requires login and the user is signed out, the sign-in flow runs first and
 * its callback joins the event and opens the feed. The composable entry point hands the current
 * software keyboard controller to the view model so it can hide the keyboard before navigating.
 */
package com.solroro.studio.screens.joinEvent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.login.components.pinCode.PinCodeState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.viewModelScope
import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.server.UtmInfoServerModel
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.login.model.LoginNavParams
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.EventsSvc
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getJoinEventUIState(): PinCodeState {
    val viewModel: JoinEventViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return JoinEventViewModel() as T
            }
        }
    )
    val keyboardController = LocalSoftwareKeyboardController.current
    // Reruns when the controller changes; the view model outlives composition, so it keeps the
    // latest one.
    LaunchedEffect(keyboardController) {
        viewModel.keyboardController = keyboardController
    }
    return viewModel.uiState
}

class JoinEventViewModel : ViewModel(), KoinComponent, PinCodeState.Listener {
    /**
     * Uses localized title and help texts and registers this view model as listener.
     */
    var uiState by mutableStateOf( PinCodeState(
            titleIconResource = R.drawable.pin_code_ic_join_event,
            titleText = getLocalized("EnterEventCode"),
            needHelpText=getLocalized("EventNeedHelp"),
            listener = this
    ))

    init {
        // Message for a code whose event is missing or disabled.
        uiState.wrongPinMessage = getLocalized("EventNotFound")
    }
     override fun onConfirmBtnClick() {
        super.onConfirmBtnClick()
    }

    /**
     * Set by getJoinEventUIState; null until then, so the calls below use ?. and skip hiding.
     */
    var keyboardController: SoftwareKeyboardController? = null
    private val navigationSvc: NavigationSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val eventsSvc: EventsSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val intercomSvc: IntercomSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()

    override fun onToolBarHelpPressed()
    {
        analyticsSvc.log(CPXAnalyticsEvent.screen_join_event.join_event_need_help())
        intercomSvc.startIntercom()
    }

    override fun onPinCodeScreenVisible()
    {
        analyticsSvc.log(CPXAnalyticsEvent.screen_join_event.screen_join_event_open())
    }

    override fun onNeedHelpPressed()
    {
        // The title is localized with the user's email from the state; the dialog has one positive
        // button.
        dialogBoxSvc.showRegularDialogBox(title = "EventNeedHelpDialogBoxTitle".localized(uiState.userEmail),
            body = "EventNeedHelpDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(text = getLocalized("DialogBoxGotIt"), color = DialogBoxButtonColor.Positive)
            )
        )
    }
    override fun onPinEntered(pinCode: String) {
        // Raised before the coroutine so loading shows at once; lowered at the end of the
        // coroutine on both branches.
        uiState.showLoading = true
        viewModelScope.launch {
            val eventModel = eventsSvc.validateEvent(pinCode)
            // A null result and a disabled event are handled alike: the error is logged with the
            // entered code and the wrong-pin state is shown.
            if(eventModel == null || !eventModel.enabled){
                // The event was not found or is disabled
                analyticsSvc.log(CPXAnalyticsEvent.screen_join_event.join_event_code_error(pinCode))
                uiState.wrongPinEntered()
            }
            else{
                // Does the user need login to open the feed ?
                if(eventModel.loginRequired && !authenticationSvc.isUserLoggedIn()){
                    // Tags the login with source "event" and the event id. start takes a callback,
                    // and the join and feed navigation run in a new viewModelScope coroutine from
                    // it, so the lines after this branch do not wait for sign-in.
                    val params = LoginNavParams(
                        UtmInfoServerModel(
                            "event",
                            eventModel.id
                        )
                    )
                    // This action will ask the user to login and then redirect him to the below callback action to continue
                    signInFlowSvc.start(params){
                        // Sign in is done now
                        viewModelScope.launch {
                            // JoinEvent
                            eventsSvc.joinEvent(eventModel.id)
                            // Goto eventFeed
                            gotoEventFeed(eventModel.feedId,eventModel.id)
                        }
                    }
                }
                else {
                    // Login is not required to open the feed, join the event only if the user is logged in
                    if(authenticationSvc.isUserLoggedIn())
                        // Joins only when signed in; the feed opens either way.
                        eventsSvc.joinEvent(eventModel.id)
                    // Goto eventFeed
                    gotoEventFeed(eventModel.feedId,eventModel.id)
                }
                // Cleared only on the found-and-enabled path; the error path leaves the entered
                // code in place.
                uiState.clearPin()
            }
            uiState.showLoading = false
        }
    }
    /**
     * Logs success, hides the keyboard, pops to HomeScreen and then pushes the feed by id with the
     * event id, in that order.
     */
    private fun gotoEventFeed(feedId:String,eventId:String){
        analyticsSvc.log(CPXAnalyticsEvent.screen_join_event.join_event_success(eventId))
        keyboardController?.hide()
        navigationSvc.pop(ScreenRoute.HomeScreen, false)
        navigationSvc.navigate(
            ScreenRoute.ExpFeed,
            ExpFeedNavParams(requestType = ExpFeedRequestType.Id, expFeedId = feedId, eventId = eventId)
        )
    }
    /**
     * Hides the keyboard before popping this screen.
     */
    override fun onBackPressed() {
        keyboardController?.hide()
        navigationSvc.pop()
    }
}
