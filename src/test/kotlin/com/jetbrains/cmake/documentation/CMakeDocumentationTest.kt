package com.jetbrains.cmake.documentation

import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiElementBase
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeElementFactory
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.CMakeTokenTypes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

/** CMake documentation: which page an element of a CMake file names, where page links lead, and the installed pages. */
class CMakeDocumentationTest {
  companion object {
    private lateinit var file: PsiFile

    @JvmStatic
    @BeforeAll
    fun start() {
      startApplication(emptyList())
      val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createTempDirectory("cmake-doc"))
      file = CMakeElementFactory.createFile(project, "")
    }
  }

  /** Each page is "KIND/name", so the shown text tells which page was asked for. */
  private val pages = object : CMakeDocumentationPageProvider {
    override fun getDocumentationPage(name: String, kind: DocumentationKind) = "$kind/$name"
  }

  /** The page text and anchor the target shows, or null when it has no documentation. */
  private fun shown(target: DocumentationTarget?): Pair<String, String?>? {
    val async = target?.computeDocumentation() as DocumentationResult.Async? ?: return null
    val documentation = runBlocking { async.supplier() } as DocumentationResult.Documentation
    return documentation.content.html to documentation.anchor
  }

  private class Argument(private val source: String, private val arguments: Arguments) : CMakeArgumentImplMixin(object : ASTNode {
    override fun getElementType() = CMakeTokenTypes.LITERAL
  }) {
    val literal: CMakeLiteral = object : PsiElementBase(), CMakeLiteral {
      override fun getText() = source
      override fun getArgument(): CMakeArgument = this@Argument
      override fun getParent(): PsiElement = this@Argument
    }

    override fun getCMakeLiteral(): CMakeLiteral = literal
    override fun getText(): String = source
    override fun getParent(): PsiElement = arguments
    override fun getPrevSibling(): PsiElement? = arguments.list.getOrNull(arguments.list.indexOf(this) - 1)
    override fun getNextSibling(): PsiElement? = arguments.list.getOrNull(arguments.list.indexOf(this) + 1)
  }

  private class Arguments(private val command: PsiElement) : PsiElementBase(), CMakeCommandArguments {
    val list = ArrayList<Argument>()
    override fun getCMakeArgumentList(): List<CMakeArgument> = list
    override fun getParent(): PsiElement = command
  }

  private class Command(private val name: String, private val file: PsiFile) : PsiElementBase(), CMakeCommand {
    val arguments = Arguments(this)
    override fun getFirstChild(): PsiElement = object : PsiElementBase() {
      override fun getText() = name
    }
    override fun getCMakeCommandArguments(): CMakeCommandArguments = arguments
    override fun getParent(): PsiElement = file
  }

  /** The page shown for the literal at [index] of the call `name(texts...)`. */
  private fun page(name: String, index: Int, vararg texts: String): String? {
    val command = Command(name, file)
    texts.forEach { command.arguments.list.add(Argument(it, command.arguments)) }
    return shown(CMakeElementDocumentationTarget(command.arguments.list[index].literal, pages))?.first
  }

  @Test
  fun `a literal names a policy, a module or a property where its command says so, else a variable`() {
    assertEquals("POLICY/CMP0077", page("cmake_policy", 1, "SET", "cmp0077", "NEW"))
    assertEquals("MODULE/FindBoost", page("find_package", 0, "Boost"))
    assertEquals("MODULE/CTest", page("include", 0, "CTest"))
    assertEquals("VARIABLE/CMAKE/UTIL.CMAKE", page("include", 0, "cmake/util.cmake"))
    assertEquals("TARGET_PROPERTY/CXX_STANDARD", page("set_property", 3, "TARGET", "app", "PROPERTY", "cxx_standard", "17"))
    assertEquals("GLOBAL_PROPERTY/JOB_POOLS", page("get_property", 3, "pools", "GLOBAL", "PROPERTY", "JOB_POOLS"))
    assertEquals("TARGET_PROPERTY/OUTPUT_NAME", page("set_target_properties", 2, "app", "PROPERTIES", "OUTPUT_NAME", "tool"))
    assertEquals("VARIABLE/APP", page("set_target_properties", 0, "app", "PROPERTIES", "OUTPUT_NAME", "tool"))
    assertEquals("TEST_PROPERTY/WILL_FAIL", page("get_test_property", 1, "unit", "WILL_FAIL", "result"))
    assertEquals("VARIABLE/CMAKE_CXX_COMPILER", page("message", 0, "\${CMAKE_CXX_COMPILER}"))
  }

  @Test
  fun `a page link opens the page of its folder's kind, an anchor link the same page there, a web link nothing`() {
    val handler = CMakeDocumentationLinkHandler()
    val target = CMakeLinkDocumentationTarget("../command/if.html", pages)
    assertEquals("COMMAND/if.html" to null, shown(target))
    assertEquals("COMMAND/if.html" to "not", shown(handler.resolveLink(target, "#not")?.target))
    assertEquals("VARIABLE/CMAKE_CXX_STANDARD.html" to "usage",
                 shown(handler.resolveLink(target, "../variable/CMAKE_CXX_STANDARD.html#usage")?.target))
    assertNull(handler.resolveLink(target, "https://cmake.org/cmake/help/latest/"))
  }

  @Test
  fun `installed pages are read by name beside the cmake on the path, with the stylesheet of the installation`(@TempDir prefix: File) {
    val html = File(prefix, "share/doc/cmake-data/html")
    File(html, "command").mkdirs()
    File(html, "command/if.html").writeText("<p>if</p>")
    File(html, "_static").mkdirs()
    File(html, "_static/basic.css").writeText("body { margin: 0 }")
    val provider = CMakeInstalledDocumentationProvider { File(prefix, "bin/cmake") }
    assertEquals("<p>if</p>", provider.html("if", DocumentationKind.COMMAND))
    assertEquals("<p>if</p>", provider.html("if.html", DocumentationKind.COMMAND))
    assertNull(provider.html("while", DocumentationKind.COMMAND))
    assertTrue(provider.css().startsWith("body { margin: 0 }"))
  }
}
