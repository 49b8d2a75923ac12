/*
 * The studio program's endpoints of the stand-in server (see StandInServer.kt): what
 * com.solroro.studio.services.api.API calls, answered from the server's in-memory state in the
 * shapes of the studio's server models (models/server).
 */
package com.solroro.standin

import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 20

/** Pages count from 0, as the app's PagingLoader sends them. */
private fun <T> List<T>.page(page: Int?) = drop((page ?: 0).coerceAtLeast(0) * PAGE).take(PAGE)

private fun StandInServer.expList(name: String?, list: List<JSONObject>) =
    JSONObject().put("name", name ?: JSONObject.NULL).put("experiences", JSONArray(list))

/** The experiences a feed names: its "experiences" ids, or its items' "experience" (an id or an object with one). */
internal fun StandInServer.feedExperiences(feed: JSONObject): List<JSONObject> {
    val ids = mutableListOf<String>()
    feed.optJSONArray("experiences")?.let { a -> for (i in 0 until a.length()) ids += (a.optJSONObject(i)?.optString("id") ?: a.getString(i)) }
    feed.optJSONArray("feedItems")?.let { a ->
        for (i in 0 until a.length()) a.getJSONObject(i).opt("experience")?.let { ids += (it as? JSONObject)?.optString("id") ?: it.toString() }
    }
    return ids.mapNotNull { experiences[it] }
}

private fun matchesText(exp: JSONObject, q: String?) = q.isNullOrBlank() ||
    listOf("name", "description", "tags", "medium").any { exp.opt(it)?.toString()?.contains(q, true) == true } ||
    exp.optJSONObject("instructor")?.optString("name")?.contains(q, true) == true

private fun StandInServer.postJson(user: StandInServer.User, spaceId: String, message: String) = JSONObject()
    .put("id", newId("p")).put("space", spaceId).put("author", user.id).put("spaceAuthorId", user.id).put("message", message)
    .put("mediaItems", JSONArray()).put("primaryOrder", 0).put("likes", 0).put("commentsCount", 0).put("createdAt", now())
    .put("parentEntityId", experiences.values.firstOrNull { it.optString("space") == spaceId }?.getString("id") ?: JSONObject.NULL)

private fun cursorPage(list: List<JSONObject>, cursor: String?, size: Int = PAGE): Pair<JSONArray, Any> {
    val from = cursor?.toIntOrNull() ?: 0
    return JSONArray(list.drop(from).take(size)) to (if (from + size < list.size) (from + size).toString() else JSONObject.NULL)
}

