/*
 * Standalone composable test screens, each mounting one app screen or component with fixed or
 * locally picked inputs so it can be viewed in isolation. No state is shared between the
 * functions; each keeps its own remembered state. The picker-based screens (ImageCropperTest,
 * PhotoEditorTest, CropperTest) follow one path: a GetContent launcher stores the picked Uri in
 * state, each later stage appears once its own state value becomes non-null, and clearing those
 * values steps back through the stages. The other screens build their inputs inline and only
 * render.
 */
package com.solroro.studio.solroroApp.components

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.solroro.studio.components.ArtworkButton
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.cameraView.CPXGLSurfaceView
import com.solroro.studio.components.imageCropperView.ImageCropperView
import com.solroro.studio.components.imageCropperView.ImageCropperViewController
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsRepliesView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.videoView.Mode
import com.solroro.studio.components.videoView.VideoControlsState
import com.solroro.studio.components.videoView.VideoState
import com.solroro.studio.components.videoView.VideoView
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.screens.crop.CropScreen
import com.solroro.studio.screens.intro.IntroScreen
import com.solroro.studio.screens.login.components.ageGate.AgeGateScreen
import com.solroro.studio.screens.login.components.pinCode.PinCodeState
import com.solroro.studio.screens.photoEditor.PhotoEditorScreen
import com.solroro.studio.screens.smartTraceOnPopup.SmartTraceOnPopupScreen
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.utils.compose.ZoomableBox
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.uri
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Declared as const, so any check against it is resolved at compile time; with false, such checks
 * take their non-playground branch.
 */
const val PLAYGROUND = false


@Suppress("UNUSED")
@Composable
fun Playground() {
    // Remembered so the same PlaygroundUIState instance is kept across recompositions of this
    // screen.
    val state = remember { PlaygroundUIState() }
    SmartTraceOnPopupScreen(CreationNavParams.Id(""))
}

@Suppress("UNUSED")
@Composable
fun CommentsScreenTest() {

    // Fixed post and space ids with no-op callbacks, so close, reload and load-error events have
    // no visible effect here.
    SpaceCommentsRepliesView(
        postId = SpacePostId("066ab8e9-06b0-7000-bf53-9dfee16a41a3"),
        spaceId = SpaceId("6363d6485d0a7608e8599728"),
        threadToScrollTo = null,
        host = SpaceScreenHost.Home,
        isTopLevel = true,
        getModalBounds = { },
        accessLevel = ExperienceDomainModel.SpacePostAccessLevel.Member,
        onCloseRequest = { },
        onLoadError = { },
        onReloadRequest = { },
        mode = SpaceCommentsMode.Comments,
    )
}


@Suppress("UNUSED")
@Composable
fun RepliesScreenTest() {

    // Same arguments as CommentsScreenTest except for the post id and Replies mode.
    SpaceCommentsRepliesView(
        postId = SpacePostId("066aca84-f4f1-7000-bbd6-937500dbfa01"),
        spaceId = SpaceId("6363d6485d0a7608e8599728"),
        threadToScrollTo = null,
        host = SpaceScreenHost.Home,
        isTopLevel = true,
        getModalBounds = { },
        accessLevel = ExperienceDomainModel.SpacePostAccessLevel.Member,
        onCloseRequest = { },
        onLoadError = { },
        onReloadRequest = { },
        mode = SpaceCommentsMode.Replies,
    )
}


