package com.jetbrains.cidr.lang.modulemap.serialization

/**
 * Stable name of a headers search root across sessions, e.g. "plainRoot:/usr/include".
 */
data class HeadersSearchRootId(val id: String) {
  val idString: String get() = id
}

/**
 * Points at a serialized headers search root: its id together with the hash of the module map
 * pack it held, so a changed root no longer matches.
 */
data class HeadersSearchRootRef(val id: HeadersSearchRootId, val hash: Long)
