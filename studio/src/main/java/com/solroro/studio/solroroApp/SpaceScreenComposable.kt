package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavBackStackEntry
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.screens.spaceScreen.SpaceScreen

class SpaceScreenComposable(
    private val route: ScreenRoute.IdentifiableRoute<*>,
    private val screen: SolroroAppScreen
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The route's idConstructor must return SpaceNavParams.Id, or the cast throws
        // ClassCastException. A missing "id" argument falls back to an empty-string Id.
        val id = (
            it.arguments?.getString("id")?.let {
                route.idConstructor(it)
            }
                ?: SpaceNavParams.Id("")
        ) as SpaceNavParams.Id
        // The value is rewrapped below so the shared view model can look up the full
        // SpaceNavParams by this Id.
        val thisId = id.rawValue
        // Reading takes the params out of the cache, so they are read once and kept (they are
        // Serializable) in this entry's saved state, for a return to it from a later screen.
        val params = rememberSaveable(thisId) {
            mutableStateOf(screen.viewModel.getParamsFromId(SpaceNavParams.Id(thisId), SpaceNavParams::class.java))
        }.value ?: return
        SpaceScreen(
            argument = params
        )
    }
}
