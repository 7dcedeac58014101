/*
 * Changes how workspace-model content roots are built for a module when a registry flag is on.
 * Library subtrees with content or source children become content roots. A root URL that names a
 * file is lifted to its parent folder, so that one content entry serves every file in that folder.
 * The contentRoots map holds these entries for the lifetime of one builder instance. When the flag
 * is off, the base builder's behaviour is kept; addContentRoot also keeps it for temp projects and
 * when CLion is absent.
 */
package com.intellij.clion.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.PluginUtils
import com.jetbrains.cidr.project.workspace.OCRootTree
import com.jetbrains.cidr.project.workspace.OCRootTree.RootKind
import com.jetbrains.cidr.project.workspace.OCWorkspaceModelRootsBuilder
import com.jetbrains.cidr.project.workspace.OCWorkspaceModelRootsBuilder.State
import java.io.IOException
import kotlin.io.path.isRegularFile
import org.jetbrains.annotations.TestOnly

/**
 * Workspace model roots builder that groups external sources into folder content roots,
 * reusing a single content entry per folder.
 */
internal class CLionWorkspaceModelRootsBuilder(private val project: Project,
                                               myModule: ModuleBridge,
                                               unexcludes: Set<String>) :
  OCWorkspaceModelRootsBuilder(myModule, unexcludes) {
  /**
   * Maps each folder URL to the entry builder created for it. An entry is added only after the
   * base call actually set a builder.
   */
  private val contentRoots = HashMap<VirtualFileUrl, ContentRootEntity.Builder>()

  override fun visitSubTree(path: String?, subTree: OCRootTree): OCRootTree {
    if (!isEnabled()) return super.visitSubTree(path, subTree)
    // A subtree without a path is returned unchanged.
    if (path == null) return subTree
    // Only a LIBRARY subtree with at least one direct child marked CONTENT or SOURCE is converted.
    // For example, a library folder whose children are all LIBRARY stays as it is.
    if (
      !subTree.items.contains(RootKind.LIBRARY)
      || subTree.children.none { RootKind.CONTENT in it.items || RootKind.SOURCE in it.items }
    ) return subTree

    return subTree.replaceItems(RootKind.CONTENT)
  }

  override fun addContentRoot(state: State, url: String) {
    // Precondition: the state has no entry yet. This method either reuses a cached entry or lets
    // the base class create one.
    assert(state.contentEntryBuilder == null)
    if (!isEnabled() || !PluginUtils.hasCLion() || PlatformProjectOpenProcessor.isTempProject(project)) {
      super.addContentRoot(state, url)
      return
    }

    var rootFile = virtualFileManager.getOrCreateFromUrl(url)
    try {
      // A URL naming a regular file moves up to its parent, so /ext/lib/a.c becomes /ext/lib and
      // its siblings share that root. If there is no parent, the URL stays as it is. An I/O
      // failure is logged and the original URL is kept.
      if (VirtualFileUrlManagerUtil.toPath(rootFile).isRegularFile()) {
        rootFile = rootFile.parent as VirtualFileUrl? ?: rootFile
      }
    }
    catch (ex: IOException) {
      thisLogger().warn(ex)
    }
    // A folder seen before reuses its entry instead of adding a second content root.
    val oldContentEntry = contentRoots[rootFile]
    if (oldContentEntry != null) {
      state.contentEntryBuilder = oldContentEntry
      return
    }
    super.addContentRoot(state, rootFile.url)
    state.contentEntryBuilder?.let {
      contentRoots[rootFile] = it
    }
  }

  class Provider : OCWorkspaceModelRootsBuilder.Provider() {
    override fun getRootsBuilder(module: ModuleBridge, unexcludes: Set<String>): OCWorkspaceModelRootsBuilder {
      return CLionWorkspaceModelRootsBuilder(module.project, module, unexcludes)
    }
  }

  companion object {
    @JvmStatic
    fun isEnabled(): Boolean {
      // The registry flag is on by default. The test-only setter below overrides it for the
      // lifetime of the given disposable.
      return Registry.`is`("clion.workspace.external.source.group.into.folders", true)
    }

    @TestOnly
    @JvmStatic
    fun setEnabled(value: Boolean, disposable: Disposable) {
      Registry.get("clion.workspace.external.source.group.into.folders").setValue(value.toString(), disposable)
    }
  }
}
