package com.jetbrains.cidr.toolchains

/**
 * An environment map in which a value put for a PATH-like variable (PATH, or any name ending in
 * PATH) is combined with the value there, by the policy, instead of replacing it.
 */
class PathEnvVariableCombiningMap(private val storage: MutableMap<String, String>,
                                  private val separator: Char,
                                  private val policy: PathPolicy) : AbstractMutableMap<String, String>() {
  override val entries: MutableSet<MutableMap.MutableEntry<String, String>> get() = storage.entries

  override fun put(key: String, value: String): String? {
    val old = storage[key]
    if (old.isNullOrEmpty() || !isPathVariable(key)) return storage.put(key, value)
    val entries = old.split(separator)
    if (value in entries) return old
    return storage.put(key, when (policy) {
      PathPolicy.PREPEND -> value + separator + old
      PathPolicy.APPEND -> old + separator + value
    })
  }

  private fun isPathVariable(key: String): Boolean = key.uppercase().endsWith("PATH")
}
