package cachekey

import java.security.MessageDigest

interface DigestUpdater {
    fun update(bs: ByteArray, _length: Any, digest: MessageDigest)
}
