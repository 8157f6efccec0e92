// Stands in for the device's AndroidKeyStore (Robolectric has none): a software "AndroidKeyStore" JCA provider
// that the start and the tests install before the app first opens its encrypted storage.
package cy.hexor.furumi.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Minimal software stand-in for Android's "AndroidKeyStore" JCA provider, for JVM tests (Robolectric has none).
 * Supports what androidx.security.crypto (MasterKey, EncryptedSharedPreferences via Tink) uses:
 * KeyStore "AndroidKeyStore" (load(null), containsAlias, getKey/getEntry, deleteEntry) and
 * KeyGenerator "AES" initialised with a KeyGenParameterSpec. Keys live in memory (process-wide).
 */
class SoftwareAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "software AndroidKeyStore stand-in for tests") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, Pair<Key, Date>>()
        fun install() {
            // A provider left by another Robolectric sandbox (other class loader) cannot see this sandbox's classes.
            Security.getProvider("AndroidKeyStore")?.takeIf { it.javaClass != SoftwareAndroidKeyStore::class.java }?.let { Security.removeProvider(it.name) }
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(SoftwareAndroidKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key to Date() }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    abstract class SoftwareGenerator(private val algorithm: String, private val defaultSize: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = defaultSize
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("need KeyGenParameterSpec")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) size = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            // SunJCE's generator: not this provider (it is looked up by name "SunJCE")
            val key = KeyGenerator.getInstance(algorithm, "SunJCE").apply { init(size) }.generateKey()
            alias?.let { keys[it] = key to Date() }
            return key
        }
    }
    class AesGenerator : SoftwareGenerator("AES", 256)
    class HmacGenerator : SoftwareGenerator("HmacSHA256", 256)
}
