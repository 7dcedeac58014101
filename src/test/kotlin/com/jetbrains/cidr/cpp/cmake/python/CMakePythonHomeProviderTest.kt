package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkModificator
import com.intellij.openapi.projectRoots.SdkTypeId
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import com.jetbrains.python.sdk.PythonSdkType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The registered runner step hands the project's local Python interpreter to CMake, unless the options already name one or use a preset. */
class CMakePythonHomeProviderTest {
  /**
   * getSdkModificator throws, so the provider must only read this SDK.
   */
  private val python = object : Sdk {
    override fun getName() = "Python 2.7"
    override fun getHomePath() = "/usr/bin/python2"
    override fun getSdkModificator(): SdkModificator = throw UnsupportedOperationException()
    override fun getSdkType(): SdkTypeId = PythonSdkType()
    override fun getVersionString() = "Python 2.7.18"
  }

  @Test
  fun `the interpreter is passed to CMake unless the options name one`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Adds one module with OCImportedEntitySource before the step is asked.
    WorkspaceModel.getInstance(project).updateProjectModel("add module") { it.addEntity(ModuleEntity("app", emptyList(), OCImportedEntitySource)) }
    // single() requires exactly one registered step of this type.
    val step = CMakeRunnerStep.EP_NAME.extensionList.single { it is CMakePythonHomeProvider }
    // Builds parameters for a toolchain of the current OS, with the project directory as source
    // and its build subdirectory, and a do-nothing callback.
    fun parameters(vararg options: String) =
      CMakeRunnerStep.Parameters(CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT)), dir, dir.resolve("build"), options.toList(), true, emptyMap()) { }
    ProjectJdkTable.getInstance().addJdk(python)
    AdvancedSettings.setBoolean("cmake.python.propagate.interpreter", true)
    try {
      // Existing options stay first. For a version string of "Python 2.7.18", Python_EXECUTABLE
      // and Python2_EXECUTABLE are appended with the SDK's home path.
      assertEquals(listOf("-DX=1", "-DPython_EXECUTABLE=/usr/bin/python2", "-DPython2_EXECUTABLE=/usr/bin/python2"),
                   step.modifyParameters(project, parameters("-DX=1")).parameters)
      val named = parameters("-D", "Python3_EXECUTABLE:FILEPATH=/opt/python3")
      // assertSame requires the very same object back, not an equal copy, when the options already
      // name Python3_EXECUTABLE, even as a separate "-D" with a type suffix.
      assertSame(named, step.modifyParameters(project, named))
      val preset = parameters("--preset", "dev")
      // A "--preset" run is likewise returned unchanged.
      assertSame(preset, step.modifyParameters(project, preset))
    }
    finally {
      AdvancedSettings.setBoolean("cmake.python.propagate.interpreter", false)
      ProjectJdkTable.getInstance().removeJdk(python)
    }
  }
}
