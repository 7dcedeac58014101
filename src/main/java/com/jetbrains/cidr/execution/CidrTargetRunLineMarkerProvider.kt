package com.jetbrains.cidr.execution

import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.navigation.OCLineMarkerProvider
import com.jetbrains.cidr.lang.workspace.OCWorkspace

/**
 * Puts the Run and Debug marker on the name of a file's entry point, when a resolve configuration
 * of the workspace (so a build target) builds the file.
 */
open class CidrTargetRunLineMarkerProvider : RunLineMarkerContributor() {
  override fun getInfo(element: PsiElement): Info? = getInfo(element, false)

  /** With [forced], the marker is put on an entry point no resolve configuration builds as well. */
  fun getInfo(element: PsiElement, forced: Boolean): Info? {
    if (!OCTargetConfigurationHelper.isEntryPoint(OCLineMarkerProvider.getOwnerById(element))) return null
    if (!forced) {
      val file = element.containingFile?.virtualFile ?: return null
      if (OCWorkspace.getInstance(element.project).getConfigurationsForFile(file).isEmpty()) return null
    }
    return Info(AllIcons.RunConfigurations.TestState.Run, null, *ExecutorAction.getActions(0))
  }
}
