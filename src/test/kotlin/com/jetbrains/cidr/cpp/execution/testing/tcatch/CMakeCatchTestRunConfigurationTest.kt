/*
 * Covers the Catch test configuration from three sides. CidrTestFrameworkDetector must detect
 * Catch test sources. Test data must survive an XML round trip and a clone. The producer must
 * create a file-scoped configuration from a source file. The producer test builds its context from
 * a PsiFile proxy that answers getVirtualFile, getName and getProject, and returns null for every
 * other call.
 */
package com.jetbrains.cidr.cpp.execution.testing.tcatch

import com.intellij.execution.Location
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkDetector
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData.Mode
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class CMakeCatchTestRunConfigurationTest {
  @Test
  fun detectsCatchSourcesByHeaderAndMacro(@TempDir dir: Path) {
    startApplication(emptyList())
    val plain = File(dir.toFile(), "main.cpp").apply { writeText("#include <vector>\nint main() { return 0; }\n") }
    // lib.cpp includes catch.hpp but has no TEST_CASE, and the detector must not report it.
    val headerOnly = File(dir.toFile(), "lib.cpp").apply { writeText("#include \"catch.hpp\"\nint f() { return 1; }\n") }
    val test = File(dir.toFile(), "test.cpp").apply { writeText("#include <catch.hpp>\nTEST_CASE(\"adds\") { REQUIRE(1 + 1 == 2); }\n") }

    val found = mutableListOf<File>()
    // With a limit of 10 all three files are examined. The callback records each file handed to it
    // and returns false, and the Catch type is still reported.
    val type = CidrTestFrameworkDetector.fastFilterTestSource(listOf(plain, headerOnly, test), 10, 1000) { found.add(it); false }
    assertSame(CMakeCatchTestRunConfigurationType.getInstance(), type)
    assertEquals(listOf(test), found)

    assertNull(CidrTestFrameworkDetector.fastFilterTestSource(listOf(plain, headerOnly, test), 2, 1000) { false },
               "the test file lies past the files checked")
  }

  @Test
  fun keepsTestDataThroughSettingsAndCopies(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = CMakeCatchTestRunConfigurationType.getInstance().factory.createTemplateConfiguration(project) as CMakeTestRunConfiguration
    configuration.targetName = "tests"
    // Without test data, the suggested name is the target name. With a suite and a name it becomes
    // Suite.name, here Vectors.grow.
    assertEquals("tests", configuration.suggestedName())

    configuration.testData.testSuite = "Vectors"
    configuration.testData.testName = "grow"
    assertEquals("Vectors.grow", configuration.suggestedName())

    // writeExternal followed by readExternal on a fresh template carries the data through XML. A
    // suite plus a name is read back in SUITE_TEST mode.
    val element = Element("configuration")
    configuration.writeExternal(element)
    val read = CMakeCatchTestRunConfigurationType.getInstance().factory.createTemplateConfiguration(project) as CMakeTestRunConfiguration
    read.readExternal(element)
    assertEquals(Mode.SUITE_TEST, read.testData.testMode)
    assertEquals("Vectors.grow", read.testData.formatTestMethod())

    // clone gives the copy its own testData. Switching the copy to PATTERN mode leaves the
    // original in SUITE_TEST.
    val copy = configuration.clone() as CMakeTestRunConfiguration
    assertNotSame(configuration.testData, copy.testData)
    copy.testData.testMode = Mode.PATTERN
    copy.testData.testPattern = "Vec*"
    // In PATTERN mode the suggested name is the pattern itself.
    assertEquals("Vec*", copy.suggestedName())
    assertEquals(Mode.SUITE_TEST, configuration.testData.testMode, "the copy's data is its own")
  }

  @Test
  fun producesFileScopeConfigurationFromCatchSource(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = LocalFileSystem.getInstance().findFileByNioFile(
      Files.writeString(dir.resolve("vector_tests.cpp"), "#include <catch.hpp>\nTEST_CASE(\"grows\") { REQUIRE(true); }\n"))!!
    val file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, method, _ ->
      when (method.name) { "getVirtualFile" -> source; "getName" -> source.name; "getProject" -> project; else -> null }
    } as PsiFile
    val context = ConfigurationContext.createEmptyContextForLocation(object : Location<PsiFile>() {
      override fun getPsiElement() = file
      override fun getProject() = project
    })

    val producer = CMakeCatchTestRunConfigurationProducer()
    // A whole-file context yields PATTERN mode with a tag made from the file's base name. For
    // vector_tests.cpp the pattern is [#vector_tests] and the name is 'All in vector_tests.cpp'.
    val configuration = producer.createConfigurationFromContext(context) as CMakeTestRunConfiguration
    assertEquals(Mode.PATTERN, configuration.testData.testMode)
    assertEquals("[#vector_tests]", configuration.testData.testPattern)
    assertEquals("All in vector_tests.cpp", configuration.name)
    assertTrue(producer.isConfigurationFromContext(configuration, context))

    // Once the pattern names another file's tag, the configuration no longer matches this context.
    configuration.testData.testPattern = "[#other_tests]"
    assertFalse(producer.isConfigurationFromContext(configuration, context), "another file's pattern")
  }
}
