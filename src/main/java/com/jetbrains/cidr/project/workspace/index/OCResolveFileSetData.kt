package com.jetbrains.cidr.project.workspace.index

import com.intellij.openapi.module.Module
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData
import com.intellij.workspaceModel.ide.isEqualOrParentOf

/** Marks the file set of a source file of a resolve configuration, belonging to [module]. */
class OCResolveSourceData(val module: Module) : WorkspaceFileSetData

/** Marks the file set of a user header search root of a resolve configuration, belonging to [module]. */
class OCResolveHeaderData(val module: Module) : WorkspaceFileSetData

/** Marks a directory holding sources outside the content roots, belonging to [module]. */
class OCResolveExternalSourceDirData(val module: Module) : WorkspaceFileSetData

/** True when [url] is one of [ownedRoots] or lies below one of them, so that the owner registers it. */
internal fun shouldSkip(url: VirtualFileUrl, ownedRoots: Set<VirtualFileUrl>): Boolean =
  ownedRoots.any { it.isEqualOrParentOf(url) }
