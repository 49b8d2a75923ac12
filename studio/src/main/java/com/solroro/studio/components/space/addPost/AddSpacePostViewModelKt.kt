package com.solroro.studio.components.space.addPost

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Hands AddSpacePostView the state of the AddSpacePostViewModel kept by the current store owner.
 */
@Composable
fun getAddSpacePostState(): AddSpacePostUIState = viewModel<AddSpacePostViewModel>().uiState
