/*
 * Tests the connected-devices feature: presence, choosing the active device, forwarding controls
 * to it, offline behaviour, and handling commands sent from elsewhere. OtherDevice acts as a
 * second client of the same account, logging in and calling the device endpoints over HTTP while
 * the app's view model polls the same server. A typical test lets the other device poll first so
 * the server knows it, waits for the app to take the active role, then moves the role or sends
 * commands and waits for both sides to agree. Some steps read or write the server's device maps
 * directly, holding the server's lock.
 */
package cy.hexor.furumi

import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.ui.player.PlayerViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Another device of [user] (a web player), talking to the server stand-in directly. */
internal class OtherDevice(private val baseUrl: String, user: String, val id: String) {
    /**
     * This must be initialised before token, because token's initializer already calls post, and
     * Kotlin runs property initializers in declaration order.
     */
    private val http = OkHttpClient()
    /**
     * Logs in at construction with the password "$user-pass". auth is null because no token exists
     * yet; the access token from the reply's tokens object is then used for every later call.
     */
    private val token = post("/api/auth/login", JSONObject().put("username", user).put("password", "$user-pass"), null)!!
        .getJSONObject("tokens").getString("access_token")
    /** Commands this device has received in its polls, oldest first. */
    val received = mutableListOf<JSONObject>()

    /**
     * Sends body as JSON with a bearer header unless auth is null, and returns the parsed reply,
     * or null for a blank body.
     */
    fun post(path: String, body: JSONObject, auth: String? = token): JSONObject? {
        val request = Request.Builder().url(baseUrl + path).post(body.toString().toRequestBody("application/json".toMediaType()))
        auth?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // A non-2xx reply throws IllegalStateException naming the path, status and body, so a
            // failing test shows the server's message.
            check(res.isSuccessful) { "$path: ${res.code} $text" }
            return text.takeIf { it.isNotBlank() }?.let(::JSONObject)
        }
    }

    /**
     * Each poll reports this device with the user agent "Web $id", which the app then shows as the
     * device's name, and appends any queued commands to received; the reply is returned for checks
     * on devices and playback.
     */
    fun poll(): JSONObject = post("/api/devices/poll", JSONObject().put("device_id", id).put("user_agent", "Web $id"))!!.also { res ->
        val commands = res.getJSONArray("commands")
        for (i in 0 until commands.length()) received += commands.getJSONObject(i)
    }

    /**
     * Returns the server's reply to the command request, or null if it is blank.
     */
    fun command(target: String, command: String, payload: JSONObject = JSONObject()) =
        post("/api/devices/command", JSONObject().put("target_device_id", target).put("command", command).put("payload", payload))
}

/** A play payload as the web player sends it: the stand-in's tracks [ids], starting at the first. */
private fun playPayload(vararg ids: Long, paused: Boolean = false): JSONObject = JSONObject()
    .put("queue", JSONArray(ids.map { JSONObject().put("id", it).put("title", "Track $it").put("stream_url", "/media/tracks/$it.wav") }))
    .put("queue_index", 0).put("paused", paused)

class DevicesTest : AppTest() {
    private fun PlayerViewModel.devices() = uiState.value.connectedDevicesState

    /** Waits for the first poll; with nothing playing elsewhere this device takes the active role. */
    private fun PlayerViewModel.awaitActive(): String {
        await("this device active after the first poll: ${devices()}") { devices()?.isCurrentDeviceActive == true }
        // deviceId is this app's own device id, returned for comparison with the server's records.
        return devices()!!.deviceId
    }

    // Loads playlists, opens "Morning Mix" and returns its tracks once they load, giving the test
    // a queue to play.
    private fun PlayerViewModel.morningMix(): List<TrackCard> {
        loadPlaylists()
        await("playlists") { uiState.value.playlists.isNotEmpty() }
        openPlaylist(uiState.value.playlists.first { it.title == "Morning Mix" })
        await("playlist tracks") { uiState.value.playlistDetail?.tracks.orEmpty().isNotEmpty() }
        return uiState.value.playlistDetail!!.tracks
    }

    // Job 32
    @Test
    fun presenceListsTheOtherDeviceAndTheServerSeesThisOne() {
        // Polling here registers web_1 with the server before the app starts, so the app's first
        // device list can include it.
        val web = OtherDevice(server.baseUrl, "alice", "web_1").apply { poll() }
        val player = player()
        val me = player.awaitActive()
        // The shown name comes from web's user agent; web is listed but not active, because the
        // app took the role.
        await("web device listed") { player.devices()?.devices.orEmpty().any { it.id == "web_1" && it.name == "Web web_1" && !it.isActive } }
        assertTrue(player.devices()!!.devices.single { it.id == me }.isCurrentDevice)
        // The reply to web's next poll lists the app's device too, so the server has recorded it.
        val seen = web.poll().getJSONArray("devices")
        assertTrue((0 until seen.length()).any { seen.getJSONObject(it).getString("id") == me })
    }

    // Job 33, and local playback pauses when this device hands over the active role
    @Test
    fun choosingTheActiveDeviceHandsPlaybackOverAndTakesItBack() {
        val web = OtherDevice(server.baseUrl, "alice", "web_1").apply { poll() }
        val player = player()
        val me = player.awaitActive()
        val tracks = player.morningMix()
        player.playTrack(tracks[0], tracks)
        await("playing here") { player.uiState.value.playback.isPlaying }

        player.setActiveDevice("web_1")
        await("web device active") { player.devices()?.activeDeviceId == "web_1" }
        // The server also reports web_1 as active to web itself.
        assertEquals("web_1", web.poll().getString("active_device_id"))
        // Handing the role away pauses what plays here.
        await("local playback paused") { !player.uiState.value.playback.isPlaying }

        player.setActiveDevice(me)
        await("taken back") { player.devices()?.isCurrentDeviceActive == true }
        // The server keeps the active device per user id; 1 is the default player's account, and
        // the map is read while holding the server's lock.
        assertEquals(me, synchronized(server) { server.activeDevice[1L] })
    }

