// Stand-in for the host's rd reactive library: optional properties that keep the last value set.
package com.jetbrains.rd.util.reactive

interface IOptPropertyView<T : Any> : ISource<T> {
  val valueOrNull: T?

  /** Fires with each new value set (not with the value already there). */
  val change: ISource<T>
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

open class OptProperty<T : Any>() : IOptProperty<T> {
  @Volatile
  override var valueOrNull: T? = null
    protected set

  override val change: Signal<T> = Signal()

  override fun set(newValue: T) {
    valueOrNull = newValue
    change.fire(newValue)
  }

  /** Calls [handler] with the value already set, if any, then with each new one. */
  override fun advise(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, handler: (T) -> Unit) {
    valueOrNull?.let(handler)
    change.advise(lifetime, handler)
  }
}

/** A source of values that handlers are advised on for a lifetime. */
interface ISource<T> {
  fun advise(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, handler: (T) -> Unit)
}

/** A source that tells each fired value to the handlers advised on it. */
class Signal<T> : ISource<T> {
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

fun Signal<Unit>.fire() = fire(Unit)

/** Calls [handler] with the first value only, then stops listening. */
fun <T> ISource<T>.adviseOnce(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, handler: (T) -> Unit) {
  val once = com.jetbrains.rd.util.lifetime.LifetimeDefinition()
  lifetime.onTermination { once.terminate() }
  advise(once) { value ->
    if (once.isAlive) {
      once.terminate()
      handler(value)
    }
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

/** A property that always holds a value (null too, where the type allows it). */
class Property<T>(initial: T) {
  @Volatile
  var value: T = initial
    private set

  fun set(newValue: T) {
    value = newValue
  }
}
