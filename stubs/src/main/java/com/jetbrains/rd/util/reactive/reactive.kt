// Stand-in for the host's rd reactive library: optional properties that keep the last value set.
package com.jetbrains.rd.util.reactive

interface IOptPropertyView<T : Any> {
  val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

open class OptProperty<T : Any>() : IOptProperty<T> {
  @Volatile
  override var valueOrNull: T? = null
    protected set

  override fun set(newValue: T) {
    valueOrNull = newValue
  }
}

/** True only when a value is set and it is true. */
val IOptPropertyView<Boolean>.hasTrueValue: Boolean
  get() = valueOrNull == true

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

/** Runs queued actions on its own thread. */
interface IScheduler {
  fun queue(action: () -> Unit)
}

/** A map whose changes are told to the handlers advised on it. */
class ViewableMap<K : Any, V : Any> {
  private val map = java.util.concurrent.ConcurrentHashMap<K, V>()
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(Pair<K, V?>) -> Unit>()

  operator fun get(key: K): V? = map[key]

  operator fun set(key: K, value: V) {
    map[key] = value
    handlers.forEach { it(key to value) }
  }

  fun remove(key: K): V? = map.remove(key)?.also { handlers.forEach { it(key to null) } }

  /** Calls [handler] on [scheduler] for each change until [lifetime] ends. */
  fun adviseOn(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, scheduler: IScheduler, handler: (Pair<K, V?>) -> Unit) {
    val scheduled: (Pair<K, V?>) -> Unit = { event -> scheduler.queue { handler(event) } }
    handlers.add(scheduled)
    lifetime.onTermination { handlers.remove(scheduled) }
  }
}
