package com.solroro.studio.components

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.google.accompanist.systemuicontroller.rememberSystemUiController

/**
 * BaseScreen
 *
 * Toolbar, Bottom Bar, Loading 등을 통합 관리하는 기본 화면 컨테이너
 * ToolbarView를 통한 통합 툴바 관리
 */
@Composable
fun BaseScreen(
    // Toolbar 설정
    config: ToolbarConfig?,
    
    // 배경 설정
    backgroundColor: Color = AppColor.background4,
    statusBarColor: Color? = null,  // 별도 status bar 색상 (null이면 backgroundColor 사용)
    navigationBarColor: Color? = null,  // 별도 navigation bar 색상 (null이면 backgroundColor 사용)
    
    // UI 상태
    isLoading: Boolean = false,
    hasToolbar: Boolean = false,
    applyWindowInsets: Boolean = true,
    
    // Bottom Bar 설정
    showBottomBar: Boolean = false,
    bottomBarSelectedTab: BottomBarSvc.BottomBarTab? = null,
    showBottomBarGradientBackground: Boolean = true,
    
    // 배경 이미지 파라미터
    backgroundImageRes: Int? = null,                    // 배경 이미지 리소스
    backgroundBitmap: Bitmap? = null,                   // 비트맵 배경
    imageAlpha: State<Float> = mutableFloatStateOf(0f), // 배경 이미지 알파
    overlayAlpha: State<Float> = mutableFloatStateOf(0f), // 오버레이 알파
    showBackgroundImage: Boolean = false,               // 배경 이미지 표시 여부
    overlayTopOffset: Dp = 0.dp,                       // 오버레이 상단 오프셋
    showAnimatedContent: Boolean = false,               // 애니메이션 콘텐츠 표시 여부
    overlayColor: Color = AppColor.background4,         // 오버레이 색상
    reserved: Boolean = false,                          // 사용되지 않음
    
    // 컨텐츠
    content: @Composable BoxScope.() -> Unit
) {
    // LoadingState로 변환하여 LoadingState 버전 BaseScreen 호출
    val loadingState = if (isLoading) LoadingState.Visible else LoadingState.Hidden
    // This overload maps the Boolean isLoading onto LoadingState and passes everything else
    // through unchanged. The reserved parameter is not forwarded.
    BaseScreen(
        config = config,
        backgroundColor = backgroundColor,
        statusBarColor = statusBarColor,
        navigationBarColor = navigationBarColor,
        loadingState = loadingState,
        hasToolbar = hasToolbar,
        applyWindowInsets = applyWindowInsets,
        showBottomBar = showBottomBar,
        bottomBarSelectedTab = bottomBarSelectedTab,
        showBottomBarGradientBackground = showBottomBarGradientBackground,
        backgroundImageRes = backgroundImageRes,
        backgroundBitmap = backgroundBitmap,
        imageAlpha = imageAlpha,
        overlayAlpha = overlayAlpha,
        showBackgroundImage = showBackgroundImage,
        overlayTopOffset = overlayTopOffset,
        showAnimatedContent = showAnimatedContent,
        overlayColor = overlayColor,
        content = content
    )
}

/**
 * LoadingState를 사용하는 BaseScreen
 */
