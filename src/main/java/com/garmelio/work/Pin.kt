package com.garmelio.work

import java.security.MessageDigest

/** Checks a PIN against the people list's pin_hash: `<salt>$<hex SHA-256 of salt + pin>`. */
object Pin {
    fun verify(pin: String, hash: String): Boolean {
        val parts = hash.split('$')
        if (parts.size != 2) return false
        val digest = MessageDigest.getInstance("SHA-256").digest((parts[0] + pin).toByteArray())
        return digest.joinToString("") { "%02x".format(it) } == parts[1]
    }
}
