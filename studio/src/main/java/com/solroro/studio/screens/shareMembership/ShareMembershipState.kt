/*
 * Holds the Compose snapshot state for the share-membership screen (email input, spinner, invitee
 * list and flags for the parent question and age gate) and forwards every user action to the
 * Listener. The toolbar is fixed when the object is built. Because this is a data class, equals
 * and copy cover only the three constructor values, so a copy starts with fresh, empty body state.
 */
package com.solroro.studio.screens.shareMembership

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.models.domain.InviteeModel
import com.solroro.studio.screens.login.components.pinCode.PinCodeState
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.utils.getLocalized

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

data class ShareMembershipState(
    val listener: Listener,
    val subscribeFlowToolbar: Boolean,
    val hideBackButton: Boolean
): KoinComponent {

    /**
     * Koin resolves this lazily on first access, not at construction.
     */
    val dialogBoxSvc: DialogBoxSvc by inject()

    /**
     * This must stay declared above toolbarConfig, because property initializers run top to bottom
     * and toolbarConfig reads it.
     */
    private val skipButtonConfig = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.Text(
            text = "ToolbarSkipButton".getLocalized(),
            style = AppTextStyle.subtitle3,
            modifier = Modifier.width(64.dp),
        ),
        action = listener::onSkipButtonClick,
    )

    var showSpinner by mutableStateOf(false)

    var emailText by mutableStateOf("")

    /**
     * This is a snapshot-observable list, so adding or removing invitees recomposes its readers
     * and updates showInviteesList.
     */
    val inviteesItems: SnapshotStateList<InviteeModel> = mutableStateListOf<InviteeModel>()

    /**
     * Readers recompose only when the emptiness flips. Adding a second invitee to a list of one
     * leaves the value true and triggers nothing.
     */
    val showInviteesList: State<Boolean> = derivedStateOf {
        inviteesItems.isNotEmpty()
    }

    var inviteChildCheckboxSelected by mutableStateOf(false)

    var showParentQuestionView by mutableStateOf(false)

    var showAgeGateScreen by mutableStateOf(false)

    var itemsLoaded by mutableStateOf(false)

    // The subscribe flow shows a skip button instead of the help button.
    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItems = emptyList(),
        endItems = if (subscribeFlowToolbar) listOf(skipButtonConfig) else listOf(ToolbarItemConfig.help),
        forceHideBackButton = hideBackButton
    )

    fun emailTextChanged(text: String) {
        emailText = text
    }

    fun onInviteButtonClick() {
        listener.onInviteButtonClick()
    }

    /**
     * Removal goes through the listener. Nothing in this class takes entries out of inviteesItems
     * itself.
     */
    fun onMemberDeleteClick(email: String) {
        listener.onDeleteButtonClick(email)
    }

    interface Listener {
        val ageGateScreenState: PinCodeState
        fun onScreenVisible()
        fun onSkipButtonClick()
        fun onInviteButtonClick()
        fun onDeleteButtonClick(email: String)
        fun onInviteChildCheckboxClick(selected: Boolean)
        fun onParentQuestionYes()
        fun onParentQuestionNo()
        fun onParentQuestionBack()
    }
}
