// Stand-in for the host's rd protocol: the connection a model object is bound to, with its scheduler.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler

interface IProtocol {
  val scheduler: IScheduler
}

interface IRdDynamic {
  val protocol: IProtocol?
}

val IRdDynamic.protocolOrThrow: IProtocol
  get() = protocol ?: throw IllegalStateException("Not bound to a protocol: $this")
