/*
 * Collection helpers: a list replace that copies only when something actually changes, and two map
 * builders that presize their result to the source size. In mapToLinkedMap, duplicate produced
 * keys keep the last value.
 */
package com.jetbrains.cidr.lang.workspace

private inline fun <T> List<T>.replaceEach(transform: (T) -> T): List<T> {
  var result: MutableList<T>? = null
  forEachIndexed { i, element ->
    val replacement = transform(element)
    // Compared by reference. The receiver is copied once, at the first replacement, and is
    // returned itself if nothing is replaced.
    if (replacement !== element) {
      (result ?: ArrayList(this).also { result = it })[i] = replacement
    }
  }
  return result ?: this
}

inline fun <K, V, R> Map<K, V>.mapValuesToTroveMap(transform: (Map.Entry<K, V>) -> R): HashMap<K, R> {
  val destination = HashMap<K, R>(size)
  for (element in this) {
    destination[element.key] = transform(element)
  }
  return destination
}

inline fun <K, V, KR, VR> mapToLinkedMap(map: Map<K, V>, transform: (Map.Entry<K, V>) -> Pair<KR,VR>): LinkedHashMap<KR, VR> {
  val result = LinkedHashMap<KR, VR>(map.size)
  for (entry in map) {
    val (key, value) = transform(entry)
    result[key] = value
  }
  return result
}
