/*
 * Exercises the CMake documentation targets against a fake page provider whose page text echoes
 * the requested kind and name, so each assertion reads back which page an element or link resolved
 * to. One application, project and empty CMake file are set up for the whole class, and shown()
 * drives a target's asynchronous documentation to its content and anchor. The tests cover the page
 * kind chosen from the enclosing command, the registered provider's installed pages, link
 * resolution between pages, and reading installed HTML and a stylesheet from a directory tree
 * beside a cmake binary.
 */
package com.jetbrains.cmake.documentation

import com.intellij.idea.startApplication
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.lang.documentation.psi.PsiDocumentationTargetProvider
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiFile
import com.jetbrains.cmake.psi.CMakeElementFactory
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

/** CMake documentation: which page an element of a CMake file names, where page links lead, and the installed pages. */
class CMakeDocumentationTest {
  companion object {
    /**
     * Set once before any test; later parsing only needs its project.
     */
    private lateinit var file: PsiFile

    @JvmStatic
    @BeforeAll
    fun start() {
      // Started once for the whole class, before the project that every test's parsing uses.
      startApplication(emptyList())
      val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createTempDirectory("cmake-doc"))
      file = CMakeElementFactory.createFile(project, "")
    }
  }

  /** Each page is "KIND/name", so the shown text tells which page was asked for. */
  private val pages = object : CMakeDocumentationPageProvider {
    // For example, a COMMAND page for if.html comes back as the text COMMAND/if.html.
    override fun getDocumentationPage(name: String, kind: DocumentationKind) = "$kind/$name"
  }

  /** The page text and anchor the target shows, or null when it has no documentation. */
  private fun shown(target: DocumentationTarget?): Pair<String, String?>? {
    // A null target gives null; a result that is not asynchronous fails the cast.
    val async = target?.computeDocumentation() as DocumentationResult.Async? ?: return null
    // runBlocking waits for the suspending supplier; a null result means the target has no
    // documentation.
    val documentation = runBlocking { async.supplier() } as DocumentationResult.Documentation? ?: return null
    return documentation.content.html to documentation.anchor
  }

  /** The page shown for the literal of argument [index] of the parsed call. */
  private fun page(call: String, index: Int): String? {
    // Arguments count from zero, so index 1 of cmake_policy(SET cmp0077 NEW) is cmp0077; the
    // chosen argument must have a literal.
    val literal = CMakeElementFactory.createFile(file.project, call).topLevelCommands.single().cMakeArgumentList!![index].cMakeLiteral!!
    return shown(CMakeElementDocumentationTarget(literal, pages))?.first
  }

  @Test
  fun `a literal names a policy, a module or a property where its command says so, else a variable`() {
    // The policy name is asked for uppercased: cmp0077 gives POLICY/CMP0077.
    assertEquals("POLICY/CMP0077", page("cmake_policy(SET cmp0077 NEW)", 1))
    // find_package(Boost) asks for the Find module page, FindBoost, while include(CTest) asks for
    // the module by its own name.
    assertEquals("MODULE/FindBoost", page("find_package(Boost)", 0))
    assertEquals("MODULE/CTest", page("include(CTest)", 0))
    // An include argument that is a path is not taken as a module and falls back to an uppercased
    // variable page.
    assertEquals("VARIABLE/CMAKE/UTIL.CMAKE", page("include(cmake/util.cmake)", 0))
    // The name after PROPERTY is a property of the scope keyword given earlier in the call, TARGET
    // here and GLOBAL below.
    assertEquals("TARGET_PROPERTY/CXX_STANDARD", page("set_property(TARGET app PROPERTY cxx_standard 17)", 3))
    assertEquals("GLOBAL_PROPERTY/JOB_POOLS", page("get_property(pools GLOBAL PROPERTY JOB_POOLS)", 3))
    assertEquals("TARGET_PROPERTY/OUTPUT_NAME", page("set_target_properties(app PROPERTIES OUTPUT_NAME tool)", 2))
    // Other arguments of the same call, such as the target name app, fall back to variable pages.
    assertEquals("VARIABLE/APP", page("set_target_properties(app PROPERTIES OUTPUT_NAME tool)", 0))
    assertEquals("TEST_PROPERTY/WILL_FAIL", page("get_test_property(unit WILL_FAIL result)", 1))
    // Inside ${...} only the variable name is looked up.
    assertEquals("VARIABLE/CMAKE_CXX_COMPILER", page("message(\${CMAKE_CXX_COMPILER})", 0))
  }

  @Test
  fun `the registered provider gives a built-in command's installed page at its name, and nothing for an unknown name`() {
    // basePath() is the root of the installed help; the test is skipped where this page does not
    // exist.
    val installed = CMakeInstalledDocumentationProvider().basePath().resolve("command/add_executable.html")
    assumeTrue(Files.isRegularFile(installed), "no CMake help installed (Debian: cmake-doc)")
    val cmake = CMakeElementFactory.createFile(file.project, "add_executable(app main.c)\nno_such_command(app)\n")
    fun documentationAt(offset: Int): String? {
      val leaf = cmake.findElementAt(offset)!!
      // Each registered provider is tried with the leaf's parent and the leaf, and the first
      // target given is shown.
      return shown(PsiDocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.documentationTarget(leaf.parent, leaf) })?.first
    }
    // Offset 4 lies inside the name add_executable, so that command's page is expected.
    assertTrue(documentationAt(4)!!.contains("add_executable"))
    // Two characters into no_such_command is still inside the name; an unknown command gives no
    // documentation.
    assertNull(documentationAt(cmake.text!!.indexOf("no_such") + 2))
  }

  @Test
  fun `a page link opens the page of its folder's kind, an anchor link the same page there, a web link nothing`() {
    val handler = CMakeDocumentationLinkHandler()
    // A relative link from a page: its folder names the kind and its file name, extension kept,
    // names the page.
    val target = CMakeLinkDocumentationTarget("../command/if.html", pages)
    assertEquals("COMMAND/if.html" to null, shown(target))
    // A link with only an anchor keeps the current page and sets the anchor.
    assertEquals("COMMAND/if.html" to "not", shown(handler.resolveLink(target, "#not")?.target))
    // A link into another folder switches to that folder's kind, with the part after # as the
    // anchor.
    assertEquals("VARIABLE/CMAKE_CXX_STANDARD.html" to "usage",
                 shown(handler.resolveLink(target, "../variable/CMAKE_CXX_STANDARD.html#usage")?.target))
    // An absolute web link resolves to null.
    assertNull(handler.resolveLink(target, "https://cmake.org/cmake/help/latest/"))
  }

  @Test
  fun `installed pages are read by name beside the cmake on the path, with the stylesheet of the installation`(@TempDir prefix: File) {
    // The HTML sits under share/doc/cmake-data/html of the prefix that holds bin/cmake.
    val html = File(prefix, "share/doc/cmake-data/html")
    File(html, "command").mkdirs()
    File(html, "command/if.html").writeText("<p>if</p>")
    File(html, "_static").mkdirs()
    File(html, "_static/basic.css").writeText("body { margin: 0 }")
    // The lambda gives where the cmake executable would be; the test never creates that file, only
    // the tree beside it.
    val provider = CMakeInstalledDocumentationProvider { File(prefix, "bin/cmake") }
    assertEquals("<p>if</p>", provider.html("if", DocumentationKind.COMMAND))
    // A name with or without .html reads the same file in the kind's folder, command.
    assertEquals("<p>if</p>", provider.html("if.html", DocumentationKind.COMMAND))
    // A page that is not on disk gives null.
    assertNull(provider.html("while", DocumentationKind.COMMAND))
    // startsWith lets the returned stylesheet carry more text after the installed basic.css.
    assertTrue(provider.css().startsWith("body { margin: 0 }"))
  }
}
