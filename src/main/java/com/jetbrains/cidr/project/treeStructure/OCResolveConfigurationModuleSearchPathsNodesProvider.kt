/*
 * Gives the shared search-paths node logic its module search paths and the text key for its node.
 * configurationRoots lazily chains every configuration's module search paths, keeping their order
 * and any repeats.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import kotlin.sequences.Sequence

class OCResolveConfigurationModuleSearchPathsNodesProvider : AbstractOCResolveConfigurationSearchPathsNodesProvider() {
  override val presentableTextKey: String = "module.search.paths.node.presentable.text"

  override fun configurationRoots(entity: OCWorkspaceClientEntity): Sequence<VirtualFileUrl> {
    return entity.configurations.asSequence().flatMap { it.moduleSearchPaths }
  }
}
