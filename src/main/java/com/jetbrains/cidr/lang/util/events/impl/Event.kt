package com.jetbrains.cidr.lang.util.events.impl

import com.jetbrains.cidr.lang.util.events.CidrEventTracer

/**
 * One recorded tracer event: a BeginEvent or an EndEvent.
 */
sealed class Event

/**
 * Tracing is off until StartTracing switches it on.
 */
internal fun createDefaultTracer(): CidrEventTracer = NoopEventTracer()
