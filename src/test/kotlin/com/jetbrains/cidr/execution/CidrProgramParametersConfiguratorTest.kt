/*
 * Checks how CidrProgramParametersConfigurator copies run-configuration settings into
 * CidrProgramParameters, focusing on input redirection, elevation and the environment file. Each
 * test fills an in-memory Settings object, calls configureConfiguration on a fresh
 * CidrProgramParameters and reads the result back. A relative redirect path is expected to come
 * out joined to the working directory and an absolute one unchanged. With redirection switched
 * off, no path is expected at all.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.InputRedirectAware
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class CidrProgramParametersConfiguratorTest {
  /**
   * In-memory holder for every settings interface the configurator reads, so a test sets only what
   * it needs. Unset values keep their defaults: no arguments, directory or environment file,
   * parent environment passed, and redirection and elevation off.
   */
  private class Settings : CommonProgramRunConfigurationParameters, InputRedirectAware.InputRedirectOptions,
                           ElevationOptions, EnvironmentFileOptions {
    private var arguments: String? = null
    private var dir: String? = null
    private var envs: Map<String, String> = emptyMap()
    private var passParent = true
    private var redirect = false
    private var redirectPath: String? = null
    private var elevated = false
    private var envFile: String? = null
    override fun setProgramParameters(value: String?) { arguments = value }
    override fun getProgramParameters() = arguments
    override fun setWorkingDirectory(value: String?) { dir = value }
    override fun getWorkingDirectory() = dir
    override fun setEnvs(envs: Map<String, String>) { this.envs = envs }
    override fun getEnvs() = envs
    override fun setPassParentEnvs(passParentEnvs: Boolean) { passParent = passParentEnvs }
    override fun isPassParentEnvs() = passParent
    override fun isRedirectInput() = redirect
    override fun setRedirectInput(value: Boolean) { redirect = value }
    override fun getRedirectInputPath() = redirectPath
    override fun setRedirectInputPath(value: String?) { redirectPath = value }
    override fun isElevated() = elevated
    override fun setElevated(elevated: Boolean) { this.elevated = elevated }
    override fun getEnvironmentFile() = envFile
    override fun setEnvironmentFile(environmentFile: String?) { envFile = environmentFile }
  }

  @Test
  fun relativeInputFileIsResolvedAgainstTheWorkingDirectory() {
    // Property syntax inside apply goes through the overridden setters, so each assignment lands
    // in the matching private field.
    val settings = Settings().apply {
      workingDirectory = "/work/dir"
      isRedirectInput = true
      redirectInputPath = "input.txt"
      isElevated = true
      environmentFile = "/work/.env"
    }
    val parameters = CidrProgramParameters()
    CidrProgramParametersConfigurator().configureConfiguration(parameters, settings)

    // The expectation is built with File so its separator follows the host; on Unix, /work/dir
    // with input.txt gives /work/dir/input.txt.
    assertEquals(File("/work/dir", "input.txt").path, parameters.redirectInputPath)
    assertTrue(parameters.isElevated)
    assertEquals("/work/.env", parameters.environmentFile)
  }

  @Test
  fun noRedirectWhenTheOptionIsOffAndAnAbsoluteFileStaysAsGiven() {
    // A path is set but isRedirectInput stays false, so the configurator must not pass it on.
    val off = Settings().apply { workingDirectory = "/work/dir"; redirectInputPath = "input.txt" }
    val offParameters = CidrProgramParameters()
    CidrProgramParametersConfigurator().configureConfiguration(offParameters, off)
    assertNull(offParameters.redirectInputPath)

    val absolute = Settings().apply { workingDirectory = "/work/dir"; isRedirectInput = true; redirectInputPath = "/data/in.txt" }
    val absoluteParameters = CidrProgramParameters()
    CidrProgramParametersConfigurator().configureConfiguration(absoluteParameters, absolute)
    // The absolute path is expected as given, not joined to /work/dir, and is compared through
    // File so the host's separators apply.
    assertEquals(File("/data/in.txt").path, absoluteParameters.redirectInputPath)
  }
}
