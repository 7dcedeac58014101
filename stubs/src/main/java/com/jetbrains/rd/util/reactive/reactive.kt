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