    // Job 34: with another device active, playback controls become commands for it
    @Test
    fun controlsGoToTheActiveRemoteDevice() {
        val web = OtherDevice(server.baseUrl, "alice", "web_1").apply { poll() }
        val player = player()
        player.awaitActive()
        val tracks = player.morningMix()
        player.setActiveDevice("web_1")
        await("web device active") { player.devices()?.activeDeviceId == "web_1" }

        // With web_1 active, nothing plays here. The app sends a play_from_index command carrying
        // the whole queue and the chosen index, then a pause.
        player.playTrack(tracks[2], tracks)
        player.togglePlayPause()
        // Each poll appends to received, so the loop keeps polling until both commands are in.
        await("web device got both commands") { web.poll(); web.received.size >= 2 }
        val play = web.received.single { it.getString("command") == "play_from_index" }
        assertEquals(2, play.getJSONObject("payload").getInt("queue_index"))
        assertEquals(tracks.map { it.id }, play.getJSONObject("payload").getJSONArray("queue").let { q -> (0 until q.length()).map { q.getJSONObject(it).getLong("id") } })
        assertEquals("pause", web.received.single { it != play }.getString("command"))
        assertNull("nothing plays here", player.uiState.value.playback.currentTrack)
    }

    // Rule: offline, playback is local whichever device is active; back online this device claims the role and publishes its playback
    @Test
    fun offlinePlaysLocallyAndReconnectClaimsTheActiveRole() {
        val web = OtherDevice(server.baseUrl, "alice", "web_1").apply { poll() }
        val player = player()
        val me = player.awaitActive()
        val tracks = player.morningMix()
        player.setActiveDevice("web_1")
        await("web device active") { player.devices()?.activeDeviceId == "web_1" }

        player.setOfflineModeEnabled(true)
        await("offline") { player.uiState.value.offlineState.isOfflineActive }
        // Offline, playTrack plays here even though web_1 holds the active role.
        player.playTrack(tracks[1], tracks)
        await("playing here") { player.uiState.value.playback.isPlaying }
        player.togglePlayPause()
        await("paused here") { !player.uiState.value.playback.isPlaying }

        player.setOfflineModeEnabled(false)
        // Once back online, the app claims the role without being asked.
        await("active role claimed") { synchronized(server) { server.activeDevice[1L] } == me }
        // The playback state this device publishes carries the track played offline.
        await("web device sees this device's playback") { web.poll().optJSONObject("playback_state")?.optJSONObject("track")?.optLong("id") == tracks[1].id }
        assertTrue("no commands went to the web device", web.received.isEmpty())
    }

    // Job 35
    @Test
    fun commandsFromAnotherDeviceDriveThePlayerHere() {
        val web = OtherDevice(server.baseUrl, "alice", "web_1").apply { poll() }
        val player = player()
        val me = player.awaitActive()
        // Sends to the app's device id; the app picks the command up on its next poll. The queue
        // is 10 and 11, starting at index 0, not paused.
        web.command(me, "play_track", playPayload(10, 11))
        await("plays the sent queue") { player.uiState.value.playback.let { it.isPlaying && it.currentTrack?.id == 10L && it.queue.size == 2 } }
        web.command(me, "pause")
        await("paused") { !player.uiState.value.playback.isPlaying }
        web.command(me, "next")
        // next moves to the second track of the sent queue.
        await("next track") { player.uiState.value.playback.currentTrack?.id == 11L }
    }

    // Rule: a command id is handled once (within the last 128 ids); a command without an id always runs
    @Test
    fun repeatedCommandIdsAreHandledOnce() {
        val web = OtherDevice(server.baseUrl, "alice", "web_1").apply { poll() }
        val player = player()
        val me = player.awaitActive()
        // paused = true loads five tracks at index 0 without playing, so each next only moves the
        // index.
        web.command(me, "play_track", playPayload(1, 2, 3, 4, 5, paused = true))
        await("queue loaded") { player.uiState.value.playback.queue.size == 5 }
        // Bypasses web and appends commands straight to the app's pending list on the server; a
        // null id sends a command without an id.
        fun deliver(vararg commands: Pair<String?, String>) {
            val device = synchronized(server) { server.devices.getValue(me) }
            synchronized(server) { device.commands += commands.map { (id, command) -> mapOf("id" to id, "command" to command, "payload" to emptyMap<String, Any?>()) } }
            // An empty list means the app's poll has taken the commands.
            await("delivered") { synchronized(server) { device.commands.isEmpty() } }
            // the app polls again only after it has handled what the last poll brought
            val seen = synchronized(server) { device.lastSeen }
            await("next poll") { synchronized(server) { device.lastSeen } > seen }
        }
        // c1 runs, so the index moves from 0 to 1.
        deliver("c1" to "next")
        // Worked: the repeated c1 is skipped, the id-less next runs (index 2), and the third c1 is
        // skipped, so the index ends at 2.
        deliver("c1" to "next", null to "next", "c1" to "next")
        assertEquals(2, player.uiState.value.playback.currentIndex)
        // 128 newer ids push c1 out of the window, so it runs again
        deliver(*Array(128) { "v$it" to "set_volume" }, "c1" to "next")
        // v0 to v127 only set the volume, so the single next from c1 moves the index from 2 to 3.
        assertEquals(3, player.uiState.value.playback.currentIndex)
    }
}
