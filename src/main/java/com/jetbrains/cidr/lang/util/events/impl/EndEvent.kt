/*
 * Records the end of a span; it carries only the thread name and the microsecond time.
 */
package com.jetbrains.cidr.lang.util.events.impl

data class EndEvent(val threadName: String, val time: Long) : Event()
