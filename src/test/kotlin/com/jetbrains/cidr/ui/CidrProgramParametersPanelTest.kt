/*
 * Round-trips run settings through CidrProgramParametersPanel. reset copies a source object's
 * values into the panel, and applyTo writes them into a fresh target. Settings is an in-memory
 * holder that implements every interface the panel reads and writes. The test checks three things:
 * the panel's own options (parameters, input redirection, elevation) survive the trip, the
 * external console flag does not, and hiding the panel's own components makes applyTo write false
 * for them.
 */
package com.jetbrains.cidr.ui

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.InputRedirectAware
import com.jetbrains.cidr.execution.ConsoleOptions
import com.jetbrains.cidr.execution.ElevationOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrProgramParametersPanelTest {
  /**
   * Each interface property is backed by a plain private field, so what the test reads after
   * applyTo is exactly what the panel wrote. passParentEnvs starts true, and the other fields
   * start null, empty or false.
   */
  private class Settings : CommonProgramRunConfigurationParameters, InputRedirectAware.InputRedirectOptions, ElevationOptions, ConsoleOptions {
    private var programParameters: String? = null
    private var workingDirectory: String? = null
    private var envs: Map<String, String> = emptyMap()
    private var passParentEnvs = true
    private var redirectInput = false
    private var redirectInputPath: String? = null
    private var elevated = false
    private var useExternalConsole = false

    override fun setProgramParameters(value: String?) { programParameters = value }
    override fun getProgramParameters() = programParameters
    override fun setWorkingDirectory(value: String?) { workingDirectory = value }
    override fun getWorkingDirectory() = workingDirectory
    override fun setEnvs(envs: Map<String, String>) { this.envs = envs }
    override fun getEnvs() = envs
    override fun setPassParentEnvs(passParentEnvs: Boolean) { this.passParentEnvs = passParentEnvs }
    override fun isPassParentEnvs() = passParentEnvs
    override fun isRedirectInput() = redirectInput
    override fun setRedirectInput(value: Boolean) { redirectInput = value }
    override fun getRedirectInputPath() = redirectInputPath
    override fun setRedirectInputPath(value: String?) { redirectInputPath = value }
    override fun isElevated() = elevated
    override fun setElevated(elevated: Boolean) { this.elevated = elevated }
    override fun isUseExternalConsole() = useExternalConsole
    override fun setUseExternalConsole(useExternalConsole: Boolean) { this.useExternalConsole = useExternalConsole }
  }

  @Test
  fun ownOptionsCarryOverButTheHiddenExternalConsoleSettingDoesNot() {
    val source = Settings().apply {
      programParameters = "--fast"
      isRedirectInput = true
      redirectInputPath = "/tmp/in.txt"
      isElevated = true
      isUseExternalConsole = true
    }
    val panel = CidrProgramParametersPanel()
    // The panel is filled only from source; target is a separate object, so every value asserted
    // below must have passed through the panel.
    panel.reset(source)
    val target = Settings()
    panel.applyTo(target)
    assertEquals("--fast", target.programParameters)
    assertEquals(true, target.isRedirectInput)
    assertEquals("/tmp/in.txt", target.redirectInputPath)
    assertEquals(true, target.isElevated)
    // the external console option is shown only on Windows with its registry key set
    assertEquals(false, target.isUseExternalConsole)

    // After the panel's own components are hidden, applyTo writes false for elevation and
    // redirection, even though reset filled the panel with true for both. Hidden options therefore
    // do not reach the target.
    panel.setOwnComponentsVisibility(false)
    val hidden = Settings()
    panel.applyTo(hidden)
    assertEquals(false, hidden.isElevated)
    assertEquals(false, hidden.isRedirectInput)
  }
}