@Suppress("UNUSED")
@Composable
fun FinalFrameTest() {
    val context = LocalContext.current
    // Both files live in the same timelapse folder under the app's files directory; only
    // videoFile2 is handed to the player below.
    val videoFile = File("${context.filesDir.absolutePath}/timelapse/1714044385155/Sample timelapse.mp4")
    val videoFile2 = File("${context.filesDir.absolutePath}/timelapse/1714044385155/test.mp4")

    // Remembered so that VideoState and VideoView receive the same controls instance; the mode is
    // pinned to Maximized through a state that never changes.
    val controlsState =
        remember { VideoControlsState(mode = constantStateOf(Mode.Maximized), false, false, { }, { }) }

    val videoState = remember {
        VideoState(
            mode = constantStateOf(Mode.Maximized),
            controlsState = controlsState
        )
    }

    // Starts false so the first composition shows the spinner; the effect below flips it after
    // that composition, and the VideoView is only mounted from then on.
    val workDone = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        workDone.value = true
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {

        if (workDone.value == true) {
            VideoView(
                state = videoState,
                videoControlsState = controlsState,
                videoSource = videoFile2.uri,
                battyModeEnabled = true,
                onFinished = { needsReplay, videoPlaybackState ->
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            SpinnerAnimation(Modifier.align(Alignment.Center))
        }
    }

}

@Suppress("UNUSED")
@Composable
fun AgeGateScreenTest() {

    // Every listener method is empty, so pin entry, help and back presses on the age gate do
    // nothing in this test.
    val callback = object : PinCodeState.Listener {
        override fun onPinCodeScreenVisible() {
        }

        override fun onConfirmBtnClick() {
        }

        override fun onNeedHelpPressed() {
        }

        override fun onBackPressed() {
        }

        override fun onToolBarHelpPressed() {
        }

        override fun onPinEntered(pinCode: String) {
        }


    }
    val it = PinCodeState(
        com.solroro.studio.R.drawable.pin_code_ic_age_gate,
        "title",
        0,
        false,
        true,
        "AgeGateHelp".localized,
        callback
    )

    val state = mutableStateOf(it)
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart){

        AgeGateScreen(
            stateData = state.value,
        )

    }
}



@Suppress("UNUSED")
@Composable
fun TextureRenderTest() {

    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart) {

        Box(modifier = Modifier
            .width(350.dp)
            .height(700.dp)
            .align(Alignment.Center),
            contentAlignment = Alignment.TopStart

        ) {
            // The factory runs when the view is created, so the refs and the renderer below are
            // built once per AndroidView instance, not per recomposition.
            AndroidView(
                factory = { context ->
                    CPXGLSurfaceView(context).apply {
                        // Rotations and the texture are held in Ref boxes so that whatever holds
                        // the same boxes sees their current values; they start at 0 and null.
                        val xRotation = Ref.FloatRef().apply {
                            element = 0f
                        }
                        val yRotation = Ref.FloatRef().apply {
                            element = 0f
                        }
                        val textureHolder = Ref.ObjectRef<Texture?>().apply {
                            element = null
                        }

                        // The renderer receives the shared refs before it is installed on the
                        // surface view.
                        val renderer = TextureRenderer(context, textureHolder, xRotation, yRotation)
                        setRenderer(renderer)

                    }
                }
            )
        }
    }

}


@Suppress("UNUSED")
@Composable
fun OnboardingScreenTest() {

    IntroScreen()

}

@Suppress("UNUSED")
@Composable
fun ZoomableBoxTest() {

    // Scale 1 with zero offsets is the identity transform, so the image first appears unzoomed and
    // unmoved.
    val scale = remember {
        mutableFloatStateOf(1f)
    }
    val offsetX = remember {
        mutableFloatStateOf(0f)
    }
    val offsetY = remember {
        mutableFloatStateOf(0f)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart){

        // The state is read inside the graphicsLayer block, so a change in scale or offset updates
        // the layer without rebuilding the content.
        ZoomableBox(modifier = Modifier.graphicsLayer {
            scaleX = scale.floatValue
            scaleY = scale.floatValue
            translationX = offsetX.floatValue
            translationY = offsetY.floatValue

        }) {
            // Copies the receiver's current zoom values into the local state, which the
            // graphicsLayer above applies to the whole box.
            scale.floatValue = this.scale
            offsetX.floatValue = this.offsetX
            offsetY.floatValue = this.offsetY

            Image(painterResource(com.solroro.studio.R.drawable.ar_powered), modifier = Modifier.fillMaxSize(), contentDescription =null )
        }

    }
}


