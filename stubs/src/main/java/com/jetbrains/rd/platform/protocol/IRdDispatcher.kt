// Stand-in for the host's rd protocol dispatcher: the scheduler of the protocol's thread, which may let a background thread send.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

interface IRdDispatcher : IScheduler {
  /** Lets the calling thread send on the protocol for the lifetime. */
  fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime)
}
