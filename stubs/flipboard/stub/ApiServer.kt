// Stands in for the API server the app talks to (the endpoints of flipboard.service.SocialService): a small HTTP
// server on 127.0.0.1 that answers from its own state (users, follows, sections and their items, boards,
// magazines, likes, comments, bookmarks, flags, negative preferences), seeded from seed.json beside this file.
// Writes change the state and later reads show it. Start: ApiServer.start(port) (0 = a free port), or main(args).
// It also stands in for the ad server: the full-page ads seeded for some sections, and the ads' tracking hits.
// A seed without a default user answers a user it doesn't know (the app's "0" before sign-in) as a guest.
package flipboard.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO

class ApiServer(seed: JsonObject) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private lateinit var server: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    private val defaultUser = seed.str("defaultUser")
    private val ads = seed.obj("ads") ?: JsonObject()
    private val toxicWords = seed.arr("toxicWords").map { it.asString }
    private val flips = seed.obj("flips") ?: JsonObject()
    private val config = seed.obj("config") ?: JsonObject()
    private val users = seed.arr("users").map { it.asJsonObject }.associateByTo(LinkedHashMap()) { it.str("userid")!! }
    private val sections = seed.arr("sections").associateTo(LinkedHashMap()) { it.asJsonObject.let { s -> s.str("remoteid")!! to s } }
    private val boards = seed.arr("boards").associateTo(LinkedHashMap()) { it.asJsonObject.let { b -> b.str("boardId")!! to b } }
    private val magazines = seed.arr("magazines").associateTo(LinkedHashMap()) { it.asJsonObject.let { m -> m.str("magazineTarget")!! to m } }
    private val invites = seed.arr("invites").map { it.asJsonObject }.toMutableList()
    private val likes = HashMap<String, MutableSet<String>>()
    private val comments = HashMap<String, MutableList<JsonObject>>()
    private val bookmarks = HashMap<String, MutableSet<String>>()
    private val followedUsers = HashMap<String, MutableSet<String>>()
    private val blocked = HashMap<String, MutableSet<String>>()
    private val hidden = HashMap<String, MutableSet<String>>()
    private val states = HashMap<String, JsonObject>()
    val flags = ArrayList<JsonObject>()
    val negativePreferences = ArrayList<JsonObject>()
    val posts = ArrayList<JsonObject>()
    val adEvents = ArrayList<JsonObject>()
    private var nextId = 1000

    init {
        seed.obj("likes")?.entrySet()?.forEach { (oid, uids) -> likes[oid] = uids.asJsonArray.map { it.asString }.toMutableSet() }
        seed.obj("comments")?.entrySet()?.forEach { (oid, list) -> comments[oid] = list.asJsonArray.map { it.asJsonObject }.toMutableList() }
        users.values.forEach { user ->
            val uid = user.str("userid")!!
            followedUsers[uid] = user.arr("followsUsers").map { it.asString }.toMutableSet()
            states[uid] = JsonObject().apply {
                addProperty("revision", 1)
                add("tocSections", JsonArray().also { a -> user.arr("follows").forEach { id -> toc(id.asString)?.let { a.add(it) } } })
                add("mutedAuthors", JsonArray())
                add("mutedDomains", JsonArray())
            }
        }
    }

    private fun listen(port: Int): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        if (path.startsWith("/img/")) return send(exchange, 200, "image/png", picture(path))
        val (status, body) = try {
            answer(exchange)
        } catch (e: Exception) {
            500 to obj("success" to false, "errormessage" to e.toString())
        }
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).replace("{base}", baseUrl).toByteArray())
    }

    /** A plain square in a colour of its own for each image path (the seed's images are served from here). */
    private fun picture(path: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(path.hashCode() or 0x404040); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JsonElement> {
        val segments = exchange.requestURI.rawPath.trim('/').split('/')
        val q = params(exchange.requestURI.rawQuery)
        val raw = exchange.requestBody.use { input ->
            (if (exchange.requestHeaders.getFirst("Content-Encoding") == "deflate") InflaterInputStream(input) else input).readBytes()
        }
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) {
            params(String(raw)).forEach { (k, v) -> q.getOrPut(k) { mutableListOf() }.addAll(v) }
        }
        if (segments.size == 3 && segments[1] == "static") {
            return if (segments[2] == "config.json") 200 to config else 404 to obj("success" to false)
        }
        val route = segments.drop(1).take(2).joinToString("/")
        val caller = segments.getOrNull(3)?.let { URLDecoder.decode(it, "UTF-8") }
        val uid = caller?.takeIf { it in users } ?: defaultUser ?: caller ?: "0"
        fun p(key: String) = q[key]?.firstOrNull()?.takeIf { it.isNotEmpty() }
        fun list(key: String) = q[key].orEmpty().flatMap { it.split(',') }.filter { it.isNotEmpty() }
        val ok = obj("success" to true)
        return 200 to when (route) {
            "users/updateFeed" -> {
                val page = feedPage(list("sections").first(), uid, p("limit")?.toInt() ?: 20, p("pageKey"))
                if (p("nostream") != null) obj("success" to true, "items" to page["items"]) else page
            }
            "flipboard/userInfo", "flipboard/loginWithToken" -> {
                p("service")?.let { service -> account(uid, service, p("access_token")) }
                userInfo(uid)
            }
            "flipboard/login" -> users.values.firstOrNull {
                (it.str("username") == p("username") || it.str("email") == p("username")) && it.str("password") == p("password")
            }?.let { userInfo(it.str("userid")!!) } ?: obj("success" to false, "errormessage" to "Wrong name or password.")
            "flipboard/connect" -> {
                val id = "${nextId++}"
                users[id] = obj("userid" to id, "username" to p("email")?.substringBefore('@'), "name" to (p("realName") ?: p("email")),
                    "email" to p("email"), "password" to p("password"), "confirmedEmail" to false, "services" to JsonArray())
                states[id] = obj("revision" to 1, "tocSections" to JsonArray(), "mutedAuthors" to JsonArray(), "mutedDomains" to JsonArray())
                followedUsers[id] = mutableSetOf()
                userInfo(id)
            }
            "flipboard/requestMagicLink" -> ok
            "social/getState" -> state(uid)
            "social/putState" -> {
                val data = JsonParser.parseString(p("data")).asJsonObject
                state(uid).apply {
                    listOf("tocSections", "mutedAuthors", "mutedDomains").forEach { key -> data[key]?.let { add(key, it) } }
                    addProperty("revision", this["revision"].asInt + 1)
                }
            }
            "social/follow" -> ok.also { followedUsers.getOrPut(uid) { mutableSetOf() }.addAll(list("serviceUserid")) }
            "social/block" -> ok.also { blocked.getOrPut(uid) { mutableSetOf() }.addAll(list("serviceUserid")) }
            "social/like", "social/unlike" -> {
                val set = likes.getOrPut(p("oid")!!) { mutableSetOf() }
                if (route == "social/like") set.add(uid) else set.remove(uid)
                ok
            }
            "social/bookmark" -> {
                val set = bookmarks.getOrPut(uid) { mutableSetOf() }
                if (exchange.requestMethod == "DELETE") set.remove(p("oid")) else set.add(p("oid")!!)
                obj("success" to true, "result" to JsonObject())
            }
            "social/commentary", "social/comments" ->
                obj("success" to true, "items" to JsonArray().also { a -> list("oid").forEach { a.add(commentary(it, uid)) } })
            "social/reply" -> {
                val text = p("text") ?: ""
                if (p("force") != "true" && toxicWords.any { text.contains(it, ignoreCase = true) }) {
                    obj("success" to false, "code" to 1105, "displaymessage" to "This comment may be hurtful to others. Post it anyway?")
                } else {
                    val comment = author(uid, "comment").apply {
                        addProperty("id", "c-${nextId++}")
                        addProperty("text", text)
                        addProperty("dateCreated", System.currentTimeMillis() / 1000)
                        p("parent")?.let { addProperty("parent", it) }
                        q["link"].orEmpty().forEach { arr("sectionLinks").add(userLink(JsonParser.parseString(it).asJsonObject.str("userid")!!, uid)) }
                    }
                    comments.getOrPut(p("oid")!!) { mutableListOf() }.add(comment)
                    obj("success" to true, "result" to comment)
                }
            }
            "social/replyRemove" -> {
                comments[p("oid")]?.removeAll { it.str("id") == p("target") && it.str("userid") == uid }
                obj("success" to true, "result" to JsonObject())
            }
            "social/flagItem" -> {
                flags.add(obj("userid" to uid, "oid" to p("oid"), "section" to p("section"), "url" to p("url"), "type" to p("type"),
                    "commentid" to p("commentid"), "fuid" to p("fuid")))
                val set = hidden.getOrPut(uid) { mutableSetOf() }
                when {
                    p("commentid") != null -> set.add(p("commentid")!!)
                    p("type") != "reportUser" -> listOfNotNull(p("oid"), p("url")).forEach { set.add(it) }
                }
                ok
            }
            "flipboard/negativePreferences" -> {
                negativePreferences.add(obj("userid" to uid, "type" to p("type"), "entity" to p("entity"), "context" to p("context"),
                    "ts" to p("ts"), "undo" to p("undo")))
                val key = if (p("type") == "topic") "topic:${p("context")}:${p("entity")}" else p("entity")!!
                hidden.getOrPut(uid) { mutableSetOf() }.apply { if (p("undo") == "true") remove(key) else add(key) }
                ok
            }
            "social/compose" -> {
                val section = p("sectionid")?.let { sections[it] } ?: magazines[p("target")]?.let { sections[it.str("remoteid")] } ?: JsonObject().takeIf { p("service") == "mastodon" } ?: return 404 to obj("success" to false, "errormessage" to "No such section")
                val id = "oid-${nextId++}"
                // A flip of a section's item counts among the item's flips.
                val flipped = p("target")?.let { sections.values.flatMap { s -> s.arr("items").flatMap { listOf(it) + it.asJsonObject.arr("items") } } }
                    ?.firstOrNull { p("url") != null && it.asJsonObject.str("sourceURL") == p("url") }?.asJsonObject?.str("socialActivityId")
                if (flipped != null) {
                    (flips.obj(flipped) ?: JsonObject().also { flips.add(flipped, it) }).addProperty(uid, section.str("remoteid"))
                }
                val item = author(uid, if (p("url") != null) "post" else "status").apply {
                    listOf("id", "socialActivityId").forEach { addProperty(it, id) }
                    addProperty("text", p("message"))
                    addProperty("sourceURL", p("url"))
                    addProperty("dateCreated", System.currentTimeMillis() / 1000)
                }
                section.arr("items").let { items -> section.add("items", JsonArray().apply { add(item); addAll(items) }) }
                posts.add(item.deepCopy().apply { addProperty("service", p("service")) })
                obj("success" to true, "result" to id)
            }
            "social/sectionSearch" -> obj("success" to true, "items" to JsonArray().also { a ->
                (sections.values + boards.values).filter { it.str("title")?.contains(p("q") ?: "", ignoreCase = true) == true }
                    .forEach { a.add(obj("remoteid" to it.str("remoteid"), "title" to it.str("title"), "description" to it.str("description"),
                        "feedType" to it.str("feedType"), "service" to (it.str("service") ?: "flipboard"), "image" to image(it.str("imageURL")),
                        "boardId" to it.str("boardId"))) }
            })
            "social/shortenSection" -> obj("success" to true, "result" to "{base}s/${nextId++}?section=${p("sectionid")}&action=${p("createAction")}")
            "social/relatedStories" -> {
                val items = visibleItems(p("section")!!, uid)
                return 200 to JsonArray().apply { if (items.size() > 0) add(obj("id" to "related-${p("section")}", "type" to "group", "items" to items)) }
            }
            "social/followers" -> userList(users.keys.filter { p("serviceUserid") in followedUsers[it].orEmpty() }, uid, p("pageKey"))
            "social/suggestedUsers" -> {
                val service = p("service") ?: "flipboard"
                userList(users.keys.filter { it != uid && it !in followedUsers[uid].orEmpty() && service in services(it) }, uid, p("pageKey"), 2)
            }
            "social/findFriendsByEmail" -> userList(users.values.filter { it.str("email") in list("email") && it.str("userid") != uid }
                .map { it.str("userid")!! }, uid, null)
            "flipboard/boards" -> boardsResponse(if (q.containsKey("boardIds")) list("boardIds").mapNotNull { boards[it] }
                else boards.values.filter { it.str("owner") == uid })
            "flipboard/createBoard" -> {
                val id = "b-${nextId++}"
                val root = p("rootTopic")?.let { link(it, uid) }
                boards[id] = obj("boardId" to id, "remoteid" to "flipboard/board%2F$id", "feedType" to "board", "service" to "flipboard",
                    "title" to (p("title") ?: root?.str("title")), "description" to p("description"), "owner" to uid, "version" to 1,
                    "rootTopic" to root, "subsections" to JsonArray().also { a -> list("addSection").forEach { a.add(link(it, uid)) } })
                boardsResponse(listOf(boards[id]!!))
            }
            "flipboard/updateBoard" -> {
                val board = boards[p("boardId")] ?: return 404 to obj("success" to false, "errormessage" to "No such board")
                if (p("version")?.toInt() != board["version"].asInt) return 409 to obj("success" to false, "errormessage" to "The board has changed")
                val subsections = board.arr("subsections").map { it.asJsonObject }.toMutableList()
                val removed = (list("removeSection") + list("addExclusion")).toSet()
                subsections.removeAll { it.str("remoteid") in removed }
                list("addSection").filter { id -> subsections.none { it.str("remoteid") == id } }.forEach { subsections.add(link(it, uid)) }
                board.add("subsections", gson.toJsonTree(subsections))
                board.add("exclusions", gson.toJsonTree((board.arr("exclusions").map { it.asString } + list("addExclusion")).distinct()))
                board.add("magazines", gson.toJsonTree((board.arr("magazines").map { it.asString } + list("addMagazines")).distinct()))
                board.addProperty("version", board["version"].asInt + 1)
                boardsResponse(listOf(board))
            }
            "flipboard/sectionContentGuide" -> obj("success" to true,
                "groups" to ((sections[p("section")] ?: boards.values.firstOrNull { it.str("remoteid") == p("section") })?.get("contentGuide") ?: JsonArray()))
            "curator/magazineContributors" -> obj("success" to true, "contributors" to contributors(magazineOf(p("sectionid"))))
            "curator/magazines" -> magazineList(magazines.values.filter { it.str("owner") == p("ownerid") })
            "curator/contributorMagazines" -> magazineList(magazines.values.filter { m -> m.arr("contributors").any { it.asString == p("contributorid") } })
            "curator/editMagazine" -> {
                val magazine = magazines[p("target")] ?: return 404 to obj("success" to false, "errormessage" to "No such magazine")
                q["key"].orEmpty().zip(q["value"].orEmpty()).forEach { (key, value) ->
                    when (key) {
                        "magazineVisibility" -> magazine.addProperty("magazineVisible", value != "private")
                        "magazineContributorsCanInviteOthers" -> magazine.addProperty(key, value == "true")
                        else -> magazine.addProperty(key, value)
                    }
                }
                ok
            }
            "curator/acceptContributorInvite" -> {
                val invite = invites.firstOrNull { it.str("magazineTarget") == p("target") && it.str("token") == p("token") && it.str("userid") in listOf(null, uid) }
                if (invite == null) {
                    obj("success" to false, "errormessage" to "This invitation is no longer valid.")
                } else {
                    invites.remove(invite)
                    magazines[p("target")]?.add("contributors", JsonArray().also { a -> magazines[p("target")]!!.arr("contributors").forEach { a.add(it) }; a.add(uid) })
                    ok
                }
            }
            "curator/removeItem" -> {
                val magazine = magazines[p("target")]?.takeIf { isMember(it, uid) } ?: return 404 to obj("success" to false, "errormessage" to "No such magazine")
                sections[magazine.str("remoteid")]?.let { s -> s.add("items", gson.toJsonTree(s.arr("items").filter { it.asJsonObject.str("socialActivityId") != p("oid") })) }
                ok
            }
            "ads/fullPage" -> obj("success" to true, "result" to ads[p("section")])
            "ads/track" -> ok.also { adEvents.add(obj("event" to p("event"), "ad" to p("ad"))) }
            "curator/removeContributor" -> {
                val magazine = magazines[p("target")] ?: return 404 to obj("success" to false, "errormessage" to "No such magazine")
                magazine.add("contributors", gson.toJsonTree(magazine.arr("contributors").map { it.asString } - p("contributorid")))
                ok
            }
            else -> return 404 to obj("success" to false, "errormessage" to "Unknown endpoint $route")
        }
    }

    private fun feedPage(remoteId: String, uid: String, limit: Int, pageKey: String?): JsonObject {
        val entry = sections[remoteId] ?: boards.values.firstOrNull { it.str("remoteid") == remoteId } ?: JsonObject()
        val magazine = magazineOf(remoteId)
        val meta = (entry.obj("meta")?.deepCopy() ?: JsonObject()).apply {
            addProperty("title", entry.str("title") ?: users[remoteId]?.str("name"))
            add("metrics", JsonArray().apply { add(obj("type" to "follower", "value" to followers(remoteId), "displayValue" to "${followers(remoteId)}")) })
            users[remoteId]?.let { add("profileSectionLink", userLink(remoteId, uid)); addProperty("authorDisplayName", it.str("name")) }
            entry.str("owner")?.let { owner ->
                add("profileSectionLink", userLink(owner, uid))
                addProperty("isMember", owner == uid)
            }
            magazine?.let { m ->
                val owner = m.str("owner")!!
                add("profileSectionLink", userLink(owner, uid))
                addProperty("authorDisplayName", users[owner]?.str("name"))
                addProperty("authorUsername", users[owner]?.str("username"))
                addProperty("magazineTarget", m.str("magazineTarget"))
                addProperty("isMember", isMember(m, uid))
                addProperty("isPrivate", m["magazineVisible"]?.asBoolean == false)
                addProperty("magazineContributorsCanInviteOthers", m["magazineContributorsCanInviteOthers"]?.asBoolean == true)
                add("contributors", contributors(m))
            }
        }
        val invite = magazine?.let { m -> invites.firstOrNull { it.str("magazineTarget") == m.str("magazineTarget") && it.str("userid") in listOf(null, uid) } }
        val all = if (magazine != null && magazine["magazineVisible"]?.asBoolean == false && !isMember(magazine, uid)) JsonArray() else visibleItems(remoteId, uid)
        val pinned = magazine?.str("magazinePinnedItem")
        val ordered = all.map { it.asJsonObject }.sortedBy { if (pinned != null && it.str("id") == pinned) 0 else 1 }
            .onEach { it.addProperty("pinned", pinned != null && it.str("id") == pinned) }
        val start = pageKey?.toIntOrNull() ?: 0
        val page = ordered.drop(start).take(entry["pageSize"]?.asInt ?: limit)
        val next = start + page.size
        return obj(
            "success" to true, "items" to gson.toJsonTree(page), "pageKey" to (if (next < ordered.size) "$next" else null),
            "eof" to (next >= ordered.size), "title" to meta.str("title"), "meta" to meta, "section" to toc(remoteId),
            "sectionInfo" to obj("image" to image(entry.str("imageURL")), "description" to entry.str("description")),
            "sidebarGroups" to (entry["sidebarGroups"] ?: JsonArray()), "serverItem" to entry["serverItem"],
            "invite" to invite?.let { obj("title" to magazine.str("title"), "magazineTarget" to it.str("magazineTarget"), "inviteToken" to it.str("token")) }
        )
    }

    /** The section's items the user may see, with their likes, bookmarks and counts as of now. */
    private fun visibleItems(remoteId: String, uid: String): JsonArray {
        val board = boards.values.firstOrNull { it.str("remoteid") == remoteId }
        val source: List<JsonElement> = when {
            sections[remoteId] != null -> sections[remoteId]!!.arr("items").toList()
            board != null -> {
                val excluded = board.arr("exclusions").map { it.asString }.toSet()
                val lists = board.arr("subsections").mapNotNull { sections[it.asJsonObject.str("remoteid")]?.arr("items")?.toList() }
                (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { i -> lists.mapNotNull { it.getOrNull(i) } }
                    .filter { item -> item.asJsonObject.arr("sectionLinks").none { it.asJsonObject.str("remoteid") in excluded } }
            }
            users[remoteId] != null -> sections.values.flatMap { it.arr("items") }.filter { it.asJsonObject.str("userid") == remoteId }
            else -> emptyList()
        }
        return JsonArray().also { out -> source.map { it.asJsonObject }.filter { visible(it, remoteId, uid) }.forEach { out.add(decorate(it, remoteId, uid)) } }
    }

    private fun visible(item: JsonObject, remoteId: String, uid: String): Boolean {
        val hide = hidden[uid].orEmpty()
        return item.str("socialActivityId") !in hide && item.str("sourceURL") !in hide && item.str("userid") !in blocked[uid].orEmpty() &&
            item.arr("sectionLinks").none { "topic:$remoteId:${it.asJsonObject.str("remoteid")}" in hide }
    }

    private fun decorate(item: JsonObject, remoteId: String, uid: String): JsonObject = item.deepCopy().apply {
        str("socialActivityId")?.let { oid ->
            addProperty("liked", uid in likes[oid].orEmpty())
            addProperty("bookmarked", oid in bookmarks[uid].orEmpty())
            add("commentary", commentary(oid, uid))
        }
        if (has("items")) add("items", JsonArray().also { a -> arr("items").map { it.asJsonObject }.filter { visible(it, remoteId, uid) }.forEach { a.add(decorate(it, remoteId, uid)) } })
        obj("refersTo")?.let { add("refersTo", decorate(it, remoteId, uid)) }
    }

    private fun commentary(oid: String, uid: String): JsonObject {
        val visibleComments = comments[oid].orEmpty().filter { it.str("id") !in hidden[uid].orEmpty() && it.str("userid") !in blocked[uid].orEmpty() }
        val likers = likes[oid].orEmpty()
        val flippers = flips.obj(oid)?.entrySet().orEmpty().map { (u, m) -> author(u, "share").apply { arr("sectionLinks").add(link(m.asString, uid)) } }
        val profile = sections.values.firstOrNull { it.obj("serverItem")?.str("socialActivityId") == oid }?.str("remoteid")
        return obj(
            "id" to oid, "likeCount" to likers.size, "commentCount" to visibleComments.size, "shareCount" to flippers.size,
            "commentary" to gson.toJsonTree(visibleComments + likers.map { author(it, "like") } + flippers),
            "profileMetrics" to JsonArray().apply { profile?.let { add(obj("type" to "follower", "value" to followers(it), "displayValue" to "${followers(it)}")) } }
        )
    }

    private fun followers(remoteId: String) = (sections[remoteId]?.get("followers")?.asInt ?: 0) +
        states.values.count { state -> state.arr("tocSections").any { it.asJsonObject.str("remoteid") == remoteId } } +
        followedUsers.values.count { remoteId in it }

    private fun state(uid: String) = states.getOrPut(uid) {
        obj("revision" to 1, "tocSections" to JsonArray(), "mutedAuthors" to JsonArray(), "mutedDomains" to JsonArray())
    }.also { it.addProperty("success", true) }

    private fun toc(remoteId: String): JsonObject? {
        val entry = sections[remoteId] ?: boards.values.firstOrNull { it.str("remoteid") == remoteId } ?: return users[remoteId]?.let {
            obj("remoteid" to remoteId, "feedType" to "profile", "title" to it.str("name"), "service" to "flipboard")
        }
        return JsonObject().apply {
            listOf("remoteid", "title", "service", "feedType", "imageURL", "description", "boardId", "version", "subsections", "rootTopic")
                .forEach { key -> entry[key]?.let { add(key, it) } }
        }
    }

    /** A section link to the section (or the user's profile) with this id. */
    private fun link(remoteId: String, uid: String): JsonObject = users[remoteId]?.let { userLink(remoteId, uid) } ?: toc(remoteId)?.let { t ->
        obj("feedType" to t.str("feedType"), "remoteid" to remoteId, "title" to t.str("title"), "description" to t.str("description"),
            "service" to (t.str("service") ?: "flipboard"), "image" to image(t.str("imageURL")), "boardId" to t.str("boardId"))
    } ?: obj("feedType" to "topic", "remoteid" to remoteId, "title" to remoteId.substringAfterLast("%2F"), "service" to "flipboard")

    private fun userLink(userId: String, viewer: String): JsonObject {
        val user = users[userId]
        return obj(
            "type" to "author", "feedType" to "profile", "remoteid" to userId, "userID" to userId, "username" to user?.str("username"),
            "title" to user?.str("name"), "authorDisplayName" to user?.str("name"), "authorUsername" to user?.str("username"),
            "service" to "flipboard", "image" to image(user?.str("image")),
            "isFollowingAuthor" to (userId in followedUsers[viewer].orEmpty() ||
                state(viewer).arr("tocSections").any { it.asJsonObject.str("remoteid") == userId })
        )
    }

    /** The user as the author of a comment, like or contribution. */
    private fun author(userId: String, type: String): JsonObject {
        val user = users[userId]
        return obj(
            "id" to "$type-$userId", "type" to type, "userid" to userId, "authorDisplayName" to user?.str("name"), "authorUsername" to user?.str("username"),
            "authorImage" to image(user?.str("image")), "service" to "flipboard", "sectionLinks" to JsonArray().apply { add(userLink(userId, userId)) }
        )
    }

    private fun services(userId: String) = listOf("flipboard") + users[userId]!!.arr("services").map { it.asJsonObject.str("service")!! }

    private fun account(userId: String, service: String, name: String?) {
        val user = users[userId] ?: return
        if (user.arr("services").none { it.asJsonObject.str("service") == service }) {
            user.add("services", JsonArray().also { a -> user.arr("services").forEach { a.add(it) }; a.add(obj("service" to service, "name" to name)) })
        }
    }

    private fun userInfo(userId: String): JsonObject {
        val user = users[userId] ?: return obj("success" to true, "userid" to userId, "myServices" to JsonArray())
        val accounts = JsonArray().apply {
            add(obj("service" to "flipboard", "name" to user.str("name"), "profileImageUrl" to user.str("image"), "email" to user.str("email"),
                "confirmedEmail" to (user["confirmedEmail"]?.asBoolean == true)))
            user.arr("services").forEach { s -> add(obj("service" to s.asJsonObject.str("service"), "name" to s.asJsonObject.str("name"))) }
        }
        return obj("success" to true, "userid" to userId, "username" to user.str("username"), "name" to user.str("name"),
            "image" to user.str("image"), "myServices" to accounts)
    }

    private fun userList(ids: List<String>, viewer: String, pageKey: String?, size: Int = 10): JsonObject {
        val start = pageKey?.toIntOrNull() ?: 0
        val page = ids.drop(start).take(size)
        return obj("success" to true, "items" to JsonArray().also { a -> page.forEach { a.add(userLink(it, viewer)) } },
            "pageKey" to (if (start + page.size < ids.size) "${start + page.size}" else null))
    }

    private fun boardsResponse(list: List<JsonObject>) = obj("success" to true, "results" to gson.toJsonTree(list))

    private fun magazineOf(remoteId: String?): JsonObject? =
        sections[remoteId]?.obj("meta")?.str("magazineTarget")?.let { magazines[it] }

    private fun isMember(magazine: JsonObject, uid: String) =
        magazine.str("owner") == uid || magazine.arr("contributors").any { it.asString == uid }

    private fun contributors(magazine: JsonObject?) = JsonArray().apply {
        magazine ?: return@apply
        add(author(magazine.str("owner")!!, "owner"))
        magazine.arr("contributors").forEach { add(author(it.asString, "contributor")) }
    }

    private fun magazineList(list: List<JsonObject>) = obj("success" to true, "magazines" to JsonArray().also { a ->
        list.forEach { m ->
            a.add(obj("remoteid" to "auth/${m.str("remoteid")}", "title" to m.str("title"), "magazineTarget" to m.str("magazineTarget"),
                "magazineVisible" to (m["magazineVisible"]?.asBoolean != false), "author" to userLink(m.str("owner")!!, m.str("owner")!!)))
        }
    })

    private fun image(url: String?) = url?.let { obj("smallURL" to it, "mediumURL" to it) }

    private fun params(query: String?): MutableMap<String, MutableList<String>> {
        val map = LinkedHashMap<String, MutableList<String>>()
        query?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            map.getOrPut(key) { mutableListOf() }.add(URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"))
        }
        return map
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (key, value) -> add(key, if (value is JsonElement) value else if (value == null) JsonNull.INSTANCE else gson.toJsonTree(value)) }
    }

    companion object {
        const val SEED = "stubs/flipboard/stub/seed.json"

        /**
         * Starts a server on 127.0.0.1 ([port] 0: a free one) with the state of the seed file: the
         * flipboard.stub.seed setting, else seed.json beside this file.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seedFile: String = System.getProperty("flipboard.stub.seed") ?: SEED): ApiServer =
            ApiServer(JsonParser.parseString(File(seedFile).readText()).asJsonObject).listen(port)
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** Runs the server until the process ends: arguments [port] [seed file]; prints its base URL. */
fun main(args: Array<String>) {
    val server = ApiServer.start(args.getOrNull(0)?.toInt() ?: 8990, args.getOrNull(1) ?: ApiServer.SEED)
    println("API stand-in at ${server.baseUrl} (point the app at it: -Dflipboard.api.baseUrl=${server.baseUrl})")
}
