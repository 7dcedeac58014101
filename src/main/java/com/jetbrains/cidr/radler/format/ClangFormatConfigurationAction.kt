package com.jetbrains.cidr.radler.format

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils
import java.util.function.Consumer

/**
 * Writes the project's code style as a .clang-format file in the project directory, unless one is
 * there already.
 */
class ClangFormatConfigurationAction(private val project: Project) : Consumer<ExternalFormatProcessor> {
  override fun accept(processor: ExternalFormatProcessor) {
    val directory = project.guessProjectDir() ?: return
    ClangFormatFileUtils.exportSettingsToClangFormatFileInDirectory(project, directory)
  }
}