@Composable
fun BaseScreen(
    // Toolbar 설정
    config: ToolbarConfig?,
    
    // 배경 설정
    backgroundColor: Color = AppColor.background4,
    statusBarColor: Color? = null,  // 별도 status bar 색상 (null이면 backgroundColor 사용)
    navigationBarColor: Color? = null,  // 별도 navigation bar 색상 (null이면 backgroundColor 사용)
    
    // UI 상태
    loadingState: LoadingState,
    hasToolbar: Boolean = false,
    applyWindowInsets: Boolean = true,
    
    // Bottom Bar 설정
    showBottomBar: Boolean = false,
    bottomBarSelectedTab: BottomBarSvc.BottomBarTab? = null,
    showBottomBarGradientBackground: Boolean = true,
    
    // 배경 이미지 파라미터
    backgroundImageRes: Int? = null,                    // 배경 이미지 리소스
    backgroundBitmap: Bitmap? = null,                   // 비트맵 배경
    imageAlpha: State<Float> = mutableFloatStateOf(0f), // 배경 이미지 알파
    overlayAlpha: State<Float> = mutableFloatStateOf(0f), // 오버레이 알파
    showBackgroundImage: Boolean = false,               // 배경 이미지 표시 여부
    overlayTopOffset: Dp = 0.dp,                       // 오버레이 상단 오프셋
    showAnimatedContent: Boolean = false,               // 애니메이션 콘텐츠 표시 여부
    overlayColor: Color = AppColor.background4,         // 오버레이 색상
    
    // 컨텐츠
    content: @Composable BoxScope.() -> Unit
) {
    // The controller is remembered, so the effect below reuses the same instance each time its
    // keys change.
    val systemUiController = rememberSystemUiController()
    // The state object is remembered once per composition of this screen, so its identity stays
    // the same across recompositions.
    val bottomBarState = remember { BaseScreenState() }
    
    // Bottom Bar 상태 업데이트
    LaunchedEffect(showBottomBar, bottomBarSelectedTab) {
        // The enabled flag is written before the selected tab, and both are written again whenever
        // either key changes.
        bottomBarState.setBottomBarEnabled(showBottomBar)
        bottomBarState.setBottomBarSelectedTab(bottomBarSelectedTab)
    }
    
    LaunchedEffect(showBottomBarGradientBackground, showBottomBar) {
        // The gradient is enabled only when the bottom bar is shown too. This effect is keyed on
        // both showBottomBarGradientBackground and showBottomBar, so a change to either one
        // recomputes the gradient value set here.
        bottomBarState.setBottomBarGradientBackgroundEnabled(
            showBottomBarGradientBackground && showBottomBar
        )
    }
    
    // Status bar 및 Navigation bar 설정
    LaunchedEffect(statusBarColor, navigationBarColor, backgroundColor) {
        // When statusBarColor is null, backgroundColor decides the icon tint. In that case no
        // separate status bar strip is drawn either.
        val actualStatusBarColor = statusBarColor ?: backgroundColor
        val isStatusBarColorLight = actualStatusBarColor.luminance() > 0.5
        // The system bars themselves are always set transparent and the colour is painted by the
        // Boxes below. The colour passed in only decides the icon tint: dark icons when luminance
        // is above 0.5, so white (1.0) gets dark icons and black (0.0) gets light ones.
        systemUiController.setStatusBarColor(
            color = Color.Transparent,
            darkIcons = isStatusBarColorLight
        )
        
        val actualNavigationBarColor = navigationBarColor ?: backgroundColor
        val isNavigationBarColorLight = actualNavigationBarColor.luminance() > 0.5
        // Turning off contrast enforcement stops the system from adding its own scrim behind the
        // navigation bar, which would otherwise cover the painted navigation bar Box.
        systemUiController.setNavigationBarColor(
            color = Color.Transparent,
            darkIcons = isNavigationBarColorLight,
            navigationBarContrastEnforced = false
        )
    }
    
    // Window Insets 통합 적용 (status bar, IME, navigation bar)
    val windowInsetsModifier = Modifier
        .statusBarsPadding()
        .imePadding()
        .navigationBarsPadding()
    
    // 메인 컨테이너
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .composed {
                // A click handler with no action and no indication takes every tap aimed at the
                // container, so touches do not fall through to whatever lies below it. The
                // interaction source is remembered inside composed so each use site keeps its own.
                val interactionSource = remember { MutableInteractionSource() }
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null // 하위 화면으로의 터치 차단
                ) { }
            }
    ) {
        // 배경 이미지
        if (backgroundImageRes != null && showBackgroundImage) {
            // The resource image fills the screen width at full imageAlpha and keeps its aspect
            // ratio through FillWidth.
            Image(
                painter = painterResource(backgroundImageRes),
                contentDescription = null,
                modifier = Modifier
                    .alpha(imageAlpha.value)
                    .fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
        
        // 비트맵 배경
        if (backgroundBitmap != null && showBackgroundImage) {
            // The bitmap layer is drawn at 40% of imageAlpha, so with imageAlpha at 1.0 it shows
            // at 0.4 opacity. When both a resource and a bitmap are given, both are drawn and the
            // bitmap sits on top.
            Image(
                bitmap = backgroundBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .alpha(imageAlpha.value * 0.4f)
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Pinning the origin to the top-left corner makes the 4x horizontal
                        // stretch grow only to the right, so the bitmap's left edge stays aligned
                        // with the screen's left edge instead of spreading out from the centre.
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = 4f
                    },
                contentScale = ContentScale.FillWidth
            )
        }
        // Status Bar Background
        if (statusBarColor != null) {
            // This is drawn only when statusBarColor is given. Its height is the status bar's top
            // inset, so it fills exactly the area behind the transparent status bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
                    .background(statusBarColor)
            )
        }
        
        // Navigation Bar Background
        if (navigationBarColor != null) {
            // This is aligned to the bottom and sized to the navigation bar inset, mirroring the
            // status bar strip above.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
                    .background(navigationBarColor)
                    .align(Alignment.BottomCenter)
            )
        }
        
        // 컨텐츠 영역 (윈도우 인셋 적용) - 툴바와 겹치지 않도록 조정
        Box(
            modifier = (if (applyWindowInsets) windowInsetsModifier else Modifier)
                .fillMaxSize()
                .padding(
                    top = if (hasToolbar) toolbarHeight else 0.dp
                )
        ) {
            // Content is composed before the spinner, the overlay and the toolbar, so all three
            // draw on top of it.
            content()
        }
        
        // Loading Overlay
        com.solroro.studio.solroroApp.components.SpinnerView(
            state = loadingState
        )
        
        // 상단 오버레이 - 이미지 배경이 있을 때만 적용
        if (showBackgroundImage) {
            // The overlay covers the status bar height plus the toolbar height plus
            // overlayTopOffset, measured from the top. It is shown only while showBackgroundImage
            // is true, and its visibility follows overlayAlpha.
            Box(
                modifier = Modifier
                    .alpha(overlayAlpha.value)
                    .background(overlayColor)
                    .fillMaxWidth()
                    .height(
                        UI.statusBarHeight + toolbarHeight + overlayTopOffset
                    )
            )
        }
        
        // 애니메이션 콘텐츠 표시
        AnimatedVisibility(
            visible = showAnimatedContent,
            enter = fadeIn(
                animationSpec = tween(durationMillis = baseScreenFadeAnimationDuration)
            ),
            exit = fadeOut(
                animationSpec = tween(durationMillis = baseScreenFadeAnimationDuration)
            )
        ) {
        }
        
            // ToolbarView 통합
            if (config != null) {
                // The toolbar is composed last, so it sits above every other layer. It always gets
                // the inset padding, even when applyWindowInsets is false, which keeps it clear of
                // the status bar.
                com.solroro.studio.components.toolbar.ToolbarView(
                    config = config,
                    modifier = windowInsetsModifier
                            )
            }
        }
    }

/**
 * Fade In/Out 애니메이션 시간 (ms)
 */
const val baseScreenFadeAnimationDuration = 300
