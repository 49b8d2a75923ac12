/*
 * Drives one shared modal dialog by writing into the DialogBoxState held in uiState. Every show
 * method ends in showDialogBox, which stores a composable content lambda and display options and
 * then sets visible; the preset methods only build localized text and button lists for that
 * content. The composables here lay out the regular, subscribe and tools variants. DialogBoxButton
 * runs a button's action on a completed tap and, when autoHide is set, calls uiState.hide. Links
 * inside tool lists open through an ACTION_VIEW intent started from the injected Context.
 */
package com.solroro.studio.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.DialogBoxState
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.BasicRoundedButton
import com.solroro.studio.ui.TextButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Renders one dialog button whose pressed highlight fades in on press and out on release over 300
 * ms. The action runs only when tryAwaitRelease returns true, meaning the pointer was lifted
 * rather than the gesture cancelled, so dragging off the button fires nothing.
 */
@Composable
fun DialogBoxButton(buttonModel: DialogBoxButtonModel, onCancel: () -> Unit) {

    // Each button keeps its own pressed flag, so only the touched button highlights.
    val clickOverlayVisible = remember { mutableStateOf(false) }
    val clickOverlayAlpha = animateFloatAsState(
        targetValue = if (clickOverlayVisible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 300)
    )

    Box(
        modifier = Modifier
            .width(IntrinsicSize.Min)
            .height(IntrinsicSize.Min)
            .pointerInput(buttonModel) {
                detectTapGestures(onPress = {
                    clickOverlayVisible.value = true
                    val pressed = tryAwaitRelease()
                    clickOverlayVisible.value = false
                    if (pressed) {
                        // action may be null, in which case the tap only closes the dialog when
                        // autoHide is set.
                        buttonModel.action?.invoke()
                        if (buttonModel.autoHide) {
                            onCancel()
                        }
                    }
                })
            }
    ) {

        // The highlight is drawn before the text so it sits underneath it. The outer Box is sized
        // by the text and its 12 dp padding, and the highlight fills exactly that area.
        Box(
            modifier = Modifier
                .alpha(clickOverlayAlpha.value)
                .clip(RoundedCornerShape(23.dp))
                .fillMaxSize()
                .background(color = AppTheme.colors.dialogBoxButtonBackground)
        )

        UI.TextView(
            text = SpannableString(buttonModel.text),
            style = AppTextStyle.button1,
            color = when (buttonModel.color) {
                DialogBoxButtonColor.Yellow -> AppColor.accent2
                DialogBoxButtonColor.Negative -> AppColor.accent4
                DialogBoxButtonColor.Positive -> AppColor.accent1
                DialogBoxButtonColor.Neutral -> AppColor.midtone1
            },
            maxLines = 1,
            modifier = Modifier.padding(12.dp)
        )

    }

}

/**
 * Since all show methods overwrite the same uiState, a second show call replaces the dialog on
 * screen instead of stacking another one.
 */
