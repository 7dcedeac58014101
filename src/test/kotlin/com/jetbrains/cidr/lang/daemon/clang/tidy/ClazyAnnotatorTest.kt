/*
 * Runs the Clazy annotator against a shell script placed where a standalone clazy binary is looked
 * up under the IDE home path, then checks both ends of the exchange. The script records the
 * arguments it was given and answers with a fixes YAML holding one clazy diagnostic and one
 * modernize diagnostic. The result must carry no error and only the clazy diagnostic, and the
 * recorded arguments must start with the configured checks, include --ignore-included-files and
 * end with the source path.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.CidrPathManager
import com.jetbrains.cidr.lang.inspections.ClazyInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.DisabledOnOs
import org.junit.jupiter.api.condition.OS
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy

class ClazyAnnotatorTest {
  /**
   * Builds a JDK dynamic proxy for interface T: identity answers hashCode, equals and toString,
   * and every other call goes to answer with just the method name, its arguments ignored.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { self, m, args ->
      when (m.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args?.get(0)
        "toString" -> T::class.java.simpleName
        else -> answer(m.name)
      }
    } as T

  @Test
  @DisabledOnOs(OS.WINDOWS)
  fun `standalone clazy gets the checks and only its clazy diagnostics are kept`(@TempDir home: File) {
    val source = File(home, "main.cpp").apply { writeText("int x = 0;\n") }
    val tool = File(home, "bin/clang/" + CidrPathManager.getPlatformRelativePath("clazy-standalone"))
    tool.parentFile.mkdirs()
    // The script writes each argument on its own line to args.txt beside itself, takes the output
    // path from --export-fixes= and the source from the last argument, and writes two diagnostics
    // for that source at offsets 4 and 0.
    tool.writeText("""
      |#!/bin/sh
      |printf '%s\n' "${'$'}@" > "${'$'}(dirname "${'$'}0")/args.txt"
      |for a; do case "${'$'}a" in --export-fixes=*) out="${'$'}{a#--export-fixes=}";; esac; src="${'$'}a"; done
      |cat > "${'$'}out" <<YAML
      |Diagnostics:
      |  - DiagnosticName: clazy-qstring-allocations
      |    DiagnosticMessage:
      |      Message: use QStringLiteral
      |      FilePath: ${'$'}src
      |      FileOffset: 4
      |  - DiagnosticName: modernize-use-nullptr
      |    DiagnosticMessage:
      |      Message: use nullptr
      |      FilePath: ${'$'}src
      |      FileOffset: 0
      |YAML
      |""".trimMargin())
    // Without the execute bit the script could not be started; the test is off on Windows, where a
    // sh script cannot run this way.
    tool.setExecutable(true)
    val virtualFile = LocalFileSystem.getInstance().findFileByIoFile(source)
    val file = proxy<PsiFile> { name -> if (name == "getVirtualFile") virtualFile else null }
    val inspection = ClazyInspection().apply { clazyChecks = "level0,qstring-allocations" }
    val info = ClangTidyAnnotator.ClangTidyAnnotatorInfo(proxy<Project> { null }, file, null, DocumentImpl(source.readText()), inspection)

    val old = System.getProperty("idea.home.path")
    // Points the home path at the temp dir so the tool under bin/clang is the one found; the
    // finally block restores or clears it even if annotating throws.
    System.setProperty("idea.home.path", home.path)
    val result = try { ClazyAnnotator().doAnnotate(info)!! } finally {
      if (old == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", old)
    }

    assertEquals(null, result.error)
    assertEquals(listOf("clazy-qstring-allocations"), result.diagnostics.map { it.diagnosticName })
    // Offset 4 of "int x = 0;" is the x; the text is ASCII, so the byte offset is also the char
    // offset.
    assertEquals(4, result.diagnostics.single().fileOffset)
    val args = File(tool.parentFile, "args.txt").readLines()
    assertEquals("-checks=level0,qstring-allocations", args.first())
    assertTrue("--ignore-included-files" in args)
    assertEquals(source.absolutePath, args.last())
  }
}
