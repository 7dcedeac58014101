/*
 * Declares a workspace entity that holds a single header search path root URL, indexed by virtual
 * file URL and owned by a header search paths parent.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.IndexVfu
import com.intellij.platform.workspace.storage.annotations.Parent
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface HeaderSearchPathRootEntity : WorkspaceEntity {
    @IndexVfu
    val url: VirtualFileUrl

    @Parent
    val headerSearchPaths: HeaderSearchPathsEntity
}
