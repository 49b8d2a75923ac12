/*
 * Builds the screen where a member invites others by email to share a membership.
 * ShareMembershipScreen gets its state from getShareMembershipUIState using the navigation id. It
 * lays out a scrollable form with a title, subtitle, email field, invite button and invite-child
 * checkbox. Below the form it shows either the invitee list or, once items have loaded, a
 * placeholder image. Two overlays follow the main Box: a parent question view and an age gate
 * screen, each toggled through AnimatedVisibility by flags on the state. User actions go to
 * uiState or its listener, and each invitee row passes its email back to
 * uiState.onMemberDeleteClick.
 */
package com.solroro.studio.screens.shareMembership

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.screens.login.components.ageGate.AgeGateScreen
import com.solroro.studio.screens.shareMembership.components.ParentQuestionView
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.CheckBox
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun ShareMembershipScreen(shareMembershipParamsId: String) {

	val uiState = getShareMembershipUIState(ShareMembershipNavParams.Id(shareMembershipParamsId))

	// remember has no keys here, so the age gate state is read once on first composition. If
	// listener.ageGateScreenState later points elsewhere, AgeGateScreen keeps the captured object
	// until this composable leaves composition.
	val ageGSceenState = remember {uiState.listener.ageGateScreenState}
	// The bound reference is remembered against the listener, so recompositions pass the same
	// function instance while the listener stays the same.
	ScreenLifecycleAnalyticsEvents(
		onScreenVisible = remember(uiState.listener) { uiState.listener::onScreenVisible }
	)

	Box(contentAlignment = Alignment.TopStart) {
		BaseScreen(
			config = uiState.toolbarConfig,
			backgroundColor = AppColor.backgroundMain,
			isLoading = uiState.showSpinner,
		) {
				Column(
					modifier = Modifier
						.verticalScroll(rememberScrollState())
						, verticalArrangement = Arrangement.Top
						, horizontalAlignment = Alignment.Start
				) {
				with(UI) {

					Spacer(5.dp)

					TextView(text = "ShareMembershipTitle".localized
						,modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding)
						,style = AppTextStyle.h8
						,color = AppColor.accent2
					)

					Spacer(16.dp)

					TextView(text = "ShareMembershipSubtitle".localized()
						,modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding)
						, style = AppTextStyle.button6.copy(fontSize = 20.sp)
						, color = AppColor.midtone1
					)
					Spacer(25.dp)
					// The change handler is keyed on uiState, so a new state object yields a fresh
					// bound reference. The email keyboard type only changes the soft keyboard
					// layout; it does not validate the input.
					TextField(text = uiState.emailText
						,onValueChange = remember(uiState) { uiState::emailTextChanged }
						,placeholder = "ShareMembershipEmailPlaceholder".localized
						,modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding)
						,keyboardOptions = KeyboardOptions(
							keyboardType = KeyboardType.Email
						)
					)
					Spacer(20.dp)
					UI.Button.RoundedOrange(text = "ShareMembershipActionButton".localized
						,action = remember(uiState) { uiState::onInviteButtonClick }
						,modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding)
					)
					Spacer(15.dp)
					CheckBox(text = "ShareMembershipInviteChild".localized
						,selected = uiState.inviteChildCheckboxSelected
						,onChange = remember(uiState.listener) { uiState.listener::onInviteChildCheckboxClick }
						,modifier = Modifier.padding(start = 32.dp)
					)
					// Reading showInviteesList.value here ties this block's recomposition to that
					// state. When the list is hidden and itemsLoaded is false, neither the list
					// nor the placeholder is shown.
					if (uiState.showInviteesList.value) {
						Spacer(16.dp)
						// List of invitees
						InviteesListLayout(uiState = uiState)
					} else {
						if (uiState.itemsLoaded) {
							Spacer(34.dp)
							// The align modifier centres the image even though the Column aligns
							// its children to the start.
							Image(painter = painterResource(id = R.drawable.share_membership_placeholder)
								, contentDescription = null
								, modifier = Modifier.align(Alignment.CenterHorizontally)
							)
						}
					}
				}
				}
		}
	}

	AnimatedVisibility(
		visible = uiState.showParentQuestionView
		,enter = NavigationTransition.slideInVerticallyEasingAnimation
		, exit = NavigationTransition.slideOutVerticalAnimation
	) {
		// All three callbacks come from the listener and are remembered against it, so the overlay
		// gets stable lambdas across recompositions.
		ParentQuestionView(
			onBackPressed = remember(uiState.listener) { uiState.listener::onParentQuestionBack },
			onNoBtn = remember(uiState.listener) { uiState.listener::onParentQuestionNo },
			onYesBtn = remember(uiState.listener) { uiState.listener::onParentQuestionYes }
		)
	}

	AnimatedVisibility(visible = uiState.showAgeGateScreen
					,enter = NavigationTransition.slideInRightAnimation
					, exit =  NavigationTransition.slideOutRightAnimation
	) {
		// Uses the state captured on first composition, not a fresh read of
		// uiState.listener.ageGateScreenState.
		AgeGateScreen(uiState = ageGSceenState)
	}

	// block hardware back button clicks for screen
	if (uiState.hideBackButton) {
		// The empty lambda swallows hardware back presses while the back button is hidden. The
		// handler is disabled while the dialog box is visible, so back presses are not intercepted
		// here then.
		BackHandler(enabled = !uiState.dialogBoxSvc.uiState.visible.value) {}
	}
}

