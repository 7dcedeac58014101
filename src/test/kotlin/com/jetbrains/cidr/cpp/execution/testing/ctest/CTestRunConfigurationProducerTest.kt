/*
 * Tests the parsing of ctest's JSON test list into test infos, and how
 * CTestRunConfigurationProducer and CTestUtil use those infos. ctestJson builds the same two-test
 * list for any script path, so one fixture serves both the pure parsing test and a producer test
 * that stores the parsed tests in CidrCTestProjectState. The producer is probed with configuration
 * contexts built from reflection proxies of a file and an element. The proxies answer only the
 * calls handled in proxy and return null for all others.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest

import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.cpp.execution.testing.ctest.json.model.v1.CTestJsonModelUtil
import com.jetbrains.cmake.psi.CMakeFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class CTestRunConfigurationProducerTest {
  /** What ctest 3.25 prints with --show-only=json-v1 for two add_test calls on lines 4 and 5 of the script. */
  private fun ctestJson(script: String) = """
    {"backtraceGraph": {"commands": ["add_test"], "files": ["$script"],
       "nodes": [{"file": 0}, {"command": 0, "file": 0, "line": 4, "parent": 0},
                 {"file": 0}, {"command": 0, "file": 0, "line": 5, "parent": 2}]},
     "kind": "ctestInfo",
     "tests": [{"backtrace": 1, "command": ["/usr/bin/echo", "one"], "name": "first",
                "properties": [{"name": "WORKING_DIRECTORY", "value": "/tmp/build"}]},
               {"backtrace": 3, "name": "second", "properties": [{"name": "WILL_FAIL", "value": true}]}],
     "version": {"major": 1, "minor": 0}}
  """

  @Test
  fun readsTestsFromCTestJson() {
    // In the JSON, nodes 1 and 3 are the add_test calls, and nodes 0 and 2 hold only the file as
    // their parents. Each test's backtrace points at one of these add_test nodes. Test numbers
    // follow list order starting from 1.
    val tests = CTestJsonModelUtil.getTestsInfo(CTestJsonModelUtil.parseModel(ctestJson("/src/CMakeLists.txt"))!!)
    assertEquals(listOf(1 to "first", 2 to "second"), tests.map { it.testNumber to it.testName })
    assertEquals(Path.of("/src/CMakeLists.txt"), tests[0].location!!.filePath)
    assertEquals(listOf(3, 4), tests.map { it.location!!.line }, "zero-based lines")
    assertEquals(listOf("/usr/bin/echo", "one"), tests[0].command!!.getCommandLineList(null))
    // The WORKING_DIRECTORY property of 'first' becomes its command's work directory.
    assertEquals(File("/tmp/build"), tests[0].command!!.workDirectory)
    // 'second' has no command array in the JSON, so its command is null.
    assertNull(tests[1].command, "a test without a command")

    // A JSON object of another kind and plain text that is not JSON both give null rather than
    // throwing.
    assertNull(CTestJsonModelUtil.parseModel("""{"kind": "codemodel"}"""), "not a test list")
    assertNull(CTestJsonModelUtil.parseModel("No tests were found!!!"), "not JSON")
  }

  @Test
  fun producesConfigurationOfTheTestAddedAtTheLine(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val text = "cmake_minimum_required(VERSION 3.14)\nproject(demo NONE)\nenable_testing()\nadd_test(NAME first COMMAND echo one)\nadd_test(NAME second COMMAND echo two)\n"
    val script = Files.writeString(dir.resolve("CMakeLists.txt"), text)
    val tests = CTestJsonModelUtil.getTestsInfo(CTestJsonModelUtil.parseModel(ctestJson(script.toString()))!!)
    // The parsed tests point at the script written above, so offsets in that file can be matched
    // to the stored tests.
    project.getService(CidrCTestProjectState::class.java).setTests(tests, null)

    // This proxy implements CMakeFile, unlike the plain PsiFile proxy further down, which the
    // producer must refuse.
    val file = proxy(CMakeFile::class.java, project, LocalFileSystem.getInstance().findFileByNioFile(script)!!, 0)
    val producer = CTestRunConfigurationProducer()
    val configuration = CTestAppRunConfigurationType.getInstance().factory.createTemplateConfiguration(project) as CMakeTestRunConfiguration
    configuration.testData.testName = "second"
    // The configuration names 'second', so it matches only a context at that add_test call. A
    // context at 'first', or at enable_testing where no test is added, does not match.
    assertTrue(producer.isConfigurationFromContext(configuration, contextAt(file, text.indexOf("add_test(NAME second"))))
    assertFalse(producer.isConfigurationFromContext(configuration, contextAt(file, text.indexOf("add_test(NAME first"))))
    assertFalse(producer.isConfigurationFromContext(configuration, contextAt(file, text.indexOf("enable_testing"))), "no test there")

    // Same file on disk, but the proxy is only a PsiFile and not a CMakeFile.
    val source = proxy(PsiFile::class.java, project, LocalFileSystem.getInstance().findFileByNioFile(script)!!, 0)
    assertFalse(producer.isConfigurationFromContext(configuration, contextAt(source, text.indexOf("add_test(NAME second"))),
                "not a CMake script")
  }

  @Test
  fun createsTheAllTestsConfigurationUnlessOneIsThere(@TempDir dir: Path) {
    startApplication(emptyList())
    val manager = ProjectManager.getInstance() as ProjectManagerImpl
    val project = manager.openProject(Files.createDirectory(dir.resolve("fresh")))
    // In a fresh project with no configurations, the call creates exactly one: All CTest, of the
    // CTest type.
    CTestUtil.createDefaultRunConfigurationForTests(project)
    val created = RunManager.getInstance(project).allConfigurationsList.single() as CMakeTestRunConfiguration
    assertEquals("All CTest", created.name)
    assertSame(CTestAppRunConfigurationType.getInstance(), created.type)

    val other = manager.openProject(Files.createDirectory(dir.resolve("configured")))
    val runManager = RunManager.getInstance(other)
    // An existing configuration of the CTest type, named Mine here, is enough to stop the call
    // from adding another.
    runManager.addConfiguration(runManager.createConfiguration("Mine", CTestAppRunConfigurationType.getInstance().factory))
    CTestUtil.createDefaultRunConfigurationForTests(other)
    assertEquals(listOf("Mine"), runManager.allConfigurationsList.map { it.name }, "an all-tests configuration is there already")
  }

  /**
   * Builds a configuration context whose location yields a proxy element at offset, contained in
   * file. The project is taken from the file.
   */
  private fun contextAt(file: PsiFile, offset: Int): ConfigurationContext {
    val element = proxy(PsiElement::class.java, file.project, null, offset, file)
    return ConfigurationContext.createEmptyContextForLocation(object : Location<PsiElement>() {
      override fun getPsiElement() = element
      override fun getProject() = file.project
    })
  }

  /**
   * Makes a dynamic proxy of type. getContainingFile returns containing, or the proxy itself when
   * none is given, so a file proxy is its own containing file.
   */
  private fun <T : PsiElement> proxy(type: Class<T>, project: Project, virtualFile: Any?, offset: Int, containing: PsiFile? = null): T {
    // Declared before the proxy exists so the handler can return the proxy it belongs to. It is
    // assigned before any call can reach the handler.
    var self: Any? = null
    // A proxy also routes hashCode through this handler, so hashCode needs an Int answer and gets
    // the identity hash.
    self = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, _ ->
      when (method.name) {
        "getVirtualFile" -> virtualFile
        "getContainingFile" -> containing ?: self
        "getProject" -> project
        "getTextOffset" -> offset
        "hashCode" -> System.identityHashCode(self)
        else -> null
      }
    }
    return type.cast(self)
  }
}
