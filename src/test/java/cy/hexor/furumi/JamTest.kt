/*
 * Tests jams through the view model: starting and ending one, joining another user's jam and
 * sending controls to its host, inviting users, and the rule for whether this device follows a
 * remote jam. Other users act through OtherDevice over HTTP. Outcomes are checked in the app's
 * connectedDevicesState and in the server's jam records, read while holding the server's lock.
 * Each test waits for the first poll before any jam action, because the device state is null until
 * then.
 */
package cy.hexor.furumi

import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedJam
import cy.hexor.furumi.ui.player.PlayerViewModel
import cy.hexor.furumi.ui.player.isControllingRemoteJam
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JamTest : AppTest() {
    private fun PlayerViewModel.devices() = uiState.value.connectedDevicesState
    /**
     * Looks up the current jam by currentJamId among the listed jams; the result is null before
     * the first poll or outside a jam.
     */
    private fun PlayerViewModel.currentJam() = devices()?.let { s -> s.jams.find { it.id == s.currentJamId } }
    /**
     * The server's reply gives the new jam's id as current_jam_id, which the tests then pass as
     * the code to join, invite or leave.
     */
    private fun OtherDevice.createJam() = post("/api/jams", JSONObject().put("host_device_id", id))!!.getString("current_jam_id")
    private fun jam(id: String) = synchronized(server) { server.jams.getValue(id) }

    // Job 36: the owner starts and ends a jam
    @Test
    fun startAndEndMyJam() {
        val player = player()
        await("first poll") { player.devices() != null }
        player.createJam()
        await("own jam") { player.currentJam()?.isOwner == true }
        val code = player.devices()!!.currentJamId!!
        // The server records this app's device as the host.
        assertEquals(player.devices()!!.deviceId, jam(code).hostDeviceId)
        // Leaving one's own jam ends it: the app drops it and the server marks it inactive.
        player.leaveJam(code)
        await("jam ended") { player.devices()?.currentJamId == null }
        assertFalse(jam(code).active)
    }

    // Job 36 (join, leave) and job 34 inside a jam: a member's controls go to the jam's host
    @Test
    fun bobJoinsAlicesJamControlsItsHostAndLeaves() {
        val host = OtherDevice(server.baseUrl, "alice", "web_alice").apply { poll() }
        val code = host.createJam()
        val bob = player("bob")
        await("first poll") { bob.devices() != null }
        bob.joinJam(code)
        await("member of alice's jam") { bob.currentJam()?.let { it.id == code && it.isMember && !it.isOwner } == true }
        // Joining makes the host's device the active one, so controls go there.
        assertEquals("web_alice", bob.devices()!!.activeDeviceId)

        // The toggle becomes a pause command to web_alice; nothing is queued or played on bob's
        // side.
        bob.togglePlayPause()
        await("host got the command") { host.poll(); host.received.isNotEmpty() }
        assertEquals("pause", host.received.single().getString("command"))
        assertEquals(0, bob.uiState.value.playback.queue.size)

        bob.leaveJam(code)
        await("left") { bob.devices()?.currentJamId == null }
        // User 2 is bob; leaving takes him off the server's member set.
        assertFalse(synchronized(server) { 2L in jam(code).members })
    }

    // Job 37, and the invite search leaves out members of the current jam, not of another jam I am invited to
    @Test
    fun inviteSearchAndInvite() {
        val carol = OtherDevice(server.baseUrl, "carol", "web_carol")
        val carolsJam = carol.createJam()
        // Carol invites user 1, the app's default user, so the app lists carol's jam as an
        // invitation.
        carol.post("/api/jams/invite", JSONObject().put("jam_id", carolsJam).put("device_id", carol.id).put("user_ids", JSONArray(listOf(1L))))
        val player = player()
        await("first poll") { player.devices() != null }
        player.createJam()
        await("own jam") { player.currentJam()?.isOwner == true }
        val code = player.devices()!!.currentJamId!!
        // The invitation is listed before the app's own jam.
        assertEquals(listOf(carolsJam, code), player.devices()!!.jams.map { it.id })

        fun search(query: String): List<String> {
            player.onJamInviteQueryChange(query)
            // Waits for non-empty results, so this helper cannot be used for a search that should
            // find nobody.
            await("results for $query") { !player.uiState.value.isJamInviteSearchLoading && player.uiState.value.jamInviteUsers.isNotEmpty() }
            return player.uiState.value.jamInviteUsers.map { it.username }
        }
        assertEquals(listOf("bob", "carol"), search("example.test"))
        player.inviteToJam(code, player.uiState.value.jamInviteUsers.first { it.username == "bob" }.id)
        await("invite sent, search cleared") { player.uiState.value.jamInviteQuery.isEmpty() && synchronized(server) { 2L in jam(code).members } }
        // Bob is now a member of the current jam and drops out of the results; carol stays even
        // though she hosts the jam the app is invited to.
        assertEquals(listOf("carol"), search("example.test"))
    }

    // Rule: whether this device follows a remote jam is decided by the current jam first, then the first active jam
    @Test
    fun followingARemoteJamLooksAtTheCurrentJamFirst() {
        val invited = ConnectedJam("J1", isActive = true, isOwner = false, isMember = false)
        val joined = ConnectedJam("J2", isActive = true, isOwner = false, isMember = true)
        val state = ConnectedDevicesState("me", "host", "J2", null, jams = listOf(invited, joined))
        // J2 is current and joined but not owned, so the device follows it.
        assertTrue(state.isControllingRemoteJam())
        // Owning the current jam means not following, even though the invited J1 is active too:
        // the current jam is checked first.
        assertFalse(state.copy(jams = listOf(invited, joined.copy(isOwner = true))).isControllingRemoteJam())
        // Without a current jam, the first active jam decides; here that is the joined J2, listed
        // first.
        assertTrue(state.copy(currentJamId = null, jams = listOf(joined, invited)).isControllingRemoteJam())
    }
}
