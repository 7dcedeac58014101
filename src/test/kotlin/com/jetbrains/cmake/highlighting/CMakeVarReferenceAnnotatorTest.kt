/*
 * Runs CMakeVarReferenceAnnotator on the literal of a one-argument message() call and collects the
 * annotations it adds. Well-formed ${...}, $ENV{...} and @...@ references and plain quoted text
 * are expected to give none; an unclosed reference gives one error naming the closer it lacks;
 * bracket arguments are left unchecked.
 */
package com.jetbrains.cmake.highlighting

import com.intellij.idea.startApplication
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cmake.psi.CMakeElementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class CMakeVarReferenceAnnotatorTest {
  /** The annotations on the literal of the parsed call's only argument. */
  private fun annotate(call: String): List<Annotation> {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createTempDirectory("cmake-references"))
    // firstArgument picks the call's only argument, which must have a literal.
    val literal = CMakeElementFactory.createFile(project, call).topLevelCommands.single().firstArgument!!.cMakeLiteral!!
    val result = ArrayList<Annotation>()
    CMakeVarReferenceAnnotator().annotate(literal, object : AnnotationHolder {
      override fun add(annotation: Annotation) {
        result.add(annotation)
      }
    })
    return result
  }

  @Test
  fun `well-formed references give no errors`() {
    assertTrue(annotate("message(\${A}/\$ENV{HOME}/@B@)").isEmpty())
    assertTrue(annotate("message(\"plain text\")").isEmpty())
  }

  @Test
  fun `an unclosed reference is reported with the closer it needs`() {
    val braces = annotate("message(\${NAME)")
    assertEquals(1, braces.size)
    assertEquals("'}' expected to close the variable reference", braces[0].message)
    // Offsets are in the file: message( is 8 characters, so the error starts at ${ and spans the 6
    // characters of ${NAME, ending before the parenthesis.
    assertEquals(8, braces[0].startOffset)
    assertEquals(14, braces[0].endOffset)

    // An @ after other text still opens a reference that needs a closing @.
    val at = annotate("message(x@NAME)")
    assertEquals(listOf("'@' expected to close the variable reference"), at.map { it.message })
  }

  @Test
  fun `bracket arguments are not checked`() {
    // Inside the bracket argument the unclosed ${ is plain text.
    assertTrue(annotate("message([[\${NAME]])").isEmpty())
  }
}
