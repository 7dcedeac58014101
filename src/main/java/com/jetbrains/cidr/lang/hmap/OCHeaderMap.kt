/*
 * Header maps answer include-name lookups through get, size and keySet. forEachEntry walks keySet
 * and looks each key up again, so it visits only keys that still map to a value. Callers with
 * nothing to look up share one empty map. OCMutableHeaderMap is filled through put after create
 * picks its backing map.
 */
package com.jetbrains.cidr.lang.hmap

import java.util.TreeMap

/**
 * A header map: include names (keys) mapped to the paths they stand for. Unless case sensitive,
 * keys match regardless of case, as clang looks them up.
 */
interface OCHeaderMap {
  val isCaseSensitive: Boolean

  fun size(): Int

  fun isEmpty(): Boolean = size() == 0

  fun keySet(): Set<String>

  operator fun get(key: String): String?

  fun forEachEntry(action: (key: String, value: String) -> Unit) {
    for (key in keySet()) {
      get(key)?.let { action(key, it) }
    }
  }

  companion object {
    private val EMPTY: OCHeaderMap = object : OCHeaderMap {
      override val isCaseSensitive: Boolean = false
      override fun size(): Int = 0
      override fun keySet(): Set<String> = emptySet()
      override fun get(key: String): String? = null
    }

    @JvmStatic
    fun emptyMap(): OCHeaderMap = EMPTY
  }
}

class OCMutableHeaderMap private constructor(
  override val isCaseSensitive: Boolean,
  private val map: MutableMap<String, String>
) : OCHeaderMap {
  override fun size(): Int = map.size

  override fun keySet(): Set<String> = map.keys

  override operator fun get(key: String): String? = map[key]

  fun put(key: String, value: String) {
    map[key] = value
  }

  override fun toString(): String = map.toString()

  companion object {
    // A case-sensitive map is a HashMap sized by expectedSize, with a negative size taken as 0.
    // Otherwise a TreeMap ordered by String.CASE_INSENSITIVE_ORDER ignores expectedSize, so
    // "Foo.h" and "foo.h" share one entry and the later put replaces its value. From Java, the
    // one-argument overload is case-insensitive.
    @JvmStatic
    @JvmOverloads
    fun create(expectedSize: Int, caseSensitive: Boolean = false): OCMutableHeaderMap =
      OCMutableHeaderMap(caseSensitive,
                         if (caseSensitive) HashMap(expectedSize.coerceAtLeast(0)) else TreeMap(String.CASE_INSENSITIVE_ORDER))
  }
}
