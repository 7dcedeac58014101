/*
 * Decides whether a file lies under a source root marked as holding generated sources. The test
 * serves both as the IDE's generated-sources filter and as a search scope that narrows another
 * scope to such files. The filter override and the scope both call the companion function, which
 * looks the file up in the project's file index.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.DelegatingGlobalSearchScope
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes

class OCGeneratedSourcesFilter : GeneratedSourcesFilter() {

  /**
   * The companion takes its arguments as project then file, the reverse of this override.
   */
  override fun isGeneratedSource(file: VirtualFile, project: Project): Boolean = Companion.isGeneratedSource(project, file)

  companion object {
    // Returns false when the file has no module, its module is disposed, it has no source root, or
    // no source folder or Java source properties are found for that root.
    @JvmStatic
    fun isGeneratedSource(project: Project, file: VirtualFile): Boolean =
    // A file is generated if its source root is marked as a Java source root for generated sources
      ProjectRootManager.getInstance(project).fileIndex.let { fileIndex ->
        fileIndex.getModuleForFile(file)?.takeUnless(Module::isDisposed)
          ?.let { fileIndex.getSourceRootForFile(file)?.let { sourceRoot -> ProjectRootsUtil.findSourceFolder(it, sourceRoot) } }
          ?.jpsElement?.getProperties(JavaModuleSourceRootTypes.SOURCES)?.isForGeneratedSources ?: false
      }
  }

  class GeneratedSourcesScope(private val myProject: Project, baseScope: GlobalSearchScope) : DelegatingGlobalSearchScope(baseScope) {
    /**
     * The base scope is checked first, so the file index is consulted only for files already in
     * that scope.
     */
    override fun contains(file: VirtualFile): Boolean =
      super.contains(file) && isGeneratedSource(this.myProject, file)
  }
}
