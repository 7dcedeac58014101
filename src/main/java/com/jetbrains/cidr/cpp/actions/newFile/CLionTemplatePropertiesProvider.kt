package com.jetbrains.cidr.cpp.actions.newFile

import com.intellij.ide.fileTemplates.DefaultTemplatePropertiesProvider
import com.intellij.psi.PsiDirectory
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelperUtil
import java.util.Properties

/**
 * Fills the common new file template properties using the CMake project name.
 */
class CLionTemplatePropertiesProvider: DefaultTemplatePropertiesProvider {
  override fun fillProperties(directory: PsiDirectory, properties: Properties) {
    val project = directory.project
    // Try to get project name using CMake workspace. If it's not present, probably it's not a CMake project. Then use IDE project name.
    val model = CMakeWorkspace.getInstance(project).model
    // The IDE project name is used whenever the workspace model is null, not only for projects
    // that lack CMake.
    OCNewFileHelperUtil.fillCommonTemplateProperties(properties, model?.projectName ?: project.name)
  }
}
