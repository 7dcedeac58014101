package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorParameters
import java.io.File
import java.nio.charset.Charset
import javax.swing.Icon

interface CMakeFlavor {
  /**
   * Saved as the workspace flavor id and matched against each provider's flavor, so it must stay
   * stable and distinct between flavors.
   */
  val uniqueId: String

  val projectType: @NlsSafe String

  val toolwindowIcon: Icon

  val contentToolwindowIcon: Icon

  fun createGenerator(
    project: Project,
    projectDir: File,
    parameters: List<CMakeGeneratorParameters>,
    preferredEncoding: String?,
    defaultCharset: Charset
  ): CMakeGenerator
}