internal fun StandInServer.studioRoutes() {
    // Feeds and experiences
    on("GET", "/app/feed/{}") { c ->
        val feed = feeds[c.args[0]] ?: return@on fail(404, "FEED_NOT_FOUND", c.args[0])
        val page = c.q("page")?.toIntOrNull() ?: return@on ok(JSONObject().put("feed", feed))
        val items = feed.optJSONArray("feedItems")?.items() ?: emptyList()
        ok(JSONObject().put("feed", JSONObject(feed.toString()).put("feedItems", JSONArray(items.page(page)))))
    }
    on("GET", "/app/experience/{}") { c ->
        experiences[c.args[0]]?.let { ok(JSONObject().put("experience", it).put("isBookmarked", user(c)?.bookmarks?.contains(c.args[0]) == true)) }
            ?: fail(404, "EXPERIENCE_NOT_FOUND", c.args[0])
    }
    on("GET", "/app/experiences/search") { c ->
        ok(expList(null, experiences.values.filter { matchesText(it, c.q("q")) }.page(c.q("page")?.toIntOrNull())))
    }
    on("POST", "/app/experiences/search") { c ->
        val body = c.json()
        val filter = body.optJSONObject("filter")
        val found = experiences.values.filter { exp ->
            matchesText(exp, body.optString("search", "")) && (filter == null || filter.keys().asSequence().all { key ->
                val wanted = filter.getJSONArray(key).items().map { it.toString() }
                // an object (the instructor) is matched by its id, as the filter config's values name it
                val have = exp.opt(key).let { v -> if (v is JSONArray) v.items().map { it.toString() } else listOfNotNull((v as? JSONObject)?.optString("id") ?: v?.toString()) }
                wanted.isEmpty() || have.any { it in wanted }
            })
        }
        val page = body.optInt("page", 0)
        ok(JSONObject().put("experiences", JSONArray(found.page(page))).put("alternatives", JSONArray()).put("hasMore", found.size > (page + 1) * PAGE))
    }
    on("GET", "/app/experiences/instructor/{}") { c ->
        ok(expList(null, experiences.values.filter { it.optJSONObject("instructor")?.optString("id") == c.args[0] }.page(c.q("page")?.toIntOrNull())))
    }
    on("GET", "/app/experiences/{}") { c ->
        val feed = feeds[c.args[0]] ?: return@on fail(404, "LIST_NOT_FOUND", c.args[0])
        ok(expList(feed.optString("name"), feedExperiences(feed).page(c.q("page")?.toIntOrNull())))
    }
    on("GET", "/experience/{}/session/{}/video") { c ->
        val sessions = experiences[c.args[0]]?.optJSONArray("sessions") ?: return@on fail(404, "EXPERIENCE_NOT_FOUND", c.args[0])
        val session = (0 until sessions.length()).map { sessions.getJSONObject(it) }.firstOrNull { it.optString("id") == c.args[1] }
            ?: return@on fail(404, "SESSION_NOT_FOUND", c.args[1])
        val video = session.optJSONObject("video") ?: JSONObject()
        ok(JSONObject().put("video", JSONObject(video.toString()).put("introDuration", session.opt("introDuration") ?: JSONObject.NULL)))
    }
    on("POST", "/experience/{}/notification/subscribe") { c ->
        val exp = experiences[c.args[0]] ?: return@on fail(404, "EXPERIENCE_NOT_FOUND", c.args[0])
        exp.add("notificationSubscribers", c.json())
        ok(JSONObject())
    }

    // Projects
    on("POST", "/me/project/start") { c ->
        val user = user(c) ?: return@on unauthorized()
        val body = c.json()
        val exp = experiences[body.optString("experience")] ?: return@on fail(404, "EXPERIENCE_NOT_FOUND", body.optString("experience"))
        val sessions = JSONArray()
        exp.optJSONArray("sessions")?.let { s ->
            for (i in 0 until s.length()) s.getJSONObject(i).let {
                sessions.put(JSONObject().put("id", it.getString("id")).put("status", "New").put("position", 0.0)
                    .put("video", it.optJSONObject("video")?.opt("url") ?: JSONObject.NULL).put("introDuration", it.opt("introDuration") ?: JSONObject.NULL))
            }
        }
        val images = JSONArray()
        exp.optJSONArray("images")?.let { s ->
            for (i in 0 until s.length()) images.put(JSONObject().put("image", JSONObject().put("id", s.getJSONObject(i).getString("id"))).put("surface", "Square"))
        }
        val project = JSONObject().put("id", newId("pr")).put("owner", user.id).put("experience", exp.getString("id"))
            .put("sessions", sessions).put("currentSession", body.getString("creationSessionId")).put("images", images)
            .put("metadata", body.optJSONObject("metadata") ?: JSONObject())
        projects[project.getString("id")] = project
        ok(JSONObject().put("project", project))
    }
    fun ownProject(c: StandInServer.Call): JSONObject? = user(c)?.let { u -> projects[c.args[0]]?.takeIf { it.optString("owner") == u.id } }
    fun currentSession(p: JSONObject): JSONObject? = p.getJSONArray("sessions").let { s ->
        (0 until s.length()).map { s.getJSONObject(it) }.firstOrNull { it.optString("id") == p.optString("currentSession") }
    }
    on("PATCH", "/me/project/{}/stop") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        currentSession(project)?.put("position", c.q("position")?.toDoubleOrNull() ?: 0.0)
            ?.put("status", if (c.q("completed") == "true") "Completed" else "Stopped")
        ok(JSONObject().put("project", project))
    }
    on("PATCH", "/me/project/{}/resume") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        currentSession(project)?.put("status", "InProgress")?.put("isLive", c.q("isLive") == "true")
        ok(JSONObject().put("project", project))
    }
    on("PATCH", "/me/project/{}/image/{}") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        val images = project.getJSONArray("images")
        val entry = (0 until images.length()).map { images.getJSONObject(it) }.firstOrNull { it.optJSONObject("image")?.optString("id") == c.args[1] }
            ?: JSONObject().put("image", JSONObject().put("id", c.args[1])).also { images.put(it) }
        c.q("surface")?.let { entry.put("surface", it) }
        c.json().optJSONObject("projection")?.let { entry.put("projection", it) }
        ok(JSONObject().put("project", project))
    }
    on("POST", "/me/project/{}/pp") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        val id = newId("pp")
        project.add("personalPhotos", JSONObject().put("id", id).put("files", JSONObject(keepUpload(c))))
        ok(JSONObject().put("ppId", id))
    }
    on("POST", "/support/ticket") { c ->
        keepUpload(c)
        tickets += uploads().last()
        ok(JSONObject().put("ticket", JSONObject().put("id", "ticket${tickets.size}")))
    }

    // Membership and promo codes
    on("GET", "/me/membership/promo/redeem") { c ->
        val user = user(c) ?: return@on unauthorized()
        val code = c.q("code") ?: ""
        val promo = promos[code] ?: return@on fail(404, "NOT_FOUND", "Unknown promo code")
        if (!user.redeemed.add(code)) return@on fail(409, "MEMBERSHIP_PROMO_USED", "Promo code already used")
        val reply = JSONObject().put("type", promo.getString("type")).put("offering", promo.opt("offering"))
        if (promo.getString("type") == "Subscription") {
            user.member = true
            reply.put("subscriptionInfo", JSONObject().put("membership", JSONObject().put("id", "m-${user.id}"))
                .put("eligibleJoiningGift", user.eligibleJoiningGift))
        }
        ok(reply)
    }
    on("GET", "/me/promo/available") { c ->
        val user = user(c) ?: return@on unauthorized()
        promos.values.firstOrNull { it.optBoolean("offered") && it.getString("code") !in user.redeemed }
            ?.let { ok(JSONObject().put("promo", JSONObject().put("code", it.getString("code")))) } ?: fail(404, "NO_PROMO", "No promo available")
    }
    on("GET", "/me/membership/invitees") { c ->
        val user = user(c) ?: return@on unauthorized()
        val (accepted, invited) = user.invitees.partition { e -> users.values.any { it.email == e && it.member } }
        ok(JSONObject().put("accepted", JSONArray(accepted)).put("invited", JSONArray(invited)))
    }
    on("POST", "/me/membership/invitee") { c ->
        val user = user(c) ?: return@on unauthorized()
        if (!user.member) return@on fail(403, "NOT_A_MEMBER", "Only members can share their membership")
        ok(JSONObject().put("invited", user.invitees.add(c.q("email")?.trim()?.lowercase() ?: "")))
    }
    on("DELETE", "/me/membership/invitee") { c ->
        val user = user(c) ?: return@on unauthorized()
        if (!user.invitees.remove(c.q("email")?.trim()?.lowercase())) fail(404, "INVITEE_NOT_FOUND", "No such invitee") else ok(JSONObject())
    }
    on("POST", "/me/membership/gift/claim") { c ->
        val user = user(c) ?: return@on unauthorized()
        if (!user.eligibleJoiningGift) return@on fail(403, "NOT_ELIGIBLE", "No joining gift to claim")
        user.eligibleJoiningGift = false
        val order = JSONObject().put("id", newId("order")).put("address", c.json())
        user.settings.add("giftOrders", order)
        ok(JSONObject().put("order", JSONObject().put("id", order.getString("id"))))
    }
    on("POST", "/me/membership") { c ->
        val user = user(c) ?: return@on unauthorized()
        if (!user.member) user.eligibleJoiningGift = true
        user.member = true
        user.settings.put("subscription", JSONObject(c.query))
        ok(JSONObject().put("membership", JSONObject().put("id", "m-${user.id}")).put("eligibleJoiningGift", user.eligibleJoiningGift))
    }

    // Profile, notifications, account
    on("POST", "/me/profile") { c ->
        val user = user(c) ?: return@on unauthorized()
        val name = c.q("username")?.trim() ?: ""
        if (name.isEmpty()) return@on fail(400, "INVALID_USERNAME", "Username required")
        if (users.values.any { it !== user && it.username.equals(name, true) }) return@on fail(409, "DUPLICATE", "Username is taken")
        user.username = name
        c.q("avatarPreset")?.let { user.avatar = it }
        if (c.files().isNotEmpty()) user.avatar = keepUpload(c).values.first()
        ok(JSONObject().put("user", userJson(user)))
    }
    on("GET", "/username/available") { c ->
        val name = c.q("username")?.trim() ?: ""
        ok(JSONObject().put("available", name.isNotEmpty() && users.values.none { it !== user(c) && it.username.equals(name, true) }))
    }
    on("POST", "/me/notification/token") { c ->
        val user = user(c) ?: return@on unauthorized()
        user.notificationTokens += c.q("registrationToken") ?: ""
        ok(JSONObject())
    }
    on("DELETE", "/notification/token") { c ->
        users.values.forEach { it.notificationTokens.remove(c.q("registrationToken")) }
        ok(JSONObject())
    }
    on("DELETE", "/me/user/{}") { c ->
        val user = user(c)?.takeIf { it.id == c.args[0] } ?: return@on unauthorized()
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        ok(JSONObject())
    }

    // Bookmarks
    on("POST", "/me/experience/{}/bookmark") { c ->
        val user = user(c) ?: return@on unauthorized()
        if (c.args[0] !in experiences) return@on fail(404, "EXPERIENCE_NOT_FOUND", c.args[0])
        user.bookmarks += c.args[0]
        ok(JSONObject().put("bookmarked", true))
    }
    on("DELETE", "/me/experience/{}/bookmark") { c ->
        val user = user(c) ?: return@on unauthorized()
        user.bookmarks -= c.args[0]
        ok(JSONObject().put("bookmarked", false))
    }
    on("GET", "/me/experiences/bookmarks/count") { c ->
        val user = user(c) ?: return@on unauthorized()
        ok(JSONObject().put("count", user.bookmarks.size))
    }
    on("GET", "/me/experiences/bookmarks") { c ->
        val user = user(c) ?: return@on unauthorized()
        ok(expList(null, user.bookmarks.reversed().mapNotNull { experiences[it] }.page(c.q("page")?.toIntOrNull())))
    }

    // Tiny links
    on("POST", "/link/generate") { c ->
        val id = newId("l")
        links[id] = c.json()
        ok(JSONObject().put("url", "https://${c.host}/l/$id"))
    }

    // Spaces
    fun spaceFeed(list: List<JSONObject>, cursor: String?) =
        cursorPage(list.sortedByDescending { it.getString("createdAt") }, cursor).let { (page, next) -> JSONObject().put("spacePosts", page).put("nextCursor", next) }
    on("GET", "/space/featured/posts") { c -> ok(spaceFeed(posts.values.toList(), c.q("nextCursor"))) }
    on("GET", "/space/featured/lastUpdate") { _ -> ok(JSONObject().put("lastUpdate", posts.values.maxOfOrNull { it.getString("createdAt") } ?: JSONObject.NULL)) }
    on("GET", "/space/author/{}/posts") { c -> ok(spaceFeed(posts.values.filter { it.getString("author") == c.args[0] }, c.q("nextCursor"))) }
    on("GET", "/space/author/{}/profile") { c ->
        val user = users[c.args[0]] ?: return@on fail(404, "AUTHOR_NOT_FOUND", c.args[0])
        ok(JSONObject().put("author", JSONObject().put("avatar", user.avatar ?: JSONObject.NULL).put("username", user.username).put("instructor", "Instructor" in user.roles)))
    }
    on("GET", "/space/{}/posts") { c -> ok(spaceFeed(posts.values.filter { it.getString("space") == c.args[0] }, c.q("nextCursor"))) }
    on("GET", "/space/{}/post/{}") { c ->
        (posts[c.args[1]] ?: comments[c.args[1]])?.takeIf { it.getString("space") == c.args[0] }?.let { ok(JSONObject().put("spacePost", it)) } ?: fail(404, "POST_NOT_FOUND", c.args[1])
    }
    on("GET", "/space/{}/post/{}/root") { c ->
        val post = posts[c.args[1]] ?: comments[c.args[1]]?.let { posts[it.getString("parentEntityId")] } ?: return@on fail(404, "POST_NOT_FOUND", c.args[1])
        ok(JSONObject().put("rootPost", post))
    }
    on("GET", "/space/{}/post/{}/comments") { c ->
        val list = comments.values.filter { it.getString("parentEntityId") == c.args[1] }
        val (page, next) = cursorPage(list, c.q("nextCursor"))
        ok(JSONObject().put("comments", page).put("nextCursor", next))
    }
    on("POST", "/me/space/{}/post") { c ->
        val user = user(c) ?: return@on unauthorized()
        if (c.files().isNotEmpty()) {
            val post = postJson(user, c.args[0], c.field("message") ?: "")
            keepUpload(c).values.forEach { post.add("mediaItems", JSONObject().put("type", "Image").put("url", it)) }
            posts[post.getString("id")] = post
            return@on ok(JSONObject().put("spacePost", post))
        }
        val body = c.json()
        val post = postJson(user, c.args[0], body.optString("message"))
        posts[post.getString("id")] = post
        val uploadInfo = if (body.optBoolean("requestVideoUpload", true))
            JSONObject().put("url", "https://media.example/upload/video").put("fields", JSONObject().put("key", post.getString("id")))
        else JSONObject.NULL
        ok(JSONObject().put("spacePost", post).put("uploadInfo", uploadInfo))
    }
    on("POST", "/upload/video") { c ->
        val post = posts[c.field("key")] ?: return@on fail(404, "POST_NOT_FOUND", c.field("key") ?: "")
        keepUpload(c).values.forEach { post.add("mediaItems", JSONObject().put("type", "Video").put("url", it)) }
        ok(JSONObject())
    }
    on("DELETE", "/me/space/post/{}") { c ->
        val user = user(c) ?: return@on unauthorized()
        val post = posts[c.args[0]] ?: return@on fail(404, "POST_NOT_FOUND", c.args[0])
        if (post.getString("author") != user.id && "Instructor" !in user.roles) return@on fail(403, "FORBIDDEN", "Not your post")
        posts.remove(c.args[0])
        comments.values.removeAll { it.getString("parentEntityId") == c.args[0] }
        ok(JSONObject())
    }
    on("POST", "/me/space/post/{}/comment") { c ->
        val user = user(c) ?: return@on unauthorized()
        // a reply is a comment on a comment
        val post = posts[c.args[0]] ?: comments[c.args[0]] ?: return@on fail(404, "POST_NOT_FOUND", c.args[0])
        val comment = postJson(user, post.getString("space"), c.q("message") ?: "").put("parentEntityId", post.getString("id"))
        c.q("replyToUser")?.let { id -> comment.put("replyToUser", JSONObject().put("username", users[id]?.username ?: JSONObject.NULL)) }
        comments[comment.getString("id")] = comment
        post.put("commentsCount", post.getInt("commentsCount") + 1)
        ok(JSONObject().put("comment", comment))
    }
    on("DELETE", "/me/space/comment/{}") { c ->
        val user = user(c) ?: return@on unauthorized()
        val comment = comments[c.args[0]] ?: return@on fail(404, "COMMENT_NOT_FOUND", c.args[0])
        if (comment.getString("author") != user.id && "Instructor" !in user.roles) return@on fail(403, "FORBIDDEN", "Not your comment")
        comments.remove(c.args[0])
        (posts[comment.getString("parentEntityId")] ?: comments[comment.getString("parentEntityId")])?.let { it.put("commentsCount", it.getInt("commentsCount") - 1) }
        ok(JSONObject())
    }

    // Experiments
    on("POST", "/experiments/exec") { c ->
        val result = JSONObject()
        val errors = JSONObject()
        c.json().optString("names").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            if (it in experiments) result.put(it, experiments[it]) else errors.put(it, "EXPERIMENT_NOT_FOUND")
        }
        ok(JSONObject().put("result", result).put("errors", errors))
    }
}
