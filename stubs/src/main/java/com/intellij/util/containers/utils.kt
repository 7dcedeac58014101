// Stand-in for the host platform's collection helpers (com.intellij.util.containers, UtilsKt).
@file:JvmName("UtilsKt")

package com.intellij.util.containers

/** All elements but the first; empty for an empty list. */
fun <T> List<T>.tail(): List<T> = if (isEmpty()) emptyList() else subList(1, size)

/** The map with one more entry (replacing the key's value if it had one). */
fun <K, V> Map<K, V>.with(key: K, value: V): Map<K, V> = this + (key to value)

fun <T> Collection<T>.toMutableSmartList(): MutableList<T> = ArrayList(this)

/** The elements mapped by [transform], in order. */
fun <T, R> Collection<T>.mapSmart(transform: (T) -> R): List<R> = map(transform)

/** Adds the element unless it is null. */
fun <T : Any> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
