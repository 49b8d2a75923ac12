/*
 * Defines every navigation screen as a singleton route object that carries its screen-change
 * transition and a route pattern built from the object's class name. Route objects fall into three
 * sealed groups: routes with no argument, routes with a typed id, and routes that carry an encoded
 * URL. Each group builds concrete `Destination` paths for navigating and exposes the pattern
 * through `route`. The companion finds every object by reflection on first use and caches them in
 * a map so a route pattern can be turned back into its object.
 */
package com.solroro.studio.solroroApp

import android.net.Uri
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.Id
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams
import com.solroro.studio.screens.catFeed.model.CatFeedNavParams
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.screens.login.model.LoginNavParams
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every subclass is either one of the three sealed groups below or an object inside them, so
 * reflection over sealed subclasses reaches all of them.
 */
sealed class ScreenRoute(val transition: NavigationTransition) {

    companion object {
        /**
         * The path argument name; `UrlRoute` builds its pattern from it, and `IdentifiableRoute`
         * writes the same `{id}` placeholder literally.
         */
        const val idArgument = "id"

        // All route objects, found through the nested sealed subclasses and keyed by their route.
        private val map: Map<String, ScreenRoute> by lazy {
            // Holds only the direct sealed subclasses at first, which are the three groups; the
            // route objects sit one level deeper.
            val screenRoutes = ScreenRoute::class.sealedSubclasses.toMutableList()

            // An index loop is used because the list grows while it is walked, so groups found
            // later are still visited.
            var i = 0
            while (i < screenRoutes.size) {
                val subclassesOfSealedClass = screenRoutes[i].sealedSubclasses
                if (subclassesOfSealedClass.isNotEmpty()) {
                    screenRoutes.addAll(subclassesOfSealedClass)
                }
                i++
            }

            // Only objects have an instance, which drops the group classes. If two objects shared
            // a route, `associateBy` would keep the later one.
            screenRoutes.mapNotNull { it.objectInstance }
                .associateBy { it.route }
        }

        /**
         * Expects a route pattern such as `Login/{id}`, not a filled-in destination such as
         * `Login/42`. Any string not in the map throws.
         */
        fun valueOf(route: String): ScreenRoute {
            return map[route] ?: throw IllegalArgumentException("No ScreenRoute found matching $route")
        }

        /**
         * Initialize the class and its route map in the background.
         */
        fun initialize() {
            // Reading the lazy property forces the reflective scan onto an IO thread. The default
            // lazy delegate is synchronized, so an early `valueOf` call waits for the same result.
            CoroutineScope(Dispatchers.IO).launch { map }
        }
    }

    /**
     * Runs in the base constructor, before the subclass initializers that read it. A class without
     * a simple name gives an empty prefix.
     */
    val baseRoute = this::class.simpleName ?: ""

    /**
     * The pattern registered with navigation; it is also the key used by `valueOf`.
     */
    abstract val route: String

    @JvmInline
    value class Destination(val rawValue: String)

    sealed class NoArgumentsRoute(transition: NavigationTransition = NavigationTransition.SlideHorizontally) :
        ScreenRoute(transition) {
        override val route: String = baseRoute
        fun createDestination(): Destination {
            return Destination(route)
        }
    }

    /**
     * `idConstructor` turns the text taken from the `{id}` segment back into the screen's typed
     * id.
     */
    sealed class IdentifiableRoute<ScreenId : Id>(
        val idConstructor: (String) -> ScreenId,
        transition: NavigationTransition = NavigationTransition.SlideHorizontally
    ) : ScreenRoute(transition) {
        override val route: String = "${baseRoute}/{id}"

        /**
         * Create a destination for the screen.
         */
        fun createDestination(id: ScreenId?): Destination {
            // A null id is written into the path as the text "null", for example
            // `HomeScreen/null`.
            return Destination("$baseRoute/${id?.rawValue}")
        }
    }

    sealed class UrlRoute(transition: NavigationTransition = NavigationTransition.SlideHorizontally) :
        ScreenRoute(transition) {
        override val route: String = "$baseRoute/{$idArgument}"

        /**
         * Create a destination for the screen.
         */
        fun createDestination(url: Uri): Destination {
            // Form encoding turns `/`, `:` and `?` into percent escapes and spaces into `+`. This
            // keeps the whole URL in one path segment, so `a/b c` becomes `a%2Fb+c`.
            val encodedUrl = URLEncoder.encode(url.toString(), StandardCharsets.UTF_8.toString())
            return Destination("$baseRoute/${encodedUrl}")
        }
    }

