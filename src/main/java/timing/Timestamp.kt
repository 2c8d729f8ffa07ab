/*
 * OffsetTimestamp pairs a base Timestamp with a shift; OffsetSource supplies shift values.
 */
package timing

interface Timestamp

/** A timestamp that no offset applies to. */
interface FixedTimestamp : Timestamp

class OffsetTimestamp(@JvmField val offset: Long, @JvmField val base: Timestamp) : Timestamp

interface OffsetSource {
    fun offset(): Long
}
