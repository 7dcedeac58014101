/*
 * Checks that LLVMCoverageToolsProvider.getInstance picks AppCodeCoverageToolsProvider for a
 * unit-test run configuration template. It also checks that the profdata and cov commands it
 * builds run llvm-profdata and llvm-cov from the default toolchain's bin directory. An application
 * is started and a project opened in a temporary directory so the configuration can be created.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitRunConfigurationType
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeCoverageToolsProviderTest {
  @Test
  fun xcodeRunConfigurationsTakeTheCoverageToolsOfXcodesDefaultToolchain(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = AppCodeOCUnitRunConfigurationType.getInstance().configurationFactories[0].createTemplateConfiguration(project)

    val provider = LLVMCoverageToolsProvider.getInstance(configuration)
    assertInstanceOf(AppCodeCoverageToolsProvider::class.java, provider)
    val environment = CidrToolEnvironment()
    // endsWith leaves the part of the path before the toolchain directory unchecked.
    val toolchain = "/Developer/Toolchains/XcodeDefault.xctoolchain/usr/bin/"
    assertTrue(provider!!.createProfdataCommand(configuration, environment)!!.exePath.endsWith(toolchain + "llvm-profdata"))
    assertTrue(provider.createCovCommand(configuration, environment)!!.exePath.endsWith(toolchain + "llvm-cov"))
  }
}
