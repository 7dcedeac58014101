// Stand-in for the host platform's VirtualFileUrl helpers of the workspace model.
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** Whether [other] is this URL or lies under it. */
fun VirtualFileUrl.isEqualOrParentOf(other: VirtualFileUrl): Boolean =
  other.url == url || other.url.startsWith(url.trimEnd('/') + "/")
