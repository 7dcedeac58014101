// Stand-in for the host's rd framework calls: a request to the other side answered by the handler that side set.
package com.jetbrains.rd.framework

interface IRdCall<TReq, TRes> {
  fun sync(request: TReq): TRes
}

open class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
  @Volatile
  private var handler: ((TReq) -> TRes)? = null

  /** Sets the handler that answers the requests (the serving side). */
  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  /** Sets the handler; the schedulers it would be cancelled and run on are not used here. */
  fun set(cancellationScheduler: com.jetbrains.rd.util.reactive.IScheduler?, handlerScheduler: com.jetbrains.rd.util.reactive.IScheduler?,
          handler: (TReq) -> TRes) = set(handler)

  /** Answers with the handler; with no serving side connected there is no answer. */
  override fun sync(request: TReq): TRes {
    val h = handler ?: throw IllegalStateException("No handler is connected for this call")
    return h(request)
  }

  /** Asks without waiting: the task's result is set when the serving side answers; with none connected it stays unset. */
  fun start(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, request: TReq): RdTask<TRes> {
    val task = RdTask<TRes>()
    val h = handler
    if (h != null && lifetime.isAlive) h(request)?.let { task.result.set(it) }
    return task
  }
}

/** A started call: its result is set once the answer comes. */
class RdTask<T> {
  val result: com.jetbrains.rd.util.reactive.OptProperty<T & Any> = com.jetbrains.rd.util.reactive.OptProperty()
}
