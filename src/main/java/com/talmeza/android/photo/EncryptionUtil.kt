/*
 * Hex digest helper that hashes a string with SHA-256 through MessageDigest.
 */
package com.talmeza.android.photo

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object EncryptionUtil {

    /**
     * SHA-256 of the UTF-8 bytes of input, as lowercase hex (64 characters). Returns null when the
     * platform offers no SHA-256 digest.
     */
    fun getSha256Hash(input: String): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            // "%02x" pads each byte to two digits, and a negative byte such as -1 formats as "ff"
            // because the formatter treats it as unsigned.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }
}