@Suppress("UNUSED")
@Composable
fun ImageCropperTest(
    ratio: Float
) {
    var pickedImageUri by remember { mutableStateOf<Uri?>(null) }
    // GetContent returns null when the user backs out of the picker, which leaves the cropper
    // hidden.
    val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        // Handle the picked image URI here
        pickedImageUri = uri
    }
    Box(
            modifier = Modifier.fillMaxSize().background(Color.White),
            contentAlignment = Alignment.TopStart
    ){
        // Tapping the red 300dp square opens the system picker filtered to any image type.
        Box(modifier = Modifier
                .size(300.dp)
                .background(Color.Red)
                .clickable {
                // Start image picking when the box is clicked
                launcher.launch("image/*")
            }
        )
    }

    val context = LocalContext.current

    // The crop result is written to a fixed file in the app's files directory; createNewFile
    // leaves an existing file in place.
    val outputFile = File(context.filesDir, "crop_output.jpg")
    outputFile.createNewFile()
    // Remembered so the cropper keeps receiving the same output Uri across recompositions.
    val outputFileUri = remember { Uri.fromFile(outputFile) }

    // The crop button below triggers cropping through this controller's cropImage; the safe call
    // makes a tap do nothing while it is null.
    val cropperController = ImageCropperViewController()

    // A non-null value switches on the result view below; it is set from onCropComplete.
    val croppedUri = remember { mutableStateOf<Uri?>(null) }
    val padding = 20.dp


    //###### for picker flow

    pickedImageUri?.let{pickedImageUri->



        Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF343434)),
                contentAlignment = Alignment.TopStart
        ){
            ImageCropperView(
                    viewModel = pickedImageUri,
                    outputFile = outputFileUri,
                    cropperController = cropperController,
                    onCropComplete = { uri ->
                        croppedUri.value = uri
                    },
                    onCropFailed = { },
                    padding = padding,
                    ratio = ratio,
                    modifier = Modifier.align(Alignment.Center)
            )

            ArtworkButton(
                    modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 30.dp),
                    mButtonTextString = "CropButton".localized,
                    mButtonTextColor = LocalColors.current.cropButtonText,
                    mButtonBackgroundColor = Color.Red,
                    mOnClickBlock = {
                        cropperController.cropImage?.invoke()
                    }

            )

        }

    }

    // The result is shown full width less the padding on each side, with height from the ratio;
    // for example a 360dp-wide screen and ratio 1.5 give 320dp by about 213dp.
    croppedUri.value?.let { uri ->

        Box(modifier = Modifier
                .fillMaxSize()
                .alpha(1f)
                .background(Color.Black),
                contentAlignment = Alignment.TopStart){

            ImageView(
                    viewModel = uri,
                    modifier = Modifier
                            .padding(padding)
                            .fillMaxWidth()
                            .aspectRatio(ratio)
                            .align(Alignment.Center)
            )

        }

    }

    // Enabled only while a result is shown, so back first clears the result and returns to the
    // cropper, because pickedImageUri is still set; otherwise back falls through to the default
    // handling.
    BackHandler(enabled = croppedUri.value != null) {
        croppedUri.value = null
    }

}


