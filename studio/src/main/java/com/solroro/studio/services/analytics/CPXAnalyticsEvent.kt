/*
 * Defines the app's analytics events as one sealed hierarchy and turns any event into the name and
 * parameters a provider is sent. Each event is a class whose constructor takes the values to
 * report. name(provider) picks a string for a given provider, and parameters() builds a map from
 * the event's fields. The nested sealed classes only group events by screen or component, and each
 * leaf class extends CPXAnalyticsEvent directly. Both methods are pure switches on the runtime
 * class and keep no state, so they can be called in any order or repeatedly.
 */
package com.solroro.studio.services.analytics

/**
 * Every event class calls this no-argument constructor, and the class fulfils EventType only
 * through name and parameters. Because it is sealed, it cannot be subclassed from another module.
 * Both when blocks still end in an else branch, so the compiler does not flag a new event that is
 * missing from either of them.
 */
sealed class CPXAnalyticsEvent: EventType {
    /**
     * Each group class here and below has no subclasses of its own, because its nested events
     * extend CPXAnalyticsEvent instead. A group therefore has no instances, and a test such as `is
     * app_global` would never match. Code must test the leaf classes, as both when blocks below
     * do.
     */
    sealed class app_global {
        /**
         * Events are plain classes, not objects or data classes. Each construction makes a new
         * instance, and == falls back to identity. Two app_open instances, or two btn_add_bookmark
         * instances built with the same arguments, therefore compare unequal. To check which event
         * something is, compare by type with is.
         */
        class app_open: CPXAnalyticsEvent()
        class app_restore: CPXAnalyticsEvent()
        class app_close: CPXAnalyticsEvent()
        class first_launch: CPXAnalyticsEvent()
        /**
         * The channel string is passed through without any check and appears in parameters() under
         * the key "channel". An mmp provider gets an empty name for this event but still receives
         * the same one-entry map.
         */
        class push_notification_tap(
            val channel: String
        ): CPXAnalyticsEvent()
        /**
         * The add and remove bookmark events carry the same three fields and produce maps with
         * identical keys. Only the event name tells them apart, so the two name branches must keep
         * returning different strings.
         */
        class btn_add_bookmark(
            val exp_id: String,
            val exp_name: String,
            val referrer: String,
        ): CPXAnalyticsEvent()
        class btn_remove_bookmark(
            val exp_id: String,
            val exp_name: String,
            val referrer: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_creation {
        /**
         * is_live goes into the map as a Boolean value, not as text. The map is typed
         * HashMap<String, Any?>, so each value keeps the Kotlin type of its property.
         */
        class screen_creation_open(
            val exp_id: String,
            val session_id: String,
            val is_live: Boolean,
        ): CPXAnalyticsEvent()
        /**
         * This is the largest event, with seven fields. The four Int values (three durations and
         * position) are reported exactly as passed, including zero or negative numbers. Nothing
         * here relates one duration to another or states a unit.
         */
        class screen_creation_close(
            val exp_id: String,
            val session_id: String,
            val creation_duration: Int,
            val ar_duration: Int,
            val exp_duration: Int,
            val position: Int,
            val completed: Boolean,
        ): CPXAnalyticsEvent()
        /**
         * This event has no fields, so parameters() returns an empty map for it rather than null.
         * Its name is empty for mmp providers.
         */
        class btn_hide_creation_floating_video(): CPXAnalyticsEvent()
        /**
         * The four creation tab-tap events share the (exp_id, session_id) shape. They differ only
         * in class and name, so a new tab added in the same style needs its own class plus a
         * branch in both when blocks.
         */
        class creation_studio_tab_tap(
            val exp_id: String,
            val session_id: String,
        ): CPXAnalyticsEvent()
        class creation_artwork_tab_tap(
            val exp_id: String,
            val session_id: String,
        ): CPXAnalyticsEvent()
        class creation_trace_tab_tap(
            val exp_id: String,
            val session_id: String,
        ): CPXAnalyticsEvent()
        class creation_spaces_tab_tap(
            val exp_id: String,
            val session_id: String,
        ): CPXAnalyticsEvent()
        class timelapse_popup_show(): CPXAnalyticsEvent()
    }

    /**
     * Every spaces event is named without an mmp check, so all providers receive these events
     * under the same names. This differs from most other groups, where mmp providers get an empty
     * name.
     */
    sealed class screen_spaces {
        class screen_space_open(
            val host: String,
            val exp_id: String,
        ): CPXAnalyticsEvent()
        class screen_space_close(
            val exp_id: String,
        ): CPXAnalyticsEvent()
        class screen_space_post_open(
            val exp_id: String,
            val space_post_id: String,
        ): CPXAnalyticsEvent()
        class screen_space_post_close(
            val exp_id: String,
            val space_post_id: String,
        ): CPXAnalyticsEvent()
        class screen_space_post_comments_open(
            val exp_id: String,
            val space_post_id: String,
        ): CPXAnalyticsEvent()
        class screen_space_post_comments_close(
            val exp_id: String,
            val space_post_id: String,
        ): CPXAnalyticsEvent()
        /**
         * The replies events are keyed by space_comment_id, whereas the post and comments events
         * above use space_post_id. The map key follows each property name exactly.
         */
        class screen_space_replies_open(
            val exp_id: String,
            val space_comment_id: String,
        ): CPXAnalyticsEvent()
        class screen_space_replies_close(
            val exp_id: String,
            val space_comment_id: String,
        ): CPXAnalyticsEvent()
        class space_feed_load_more(
            val host: String,
            val exp_id: String,
        ): CPXAnalyticsEvent()
        class btn_space_post_add(
            val exp_id: String,
        ): CPXAnalyticsEvent()
        class space_post_added(
            val host: String,
            val exp_id: String,
            val media_type: String,
        ): CPXAnalyticsEvent()
        /**
         * The field type is reported under the plain key "type". Several other events, such as
         * redeem_promo_success and btn_share_video, use the same key for their own unrelated
         * string.
         */
        class space_post_comment_added(
            val exp_id: String,
            val space_post_id: String,
            val type: String,
        ): CPXAnalyticsEvent()
        class space_post_deleted(
            val exp_id: String,
            val space_post_id: String,
        ): CPXAnalyticsEvent()
        /**
         * This event reports four fields: the post id, the comment id and a type string. It uses
         * space_post_comment_id as its key, while the replies events use space_comment_id.
         */
        class space_post_comment_deleted(
            val exp_id: String,
            val space_post_id: String,
            val space_post_comment_id: String,
            val type: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_my_studio {
        /**
         * This event is named unconditionally, so every provider, including mmp ones, receives
         * btn_start_exp_my_studio along with its three-entry map.
         */
        class btn_start_exp_my_studio(
            val exp_id: String,
            val session_id: String,
            val exp_name: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_exp_page {
        class screen_exp_page_open(
            val exp_id: String,
            val exp_name: String,
            val referrer: String,
        ): CPXAnalyticsEvent()
        class btn_preview_exp(
            val exp_id: String,
            val exp_name: String,
        ): CPXAnalyticsEvent()
        class btn_share_experience(
            val exp_id: String,
            val error: Boolean,
        ): CPXAnalyticsEvent()
        class btn_exp_tools(
            val exp_id: String,
        ): CPXAnalyticsEvent()
        class btn_exp_spaces(
            val exp_id: String,
        ): CPXAnalyticsEvent()
        /**
         * home_feed_id is non-nullable, so this event's five-entry map always holds a String for
         * it. A caller must supply some value even when no feed applies.
         */
        class btn_start_exp(
            val exp_id: String,
            val session_id: String,
            val exp_name: String,
            val referrer: String,
            val home_feed_id: String
        ): CPXAnalyticsEvent()
        class exp_rc_notify_tap(
            val exp_id: String,
            val exp_name: String,
        ): CPXAnalyticsEvent()
        class btn_notify_live_exp(
            val exp_id: String,
            val exp_name: String,
            val exp_date: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_creation_studio {
        class btn_skip_intro(
            val exp_id: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_creation_trace {
        class first_ar_detection(
            val exp_id: String,
            val exp_name: String,
        ): CPXAnalyticsEvent()
        /**
         * This property is camelCase, and parameters() copies it verbatim as the key
         * "smartTraceMode". Most other keys in the map are snake_case.
         */
        class btn_ar_recognition_help_video(
            val smartTraceMode: Boolean,
        ): CPXAnalyticsEvent()
    }

    /**
     * All four join-event names are guarded by provider.mmp, so mmp providers get an empty name
     * for every event in this group.
     */
    sealed class screen_join_event {
        class screen_join_event_open(): CPXAnalyticsEvent()
        class join_event_code_error(
            val code: String,
        ): CPXAnalyticsEvent()
        class join_event_success(
            val id: String,
        ): CPXAnalyticsEvent()
        class join_event_need_help(): CPXAnalyticsEvent()
    }

    /**
     * The btn_subscribe_ribbon in this group and the one in screen_cat_feed are separate classes.
     * However, both return the name "btn_subscribe_ribbon" and an empty map, so a provider
     * receives identical output for the two.
     */
    sealed class screen_exp_feed {
        class screen_exp_feed_open(
            val exp_feed_id: String,
        ): CPXAnalyticsEvent()
        class btn_subscribe_ribbon(): CPXAnalyticsEvent()
    }

    sealed class screen_share_membership {
        class screen_share_membership_open(): CPXAnalyticsEvent()
        class btn_share_membership_invite(
            val email: String,
        ): CPXAnalyticsEvent()
        class share_membership_success(): CPXAnalyticsEvent()
        class share_membership_error(
            val reason: String,
        ): CPXAnalyticsEvent()
    }

    /**
     * The login event is named by provider.name rather than by provider.mmp. This means the
     * provider whose name is "adjust" gets a fixed token for it, and every other provider, mmp or
     * not, gets "login".
     */
    sealed class screen_login {
        class screen_login_open(): CPXAnalyticsEvent()
        class screen_login_close(
            val success_login: Boolean,
        ): CPXAnalyticsEvent()
        class btn_social_login(
            val provider: String,
        ): CPXAnalyticsEvent()
        class login(): CPXAnalyticsEvent()
    }

    sealed class component_bottom_bar {
        class btn_bottombar_home(): CPXAnalyticsEvent()
        class btn_bottombar_categories(): CPXAnalyticsEvent()
        class btn_bottombar_browse(): CPXAnalyticsEvent()
        class btn_bottombar_studio(): CPXAnalyticsEvent()
        class btn_bottombar_spaces(): CPXAnalyticsEvent()
    }

    sealed class screen_personalization {
        class screen_personalization_open(): CPXAnalyticsEvent()
        class btn_save_profile(
            val avatar: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_subscribe {
        /**
         * experimentGroup may be null. parameters() still inserts the key with a null value, so
         * this map always has two entries.
         */
        class screen_subscribe_open(
            val experimentGroup: String?, // Opcional
            val referrer: String
        ): CPXAnalyticsEvent()
        class btn_subscribe(): CPXAnalyticsEvent()
        class btn_redeem_promo(): CPXAnalyticsEvent()
        class btn_subscribe_skip(): CPXAnalyticsEvent()
        class redeem_promo_error(
            val code: String,
        ): CPXAnalyticsEvent()
        class redeem_promo_success(
            val code: String,
            val type: String,
        ): CPXAnalyticsEvent()
        class subscribe_iap_show(
            val experimentGroup: String?, // Opcional
        ): CPXAnalyticsEvent()
        class subscribe_iap_cancel(
            val experimentGroup: String?, // Opcional
        ): CPXAnalyticsEvent()
        class subscribe_error(
            val code: String,
            val additionalInfo: String,
        ): CPXAnalyticsEvent()
        /**
         * The name branch for this event checks only the provider name, not mmp. Every provider
         * therefore receives some name for a successful subscription, along with a four-entry map
         * whose experimentGroup may be null.
         */
        class subscribe_success(
            val isTrial: Boolean,
            val source: String,
            val experimentGroup: String?, // Opcional
            val referrer: String
        ): CPXAnalyticsEvent()
        class api_subscribe_error(
            val code: String,
            val message: String,
        ): CPXAnalyticsEvent()
        class api_subscribe_success(
            val id: String,
        ): CPXAnalyticsEvent()
        class post_subscribe_video_open(
            val type: String,
        ): CPXAnalyticsEvent()
        class joining_gift_requested(): CPXAnalyticsEvent()
    }

    sealed class component_topbar {
        class btn_topbar_profile(): CPXAnalyticsEvent()
        class btn_support(): CPXAnalyticsEvent()
    }

    sealed class screen_intro {
        class screen_intro_open(): CPXAnalyticsEvent()
        class screen_intro_close(): CPXAnalyticsEvent()
        /**
         * percentile is an unchecked Int. A value such as 150 or -1 is reported as given under the
         * key "percentile".
         */
        class onboarding_last_video_close(
            val percentile: Int,
        ): CPXAnalyticsEvent()
        class att_prompt_show(): CPXAnalyticsEvent()
        class att_prompt_accept(): CPXAnalyticsEvent()
        class att_prompt_decline(): CPXAnalyticsEvent()
    }

    sealed class screen_login_pincode {
        class screen_login_pincode_open(
            val email: String,
        ): CPXAnalyticsEvent()
        /**
         * attempt is reported as passed, and nothing here counts or limits it. The email string is
         * included in the same map.
         */
        class pincode_login_error(
            val email: String,
            val attempt: Int,
        ): CPXAnalyticsEvent()
        class pincode_login_need_help(): CPXAnalyticsEvent()
    }

    sealed class screen_login_age_gate {
        class screen_age_gate_open(): CPXAnalyticsEvent()
    }

    /**
     * Most menu events are blank for mmp providers. The exceptions are mnu_share_membership,
     * btn_delete_account, mnu_unsubscribe and btn_unsubscribe, whose names go to every provider.
     */
    sealed class screen_menu {
        class screen_menu_open(): CPXAnalyticsEvent()
        class mnu_profile(): CPXAnalyticsEvent()
        class mnu_subscribe(): CPXAnalyticsEvent()
        class mnu_login(): CPXAnalyticsEvent()
        class mnu_logout(): CPXAnalyticsEvent()
        class mnu_share_membership(): CPXAnalyticsEvent()
        class mnu_joann_discount(): CPXAnalyticsEvent()
        /**
         * This menu event uses the key cat_feed_item_id, while the feed events in screen_cat_feed
         * report feed_item_id.
         */
        class mnu_dismissed_item(
            val cat_feed_item_id: String,
        ): CPXAnalyticsEvent()
        class mnu_join_event(): CPXAnalyticsEvent()
        class mnu_timelapse_state(
            val active: Boolean,
        ): CPXAnalyticsEvent()
        class mnu_permissions(): CPXAnalyticsEvent()
        class mnu_advanced(): CPXAnalyticsEvent()
        class mnu_delete_account(): CPXAnalyticsEvent()
        class btn_delete_account(): CPXAnalyticsEvent()
        class mnu_unsubscribe(): CPXAnalyticsEvent()
        class btn_unsubscribe(): CPXAnalyticsEvent()
        class mnu_terms(): CPXAnalyticsEvent()
        class mnu_privacy(): CPXAnalyticsEvent()
    }

    sealed class screen_cat_feed {
        class screen_cat_feed_open(
            val feed_id: String,
        ): CPXAnalyticsEvent()
        class btn_subscribe_ribbon(): CPXAnalyticsEvent()
        class btn_free_stand_ribbon(): CPXAnalyticsEvent()
        class toggle_home_feed(
            val feed_id: String,
            val feed_name: String,
        ): CPXAnalyticsEvent()
        /**
         * experience_feed_live_type is nullable, so the map always has three keys, and this one
         * may hold null.
         */
        class cat_feed_item_tap(
            val feed_item_id: String,
            val feed_item_name: String,
            val experience_feed_live_type: String?,
        ): CPXAnalyticsEvent()
        class btn_dismiss_feed_item(
            val feed_item_id: String,
            val feed_item_name: String
        ): CPXAnalyticsEvent()
    }

    sealed class screen_browse {
        class screen_browse_open(): CPXAnalyticsEvent()
        class btn_browse_filter(): CPXAnalyticsEvent()
        /**
         * filter is a List<Any> and is stored as the map value as it stands. It is the only
         * collection-valued parameter among these events, so anything reading the map cannot
         * assume every value is a scalar.
         */
        class exps_browse_filter(
            val filter: List<Any>,
        ): CPXAnalyticsEvent()
        class browse_toggle_view(
            val type: String,
        ): CPXAnalyticsEvent()
        class exp_free_text_search(
            val predefined: Boolean,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_timelapse {
        class screen_timelapse_open(): CPXAnalyticsEvent()
        class btn_timelapse_download(): CPXAnalyticsEvent()
    }

    sealed class screen_bookmarks {
        class screen_bookmarks_open(): CPXAnalyticsEvent()
    }

    sealed class screen_crop_pp {
        class screen_crop_pp_open(
            val referrer: String,
        ): CPXAnalyticsEvent()
    }

    sealed class screen_video_player {
        class btn_share_video(
            val type: String,
        ): CPXAnalyticsEvent()
    }

    /**
     * screen_rate_show and btn_rate_back take a page Int, and the other rate events carry no
     * fields. Every name in this group is blank for mmp providers.
     */
    sealed class screen_rate {
        class screen_rate_show(
            val page: Int,
        ): CPXAnalyticsEvent()
        class btn_rate_back(
            val page: Int,
        ): CPXAnalyticsEvent()
        class btn_rate_x(): CPXAnalyticsEvent()
        class btn_rate_yes(): CPXAnalyticsEvent()
        class btn_rate_review(): CPXAnalyticsEvent()
        class btn_rate_later(): CPXAnalyticsEvent()
        class btn_rate_feedback(): CPXAnalyticsEvent()
        class btn_rate_close(): CPXAnalyticsEvent()
    }

    /**
     * Event name for the given provider. MMP providers get an empty name for
     * events they do not track; Adjust gets event tokens for some events.
     */
    override fun name(provider: AnalyticsProvider): String {
        // Each leaf class is final, so at most one is branch can match, and the order of branches
        // does not change the result. Any class missing from this when falls to the final else and
        // gets an empty name, the same value used for deliberately untracked events.
        return when (this) {
            is app_global.app_open -> {
                // The mmp check runs first for most events. For example, with provider.mmp true,
                // app_open yields an empty string, and with mmp false it yields "app_open". The
                // provider's name plays no part in these branches.
                if (provider.mmp) "" else "app_open"
            }
            is app_global.app_restore -> {
                if (provider.mmp) "" else "app_restore"
            }
            is app_global.app_close -> {
                if (provider.mmp) "" else "app_close"
            }
            is app_global.first_launch -> {
                "first_launch"
            }
            is app_global.push_notification_tap -> {
                if (provider.mmp) "" else "push_notification_tap"
            }
            is app_global.btn_add_bookmark -> {
                if (provider.mmp) "" else "btn_add_bookmark"
            }
            is app_global.btn_remove_bookmark -> {
                if (provider.mmp) "" else "btn_remove_bookmark"
            }
            is screen_creation.screen_creation_open -> {
                "screen_creation_open"
            }
            is screen_creation.screen_creation_close -> {
                "screen_creation_close"
            }
            is screen_creation.btn_hide_creation_floating_video -> {
                // Branches without this check, such as first_launch and screen_creation_open
                // above, return their name to every provider regardless of mmp or name.
                if (provider.mmp) "" else "btn_hide_creation_floating_video"
            }
            is screen_creation.creation_studio_tab_tap -> {
                if (provider.mmp) "" else "creation_studio_tab_tap"
            }
            is screen_creation.creation_artwork_tab_tap -> {
                if (provider.mmp) "" else "creation_artwork_tab_tap"
            }
            is screen_creation.creation_trace_tab_tap -> {
                if (provider.mmp) "" else "creation_trace_tab_tap"
            }
            is screen_creation.creation_spaces_tab_tap -> {
                if (provider.mmp) "" else "creation_spaces_tab_tap"
            }
            is screen_creation.timelapse_popup_show -> {
                if (provider.mmp) "" else "timelapse_popup_show"
            }
            is screen_spaces.screen_space_open -> {
                "screen_space_open"
            }
            is screen_spaces.screen_space_close -> {
                "screen_space_close"
            }
            is screen_spaces.screen_space_post_open -> {
                "screen_space_post_open"
            }
            is screen_spaces.screen_space_post_close -> {
                "screen_space_post_close"
            }
            is screen_spaces.screen_space_post_comments_open -> {
                "screen_space_post_comments_open"
            }
            is screen_spaces.screen_space_post_comments_close -> {
                "screen_space_post_comments_close"
            }
            is screen_spaces.screen_space_replies_open -> {
                "screen_space_replies_open"
            }
            is screen_spaces.screen_space_replies_close -> {
                "screen_space_replies_close"
            }
            is screen_spaces.space_feed_load_more -> {
                "space_feed_load_more"
            }
            is screen_spaces.btn_space_post_add -> {
                "btn_space_post_add"
            }
            is screen_spaces.space_post_added -> {
                "space_post_added"
            }
            is screen_spaces.space_post_comment_added -> {
                "space_post_comment_added"
            }
            is screen_spaces.space_post_deleted -> {
                "space_post_deleted"
            }
            is screen_spaces.space_post_comment_deleted -> {
                "space_post_comment_deleted"
            }
            is screen_my_studio.btn_start_exp_my_studio -> {
                "btn_start_exp_my_studio"
            }
            is screen_exp_page.screen_exp_page_open -> {
                // Within screen_exp_page, btn_preview_exp and btn_start_exp are named for every
                // provider. The rest of the group is blank for mmp providers.
                if (provider.mmp) "" else "screen_exp_page_open"
            }
            is screen_exp_page.btn_preview_exp -> {
                "btn_preview_exp"
            }
            is screen_exp_page.btn_share_experience -> {
                if (provider.mmp) "" else "btn_share_experience"
            }
            is screen_exp_page.btn_exp_tools -> {
                if (provider.mmp) "" else "btn_exp_tools"
            }
            is screen_exp_page.btn_exp_spaces -> {
                if (provider.mmp) "" else "btn_exp_spaces"
            }
            is screen_exp_page.btn_start_exp -> {
                "btn_start_exp"
            }
            is screen_exp_page.exp_rc_notify_tap -> {
                if (provider.mmp) "" else "exp_rc_notify_tap"
            }
            is screen_exp_page.btn_notify_live_exp -> {
                if (provider.mmp) "" else "btn_notify_live_exp"
            }
            is screen_creation_studio.btn_skip_intro -> {
                if (provider.mmp) "" else "btn_skip_intro"
            }
            is screen_creation_trace.first_ar_detection -> {
                "first_ar_detection"
            }
            is screen_creation_trace.btn_ar_recognition_help_video -> {
                if (provider.mmp) "" else "btn_ar_recognition_help_video"
            }
            is screen_join_event.screen_join_event_open -> {
                if (provider.mmp) "" else "screen_join_event_open"
            }
            is screen_join_event.join_event_code_error -> {
                if (provider.mmp) "" else "join_event_code_error"
            }
            is screen_join_event.join_event_success -> {
                if (provider.mmp) "" else "join_event_success"
            }
            is screen_join_event.join_event_need_help -> {
                if (provider.mmp) "" else "join_event_need_help"
            }
            is screen_exp_feed.screen_exp_feed_open -> {
                if (provider.mmp) "" else "screen_exp_feed_open"
            }
            is screen_exp_feed.btn_subscribe_ribbon -> {
                "btn_subscribe_ribbon"
            }
            is screen_share_membership.screen_share_membership_open -> {
                if (provider.mmp) "" else "screen_share_membership_open"
            }
            is screen_share_membership.btn_share_membership_invite -> {
                "btn_share_membership_invite"
            }
            is screen_share_membership.share_membership_success -> {
                "share_membership_success"
            }
            is screen_share_membership.share_membership_error -> {
                "share_membership_error"
            }
            is screen_login.screen_login_open -> {
                "screen_login_open"
            }
            is screen_login.screen_login_close -> {
                "screen_login_close"
            }
            is screen_login.btn_social_login -> {
                "btn_social_login"
            }
            is screen_login.login -> {
                // The match is exact string equality on provider.name. Only a provider named
                // exactly "adjust" gets the token; a name differing in case or spelling gets
                // "login". An mmp provider with another name also gets "login", because no mmp
                // check runs here.
                when (provider.name) {
                    "adjust" -> "pz65xf"
                    else -> "login"
                }
            }
            is component_bottom_bar.btn_bottombar_home -> {
                if (provider.mmp) "" else "btn_bottombar_home"
            }
            is component_bottom_bar.btn_bottombar_categories -> {
                if (provider.mmp) "" else "btn_bottombar_categories"
            }
            is component_bottom_bar.btn_bottombar_browse -> {
                if (provider.mmp) "" else "btn_bottombar_browse"
            }
            is component_bottom_bar.btn_bottombar_studio -> {
                if (provider.mmp) "" else "btn_bottombar_studio"
            }
            is component_bottom_bar.btn_bottombar_spaces -> {
                if (provider.mmp) "" else "btn_bottombar_spaces"
            }
            is screen_personalization.screen_personalization_open -> {
                if (provider.mmp) "" else "screen_personalization_open"
            }
            is screen_personalization.btn_save_profile -> {
                if (provider.mmp) "" else "btn_save_profile"
            }
            is screen_subscribe.screen_subscribe_open -> {
                "screen_subscribe_open"
            }
            is screen_subscribe.btn_subscribe -> {
                "btn_subscribe"
            }
            is screen_subscribe.btn_redeem_promo -> {
                // This is the same per-name pattern as login. The "adjust" provider gets its fixed
                // token string, and every other provider, mmp or not, gets "btn_redeem_promo".
                when (provider.name) {
                    "adjust" -> "6o6zhv"
                    else -> "btn_redeem_promo"
                }
            }
            is screen_subscribe.btn_subscribe_skip -> {
                // The "adjust" provider gets its own token here too. All other providers receive
                // "btn_subscribe_skip", including mmp providers whose name is different.
                when (provider.name) {
                    "adjust" -> "cjn59a"
                    else -> "btn_subscribe_skip"
                }
            }
            is screen_subscribe.redeem_promo_error -> {
                "redeem_promo_error"
            }
            is screen_subscribe.redeem_promo_success -> {
                "redeem_promo_success"
            }
            is screen_subscribe.subscribe_iap_show -> {
                "subscribe_iap_show"
            }
            is screen_subscribe.subscribe_iap_cancel -> {
                "subscribe_iap_cancel"
            }
            is screen_subscribe.subscribe_error -> {
                "subscribe_error"
            }
            is screen_subscribe.subscribe_success -> {
                // With provider.name "adjust" the result is the token. With any other name it is
                // "subscribe_success", whatever provider.mmp says. The map from parameters() is
                // the same in both cases.
                when (provider.name) {
                    "adjust" -> "tyda05"
                    else -> "subscribe_success"
                }
            }
            is screen_subscribe.api_subscribe_error -> {
                // Unlike subscribe_success, both api subscribe results are blank for mmp
                // providers, so those providers only see the non-api outcome.
                if (provider.mmp) "" else "api_subscribe_error"
            }
            is screen_subscribe.api_subscribe_success -> {
                if (provider.mmp) "" else "api_subscribe_success"
            }
            is screen_subscribe.post_subscribe_video_open -> {
                if (provider.mmp) "" else "post_subscribe_video_open"
            }
            is screen_subscribe.joining_gift_requested -> {
                if (provider.mmp) "" else "joining_gift_requested"
            }
            is component_topbar.btn_topbar_profile -> {
                // btn_topbar_profile is blank for mmp providers, while btn_support just below is
                // named for all of them.
                if (provider.mmp) "" else "btn_topbar_profile"
            }
            is component_topbar.btn_support -> {
                "btn_support"
            }
            is screen_intro.screen_intro_open -> {
                if (provider.mmp) "" else "screen_intro_open"
            }
            is screen_intro.screen_intro_close -> {
                if (provider.mmp) "" else "screen_intro_close"
            }
            is screen_intro.onboarding_last_video_close -> {
                if (provider.mmp) "" else "onboarding_last_video_close"
            }
            is screen_intro.att_prompt_show -> {
                "att_prompt_show"
            }
            is screen_intro.att_prompt_accept -> {
                "att_prompt_accept"
            }
            is screen_intro.att_prompt_decline -> {
                "att_prompt_decline"
            }
            is screen_login_pincode.screen_login_pincode_open -> {
                "screen_login_pincode_open"
            }
            is screen_login_pincode.pincode_login_error -> {
                "pincode_login_error"
            }
            is screen_login_pincode.pincode_login_need_help -> {
                "pincode_login_need_help"
            }
            is screen_login_age_gate.screen_age_gate_open -> {
                // This is the only event in screen_login_age_gate, and mmp providers get an empty
                // name for it.
                if (provider.mmp) "" else "screen_age_gate_open"
            }
            is screen_menu.screen_menu_open -> {
                // The screen_menu branches follow the pattern noted on the group. Changing which
                // events mmp providers see means editing the individual branch, since no shared
                // list exists.
                if (provider.mmp) "" else "screen_menu_open"
            }
            is screen_menu.mnu_profile -> {
                if (provider.mmp) "" else "mnu_profile"
            }
            is screen_menu.mnu_subscribe -> {
                if (provider.mmp) "" else "mnu_subscribe"
            }
            is screen_menu.mnu_login -> {
                if (provider.mmp) "" else "mnu_login"
            }
            is screen_menu.mnu_logout -> {
                if (provider.mmp) "" else "mnu_logout"
            }
            is screen_menu.mnu_share_membership -> {
                "mnu_share_membership"
            }
            is screen_menu.mnu_joann_discount -> {
                if (provider.mmp) "" else "mnu_joann_discount"
            }
            is screen_menu.mnu_dismissed_item -> {
                if (provider.mmp) "" else "mnu_dismissed_item"
            }
            is screen_menu.mnu_join_event -> {
                if (provider.mmp) "" else "mnu_join_event"
            }
            is screen_menu.mnu_timelapse_state -> {
                if (provider.mmp) "" else "mnu_timelapse_state"
            }
            is screen_menu.mnu_permissions -> {
                if (provider.mmp) "" else "mnu_permissions"
            }
            is screen_menu.mnu_advanced -> {
                if (provider.mmp) "" else "mnu_advanced"
            }
            is screen_menu.mnu_delete_account -> {
                if (provider.mmp) "" else "mnu_delete_account"
            }
            is screen_menu.btn_delete_account -> {
                "btn_delete_account"
            }
            is screen_menu.mnu_unsubscribe -> {
                "mnu_unsubscribe"
            }
            is screen_menu.btn_unsubscribe -> {
                "btn_unsubscribe"
            }
            is screen_menu.mnu_terms -> {
                if (provider.mmp) "" else "mnu_terms"
            }
            is screen_menu.mnu_privacy -> {
                if (provider.mmp) "" else "mnu_privacy"
            }
            is screen_cat_feed.toggle_home_feed -> {
                // The screen_cat_feed branches are listed in a different order from the class
                // declarations. Because at most one final class can match, the order has no
                // effect.
                if (provider.mmp) "" else "toggle_home_feed"
            }
            is screen_cat_feed.screen_cat_feed_open -> {
                if (provider.mmp) "" else "screen_cat_feed_open"
            }
            is screen_cat_feed.btn_dismiss_feed_item -> {
                if (provider.mmp) "" else "btn_dismiss_feed_item"
            }
            is screen_cat_feed.btn_subscribe_ribbon -> {
                "btn_subscribe_ribbon"
            }
            is screen_cat_feed.btn_free_stand_ribbon -> {
                "btn_free_stand_ribbon"
            }
            is screen_cat_feed.cat_feed_item_tap -> {
                if (provider.mmp) "" else "cat_feed_item_tap"
            }
            is screen_browse.screen_browse_open -> {
                if (provider.mmp) "" else "screen_browse_open"
            }
            is screen_browse.btn_browse_filter -> {
                if (provider.mmp) "" else "btn_browse_filter"
            }
            is screen_browse.exps_browse_filter -> {
                if (provider.mmp) "" else "exps_browse_filter"
            }
            is screen_browse.browse_toggle_view -> {
                if (provider.mmp) "" else "browse_toggle_view"
            }
            is screen_browse.exp_free_text_search -> {
                if (provider.mmp) "" else "exp_free_text_search"
            }
            is screen_timelapse.screen_timelapse_open -> {
                if (provider.mmp) "" else "screen_timelapse_open"
            }
            is screen_timelapse.btn_timelapse_download -> {
                if (provider.mmp) "" else "btn_timelapse_download"
            }
            is screen_bookmarks.screen_bookmarks_open -> {
                if (provider.mmp) "" else "screen_bookmarks_open"
            }
            is screen_crop_pp.screen_crop_pp_open -> {
                if (provider.mmp) "" else "screen_crop_pp_open"
            }
            is screen_video_player.btn_share_video -> {
                if (provider.mmp) "" else "btn_share_video"
            }
            is screen_rate.btn_rate_back -> {
                if (provider.mmp) "" else "btn_rate_back"
            }
            is screen_rate.btn_rate_x -> {
                if (provider.mmp) "" else "btn_rate_x"
            }
            is screen_rate.btn_rate_yes -> {
                if (provider.mmp) "" else "btn_rate_yes"
            }
            is screen_rate.btn_rate_review -> {
                if (provider.mmp) "" else "btn_rate_review"
            }
            is screen_rate.btn_rate_later -> {
                if (provider.mmp) "" else "btn_rate_later"
            }
            is screen_rate.btn_rate_feedback -> {
                if (provider.mmp) "" else "btn_rate_feedback"
            }
            is screen_rate.btn_rate_close -> {
                if (provider.mmp) "" else "btn_rate_close"
            }
            is screen_rate.screen_rate_show -> {
                // This is the last named branch. Any event reaching the else below, which means
                // any class absent from this when, gets an empty name.
                if (provider.mmp) "" else "screen_rate_show"
            }
            else -> ""
        }
    }

    /**
     * Returns a map of the event's fields keyed by their property names, or null for an event with
     * no branch here. Each call runs hashMapOf and so builds a fresh map, which a caller can
     * change without affecting the event or later calls.
     */
    override fun parameters(): HashMap<String, Any?>? {
        // Like name, this when matches exactly one final class. The else branch returns null,
        // while events that carry no fields return an empty map, so null indicates a class without
        // a branch here.
        return when (this) {
            is app_global.app_open -> {
                // An event with no fields gets an empty HashMap, not null. Code that checks for
                // null therefore treats these events as known.
                hashMapOf()
            }
            is app_global.app_restore -> {
                hashMapOf()
            }
            is app_global.app_close -> {
                hashMapOf()
            }
            is app_global.first_launch -> {
                hashMapOf()
            }
            is app_global.push_notification_tap -> {
                // Keys are string literals written to match the property names. Renaming a
                // property does not rename its key, so the key must be edited along with it.
                hashMapOf(
                    "channel" to this.channel
                )
            }
            is app_global.btn_add_bookmark -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                    "referrer" to this.referrer,
                )
            }
            is app_global.btn_remove_bookmark -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                    "referrer" to this.referrer,
                )
            }
            is screen_creation.screen_creation_open -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                    "is_live" to this.is_live,
                )
            }
            is screen_creation.screen_creation_close -> {
                // Seven entries are built in declaration order, but a HashMap does not keep
                // insertion order. Iteration order of the keys should not be relied on.
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                    "creation_duration" to this.creation_duration,
                    "ar_duration" to this.ar_duration,
                    "exp_duration" to this.exp_duration,
                    "position" to this.position,
                    "completed" to this.completed,
                )
            }
            is screen_creation.btn_hide_creation_floating_video -> {
                hashMapOf()
            }
            is screen_creation.creation_studio_tab_tap -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                )
            }
            is screen_creation.creation_artwork_tab_tap -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                )
            }
            is screen_creation.creation_trace_tab_tap -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                )
            }
            is screen_creation.creation_spaces_tab_tap -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                )
            }
            is screen_creation.timelapse_popup_show -> {
                hashMapOf()
            }
            is screen_spaces.screen_space_open -> {
                hashMapOf(
                    "host" to this.host,
                    "exp_id" to this.exp_id,
                )
            }
            is screen_spaces.screen_space_close -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                )
            }
            is screen_spaces.screen_space_post_open -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                )
            }
            is screen_spaces.screen_space_post_close -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                )
            }
            is screen_spaces.screen_space_post_comments_open -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                )
            }
            is screen_spaces.screen_space_post_comments_close -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                )
            }
            is screen_spaces.screen_space_replies_open -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_comment_id" to this.space_comment_id,
                )
            }
            is screen_spaces.screen_space_replies_close -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_comment_id" to this.space_comment_id,
                )
            }
            is screen_spaces.space_feed_load_more -> {
                hashMapOf(
                    "host" to this.host,
                    "exp_id" to this.exp_id,
                )
            }
            is screen_spaces.btn_space_post_add -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                )
            }
            is screen_spaces.space_post_added -> {
                hashMapOf(
                    "host" to this.host,
                    "exp_id" to this.exp_id,
                    "media_type" to this.media_type,
                )
            }
            is screen_spaces.space_post_comment_added -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                    "type" to this.type,
                )
            }
            is screen_spaces.space_post_deleted -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                )
            }
            is screen_spaces.space_post_comment_deleted -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "space_post_id" to this.space_post_id,
                    "space_post_comment_id" to this.space_post_comment_id,
                    "type" to this.type,
                )
            }
            is screen_my_studio.btn_start_exp_my_studio -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                    "exp_name" to this.exp_name,
                )
            }
            is screen_exp_page.screen_exp_page_open -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                    "referrer" to this.referrer,
                )
            }
            is screen_exp_page.btn_preview_exp -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                )
            }
            is screen_exp_page.btn_share_experience -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "error" to this.error,
                )
            }
            is screen_exp_page.btn_exp_tools -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                )
            }
            is screen_exp_page.btn_exp_spaces -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                )
            }
            is screen_exp_page.btn_start_exp -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "session_id" to this.session_id,
                    "exp_name" to this.exp_name,
                    "referrer" to this.referrer,
                    "home_feed_id" to this.home_feed_id
                )
            }
            is screen_exp_page.exp_rc_notify_tap -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                )
            }
            is screen_exp_page.btn_notify_live_exp -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                    "exp_date" to this.exp_date,
                )
            }
            is screen_creation_studio.btn_skip_intro -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                )
            }
            is screen_creation_trace.first_ar_detection -> {
                hashMapOf(
                    "exp_id" to this.exp_id,
                    "exp_name" to this.exp_name,
                )
            }
            is screen_creation_trace.btn_ar_recognition_help_video -> {
                // The key is copied from the camelCase property, so this map differs in style from
                // its snake_case neighbours.
                hashMapOf(
                    "smartTraceMode" to this.smartTraceMode,
                )
            }
            is screen_join_event.screen_join_event_open -> {
                hashMapOf()
            }
            is screen_join_event.join_event_code_error -> {
                hashMapOf(
                    "code" to this.code,
                )
            }
            is screen_join_event.join_event_success -> {
                hashMapOf(
                    "id" to this.id,
                )
            }
            is screen_join_event.join_event_need_help -> {
                hashMapOf()
            }
            is screen_exp_feed.screen_exp_feed_open -> {
                hashMapOf(
                    "exp_feed_id" to this.exp_feed_id,
                )
            }
            is screen_exp_feed.btn_subscribe_ribbon -> {
                // This map is empty, just like screen_cat_feed.btn_subscribe_ribbon's. Together
                // with their shared name, the two ribbon events produce the same output.
                hashMapOf()
            }
            is screen_share_membership.screen_share_membership_open -> {
                hashMapOf()
            }
            is screen_share_membership.btn_share_membership_invite -> {
                hashMapOf(
                    "email" to this.email,
                )
            }
            is screen_share_membership.share_membership_success -> {
                hashMapOf()
            }
            is screen_share_membership.share_membership_error -> {
                hashMapOf(
                    "reason" to this.reason,
                )
            }
            is screen_login.screen_login_open -> {
                hashMapOf()
            }
            is screen_login.screen_login_close -> {
                hashMapOf(
                    "success_login" to this.success_login,
                )
            }
            is screen_login.btn_social_login -> {
                hashMapOf(
                    "provider" to this.provider,
                )
            }
            is screen_login.login -> {
                // login sends no parameters. For the "adjust" provider, the only thing that varies
                // is the token name chosen in name().
                hashMapOf()
            }
            is component_bottom_bar.btn_bottombar_home -> {
                hashMapOf()
            }
            is component_bottom_bar.btn_bottombar_categories -> {
                hashMapOf()
            }
            is component_bottom_bar.btn_bottombar_browse -> {
                hashMapOf()
            }
            is component_bottom_bar.btn_bottombar_studio -> {
                hashMapOf()
            }
            is component_bottom_bar.btn_bottombar_spaces -> {
                hashMapOf()
            }
            is screen_personalization.screen_personalization_open -> {
                hashMapOf()
            }
            is screen_personalization.btn_save_profile -> {
                hashMapOf(
                    "avatar" to this.avatar,
                )
            }
            is screen_subscribe.screen_subscribe_open -> {
                // For example, experimentGroup null and referrer "menu" give a map with two
                // entries: experimentGroup mapped to null and referrer mapped to "menu".
                hashMapOf(
                    "experimentGroup" to this.experimentGroup,
                    "referrer" to this.referrer
                )
            }
            is screen_subscribe.btn_subscribe -> {
                hashMapOf()
            }
            is screen_subscribe.btn_redeem_promo -> {
                hashMapOf()
            }
            is screen_subscribe.btn_subscribe_skip -> {
                hashMapOf()
            }
            is screen_subscribe.redeem_promo_error -> {
                hashMapOf(
                    "code" to this.code,
                )
            }
            is screen_subscribe.redeem_promo_success -> {
                hashMapOf(
                    "code" to this.code,
                    "type" to this.type,
                )
            }
            is screen_subscribe.subscribe_iap_show -> {
                hashMapOf(
                    "experimentGroup" to this.experimentGroup,
                )
            }
            is screen_subscribe.subscribe_iap_cancel -> {
                hashMapOf(
                    "experimentGroup" to this.experimentGroup,
                )
            }
            is screen_subscribe.subscribe_error -> {
                hashMapOf(
                    "code" to this.code,
                    "additionalInfo" to this.additionalInfo,
                )
            }
            is screen_subscribe.subscribe_success -> {
                // isTrial is a Boolean, source and referrer are Strings, and experimentGroup is an
                // optional String. The map always has these four keys, and experimentGroup may
                // hold null.
                hashMapOf(
                    "isTrial" to this.isTrial,
                    "source" to this.source,
                    "experimentGroup" to this.experimentGroup,
                    "referrer" to this.referrer
                )
            }
            is screen_subscribe.api_subscribe_error -> {
                hashMapOf(
                    "code" to this.code,
                    "message" to this.message,
                )
            }
            is screen_subscribe.api_subscribe_success -> {
                hashMapOf(
                    "id" to this.id,
                )
            }
            is screen_subscribe.post_subscribe_video_open -> {
                hashMapOf(
                    "type" to this.type,
                )
            }
            is screen_subscribe.joining_gift_requested -> {
                hashMapOf()
            }
            is component_topbar.btn_topbar_profile -> {
                hashMapOf()
            }
            is component_topbar.btn_support -> {
                hashMapOf()
            }
            is screen_intro.screen_intro_open -> {
                hashMapOf()
            }
            is screen_intro.screen_intro_close -> {
                hashMapOf()
            }
            is screen_intro.onboarding_last_video_close -> {
                hashMapOf(
                    "percentile" to this.percentile,
                )
            }
            is screen_intro.att_prompt_show -> {
                hashMapOf()
            }
            is screen_intro.att_prompt_accept -> {
                hashMapOf()
            }
            is screen_intro.att_prompt_decline -> {
                hashMapOf()
            }
            is screen_login_pincode.screen_login_pincode_open -> {
                hashMapOf(
                    "email" to this.email,
                )
            }
            is screen_login_pincode.pincode_login_error -> {
                hashMapOf(
                    "email" to this.email,
                    "attempt" to this.attempt,
                )
            }
            is screen_login_pincode.pincode_login_need_help -> {
                hashMapOf()
            }
            is screen_login_age_gate.screen_age_gate_open -> {
                hashMapOf()
            }
            is screen_menu.screen_menu_open -> {
                hashMapOf()
            }
            is screen_menu.mnu_profile -> {
                hashMapOf()
            }
            is screen_menu.mnu_subscribe -> {
                hashMapOf()
            }
            is screen_menu.mnu_login -> {
                hashMapOf()
            }
            is screen_menu.mnu_logout -> {
                hashMapOf()
            }
            is screen_menu.mnu_share_membership -> {
                hashMapOf()
            }
            is screen_menu.mnu_joann_discount -> {
                hashMapOf()
            }
            is screen_menu.mnu_dismissed_item -> {
                hashMapOf(
                    "cat_feed_item_id" to this.cat_feed_item_id,
                )
            }
            is screen_menu.mnu_join_event -> {
                hashMapOf()
            }
            is screen_menu.mnu_timelapse_state -> {
                hashMapOf(
                    "active" to this.active,
                )
            }
            is screen_menu.mnu_permissions -> {
                hashMapOf()
            }
            is screen_menu.mnu_advanced -> {
                hashMapOf()
            }
            is screen_menu.mnu_delete_account -> {
                hashMapOf()
            }
            is screen_menu.btn_delete_account -> {
                hashMapOf()
            }
            is screen_menu.mnu_unsubscribe -> {
                hashMapOf()
            }
            is screen_menu.btn_unsubscribe -> {
                hashMapOf()
            }
            is screen_menu.mnu_terms -> {
                hashMapOf()
            }
            is screen_menu.mnu_privacy -> {
                hashMapOf()
            }
            is screen_cat_feed.toggle_home_feed -> {
                hashMapOf(
                    "feed_id" to this.feed_id,
                    "feed_name" to this.feed_name,
                )
            }
            is screen_cat_feed.screen_cat_feed_open -> {
                hashMapOf(
                    "feed_id" to this.feed_id,
                )
            }
            is screen_cat_feed.btn_dismiss_feed_item -> {
                hashMapOf(
                    "feed_item_id" to this.feed_item_id,
                    "feed_item_name" to this.feed_item_name,
                )
            }
            is screen_cat_feed.btn_subscribe_ribbon -> {
                hashMapOf()
            }
            is screen_cat_feed.btn_free_stand_ribbon -> {
                hashMapOf()
            }
            is screen_cat_feed.cat_feed_item_tap -> {
                // This builds three entries even when experience_feed_live_type is null, in which
                // case the key maps to null instead of being left out.
                hashMapOf(
                    "feed_item_id" to this.feed_item_id,
                    "feed_item_name" to this.feed_item_name,
                    "experience_feed_live_type" to this.experience_feed_live_type,
                )
            }
            is screen_browse.screen_browse_open -> {
                hashMapOf()
            }
            is screen_browse.btn_browse_filter -> {
                hashMapOf()
            }
            is screen_browse.exps_browse_filter -> {
                // The list is placed under "filter" unchanged. It is the only value in this method
                // that is a collection.
                hashMapOf(
                    "filter" to this.filter,
                )
            }
            is screen_browse.browse_toggle_view -> {
                hashMapOf(
                    "type" to this.type,
                )
            }
            is screen_browse.exp_free_text_search -> {
                hashMapOf(
                    "predefined" to this.predefined,
                )
            }
            is screen_timelapse.screen_timelapse_open -> {
                hashMapOf()
            }
            is screen_timelapse.btn_timelapse_download -> {
                hashMapOf()
            }
            is screen_bookmarks.screen_bookmarks_open -> {
                hashMapOf()
            }
            is screen_crop_pp.screen_crop_pp_open -> {
                hashMapOf(
                    "referrer" to this.referrer,
                )
            }
            is screen_video_player.btn_share_video -> {
                hashMapOf(
                    "type" to this.type,
                )
            }
            is screen_rate.btn_rate_back -> {
                // btn_rate_back and screen_rate_show both report page under the same key, so the
                // two events are told apart by name alone.
                hashMapOf(
                    "page" to this.page,
                )
            }
            is screen_rate.btn_rate_x -> {
                hashMapOf()
            }
            is screen_rate.btn_rate_yes -> {
                hashMapOf()
            }
            is screen_rate.btn_rate_review -> {
                hashMapOf()
            }
            is screen_rate.btn_rate_later -> {
                hashMapOf()
            }
            is screen_rate.btn_rate_feedback -> {
                hashMapOf()
            }
            is screen_rate.btn_rate_close -> {
                hashMapOf()
            }
            is screen_rate.screen_rate_show -> {
                hashMapOf(
                    "page" to this.page,
                )
            }
            else -> {
                // This value is reached only by a class that has no branch above. A new event
                // needs a branch here as well as in name, or it reports no parameters at all.
                null
            }
        }
    }
}
