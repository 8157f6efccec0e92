// Stands in for the server's media files: a generated PCM WAV sine tone per track and a generated PNG per cover.
package cy.hexor.furumi.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

object StubMedia {
    /** 16-bit mono PCM WAV of [seconds] of a sine tone at [hz]. */
    fun wav(seconds: Int, hz: Double, rate: Int = 22050): ByteArray {
        val frames = seconds * rate
        val data = frames * 2
        val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        for (i in 0 until frames) buf.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }

    /** A [size]x[size] RGB gradient PNG whose colour follows [key]. */
    fun png(key: String, size: Int = 64): ByteArray {
        val h = key.hashCode()
        val c = intArrayOf(h shr 16 and 255, h shr 8 and 255, h and 255)
        val raw = ByteArrayOutputStream()
        for (y in 0 until size) {
            raw.write(0)
            for (x in 0 until size) for (k in 0..2) raw.write((c[k] * (size + x) / (2 * size) + 96 * y / size).coerceAtMost(255))
        }
        val idat = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