class DialogBoxSvc(
    val context: Context,
): KoinComponent {
    private val signInFlowSvc: SignInFlowSvc by inject()

    val uiState = DialogBoxState()

    /**
     * Passes force = true, while the buttons call hide through a function reference with its
     * default arguments.
     */
    fun forceHideDialogBox() {
        uiState.hide(force = true)
    }

    /**
     * The cancel button carries no action. The sign-in button starts SignInFlowSvc with an empty
     * completion lambda, so nothing here reacts when sign-in finishes.
     */
    fun showUnAuthenticatedBookmarkDialogBox() {
        showRegularDialogBox(
            title = "BookmarksLoginDialogBoxTitle".localized(),
            body = "BookmarksLoginDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    "DialogBoxCancel".localized,
                    DialogBoxButtonColor.Neutral
                ),
                DialogBoxButtonModel(
                    "BookmarksLoginDialogBoxPositiveAction".localized,
                    DialogBoxButtonColor.Positive,
                    action = {
                        signInFlowSvc.start() {  }
                    }
                )
            )
        )
    }

    /**
     * A single button without an action, so tapping it only dismisses the dialog.
     */
    fun showUnknownError() {
        showRegularDialogBox(
            title = "DialogBoxGenericErrorTitle".localized(),
            body = "DialogBoxGenericErrorDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    "DialogBoxGotIt".localized,
                    DialogBoxButtonColor.Positive,
                )
            )
        )
    }

    fun showRetryableError(
        blockCancelAction: Boolean = false,
        action: () -> Unit
    ) {
        // Every call records a non-fatal exception in Crashlytics before the dialog is shown, so
        // each display is counted.
        FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. RetryableError"))

        showRegularDialogBox(
            title = "DialogBoxGenericErrorTitle".localized(),
            body = "RetryableErrorDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    "DialogBoxRetry".localized,
                    DialogBoxButtonColor.Positive,
                    action = action
                )
            ),
            blockCancelAction = blockCancelAction
        )
    }

    /**
     * @param buyAction A listener for the "Buy" button.
     * If null, the "Buy" button will not be displayed.
     */
    fun showToolsDialogBox(
        recommended: List<String>,
        alternative: List<String>,
        buyAction: (() -> Unit)?
    ) {
        // Got It is added first and Buy is inserted at index 0, so Buy appears to its left in the
        // button row. For example, with two recommended tools and a buyAction the row is Buy, Got
        // It. With both lists empty, only Got It is shown, even when buyAction is non-null.
        val buttons = buildList {
            add(DialogBoxButtonModel("DialogBoxGotIt".localized, DialogBoxButtonColor.Positive))

            if ((recommended.isNotEmpty() || alternative.isNotEmpty()) && buyAction != null) {
                add(0, DialogBoxButtonModel("ExpToolsBtnBuy".localized, DialogBoxButtonColor.Yellow, action = {
                    buyAction()
                }))
            }
        }

        // Uses the defaults of showDialogBox, so this dialog dims the screen, has no top padding
        // and uses background1.
        showDialogBox(
            content = {
                ToolsBoxContent(
                    recommended = recommended,
                    alternative = alternative,
                    buttons = buttons
                )
            }
        )
    }

    fun showDialogBox(
        content: @Composable () -> Unit,
        topPadding: Dp = 0.dp,
        blockCancelAction: Boolean = false,
        showDimming: Boolean = true,
        onHide: (() -> Unit)? = null,
        backgroundColor: Color = AppColor.background1
    ) {
        // Cancel a pending closing animation
        uiState.closingAnimationHandler.removeCallbacksAndMessages(null)

        uiState.showDimming.value = showDimming
        uiState.topPadding.value = topPadding
        // Writing null first makes the stored value change even when the same lambda instance is
        // passed again.
        uiState.content.value = null
        uiState.content.value = content
        uiState.blockCancelAction.value = blockCancelAction
        // backgroundColor and onHide are assigned directly rather than through .value, unlike the
        // other fields.
        uiState.backgroundColor = backgroundColor
        uiState.onHide = onHide

        // visible is set last, so content and options are already in place when the dialog is
        // marked visible.
        uiState.visible.value = true
    }

    /**
     * Wraps title, body and buttons in RegularDialogBoxContent. It keeps the default top padding,
     * dimming and background of showDialogBox.
     */
    fun showRegularDialogBox(
        title: Spanned,
        body: Spanned,
        buttons: List<DialogBoxButtonModel>,
        titleIcon: @Composable (() -> Unit)? = null,
        blockCancelAction: Boolean = false,
        onHide: (() -> Unit)? = null,
        titleColor: Color = AppColor.foreground1
    ) {
        showDialogBox(
            content = {
                RegularDialogBoxContent(
                    title = title,
                    body = body,
                    buttons = buttons,
                    titleIcon = titleIcon,
                    titleColor = titleColor
                )
            },
            blockCancelAction = blockCancelAction,
            onHide = onHide
        )
    }

    /**
     * Each button force-hides the dialog before running the caller's callback. Hiding first means
     * a callback that opens another dialog through this service does not have that new dialog
     * closed right afterwards.
     */
    fun showSubscribeScreenDialogBox(
        title: Spanned,
        description: Spanned,
        additionalDescription: Spanned? = null,
        positiveButton: Spanned,
        negativeButton: Spanned,
        onPositiveButton: () -> Unit,
        onNegativeButton: () -> Unit,
    ) {
        showDialogBox(
            content = {
                SubscribeDialogBoxContent(
                    title,
                    description,
                    additionalDescription,
                    positiveButton,
                    negativeButton,
                    onPositiveButton = {
                        forceHideDialogBox()
                        onPositiveButton()
                    },
                    onNegativeButton = {
                        forceHideDialogBox()
                        onNegativeButton()
                    }
                )
            },
        )
    }

    /**
     * The buttons receive positiveButton and negativeButton through toString(), so any spans in
     * those Spanned labels are dropped.
     */
    @Composable
    fun SubscribeDialogBoxContent(
        title: Spanned,
        description: Spanned,
        additionalDescription: Spanned? = null,
        positiveButton: Spanned,
        negativeButton: Spanned,
        onPositiveButton: () -> Unit,
        onNegativeButton: () -> Unit
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            UI.Spacer(40.dp)
            UI.TextView(title, style = AppTextStyle.h6, color = AppColor.accent1, align = TextAlign.Center)
            UI.Spacer(22.dp)
            UI.TextView(description, modifier = Modifier.padding(horizontal = 40.dp), style = AppTextStyle.body18, color = AppColor.midtone1, align = TextAlign.Center)
            // The optional paragraph adds its own 16 dp gap only when present, so a null value
            // leaves no empty space.
            additionalDescription?.let {
                UI.Spacer(16.dp)
                UI.TextView(it, modifier = Modifier.padding(horizontal = 40.dp), style = AppTextStyle.body18, color = AppColor.midtone1, align = TextAlign.Center)
            }
            UI.Spacer(50.dp)
            UI.Button.BasicRoundedButton(
                text = positiveButton.toString(),
                background = AppColor.accent2,
                foreground = AppColor.contrastForeground1,
                action = onPositiveButton,
                modifier = Modifier
                    .padding(horizontal = 56.dp)
                    .fillMaxWidth()
            )
            UI.Spacer(5.dp)
            UI.Button.TextButton(
                text = negativeButton.toString(),
                onClick = onNegativeButton,
                modifier = Modifier.padding(horizontal = 12.dp)
            )

            // The bottom spacer adds the navigation bar height, so the text button stays clear of
            // the system bar.
            UI.Spacer(UI.navBarHeight + 6.dp)
        }
    }

    /**
     * Layers three children in a Box: a scrollable list that uses uiState.contentScrollState, an
     * optional bottom gradient, and the button row. The row is drawn last, so it stays on top of
     * both and of any content scrolled under it.
     */
    @Composable
    fun ToolsBoxContent(
        recommended: List<String>,
        alternative: List<String>,
        buttons: List<DialogBoxButtonModel>
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Column {
                UI.Spacer(40.dp)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(uiState.contentScrollState)
                ) {
                    if (recommended.isNotEmpty())
                        ToolsTextBlock("ExpToolsRecommended".localized(), recommended)
                    if (alternative.isNotEmpty())
                        ToolsTextBlock("ExpToolsAlternative".localized(), alternative)

                    // When both lists are empty, a single localized message replaces the blocks.
                    if (recommended.isEmpty() && alternative.isEmpty()) {
                        UI.Spacer(10.dp)
                        UI.TextView(
                            "ExpToolsEmpty".localized(),
                            Modifier.padding(horizontal = 30.dp),
                            AppTextStyle.body18,
                            AppColor.midtone1
                        )
                    }

                    // The 72 dp tail lets the last item scroll up past the button row instead of
                    // ending beneath it.
                    UI.Spacer(72.dp)
                }
            }
            // The gradient appears only while uiState.scrollAvailable is true, fading scrolled
            // content out behind the buttons.
            if (uiState.scrollAvailable.value) {
                val gradient =
                    Brush.verticalGradient(
                        0.0f to AppTheme.colors.dialogBoxBottomGradientStart,
                        0.7f to AppColor.background1,
                        1.0f to AppColor.background1
                    )

                Column(modifier = Modifier.align(Alignment.BottomCenter)) {
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .height(92.dp + 39.dp)
                        .background(gradient))
                    // This Box takes the navigation bar's bottom inset as its height, so the
                    // opaque background continues behind the system bar below the gradient.
                    val barHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .height(barHeight)
                        .background(AppColor.background1))
                }
            }
            Row(
                Modifier
                    .padding(end = 30.dp, bottom = 10.dp)
                    .navigationBarsPadding()
                    .align(Alignment.BottomEnd)
            ) {
                for (button in buttons)
                    DialogBoxButton(button, uiState::hide)
            }
        }
    }

    /**
     * Each item is parsed as HTML in compact mode, so tool entries may contain markup and links.
     * Link taps go to onUrlClick, and the text is selectable.
     */
    @Composable
    fun ToolsTextBlock(title: Spanned, items: List<String>) {
        UI.TextView(
            title,
            Modifier.padding(start = 30.dp, end = 30.dp, bottom = 4.dp),
            AppTextStyle.h7,
            AppColor.accent2
        )
        for (item in items) {
            Row(Modifier.padding(start = 30.dp, top = 8.dp, end = 30.dp)) {
                // The 6 dp dot is pushed 9 dp down to sit level with the first line of the item
                // text.
                Box(
                    Modifier
                        .padding(top = 9.dp)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(AppColor.midtone1))
                UI.Spacer(10.dp)
                val text: Spanned =
                    HtmlCompat.fromHtml(item, HtmlCompat.FROM_HTML_MODE_COMPACT)
                UI.TextView(
                    text,
                    style = AppTextStyle.body18,
                    color = AppColor.midtone1,
                    selectable = true,
                    onLinkClick = ::onUrlClick,
                    linkColor = AppColor.foreground1,
                    underlined = true
                )
            }
        }

        // Adds 20 dp after each block, which separates the recommended and alternative lists.
        Spacer(modifier = Modifier.height(20.dp))
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the injected Context need not be an Activity, and
     * starting an activity from a non-Activity context requires it. The URI is handed to whichever
     * app handles ACTION_VIEW for it.
     */
    fun onUrlClick(url: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, url)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The optional titleIcon is placed before the title in the same row. The buttons are
     * right-aligned and padded above the navigation bar, and each one closes the dialog through
     * uiState::hide when its model has autoHide set.
     */
    @Composable
    fun RegularDialogBoxContent(
        title: Spanned, body: Spanned,
        buttons: List<DialogBoxButtonModel>,
        titleIcon: @Composable (() -> Unit)? = null,
        titleColor: Color = AppColor.foreground1
    ) {
        Column(Modifier.fillMaxWidth()) {
            UI.Spacer(40.dp)
            Row(Modifier.padding(horizontal = 30.dp)) {
                titleIcon?.invoke()
                UI.TextView(title, style = AppTextStyle.subtitle5, color = titleColor)
            }
            UI.Spacer(20.dp)
            UI.TextView(body, Modifier.padding(horizontal = 30.dp), style = AppTextStyle.body18, color = AppColor.midtone1)
            UI.Spacer(26.dp)
            Row (
                Modifier
                    .padding(end = 30.dp)
                    .navigationBarsPadding()
                    .align(Alignment.End)
            ) {
                for (button in buttons)
                    DialogBoxButton(button, uiState::hide)
            }
            UI.Spacer(10.dp)
        }
    }
}
