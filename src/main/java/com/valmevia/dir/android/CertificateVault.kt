/*
 * Keeps an imported PKCS#12 certificate and its passphrase encrypted on the device, along with
 * readable facts about it in private preferences. import first checks that the bundle opens with
 * the passphrase, holds a key entry and has a currently valid X.509 leaf. It then seals both
 * secrets through encrypt, which gets its key from key(), writes them into one file and records
 * the holder, issuer and dates. facts reads only those preferences, and delete removes both the
 * file and the preferences.
 */
package com.valmevia.dir.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Enumeration
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Encrypted, device-local storage for a PKCS#12 certificate. The certificate
 * bytes and the passphrase are each sealed with AES-GCM under a key held in
 * the Android Keystore, each with its own IV.
 */
class CertificateVault(private val context: Context) {

    private val prefs =
        context.getSharedPreferences("dir_register_cert", Context.MODE_PRIVATE)

    private val file: File get() = context.filesDir.resolve("register-certificate.enc")

    fun facts(): CertificateFacts? {
        // A missing holder means no certificate is recorded, and the remaining fields fall back to
        // empty strings.
        val holder = prefs.getString("holder", null) ?: return null
        return CertificateFacts(
            holder = holder,
            issuer = prefs.getString("issuer", "") ?: "",
            validFrom = prefs.getString("from", "") ?: "",
            validTo = prefs.getString("to", "") ?: "",
        )
    }

    /** Validate, then store, a PKCS#12 certificate under the given passphrase. */
    fun import(pkcs12: ByteArray, passphrase: CharArray): CertificateFacts {
        require(pkcs12.size <= 512 * 1024) { "Potrdilo je preveliko (največ 512 KB)." }
        val store = KeyStore.getInstance("PKCS12")
        // load throws on a wrong passphrase or non-PKCS#12 data, so nothing gets written in that
        // case.
        pkcs12.inputStream().use { store.load(it, passphrase) }
        val alias = store.aliases().toList().firstOrNull { store.isKeyEntry(it) }
            ?: error("Potrdilo ne vsebuje zasebnega ključa.")
        val leaf = store.getCertificate(alias) as? X509Certificate
            ?: error("Potrdilo ni X.509.")
        // Throws if the current time lies outside notBefore..notAfter, which also aborts the
        // import before storage.
        leaf.checkValidity()

        val (iv, data) = encrypt(pkcs12)
        // Each encrypt call initialises a fresh cipher, so the passphrase gets an IV separate from
        // the certificate's.
        val (pIv, pData) = encrypt(passphrase.concatToString().toByteArray())
        // FileOutputStream truncates any earlier file, so a new import replaces the old one.
        DataOutputStream(FileOutputStream(file)).use { cert ->
            // Each part is written length-prefixed: cert IV, cert data, passphrase IV, passphrase data.
            for (bytes in listOf(iv, data, pIv, pData)) {
                cert.writeInt(bytes.size)
                cert.write(bytes)
            }
        }

        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        // Takes the text after the first "CN=" up to the next comma, so "CN=Holder,O=Org" yields
        // "Holder". Without "CN=", the whole name is kept up to its first comma.
        val facts = CertificateFacts(
            holder = leaf.subjectX500Principal.name.substringAfter("CN=").substringBefore(','),
            issuer = leaf.issuerX500Principal.name.substringAfter("CN=").substringBefore(','),
            validFrom = fmt.format(leaf.notBefore),
            validTo = fmt.format(leaf.notAfter),
        )
        // apply writes asynchronously, after the file has already been written.
        prefs.edit()
            .putString("holder", facts.holder)
            .putString("issuer", facts.issuer)
            .putString("from", facts.validFrom)
            .putString("to", facts.validTo)
            .apply()
        // Wipe the caller's passphrase.
        passphrase.fill('\u0000')
        return facts
    }

    fun delete() {
        file.delete()
        prefs.edit().clear().apply()
    }

    private fun encrypt(bytes: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The cipher generates the IV on init, and the GCM tag ends up appended to the doFinal
        // output.
        return cipher.iv to cipher.doFinal(bytes)
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return gen.generateKey()
    }

    private fun <T> Enumeration<T>.toList(): List<T> =
        buildList { while (hasMoreElements()) add(nextElement()) }

    companion object {
        private const val KEY_ALIAS = "com.valmevia.dir.and.register-certificate"
    }
}
