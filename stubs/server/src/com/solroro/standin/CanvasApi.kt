/*
 * The canvas program's endpoints of the stand-in server (see StandInServer.kt): what
 * com.solroro.canvas.Utils.Networking.ApiService calls, answered from the server's in-memory
 * state in the shapes of the canvas data models. Content documents (kit/{version},
 * slideshow/{id}, tutorials/slideshow/{id}, tutorials/stage/{id}, tube sets, seeded gallery
 * images) are files the tests put at those paths.
 */
package com.solroro.standin

import org.json.JSONArray
import org.json.JSONObject

private fun merge(target: JSONObject, from: JSONObject) {
    from.keys().forEach { key ->
        val value = from.get(key)
        val old = target.optJSONObject(key)
        if (value is JSONObject && old != null) merge(old, value) else target.put(key, value)
    }
}

internal fun StandInServer.canvasRoutes() {
    // Settings
    on("GET", "/me/settings") { c ->
        val user = user(c) ?: return@on unauthorized()
        val cat = user.settings.optJSONObject(c.q("cat") ?: "general") ?: JSONObject()
        val keys = c.query.filterKeys { it.startsWith("keys[") }.values
        val settings = JSONObject()
        (keys.ifEmpty { cat.keys().asSequence().toList() }).forEach { key -> cat.opt(key)?.let { settings.put(key, it) } }
        ok(JSONObject().put("settings", settings))
    }
    on("PATCH", "/me/settings") { c ->
        val user = user(c) ?: return@on unauthorized()
        val body = c.json()
        val cat = body.optString("cat", "general")
        val settings = user.settings.optJSONObject(cat) ?: JSONObject().also { user.settings.put(cat, it) }
        body.optJSONObject("settings")?.let { merge(settings, it) }
        ok(JSONObject().put("settings", settings))
    }

    // Boxes
    on("GET", "/me/box/{}/activate") { c ->
        val user = user(c) ?: return@on unauthorized()
        val box = boxes[c.args[0]] ?: return@on fail(404, "BOX_NOT_FOUND", "Unknown box code")
        if (box.optString("product") != (c.q("product") ?: box.optString("product"))) return@on fail(400, "WRONG_KIT_VERSION", "This box is for another product", JSONObject().put("product", box.optString("product")))
        val owner = box.optString("owner", "")
        if (owner != "" && owner != user.id && c.q("force") != "true") return@on fail(409, "BOX_ALREADY_ACTIVATED", "This box is activated by another user")
        box.put("owner", user.id)
        ok(JSONObject().put("box", box))
    }
    on("GET", "/me/box/availability") { c ->
        val user = user(c) ?: return@on unauthorized()
        val list = boxes.values.filter { it.optString("owner") == user.id && (c.q("product") == null || it.optString("product") == c.q("product")) }
        ok(JSONObject().put("boxes", JSONArray(list)).put("total", list.size))
    }

    // Projects
    fun ownProject(c: StandInServer.Call): JSONObject? = user(c)?.let { u -> projects[c.args[0]]?.takeIf { it.optString("owner") == u.id } }
    on("POST", "/me/project") { c ->
        val user = user(c) ?: return@on unauthorized()
        val body = c.json()
        val image = images[body.optString("image")] ?: JSONObject().put("id", body.optString("image"))
        val experience = experiences[body.optString("experience")] ?: JSONObject().put("id", body.optString("experience")).put("name", "")
        val product = boxes.values.firstOrNull { it.optString("id") == body.optString("box") }?.optString("product")
            ?: experience.optString("product", "")
        val project = JSONObject().put("id", newId("pr")).put("owner", user.id).put("createdAt", now()).put("status", "New")
            .put("kitVersion", body.optString("kitVersion")).put("box", body.optString("box")).put("product", product)
            .put("image", image).put("experience", experience).put("name", experience.optString("name"))
            .put("metadata", body.optJSONObject("metadata") ?: JSONObject()).put("cubes", JSONArray()).put("usedColors", JSONArray())
        projects[project.getString("id")] = project
        ok(JSONObject().put("project", project))
    }
    on("GET", "/me/project/{}") { c -> ownProject(c)?.let { ok(JSONObject().put("project", it)) } ?: fail(404, "PROJECT_NOT_FOUND", c.args[0]) }
    on("PATCH", "/project/{}") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        merge(project, c.json())
        ok(JSONObject().put("project", project))
    }
    on("PATCH", "/project/{}/cubes/assign") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        // the next cube still to trace (mode 1); when none is left, the first one (the app then offers Next)
        val cubes = project.getJSONArray("cubes").items().map { it as JSONObject }
        val cube = cubes.firstOrNull { it.optInt("mode") == 1 } ?: cubes.firstOrNull()
            ?: return@on fail(404, "CUBE_NOT_FOUND", "Project ${c.args[0]} has no cubes")
        ok(JSONObject().put("cube", cube))
    }
    on("PATCH", "/project/{}/cube/{}") { c ->
        val project = ownProject(c) ?: return@on fail(404, "PROJECT_NOT_FOUND", c.args[0])
        val cubes = project.getJSONArray("cubes")
        val cube = cubes.items().map { it as JSONObject }.firstOrNull { it.optInt("index") == c.args[1].toIntOrNull() }
            ?: return@on fail(404, "CUBE_NOT_FOUND", c.args[1])
        merge(cube, c.json())
        if (cubes.items().all { (it as JSONObject).optString("status") == "Completed" }) project.put("status", "Completed")
        ok(JSONObject().put("project", project))
    }

    // Gallery, favourites and uploads
    on("POST", "/me/gallery/favorite") { c ->
        val user = user(c) ?: return@on unauthorized()
        user.favorites += c.q("image") ?: ""
        ok(JSONObject().put("favorites", JSONArray(user.favorites)))
    }
    on("DELETE", "/me/gallery/favorite/{}") { c ->
        val user = user(c) ?: return@on unauthorized()
        user.favorites -= c.args[0]
        ok(JSONObject().put("favorites", JSONArray(user.favorites)))
    }
    on("GET", "/gallery/image/{}") { c ->
        images[c.args[0]]?.let { ok(JSONObject().put("image", it)) } ?: fileReply("/gallery/image/${c.args[0]}") ?: fail(404, "IMAGE_NOT_FOUND", c.args[0])
    }
    on("POST", "/me/gallery/image") { c ->
        val user = user(c) ?: return@on unauthorized()
        val image = JSONObject().put("id", newId("img")).put("owner", user.id).put("kitVersion", c.field("kitVersion") ?: "")
            .put("useImageAsOutline", c.field("useImageAsOutline") == "true")
        keepUpload(c).forEach { (part, url) -> image.put(part, url).put("url", url) }
        images[image.getString("id")] = image
        ok(JSONObject().put("image", image))
    }
    on("PATCH", "/me/gallery/image/{}") { c ->
        val user = user(c) ?: return@on unauthorized()
        val image = images[c.args[0]]?.takeIf { it.optString("owner") == user.id } ?: return@on fail(404, "IMAGE_NOT_FOUND", c.args[0])
        keepUpload(c).forEach { (part, url) -> image.put(part, url) }
        ok(JSONObject().put("image", image))
    }

    // Experiences and feeds
    on("GET", "/experience/feed/{}") { c -> feeds[c.args[0]]?.let { ok(JSONObject().put("feed", it)) } ?: fail(404, "FEED_NOT_FOUND", c.args[0]) }
    on("GET", "/experience/{}/related") { c ->
        if (c.args[0] !in experiences) return@on fail(404, "EXPERIENCE_NOT_FOUND", c.args[0])
        val related = feeds.values.map { feedExperiences(it) }.filter { list -> list.any { it.optString("id") == c.args[0] } }
            .flatten().distinct().filter { it.optString("id") != c.args[0] }
        ok(JSONObject().put("related", JSONArray(related)))
    }
    on("GET", "/experience/{}/members") { c ->
        val members = experiences.values.filter { it.optString("group") == c.args[0] }
        val skip = c.q("skip")?.toIntOrNull() ?: 0
        ok(JSONObject().put("experiences", JSONArray(members.drop(skip).take(c.q("count")?.toIntOrNull() ?: 20))).put("count", members.size))
    }
    on("GET", "/gallery/experiences") { c ->
        val kit = c.q("kitVersion")
        val list = experiences.values.filter { kit.isNullOrEmpty() || !it.has("kitVersion") || it.optString("kitVersion") == kit }
        val skip = c.q("skip")?.toIntOrNull() ?: 0
        ok(JSONObject().put("experiences", JSONArray(list.drop(skip).take(c.q("count")?.toIntOrNull() ?: 20))).put("count", list.size))
    }

    on("POST", "/campaign/{}/send") { c ->
        links[newId("campaign")] = c.json().put("campaign", c.args[0])
        ok(JSONObject())
    }
}
