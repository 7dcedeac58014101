/*
 * Helpers for intervals kept in ascending address order: range checks that fail with an
 * IllegalStateException, the span from the first interval's start to the last one's end, and
 * selection of the consecutive run of intervals lying wholly inside a given range.
 */
package com.jetbrains.cidr.execution.debugger.memory

internal fun <I : Interval> I.checkInRange(range: AddressRange) = checkInRange(range) { "Range $this spans beyond the allowed $range" }

internal inline fun <I : Interval> I.checkInRange(range: AddressRange, lazyMessage: () -> Any): I = apply { check(range.contains(this.range), lazyMessage) }

internal fun List<Interval>.boundSpan(): AddressRange = addressRangeInclusive(first().range.start, last().range.endInclusive)

internal fun <T : Interval> Iterable<T>.filterSubRange(range: AddressRange): List<T> =
        (this as? List<T> ?: toList()).filterSubRange(range) // Try to get List<out T>


internal fun <T : Interval> List<T>.filterSubRange(range: AddressRange): List<T> {
    val l = this
    // The isEmpty test must come first, because boundSpan reads first() and last() and would throw
    // on an empty list.
    if (l.isEmpty() || !range.intersects(l.boundSpan())) return emptyList()
    else {
        val (start, endInclusive) = range
        // For sorted intervals [0..3], [4..7], [8..11] and range 2..9, begin is 1, end is 1, and
        // only [4..7] is returned; an interval that only partly overlaps is left out.
        val begin = l.indexOfFirst { start <= it.range.start }
        if (begin == -1) {
            return emptyList()
        } else {
            val end = l.indexOfLast { it.range.endInclusive <= endInclusive }
            return if (end < begin) emptyList() else l.subList(begin, end + 1)
        }
    }
}