    object Splash : NoArgumentsRoute()

    object Intro : NoArgumentsRoute(NavigationTransition.Fade)

    object Login : IdentifiableRoute<LoginNavParams.Id>({ LoginNavParams.Id(it) })

    /**
     * The id is parsed with `MenuID.valueOf`. The transition passed here is the same as the
     * default.
     */
    object Menu: IdentifiableRoute<MenuID>({ MenuID.valueOf(it) }, NavigationTransition.SlideHorizontally)
    object HomeScreen: IdentifiableRoute<HomeScreenNavParams.Id>({ HomeScreenNavParams.Id(it) })
    object Browse : NoArgumentsRoute(NavigationTransition.Fade)
    object ExpPage: IdentifiableRoute<ExpPageNavParams.Id>({ ExpPageNavParams.Id(it) })
    object ExpPreview: IdentifiableRoute<ExperienceId>({ ExperienceId(it) })
    object Creation: IdentifiableRoute<CreationNavParams.Id>({ CreationNavParams.Id(it) }, NavigationTransition.Fade)
    object CatFeed : IdentifiableRoute<CatFeedNavParams.Id>( { CatFeedNavParams.Id(it) })
    object ExpFeed : IdentifiableRoute<ExpFeedNavParams.Id>( { ExpFeedNavParams.Id(it) })

    object SpaceScreen: IdentifiableRoute<SpaceNavParams.Id>( { SpaceNavParams.Id(it) })
    object ShareMembership: IdentifiableRoute<ShareMembershipNavParams.Id>( { ShareMembershipNavParams.Id(it) })
    object AddSpacePostScreen: IdentifiableRoute<AddSpacePostNavParams.Id>( { AddSpacePostNavParams.Id(it) })
    object SpaceCommentsScreen : IdentifiableRoute<SpaceCommentsScreenNavParams.Id>( { SpaceCommentsScreenNavParams.Id(it) })
    /**
     * Shares the comments screen's id type but has its own route key, because the key comes from
     * this object's class name.
     */
    object SpaceRepliesScreen : IdentifiableRoute<SpaceCommentsScreenNavParams.Id>( { SpaceCommentsScreenNavParams.Id(it) })

    object ExpTools: NoArgumentsRoute(NavigationTransition.SlideVertically)

    object ExpToolsLarge: IdentifiableRoute<ToolsLargeNavParams.Id>( { ToolsLargeNavParams.Id(it) })

    object FreeStandAddress : NoArgumentsRoute()

    object WebView : UrlRoute(NavigationTransition.SlideHorizontally)


    /**
     * Both popups reuse the creation id type and fade in. Each still gets its own route from its
     * class name.
     */
    object PreCreationPopup : IdentifiableRoute<CreationNavParams.Id>({ CreationNavParams.Id(it) }, NavigationTransition.Fade)
    object SmartTraceOnPopup : IdentifiableRoute<CreationNavParams.Id>({ CreationNavParams.Id(it) }, NavigationTransition.Fade)

    object PersonalizationChooseAvatar : NoArgumentsRoute()
    object PersonalizationCropAvatar : UrlRoute()

    object RedeemPromoWhereToFind : NoArgumentsRoute()
    object RedeemPromoTypeIn : NoArgumentsRoute()
    object RedeemPromoScan : NoArgumentsRoute()

    object ArtToolsDiscounts: NoArgumentsRoute()
    object Subscribe : NoArgumentsRoute(NavigationTransition.Fade)
    object SubscribeThanks : NoArgumentsRoute()
    object SubscribeThanksWithGift : NoArgumentsRoute()

    object Personalization: NoArgumentsRoute()
    object TimelapsePreviewScreen : IdentifiableRoute<TimelapseId>({ TimelapseId(it) })
    object Bookmarks : NoArgumentsRoute()

    object History: NoArgumentsRoute()
    object Timelapses: NoArgumentsRoute()
    object JoinEvent: NoArgumentsRoute()
    /**
     * Passes the default horizontal slide explicitly. Its destinations take the form
     * `VideoScreen/<id>`.
     */
    object VideoScreen : IdentifiableRoute<VideoScreenNavParams.Id>({ VideoScreenNavParams.Id(it) }, NavigationTransition.SlideHorizontally)
    }
