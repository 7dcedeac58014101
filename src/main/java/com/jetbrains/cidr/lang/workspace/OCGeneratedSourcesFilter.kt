/*
 * Treats a file as generated when it lies under a module source root whose Java source-root
 * properties carry the generated-sources flag. The filter override and GeneratedSourcesScope both
 * call the same static check, and the scope narrows its base scope to generated files only.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.DelegatingGlobalSearchScope
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes
import org.jetbrains.jps.model.java.JavaSourceRootProperties

class OCGeneratedSourcesFilter : GeneratedSourcesFilter() {

  override fun isGeneratedSource(file: VirtualFile, project: Project): Boolean {
    return isGeneratedSource(project, file)
  }

  class GeneratedSourcesScope(
    private val myProject: Project,
    baseScope: GlobalSearchScope
  ) : DelegatingGlobalSearchScope(baseScope) {

    override fun contains(file: VirtualFile): Boolean {
      // The base scope is checked first, so the index lookups run only for files it already
      // contains.
      return super.contains(file) && isGeneratedSource(myProject, file)
    }
  }

  companion object {
    @JvmStatic
    fun isGeneratedSource(project: Project, file: VirtualFile): Boolean {
      val fileIndex = ProjectRootManager.getInstance(project).fileIndex
      val module = fileIndex.getModuleForFile(file)
      // Files outside any module, or in a disposed module, count as not generated.
      if (module == null || module.isDisposed) return false

      // Each lookup step that finds nothing ends the check with false.
      val sourceRoot = fileIndex.getSourceRootForFile(file) ?: return false

      val sourceFolder = ProjectRootsUtil.findSourceFolder(module, sourceRoot) ?: return false

      // Null properties, such as for a root whose type is not a Java source type, also give false.
      val properties = sourceFolder.jpsElement.getProperties(JavaModuleSourceRootTypes.SOURCES) as JavaSourceRootProperties?
      return properties != null && properties.isForGeneratedSources
    }
  }
}