@Suppress("UNUSED")
@Composable
fun PhotoEditorTest() {

    // Three stages of the flow: the picked image, the cropped image that opens the editor, and the
    // bitmap taken from the editor's output.
    var pickedImageUri by remember { mutableStateOf<Uri?>(null) }

    var croppedImageResult by remember { mutableStateOf<Uri?>(null) }

    val capturedAndEditedImage = remember { mutableStateOf<Bitmap?>(null) }

    val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        // Handle the picked image URI here
        pickedImageUri = uri
    }

    Box(modifier =Modifier
            .size(300.dp)
            .background(Color.Red)
            .clickable {
                // Start image picking when the box is clicked
                launcher.launch("image/*")
            }
    )

    // The Uri that CropScreen passes to onCancel is stored as croppedImageResult, which opens the
    // editor below.
    pickedImageUri?.let{ sourceUri ->
        CropScreen(
                sourceUri = sourceUri,
                onCancel = {
                    croppedImageResult = it
                },
                title = "hello",
        )

    }

    croppedImageResult?.let { sourceUri ->
        PhotoEditorScreen(
                imageUri = sourceUri,
                onDone = { newName, newEdit, layers, parentArgs ->
                    val trace = layers.find { it.name == "TraceShadesLayerName".localized }
                    capturedAndEditedImage.value = trace?.bitmap
                    croppedImageResult = null
                },
                onCancel = {
                    croppedImageResult = null
                },
                progressBarVisibility = false
        )
    }


    // Shows the extracted layer full screen on black, padded below the status bar.
    capturedAndEditedImage.value?.let { bitmap ->
        Box(
                modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                contentAlignment = Alignment.TopStart
        ) {
            Image(
                    modifier = Modifier.statusBarsPadding(),
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null
            )
        }
    }

    // Clears the most recent stage first: the preview, then the cropped result, then the picked
    // image. Because the handler is always enabled, a back press with all three empty is consumed
    // and changes nothing.
    BackHandler {
        when {
            capturedAndEditedImage.value != null -> {
                capturedAndEditedImage.value = null
            }

            croppedImageResult != null -> {
                croppedImageResult = null
            }

            pickedImageUri != null -> {
                pickedImageUri = null
            }
        }
    }

}

@Suppress("UNUSED")
@Composable
fun ToolbarViewTest() {



    Column(modifier = Modifier
            .fillMaxSize()
            .background(Color.LightGray)
            .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start){

        // The title text comes from the first LoremIpsum value and is cut to the slider's length
        // below.
        val loremIpsum = LoremIpsum()
        val text = loremIpsum.values.first()

        var titleLength by remember {
            mutableIntStateOf(40)
        }

        // The slider reports a float that is rounded to the nearest int, for example 12.6 becomes
        // 13, so the title length moves from 0 to 50 characters.
        Slider(
                value = titleLength.toFloat(),
                onValueChange = { titleLength = it.roundToInt() },
                valueRange = 0f..50f
        )

        var leftItemCount by remember {
            mutableIntStateOf(2)
        }

        // Left controls range from 1 to 3 items, while the right slider below allows 0 to 3.
        Slider(
                value = leftItemCount.toFloat(),
                onValueChange = { leftItemCount = it.roundToInt() },
                valueRange = 1f..3f
        )
        var rightItemCount by remember {
            mutableIntStateOf(0)
        }

        Slider(
                value = rightItemCount.toFloat(),
                onValueChange = { rightItemCount = it.roundToInt() },
                valueRange = 0f..3f
        )

        // Rebuilt on each recomposition from the three slider values; List(n) creates n identical
        // back items, so leftItemCount 2 gives two back buttons on the left.
        val configuration = ToolbarConfig(
                title = ToolbarConfig.Title.Text(text.substring(0, titleLength)),
                leftControls = List(
                        leftItemCount
                ) {
                    ToolbarItemConfig.back()
                },
                rightControls = List(
                        rightItemCount
                ) {
                    ToolbarItemConfig.back()
                }
        )
        ToolbarView(toolBarConfig = configuration,
                modifier = Modifier.background(Color.White))

    }



}


@Suppress("UNUSED")
@Composable
fun CropperTest() {


    // ################# for picker flow
    var pickedImageUri by remember { mutableStateOf<Uri?>(null) }

    val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        // Handle the picked image URI here
        pickedImageUri = uri
    }

    // CropScreen is animated in only after a Uri has been picked, and animated out again if it
    // becomes null.
    AnimatedVisibility(
            visible = pickedImageUri != null
    ) {
        // onCancel only logs the Uri it receives and onDone does nothing, so no result leaves this
        // screen.
        CropScreen(
                sourceUri = pickedImageUri,
                onCancel = {
                    Log.v("TEST_TAG", "Crop result = ${it?.toString()}")},
                onDone = {

                },
                title = "CropSubtitle".localized,
        )

    }


    // Runs once on entry, so the picker opens straight away without a tap.
    LaunchedEffect(Unit) {
        launcher.launch("image/*")
    }

    // ################# (end) for picker flow

}
