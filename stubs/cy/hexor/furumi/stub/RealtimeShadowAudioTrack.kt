// Stands in for the device's audio output: plays written frames out at the track's sample rate on Robolectric's clock.
package cy.hexor.furumi.stub

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's ShadowAudioTrack reports every written frame as played at once (head = bytes written / frame size),
 * so ExoPlayer's audio clock runs as fast as data arrives. This shadow plays the written frames out at the track's
 * sample rate on Robolectric's (fake) clock, so positions advance 1:1 with ShadowLooper.idleFor().
 * Use with @Config(shadows = [RealtimeShadowAudioTrack::class]).
 */
@Implements(AudioTrack::class)
class RealtimeShadowAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedFrames = 0.0
    private var lastNs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition()          // frames received so far
        val now = SystemClock.elapsedRealtimeNanos()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            if (lastNs >= 0) playedFrames += (now - lastNs) * track.sampleRate / 1e9
            lastNs = now
        } else lastNs = -1
        playedFrames = minOf(playedFrames, written.toDouble())
        return playedFrames.toInt()
    }

    @Implementation
    override fun play() { super.play(); lastNs = SystemClock.elapsedRealtimeNanos() }

    @Implementation
    override fun flush() { super.flush(); playedFrames = 0.0 }
}
