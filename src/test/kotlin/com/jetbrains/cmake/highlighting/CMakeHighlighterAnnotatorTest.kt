/*
 * Runs the CMake argument annotators over each argument of a small parsed call, collecting what
 * they add through an AnnotationHolder that only records, and compares the resulting text
 * attribute keys or messages, with null where an argument gets no annotation. The highlighter is
 * checked for keywords of the called command, numbers, property names after PROPERTIES and quoted
 * strings; the warning annotator for executables named like targets CMake defines itself.
 */
package com.jetbrains.cmake.highlighting

import com.intellij.idea.startApplication
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.jetbrains.cmake.colors.CMakeHighlightingKeys
import com.jetbrains.cmake.psi.CMakeElementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The colors the annotator gives the unquoted arguments of small parsed command calls. */
class CMakeHighlighterAnnotatorTest {
  companion object {
    /**
     * Set once before any test and shared by all of them.
     */
    private lateinit var project: Project

    @JvmStatic
    @BeforeAll
    fun start() {
      startApplication(emptyList())
      project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createTempDirectory("cmake-colors"))
    }
  }

  /**
   * The annotator is created by name through reflection and its no-argument constructor, then used
   * only through the Annotator interface.
   */
  private val annotator =
    Class.forName("com.jetbrains.cmake.highlighting.CMakeHighlighterAnnotator").getDeclaredConstructor().newInstance() as Annotator

  /**
   * singleOrNull gives null both when nothing is added and when more than one annotation is added.
   */
  private fun annotation(annotator: Annotator, element: PsiElement): Annotation? {
    val annotations = ArrayList<Annotation>()
    annotator.annotate(element, object : AnnotationHolder {
      override fun add(annotation: Annotation) {
        annotations.add(annotation)
      }
    })
    return annotations.singleOrNull()
  }

  /**
   * One entry per argument of the call's only command, in order, so the lists line up with the
   * call's arguments.
   */
  private fun annotations(annotator: Annotator, call: String): List<Annotation?> =
    CMakeElementFactory.createFile(project, call).topLevelCommands.single().cMakeArgumentList!!.map { annotation(annotator, it) }

  private fun colors(call: String): List<TextAttributesKey?> = annotations(annotator, call).map { it?.textAttributes }

  @Test
  fun `keywords of the called command and numbers are colored, other values are not`() {
    // In add_library(core STATIC a.c) only STATIC, a keyword of the called command, is colored.
    assertEquals(listOf(null, CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD, null), colors("add_library(core STATIC a.c)"))
    // VERSION is colored as a keyword and 3.10 as a number.
    assertEquals(listOf(CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD, CMakeHighlightingKeys.TA_ARGUMENT_NUMERIC),
                 colors("cmake_minimum_required(VERSION 3.10)"))
  }

  @Test
  fun `property names after PROPERTIES are colored, their values are not`() {
    // OUTPUT_NAME follows PROPERTIES and gets the general property color; the target app and the
    // value tool get none.
    assertEquals(listOf(null, CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD, CMakeHighlightingKeys.TA_ARGUMENT_PROPERTY_GENERAL, null),
                 colors("set_target_properties(app PROPERTIES OUTPUT_NAME tool)"))
  }

  @Test
  fun `the quotes and text of a quoted argument are colored as strings`() {
    // The quoted argument's first and last children are its quote marks with the literal between
    // them; the unquoted one is reached through its literal.
    val (quoted, plain) = CMakeElementFactory.createFile(project, "message(\"a b\" c)").topLevelCommands.single().cMakeArgumentList!!
    val leaves = listOf(quoted.firstChild, quoted.cMakeLiteral!!.firstChild, quoted.lastChild, plain.cMakeLiteral!!.firstChild)
    assertEquals(listOf(CMakeHighlightingKeys.TA_ARGUMENT_STRING, CMakeHighlightingKeys.TA_ARGUMENT_STRING, CMakeHighlightingKeys.TA_ARGUMENT_STRING, null),
                 leaves.map { annotation(annotator, it!!)?.textAttributes })
  }

  @Test
  fun `an executable named like a target CMake defines itself is warned about, in any case`() {
    val warnings = CMakeArgumentWarningAnnotator()
    // Clean matches a reserved name whatever its case, and the message quotes the name as written.
    assertEquals(listOf("Target name 'Clean' is reserved by CMake", null),
                 annotations(warnings, "add_executable(Clean main.c)").map { it?.message })
    // A reserved word inside a source file name draws no warning.
    assertEquals(listOf(null, null), annotations(warnings, "add_executable(app clean.c)"))
    // A library with that name is not warned about either; only executables are checked here.
    assertEquals(listOf(null, null), annotations(warnings, "add_library(clean a.c)"))
  }
}
