package com.jetbrains.cidr.cpp.makefile.util

import java.util.Collections

/**
 * Thread-safe views of collections filled from make's output and error readers at once.
 */
object MkCollections {
  fun <K, V> toSynchronizedMutableMap(map: MutableMap<K, V>): MutableMap<K, V> = Collections.synchronizedMap(map)

  fun <T> toSynchronizedMutableList(list: MutableList<T>): MutableList<T> = Collections.synchronizedList(list)

  fun <T> toSynchronizedMutableSet(set: MutableSet<T>): MutableSet<T> = Collections.synchronizedSet(set)
}
