// Stands in for the app's server (and, for SSO, its sign-in service): auth, catalogue, likes, playlists, history,
// offline manifest, devices and jams, plus generated media. JDK HttpServer on 127.0.0.1, state in memory from seed.json.
package cy.hexor.furumi.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

class StubServer(
    port: Int = 0,
    /** Lifetime of access tokens; a short one exercises the app's refresh path. */
    var tokenTtlSeconds: Long = System.getProperty("furumi.stub.tokenTtl")?.toLong() ?: 3600,
    seedJson: String = loadSeed(),
) {
    class HttpError(val code: Int, message: String) : Exception(message)
    private class Res(val code: Int, val json: Any? = null, val bytes: ByteArray? = null, val type: String = "application/json", val headers: Map<String, String> = emptyMap())
    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: Map<String, Any?>, val host: String, val auth: String?, val range: String?)

    class User(val id: Long, val username: String, val password: String, val name: String, val role: String, val email: String?)
    class Artist(val id: Long, val name: String)
    class Release(val id: Long, val title: String, val type: String?, val year: Int?, val artistIds: List<Long>)
    class Track(val id: Long, val title: String, val releaseId: Long, val number: Int, val disc: Int, val seconds: Int, val artistIds: List<Long>, val featuredIds: List<Long>)
    class Playlist(val id: Long, val ownerId: Long, val title: String, val description: String?, val isPublic: Boolean, val trackIds: MutableList<Long>, val savedBy: Set<Long>, var updatedAt: String)
    class History(val id: Long, val userId: Long, val trackId: Long, val playedAt: String, val seconds: Double?, val completed: Boolean)
    class Device(val id: String, var userId: Long, var userAgent: String? = null, var lastSeen: Long = 0, var state: Any? = null, val commands: MutableList<Map<String, Any?>> = mutableListOf())
    /** members: user id -> the device the user joined with, or null while only invited. */
    class Jam(val id: String, val ownerId: Long, var hostDeviceId: String, val members: LinkedHashMap<Long, String?>, var active: Boolean = true)
    private class Session(val userId: Long, val expiresAtMs: Long)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    val users = LinkedHashMap<Long, User>()
    val artists = LinkedHashMap<Long, Artist>()
    val releases = LinkedHashMap<Long, Release>()
    val tracks = LinkedHashMap<Long, Track>()
    val playlists = LinkedHashMap<Long, Playlist>()
    val likes = HashMap<Long, LinkedHashSet<Long>>()
    val history = mutableListOf<History>()
    val devices = LinkedHashMap<String, Device>()
    val activeDevice = HashMap<Long, String>()
    val jams = LinkedHashMap<String, Jam>()
    private val access = HashMap<String, Session>()
    private val refresh = HashMap<String, Long>()
    private val ssoCodes = HashMap<String, Long>()
    private val wavs = HashMap<Long, ByteArray>()
    private val startedAt = Instant.now().toString()
    private val ssoUser: String
    private var seq = 1000L

    init {
        @Suppress("UNCHECKED_CAST") val s = json.fromJson(seedJson) as Map<String, Any?>
        s.list("users").forEach { users[it.long("id")] = User(it.long("id"), it.str("username")!!, it.str("password")!!, it.str("name") ?: it.str("username")!!, it.str("role") ?: "user", it.str("email")) }
        s.list("artists").forEach { artists[it.long("id")] = Artist(it.long("id"), it.str("name")!!) }
        s.list("releases").forEach { releases[it.long("id")] = Release(it.long("id"), it.str("title")!!, it.str("type"), it.int("year"), it.longs("artist_ids")) }
        s.list("tracks").forEach {
            tracks[it.long("id")] = Track(it.long("id"), it.str("title")!!, it.long("release_id"), it.int("track_number") ?: 1, it.int("disc_number") ?: 1,
                it.int("duration") ?: 5, it.longs("artist_ids"), it.longs("featured_artist_ids"))
        }
        s.list("playlists").forEach {
            playlists[it.long("id")] = Playlist(it.long("id"), it.long("owner_id"), it.str("title")!!, it.str("description"), it["is_public"] == true,
                it.longs("track_ids").toMutableList(), it.longs("saved_by").toSet(), startedAt)
        }
        (s["likes"] as? Map<*, *>)?.forEach { (k, v) -> likes[k.toString().toLong()] = (v as List<*>).map { (it as Number).toLong() }.toCollection(LinkedHashSet()) }
        s.list("history").forEach { history += History(++seq, it.long("user_id"), it.long("track_id"), it.str("played_at")!!, (it["duration_listened"] as? Number)?.toDouble(), it["completed"] == true) }
        ssoUser = s.str("sso_user") ?: users.values.first().username
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)
    /** Makes every issued access token expire now (the next /api call gets 401 and the app must refresh). */
    fun expireAccessTokens() = synchronized(this) { access.replaceAll { _, s -> Session(s.userId, 0) } }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            @Suppress("UNCHECKED_CAST")
            val body = if (text.isBlank()) emptyMap() else runCatching { tidy(json.fromJson(text)) }.getOrNull() as? Map<String, Any?> ?: throw HttpError(400, "Malformed JSON body")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val h = ex.requestHeaders
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path.trimEnd('/'), query, body, "http://" + (h.getFirst("Host") ?: "127.0.0.1:$port"), h.getFirst("Authorization"), h.getFirst("Range"))
            synchronized(this) { route(req) }
        } catch (e: HttpError) {
            Res(e.code, mapOf("error" to e.message))
        } catch (e: Exception) {
            Res(500, mapOf("error" to (e.message ?: e.toString())))
        }
        val bytes = res.bytes ?: res.json?.let { json.toJson(it).toByteArray() }
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (bytes != null) ex.responseHeaders.add("Content-Type", res.type)
        if (bytes == null || ex.requestMethod == "HEAD") ex.sendResponseHeaders(res.code, -1)
        else { ex.sendResponseHeaders(res.code, bytes.size.toLong()); ex.responseBody.write(bytes) }
        ex.close()
    }

    private fun route(r: Req): Res {
        val seg = r.path.trim('/').split('/')
        val key = r.method.replace("HEAD", "GET") + " " + seg.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        val id = seg.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        return when (key) {
            "POST api/auth/login" -> {
                val name = r.body.str("username"); val password = r.body.str("password")
                if (name.isNullOrBlank() || password.isNullOrEmpty()) throw HttpError(400, "Username and password are required")
                login(users.values.find { it.username == name && it.password == password } ?: throw HttpError(401, "Invalid username or password"))
            }
            // The sign-in service's part: signs in the seed's sso_user (or ?username=) and sends the browser back with a code.
            "GET api/auth/sso/authorize" -> {
                val redirect = r.query["redirect_uri"] ?: throw HttpError(400, "redirect_uri is required")
                val user = users.values.find { it.username == (r.query["username"] ?: ssoUser) } ?: notFound("User")
                val code = "sso-" + UUID.randomUUID()
                ssoCodes[code] = user.id
                val location = redirect + (if ('?' in redirect) "&" else "?") + "code=" + enc(code) + (r.query["state"]?.let { "&state=" + enc(it) } ?: "")
                Res(302, headers = mapOf("Location" to location))
            }
            "POST api/auth/sso/exchange" -> login(users[ssoCodes.remove(r.body.str("code")) ?: throw HttpError(401, "Invalid or expired sign-in code")]!!)
            "POST api/auth/refresh" -> {
                val rt = r.body.str("refresh_token") ?: throw HttpError(400, "refresh_token is required")
                Res(200, tokens(refresh[rt] ?: throw HttpError(401, "Invalid refresh token"), rt))
            }
            "GET share/tracks/#" -> Res(200, bytes = "<html><body><h1>${(tracks[id] ?: notFound("Track")).title}</h1></body></html>".toByteArray(), type = "text/html; charset=utf-8")
            else -> when (seg[0]) {
                "media" -> media(r, seg)
                "api" -> api(r, key, id, authorize(r))
                else -> notFound("Path")
            }
        }
    }

    private fun authorize(r: Req): User {
        val s = access[r.auth?.substringAfter(' ')?.trim() ?: throw HttpError(401, "Missing access token")] ?: throw HttpError(401, "Invalid access token")
        if (System.currentTimeMillis() >= s.expiresAtMs) throw HttpError(401, "Access token expired")
        return users.getValue(s.userId)
    }

    private fun login(u: User): Res {
        val rt = "rt-" + UUID.randomUUID()
        refresh[rt] = u.id
        return Res(200, mapOf("user" to mapOf("id" to u.id, "name" to u.name, "role" to u.role, "username" to u.username, "email" to u.email), "tokens" to tokens(u.id, rt)))
    }

    private fun tokens(userId: Long, rt: String): Map<String, Any?> {
        val at = "at-" + UUID.randomUUID()
        access[at] = Session(userId, System.currentTimeMillis() + tokenTtlSeconds * 1000)
        return mapOf("access_token" to at, "refresh_token" to rt, "token_type" to "Bearer", "expires_in" to tokenTtlSeconds)
    }

    private fun api(r: Req, key: String, id: Long, u: User): Res {
        val b = r.host
        val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 500)
        return when (key) {
            "POST api/auth/logout" -> {
                r.body.str("refresh_token")?.let { refresh.remove(it) }
                access.remove(r.auth!!.substringAfter(' ').trim())
                Res(200, mapOf("revoked" to true))
            }
            "GET api/artists" -> {
                val all = (if (r.query["mine"] == "true") libraryArtists(u) else artists.values).sortedBy { it.name.lowercase() }
                val per = limit ?: 50
                Res(200, mapOf("items" to all.drop((page - 1) * per).take(per).map { artistCard(it, b) }, "total" to all.size, "page" to page, "per_page" to per, "has_more" to (page * per < all.size)))
            }
            "GET api/artists/#" -> {
                val a = artists[id] ?: notFound("Artist")
                val plays = history.groupingBy { it.trackId }.eachCount()
                Res(200, mapOf("artist" to artistCard(a, b),
                    "top_tracks" to tracks.values.filter { id in it.artistIds }.sortedByDescending { plays[it.id] ?: 0 }.take(10).map { trackJson(it, b) },
                    "featured_tracks" to tracks.values.filter { id in it.featuredIds }.map { trackJson(it, b) },
                    "releases" to releases.values.filter { id in it.artistIds }.sortedByDescending { it.year }.map { releaseCard(it, b) }))
            }
            "GET api/releases/#" -> {
                val rel = releases[id] ?: notFound("Release")
                Res(200, mapOf("release" to releaseCard(rel, b), "artists" to rel.artistIds.mapNotNull(artists::get).map { artistCard(it, b) },
                    "tracks" to tracks.values.filter { it.releaseId == id }.sortedWith(compareBy({ it.disc }, { it.number })).map { trackJson(it, b) }))
            }
            "GET api/search" -> {
                val q = r.query["q"].orEmpty().trim().lowercase()
                val n = limit ?: 20
                if (q.isEmpty()) Res(200, mapOf("artists" to emptyList<Any>(), "tracks" to emptyList<Any>()))
                else Res(200, mapOf("artists" to artists.values.filter { q in it.name.lowercase() }.take(n).map { artistCard(it, b) },
                    "tracks" to tracks.values.filter { t -> q in t.title.lowercase() || (t.artistIds + t.featuredIds).any { q in artists[it]?.name.orEmpty().lowercase() } }.take(n).map { trackJson(it, b) }))
            }
            "GET api/likes" -> Res(200, mapOf("track_ids" to liked(u).toList()))
            "POST api/likes/#/toggle" -> {
                if (id !in tracks) notFound("Track")
                val nowLiked = !liked(u).remove(id) && liked(u).add(id)
                Res(200, mapOf("liked" to nowLiked, "track_id" to id))
            }
            "GET api/playlists" -> Res(200, listOf(likesCard(u, b)) + playlists.values.filter { it.ownerId == u.id || u.id in it.savedBy }.map { playlistCard(it, u, b) })
            "POST api/playlists" -> {
                val title = r.body.str("title")?.trim().orEmpty()
                if (title.isEmpty()) throw HttpError(400, "Title is required")
                val p = Playlist(++seq, u.id, title, r.body.str("description"), r.body["is_public"] == true,
                    r.body.longs("track_ids").filter(tracks::containsKey).toMutableList(), emptySet(), Instant.now().toString())
                playlists[p.id] = p
                Res(201, playlistCard(p, u, b))
            }
            "GET api/playlists/#" -> {
                val p = if (id == -1L) null else playlists[id]?.takeIf { it.ownerId == u.id || it.isPublic || u.id in it.savedBy } ?: notFound("Playlist")
                Res(200, mapOf("playlist" to (p?.let { playlistCard(it, u, b) } ?: likesCard(u, b)), "description" to p?.description,
                    "tracks" to (p?.trackIds ?: liked(u)).mapNotNull(tracks::get).map { trackJson(it, b) }))
            }
            "DELETE api/playlists/#" -> { playlists.remove(ownPlaylist(id, u).id); Res(204) }
            "POST api/playlists/#/tracks" -> {
                val p = ownPlaylist(id, u)
                val ids = r.body.longs("track_ids").onEach { if (it !in tracks) notFound("Track") }
                p.trackIds += ids.distinct().filter { it !in p.trackIds }
                p.updatedAt = Instant.now().toString()
                Res(204)
            }
            "POST api/tracks/by-ids" -> Res(200, r.body.longs("ids").mapNotNull(tracks::get).map { trackJson(it, b) })
            "GET api/history" -> {
                val mine = history.filter { it.userId == u.id }.asReversed()
                val per = limit ?: 20
                Res(200, mapOf("items" to mine.drop((page - 1) * per).take(per).map { h ->
                    val t = tracks.getValue(h.trackId)
                    mapOf("id" to h.id, "track_id" to t.id, "track_title" to t.title, "release_title" to releases[t.releaseId]?.title, "track" to trackJson(t, b),
                        "played_at" to h.playedAt, "duration_listened" to h.seconds, "completed" to h.completed)
                }, "total" to mine.size, "page" to page, "per_page" to per))
            }
            "POST api/history" -> {
                val t = tracks[r.body.long("track_id")] ?: notFound("Track")
                val started = (r.body["started_at"] as? Number)?.toLong() ?: System.currentTimeMillis()
                val at = if (started > 100_000_000_000L) Instant.ofEpochMilli(started) else Instant.ofEpochSecond(started)
                history += History(++seq, u.id, t.id, at.toString(), (r.body["duration_listened"] as? Number)?.toDouble(), r.body["completed"] == true)
                Res(204)
            }
            "GET api/offline/manifest" -> {
                val lists = playlists.values.filter { it.ownerId == u.id || u.id in it.savedBy }
                Res(200, mapOf("generated_at" to Instant.now().toString(),
                    "tracks" to (liked(u) + lists.flatMap { it.trackIds }).distinct().mapNotNull(tracks::get).map { manifestTrack(it, b) },
                    "playlists" to lists.map { playlistCard(it, u, b) + mapOf("description" to it.description, "updated_at" to it.updatedAt, "track_ids" to it.trackIds) },
                    "liked_track_ids" to liked(u).toList(), "followed_artist_ids" to libraryArtists(u).map { it.id }))
            }
            "POST api/devices/poll" -> {
                val d = device(r.body.str("device_id"), u)
                d.userAgent = r.body.str("user_agent") ?: d.userAgent
                d.lastSeen = System.currentTimeMillis()
                d.state = r.body["playback_state"]
                Res(200, devicesState(u, d.id, drain = true))
            }
            "POST api/devices/active" -> {
                val d = device(r.body.str("device_id"), u)
                activeDevice[u.id] = d.id
                jams.values.filter { it.active && it.ownerId == u.id }.forEach { it.hostDeviceId = d.id; it.members[u.id] = d.id }
                Res(200, devicesState(u, r.body.str("source_device_id") ?: d.id))
            }
            "POST api/devices/command" -> {
                val command = r.body.str("command") ?: throw HttpError(400, "command is required")
                val cmd = mapOf("id" to "cmd-${++seq}", "command" to command, "payload" to (r.body["payload"] as? Map<*, *> ?: emptyMap<String, Any?>()),
                    "from_user_id" to u.id, "created_at_ms" to System.currentTimeMillis())
                val targets = r.body.str("jam_id")?.let { jamId -> (jams[jamId]?.takeIf { it.active && it.members[u.id] != null } ?: notFound("Jam")).members.values.filterNotNull() }
                    ?: listOf(devices[r.body.str("target_device_id") ?: throw HttpError(400, "target_device_id or jam_id is required")]?.takeIf { it.userId == u.id }?.id ?: notFound("Device"))
                targets.forEach { devices[it]?.commands?.add(cmd) }
                Res(204)
            }
            "POST api/jams" -> {
                val host = device(r.body.str("host_device_id"), u).id
                leaveJams(u)
                var code: String
                do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (code in jams)
                jams[code] = Jam(code, u.id, host, linkedMapOf(u.id to host))
                Res(200, devicesState(u, host))
            }
            "POST api/jams/join" -> {
                val jam = jams[r.body.str("jam_id")?.trim()?.uppercase()]?.takeIf { it.active } ?: notFound("Jam")
                val d = device(r.body.str("device_id"), u).id
                if (jam.members[u.id] == null) leaveJams(u)
                jam.members[u.id] = d
                Res(200, devicesState(u, d))
            }
            "POST api/jams/leave" -> {
                val jam = jams[r.body.str("jam_id")] ?: notFound("Jam")
                if (jam.ownerId == u.id) jam.active = false else jam.members.remove(u.id)?.let { devices[it]?.commands?.clear() }
                Res(200, devicesState(u, r.body.str("device_id") ?: ""))
            }
            "POST api/jams/invite" -> {
                val jam = jams[r.body.str("jam_id")]?.takeIf { it.active } ?: notFound("Jam")
                if (jam.members[u.id] == null) throw HttpError(403, "Only jam members can invite")
                r.body.longs("user_ids").forEach { if (it in users) jam.members.putIfAbsent(it, null) else notFound("User") }
                Res(200, devicesState(u, r.body.str("device_id") ?: ""))
            }
            "GET api/jams/users" -> {
                val q = r.query["q"].orEmpty().trim().lowercase()
                Res(200, users.values.filter { it.id != u.id && listOfNotNull(it.username, it.name, it.email).any { f -> q in f.lowercase() } }.take(limit ?: 10)
                    .map { mapOf("id" to it.id, "username" to it.username, "display_name" to it.name, "email" to it.email) })
            }
            else -> throw HttpError(404, "Not found: ${r.method} ${r.path}")
        }
    }

    /** The device list, active device, jam state and remote playback state as [u]'s device [deviceId] sees them. */
    private fun devicesState(u: User, deviceId: String, drain: Boolean = false): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val jam = jams.values.firstOrNull { it.active && it.members[u.id] != null }
        val active = jam?.hostDeviceId ?: activeDevice[u.id]
        val me = devices[deviceId]
        val commands = if (drain && me != null) me.commands.toList().also { me.commands.clear() } else emptyList()
        return mapOf("device_id" to deviceId, "active_device_id" to active, "current_jam_id" to jam?.id,
            "playback_state" to active?.let { devices[it]?.state },
            "devices" to devices.values.filter { it.userId == u.id && (now - it.lastSeen < 60_000 || it.id == active || it.id == deviceId) }.map {
                mapOf("id" to it.id, "name" to (it.userAgent ?: it.id), "user_agent" to it.userAgent, "is_active" to (it.id == active), "is_current" to (it.id == deviceId), "last_seen_ms" to it.lastSeen)
            },
            "jams" to jams.values.filter { it.active && u.id in it.members }.map { j ->
                mapOf("id" to j.id, "code" to j.id, "owner_user_id" to j.ownerId, "owner_name" to users[j.ownerId]?.name, "host_device_id" to j.hostDeviceId,
                    "is_active" to j.active, "is_owner" to (j.ownerId == u.id), "is_member" to (j.members[u.id] != null),
                    "members" to j.members.map { (uid, dev) ->
                        mapOf("user_id" to uid, "name" to users[uid]?.name, "is_joined" to (dev != null), "is_current_user" to (uid == u.id), "last_seen_ms" to (dev?.let { devices[it]?.lastSeen } ?: 0L))
                    })
            },
            "commands" to commands)
    }

    private fun device(id: String?, u: User): Device {
        val key = id?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "device_id is required")
        return devices.getOrPut(key) { Device(key, u.id) }.also { it.userId = u.id }
    }
    private fun leaveJams(u: User) = jams.values.filter { it.active && it.members[u.id] != null }.forEach { if (it.ownerId == u.id) it.active = false else it.members.remove(u.id) }
    private fun liked(u: User) = likes.getOrPut(u.id) { LinkedHashSet() }
    private fun ownPlaylist(id: Long, u: User): Playlist {
        val p = playlists[id]?.takeIf { it.ownerId == u.id || it.isPublic || u.id in it.savedBy } ?: notFound("Playlist")
        if (p.ownerId != u.id) throw HttpError(403, "Only the owner can change this playlist")
        return p
    }
    /** The user's library artists: main artists of liked tracks and of tracks in the user's own or saved playlists. */
    private fun libraryArtists(u: User) = (liked(u) + playlists.values.filter { it.ownerId == u.id || u.id in it.savedBy }.flatMap { it.trackIds })
        .flatMap { tracks[it]?.artistIds.orEmpty() }.distinct().mapNotNull(artists::get)

    private fun cover(b: String, key: String) = "$b/media/covers/$key.png"
    private fun wav(t: Track) = wavs.getOrPut(t.id) { StubMedia.wav(t.seconds, 220.0 + 55 * (t.id % 8)) }
    private fun artistCard(a: Artist, b: String) = mapOf("id" to a.id, "name" to a.name, "image_url" to cover(b, "a${a.id}"),
        "release_count" to releases.values.count { a.id in it.artistIds }, "track_count" to tracks.values.count { a.id in it.artistIds || a.id in it.featuredIds })
    private fun releaseCard(r: Release, b: String) = mapOf("id" to r.id, "title" to r.title, "release_type" to r.type, "year" to r.year,
        "cover_url" to cover(b, "r${r.id}"), "track_count" to tracks.values.count { it.releaseId == r.id })
    private fun trackJson(t: Track, b: String): Map<String, Any?> {
        val rel = releases[t.releaseId]
        return mapOf("id" to t.id, "title" to t.title, "track_number" to t.number, "disc_number" to t.disc, "duration_seconds" to t.seconds.toDouble(),
            "artists" to t.artistIds.mapNotNull(artists::get).map { mapOf("id" to it.id, "name" to it.name) },
            "featured_artists" to t.featuredIds.mapNotNull(artists::get).map { mapOf("id" to it.id, "name" to it.name) },
            "release_id" to t.releaseId, "release_title" to rel?.title, "release_year" to rel?.year, "cover_url" to cover(b, "r${t.releaseId}"), "stream_url" to "$b/media/tracks/${t.id}.wav")
    }
    private fun manifestTrack(t: Track, b: String) = mapOf("id" to t.id, "updated_at" to startedAt, "stream_url" to "$b/media/tracks/${t.id}.wav",
        "audio_file_id" to t.id, "audio_hash" to StubMedia.sha256(wav(t)), "audio_size_bytes" to wav(t).size, "audio_mime_type" to "audio/wav", "audio_updated_at" to startedAt,
        "cover_file_id" to t.releaseId, "cover_url" to cover(b, "r${t.releaseId}"), "cover_hash" to StubMedia.sha256(StubMedia.png("r${t.releaseId}")), "cover_updated_at" to startedAt)
    private fun playlistCard(p: Playlist, u: User, b: String) = mapOf("id" to p.id, "title" to p.title, "track_count" to p.trackIds.size, "is_own" to (p.ownerId == u.id),
        "owner_name" to users[p.ownerId]?.name, "is_public" to p.isPublic, "is_saved" to (u.id in p.savedBy), "kind" to "playlist", "cover_urls" to covers(p.trackIds, b))
    private fun likesCard(u: User, b: String) = mapOf("id" to -1L, "title" to "Liked tracks", "track_count" to liked(u).size, "is_own" to true, "owner_name" to u.name,
        "is_public" to false, "is_saved" to false, "kind" to "likes", "cover_urls" to covers(liked(u).toList(), b))
    private fun covers(ids: List<Long>, b: String) = ids.mapNotNull { tracks[it]?.releaseId }.distinct().take(4).map { cover(b, "r$it") }

    private fun media(r: Req, seg: List<String>): Res {
        val name = seg.getOrNull(2) ?: notFound("Media")
        return when (seg.getOrNull(1)) {
            "covers" -> Res(200, bytes = StubMedia.png(name.removeSuffix(".png")), type = "image/png")
            "tracks" -> {
                val bytes = wav(tracks[name.removeSuffix(".wav").toLongOrNull()] ?: notFound("Track"))
                val m = Regex("bytes=(\\d+)-(\\d*)").find(r.range.orEmpty()) ?: return Res(200, bytes = bytes, type = "audio/wav", headers = mapOf("Accept-Ranges" to "bytes"))
                val from = m.groupValues[1].toInt()
                val to = m.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
                if (from >= bytes.size) return Res(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
                Res(206, bytes = bytes.copyOfRange(from, to + 1), type = "audio/wav", headers = mapOf("Content-Range" to "bytes $from-$to/${bytes.size}", "Accept-Ranges" to "bytes"))
            }
            else -> notFound("Media")
        }
    }

    companion object {
        /** Standalone: args = [port (default 8080), access-token lifetime in seconds]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toLong() ?: 3600).start()
            println("Server stand-in at ${server.baseUrl} (users: ${server.users.values.joinToString { "${it.username}/${it.password}" }})")
            Thread.currentThread().join()
        }

        /** The seed: -Dfurumi.stub.seed=file, else seed.json on the class path, else stubs/cy/hexor/furumi/stub/seed.json under the working directory. */
        fun loadSeed(): String = System.getProperty("furumi.stub.seed")?.let { File(it).readText() }
            ?: StubServer::class.java.getResource("seed.json")?.readText()
            ?: File("stubs/cy/hexor/furumi/stub/seed.json").readText()
    }
}

private fun notFound(what: String): Nothing = throw StubServer.HttpError(404, "$what not found")
/** JSON numbers arrive as Double; whole ones go back out as integers (ids, indexes). */
private fun tidy(v: Any?): Any? = when (v) {
    is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong() else v
    is Map<*, *> -> v.mapValues { tidy(it.value) }
    is List<*> -> v.map(::tidy)
    else -> v
}
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.list(k: String) = (this[k] as? List<Map<String, Any?>>).orEmpty()
private fun Map<String, Any?>.str(k: String) = this[k] as? String
private fun Map<String, Any?>.long(k: String) = (this[k] as? Number)?.toLong() ?: throw StubServer.HttpError(400, "$k is required")
private fun Map<String, Any?>.int(k: String) = (this[k] as? Number)?.toInt()
private fun Map<String, Any?>.longs(k: String) = (this[k] as? List<*>).orEmpty().map { (it as Number).toLong() }
