/*
 * Resolves a module name to its headers through the module map of the root file's active resolve
 * configuration, handing each header to the processor. If there is no root file, no virtual file
 * or no configuration, it returns true without visiting anything.
 */
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapWalker
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName

class OCDefaultModuleResolver : OCModuleResolver() {
  override fun processHeaders(
    context: OCInclusionContext,
    moduleName: QualifiedName,
    headerProcessor: Processor<in VirtualFile>,
  ): Boolean {
    if (!context.hasRootFile()) return true
    val virtualFile = context.rootFile.virtualFile ?: return true
    val project = context.project
    val resolveRootAndConfiguration = OCResolveRootAndConfigurationCache.getInstance(project).getResolveRootAndActiveConfiguration(virtualFile)
    val configuration = resolveRootAndConfiguration.configuration ?: return true
    // `all` stops at the first header for which the processor returns false, and that false is
    // passed back to the walker.
    return ModuleMapWalker(configuration, false, false, false, false) { module -> module.includeHeaders.all { headerProcessor.process(it) } }.walk(moduleName)
  }
}
