/*
 * Wraps a single NavHostController that must be supplied through init; until then every navigation
 * call does nothing. Each navigating method records the requested NavigationTransition in
 * currentTransition just before calling the controller, so callers can read which animation the
 * latest move asked for. The replace variants use popUpTo(0) to clear the existing back stack
 * before pushing, while navigate pushes on top. Overloads taking Cacheable params save them in
 * cacheSvc first and put only their cacheId into the route.
 */
package com.solroro.studio.services

import android.util.Log
import androidx.navigation.NavHostController
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.id.Id
import com.solroro.studio.utils.Globals
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NavigationSvc : KoinComponent {

    private val cacheSvc: CacheSvc by inject()

    private var navController: NavHostController? = null

    /**
     * Overwritten, even with null, by each navigation that reaches the controller, so an older
     * transition does not linger.
     */
    var currentTransition: NavigationTransition? = null
        private set

    fun init(navController: NavHostController) {
        this.navController = navController
    }

    /**
     * False both before init and when the current screen is the root of the back stack.
     */
    val canPop: Boolean
        get() = navController?.let { it.previousBackStackEntry != null } == true

    fun getActiveScreenRoute(): String {
        return navControllerOrNull()?.currentBackStackEntry?.destination?.route ?: ""
    }

    fun pop(destination: ScreenRoute.Destination, inclusive: Boolean, transition: NavigationTransition? = null) {
        currentTransition = transition
        navControllerOrNull()?.popBackStack(destination.rawValue, inclusive)
    }

    fun pop(route: ScreenRoute, inclusive: Boolean, transition: NavigationTransition? = null) {
        currentTransition = transition
        navControllerOrNull()?.popBackStack(route.route, inclusive)
    }

    /**
     * Pops, and updates currentTransition, only when there is a screen beneath; at the root it
     * does nothing, so the last screen is never removed.
     */
    fun pop(transition: NavigationTransition? = null) {
        val navController = navControllerOrNull()
        if (navController != null && navController.previousBackStackEntry != null) {
            currentTransition = transition
            navController.popBackStack()
        }
    }

    /**
     * Defaults to the Identity transition, unlike the other overloads, which default to null;
     * exceptions from navigate are printed and dropped.
     */
    fun replace(destination: ScreenRoute.Destination, transition: NavigationTransition? = NavigationTransition.Identity) {
        try {
            val navController = navControllerOrNull() ?: return
            currentTransition = transition
            navController.navigate(destination.rawValue) {
                popUpTo(0)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun <ScreenId : Id> replace(route: ScreenRoute.IdentifiableRoute<ScreenId>, navParams: Cacheable<ScreenId>, transition: NavigationTransition? = null) {
        // The params are cached even when the controller is missing and no navigation follows.
        cacheSvc.saveData(navParams)

        val navController = navControllerOrNull() ?: return
        currentTransition = transition
        // Unlike the Destination replace, this has no try/catch, so an exception from navigate
        // reaches the caller.
        navController.navigate(route.createDestination(navParams.cacheId).rawValue) {
            popUpTo(0)
        }
    }

    fun navigate(destination: ScreenRoute.Destination, transition: NavigationTransition? = null) {
        try {
            val navController = navControllerOrNull() ?: return
            // Logs each destination in dev mode only.
            if (Globals.devMode) {
                Log.w(TAG, "navController.navigate $destination")
            }

            currentTransition = transition
            navController.navigate(destination.rawValue)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun <ScreenId : Id> navigate(route: ScreenRoute.IdentifiableRoute<ScreenId>, id: ScreenId, transition: NavigationTransition? = null) {
        navigate(route.createDestination(id), transition)
    }

    /**
     * clearNavStack picks replace, which empties the back stack, over a plain push.
     */
    fun navigate(route: ScreenRoute.NoArgumentsRoute, clearNavStack: Boolean = false, transition: NavigationTransition? = null) {
        if (clearNavStack) {
            replace(route.createDestination(), transition)
        }
        else {
            navigate(route.createDestination(), transition)
        }
    }

    fun <ScreenId : Id> navigate(route: ScreenRoute.IdentifiableRoute<ScreenId>, navParams: Cacheable<ScreenId>, transition: NavigationTransition? = null) {
        // Params are cached before navigating because the route carries only cacheId, not the
        // params themselves.
        cacheSvc.saveData(navParams)
        navigate(route, navParams.cacheId, transition)
    }

    private fun navControllerOrNull(): NavHostController? {
        return navController
    }

    companion object {

        private const val TAG = "NavigationSvc"
    }
}
