package com.jetbrains.cmake.completion.contributors

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cmake.psi.CMakeElementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The registered CMake completion offers the keywords of a built-in command that start with the typed text, outside quotes. */
class CMakeCompletionContributorTest {
  /** Completes as the host does: at the element of the caret in the parsed text with the dummy identifier typed there. */
  private fun complete(text: String): List<String> {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createTempDirectory("cmake-completion"))
    val caret = text.indexOf("<caret>")
    val file = CMakeElementFactory.createFile(project, text.replace("<caret>", CompletionUtil.DUMMY_IDENTIFIER))
    val contributor = ExtensionPointName.create<CompletionContributor>("com.intellij.completion.contributor")
      .findExtensionOrFail(CMakeCompletionContributor::class.java)
    val position = file.findElementAt(caret)!!
    val result = CompletionResultSet()
    contributor.fillCompletionVariants(CompletionParameters(position, position), result)
    return result.elements.map { it.lookupString }
  }

  @Test
  fun `keywords of the command are offered by prefix, ignoring case, and none inside quotes`() {
    assertEquals(listOf("SHARED"), complete("project(demo)\nADD_LIBRARY(core sh<caret> a.c)"))
    assertEquals(emptyList<String>(), complete("add_library(core \"SH<caret>\")"))
    assertEquals(emptyList<String>(), complete("no_such_command(<caret>)"))
  }
}
