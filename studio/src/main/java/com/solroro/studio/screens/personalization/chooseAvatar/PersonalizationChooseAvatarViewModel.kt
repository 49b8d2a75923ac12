/*
 * Drives the avatar screen. On creation it sets whether a photo avatar is allowed, then loads
 * avatars into uiState in the background. It also acts as the state's listener. A chosen avatar
 * goes to the personalization flow service. A photo pick opens a chooser through
 * imagePickerLauncher, and onImagePicked sends the returned Uri to the crop screen.
 * imagePickerLauncher must be assigned before onPickSystemImage runs, or the lateinit access
 * throws.
 */
package com.solroro.studio.screens.personalization.chooseAvatar

import android.content.Intent
import android.provider.MediaStore

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.PersonalizationAvatarDomainModel
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PersonalizationFlowSvc
import com.solroro.studio.services.auth.AuthenticationSvc

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PersonalizationChooseAvatarViewModel :
    ViewModel(),
    KoinComponent,
    PersonalizationChooseAvatarUIState.Listener {
    val navigationSvc by inject<NavigationSvc>()
    val personalizationFlowSvc by inject<PersonalizationFlowSvc>()
    val authenticationSvc by inject<AuthenticationSvc>()

    /**
     * Compose state, so each reassignment of a copy recomposes readers.
     */
    var uiState by mutableStateOf(PersonalizationChooseAvatarUIState(listener = this))
    lateinit var imagePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>

    //[INIT]Ensure that our uiState has knowledge of whether Photo is allowed or not...
    //Pick up the avatars that we are gonna show on screen
    init {
        // Set before loading starts, so the flag holds even if loading fails.
        uiState = uiState.copy(allowPhotoAvatar = !authenticationSvc.isUserAKid)
        updateAvatars()
    }

    fun onImagePicked(activityResult: ActivityResult) {
        // If either the result Intent or its Uri is null, nothing navigates.
        activityResult.data?.data?.let {
            navigationSvc.navigate(ScreenRoute.PersonalizationCropAvatar.createDestination(it))
        }
    }

    override fun onPickSystemImage() {
        val galleryIntent =
            Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
            }
        val fileIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }
        imagePickerLauncher.launch(createChooser(listOf(galleryIntent, fileIntent)))
    }

    override fun onSelectAvatar(avatar: PersonalizationAvatarDomainModel) {
        // Only the url and raw id are passed on, and uiState is left unchanged.
        personalizationFlowSvc.updateSelectedAvatar(avatar.url, avatar.id.rawValue)
    }

    fun updateAvatars() {
        // Runs in viewModelScope, so it is cancelled with the view model. On failure the stack
        // trace is printed and avatars keep their earlier value, which is empty at first.
        viewModelScope.launch {
            try {
                val avatars = personalizationFlowSvc.getAvatars()
                // copy keeps the allowPhotoAvatar value set in init.
                uiState =
                    uiState.copy(
                        avatars = avatars,
                    )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // The first intent drives the chooser, the rest are offered as extra options
    fun createChooser(intents: List<Intent>): Intent {
        // first() throws on an empty list, so at least one intent is needed.
        val chooserIntent = Intent.createChooser(intents.first(), "Select Image")
        // With a single intent this extra is an empty array.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
        return chooserIntent
    }
}
