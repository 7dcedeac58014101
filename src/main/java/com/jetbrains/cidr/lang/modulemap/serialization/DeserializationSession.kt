package com.jetbrains.cidr.lang.modulemap.serialization

import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/**
 * The header search roots a deserialization may load packs for, each known by its id and current
 * content hash.
 */
interface DeserializationSession {
  val roots: Collection<HeadersSearchRoot>

  /** The root a stored reference means, or null when no root has that id and hash now. */
  fun findRoot(ref: HeadersSearchRootRef): HeadersSearchRoot?

  /** The reference of a root of this session: its id and current hash; null for a root without an id. */
  fun getRef(root: HeadersSearchRoot): HeadersSearchRootRef?
}
