/*
 * Contract for adding bytes and an untyped length to a MessageDigest.
 */
package cachekey

import java.security.MessageDigest

interface DigestUpdater {
    fun update(bytes: ByteArray, length: Any, digest: MessageDigest)
}
