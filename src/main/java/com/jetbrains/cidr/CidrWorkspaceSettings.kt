package com.jetbrains.cidr

import com.intellij.openapi.util.registry.Registry

/**
 * Switches of the project workspace, read from the registry.
 */
object CidrWorkspaceSettings {
  /** Whether the roots the user marked by hand are re-applied on each reload of the project model. */
  @JvmStatic
  fun syncExplicitRootsEachReload(): Boolean = Registry.`is`("cidr.workspace.sync.explicit.roots.each.reload", true)

  /** Whether header and module search paths are stored as module libraries instead of search path entities. */
  @JvmStatic
  fun useLibraryEntityForSearchPaths(): Boolean = Registry.`is`("cidr.workspace.use.library.entity.for.search.paths", false)
}
