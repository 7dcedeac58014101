/*
 * Computes each valid root's reference once, at construction, and keeps it in both directions, so
 * findRoot and getRef are plain map lookups.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.runReadAction
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/**
 * Names the valid roots given by their ids and content hashes, computed once for the session.
 */
class DeserializationSessionImpl(roots: Collection<HeadersSearchRoot>, serializationService: ModuleMapSerializationServiceImpl)
  : DeserializationSession {

  /**
   * Invalid roots and roots without an id are dropped here, so roots may hold fewer than were
   * given; hashes are not recomputed later.
   */
  private val refs: Map<HeadersSearchRoot, HeadersSearchRootRef> = runReadAction {
    roots.asSequence()
      .filter { it.isValid }
      .mapNotNull { root ->
        serializationService.getRootID(root)?.let { id -> root to HeadersSearchRootRef(id, serializationService.calculateContentHashCode(root)) }
      }
      .toMap()
  }

  /**
   * If two roots have an equal reference, only the later one is kept here.
   */
  private val rootsByRef: Map<HeadersSearchRootRef, HeadersSearchRoot> = refs.entries.associate { (root, ref) -> ref to root }

  override val roots: Collection<HeadersSearchRoot> get() = refs.keys

  override fun findRoot(ref: HeadersSearchRootRef): HeadersSearchRoot? = rootsByRef[ref]

  override fun getRef(root: HeadersSearchRoot): HeadersSearchRootRef? = refs[root]
}
