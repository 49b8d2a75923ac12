/*
 * Compose-observable state for one modal popup, read by PopupView; callers fill title,
 * description, buttons and background and then set visible, while hide clears only visibility and
 * leaves the content in place.
 */
package com.solroro.studio.components

import android.text.Spanned
import android.text.SpannedString
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.R
import com.solroro.studio.components.rateApp.PopupButtonModel

class PopupUIState {
    // 팝업 데이터

    var visible by mutableStateOf(false)




    var title by mutableStateOf("")




    var description by mutableStateOf<Spanned>(SpannedString(""))




    val buttons = mutableStateListOf<PopupButtonModel>()





    var background by mutableStateOf(R.drawable.rate_app_background_1)

    fun hide() {
        this.visible = false
    }
}
