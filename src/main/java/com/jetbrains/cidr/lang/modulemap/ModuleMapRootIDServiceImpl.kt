/*
 * Builds a string key for a header search root, choosing its form by root type, and wraps it in a
 * `ModuleMapRootId`.
 */
package com.jetbrains.cidr.lang.modulemap

import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapRootId
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot

open class ModuleMapRootIDServiceImpl : ModuleMapRootIDService {
  override fun getRootID(root: HeadersSearchRoot): ModuleMapRootId? {
    // Included-headers roots append their recursive flag, so the same URL gets distinct IDs for
    // each flag value. Other roots without a virtual file get no ID.
    val url = when (root) {
      is HeaderMapRoot -> root.url
      is IncludedHeadersRoot -> root.url + ":" + root.isRecursive
      is ExplicitFramework -> "explicitFramework:" + root.id
      else -> root.virtualFile?.url ?: return null
    }
    return ModuleMapRootId(url)
  }
}
