/*
 * Session-data key that the live-watches process sets to true to mark its debug session as running
 * live watches.
 */
@file:JvmName("LiveWatchesProcessKt")

package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.openapi.util.Key

val LIVE_WATCHES_ENABLED: Key<Boolean> = Key<Boolean>("cidr.live.watches.enabled")