@Composable
fun InviteesListLayout(uiState: ShareMembershipState){

	Column(verticalArrangement = Arrangement.Top
		, horizontalAlignment = Alignment.Start
		, modifier = Modifier
			.padding(horizontal = 16.dp)
			.clip(shape = RoundedCornerShape(16.dp))
			.background(color = AppColor.midtone2.copy(alpha = 0.07f))
	) {
	with(UI) {
		Spacer(28.dp)
		TextView(
			text = "ShareMembershipListTitle".localized,
			color = AppColor.accent1,
			style = AppTextStyle.button6,
			modifier = Modifier.padding(horizontal = 27.dp)
		)
		Spacer(16.dp) // Space between text and items
		// remember runs once per iteration and is keyed on uiState, so every row gets the same
		// bound delete handler. Each row passes its own email when invoking it.
		uiState.inviteesItems.forEach { inviteeItem ->

			InviteeItem(
				text = inviteeItem.email,
				isAccepted = inviteeItem.accepted,
				onDeleteClick = remember(uiState) { uiState::onMemberDeleteClick }
			)
		}

		Spacer(18.dp) // Space below the items
	}
	}

}

// Composable for a single invitee item
@Composable
fun InviteeItem(text: String, isAccepted: Boolean, onDeleteClick: (email: String) -> Unit) {
	// Lays out one invitee row: a 44dp delete tap target, the email filling the remaining width,
	// and a status label after it.
	Row(
		modifier = Modifier,
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.Top
	) {
	with(UI) {
		Spacer(12.dp) // Leading space before the delete icon
		Box(
			modifier = Modifier
				.size(44.dp)
				.noRippleClickable { onDeleteClick(text) },
			contentAlignment = Alignment.TopStart
		) {
			Image(
				painter = painterResource(
					id = R.drawable.share_membership_delete_btn
				), contentDescription = null,
				Modifier.align(Alignment.Center)
			)
		}

		// The weight lets long emails shrink while the status label keeps its width; maxLines 1
		// with Ellipsis cuts them off, e.g. "averyveryverylong…".
		TextView(
			text = text,
			modifier = Modifier
				.padding(start = 1.dp)
				.weight(1f) // Take up available space
				.align(Alignment.CenterVertically),
			color = AppColor.midtone1,
			maxLines = 1,
			style = AppTextStyle.button6,
			overflow = TextOverflow.Ellipsis
		)

		Spacer(11.dp) // Space between email and status text
		// isAccepted picks both key and colour: true gives "ShareMembershipInviteeJoined" in
		// accent1, false gives "ShareMembershipInviteeInvited" in midtone1.
		TextView(
			text = (if(isAccepted) "ShareMembershipInviteeJoined" else
				"ShareMembershipInviteeInvited").localized,
			modifier = Modifier.align(Alignment.CenterVertically),
			color = if(isAccepted) AppColor.accent1 else AppColor.midtone1,
			style = AppTextStyle.button6,
		)

		Spacer(26.dp) // Trailing space after status text
	}
	}
}
