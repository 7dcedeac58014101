/*
 * Immutable record of the start of a span, kept by the in-memory tracer.
 */
package com.jetbrains.cidr.lang.util.events.impl

data class BeginEvent(val threadName: String, val time: Long, val eventCategory: String, val eventName: String,
                      val details: Any?) : Event()
