/*
 * Records which delivery paths have claimed each touch stream, keyed by downTime, and which
 * streams have already fired an action. Both collections keep insertion order, so the oldest
 * entries are dropped once more than 32 build up. release and clear remove a stream's ownership
 * and its consumed mark together.
 */
package io.github.elvoto.oback.hook

object MBackClaims {
    private const val MAX_STREAMS = 32
    private val owners = LinkedHashMap<Long, MutableSet<String>>()
    private val consumed = LinkedHashSet<Long>()

    const val SOURCE_WINDOW = "window"
    const val SOURCE_MONITOR = "monitor"
    const val SOURCE_HANDLE = "handle"

    fun claim(downTime: Long, source: String) {
        val set = owners.getOrPut(downTime) { LinkedHashSet() }
        set += source
        while (owners.size > MAX_STREAMS) {
            val oldest = owners.keys.firstOrNull() ?: return
            // getOrPut does not move an existing key, so a re-claimed stream can still be the
            // oldest; the loop then stops rather than evict the stream just claimed.
            if (oldest == downTime) return
            owners.remove(oldest)
            consumed.remove(oldest)
        }
    }

    fun owns(downTime: Long): Boolean = owners.containsKey(downTime)

    fun owns(downTime: Long, source: String): Boolean = owners[downTime]?.contains(source) == true

    fun markConsumed(downTime: Long) {
        consumed += downTime
        while (consumed.size > MAX_STREAMS) {
            val oldest = consumed.firstOrNull() ?: return
            consumed.remove(oldest)
        }
    }

    fun isConsumed(downTime: Long): Boolean = downTime in consumed

    fun release(downTime: Long) {
        owners.remove(downTime)
        consumed.remove(downTime)
    }

    fun clear() {
        owners.clear()
        consumed.clear()
    }
}
