/*
 * Starts a command inside a Docker container instead of on the host. `CidrDockerUtil` supplies the
 * runtime and the process, which uses the stored credentials, container settings, implicit volume
 * bindings and path mapper to translate paths. The process is then wrapped in one of the
 * `LocalHost` handler types chosen from the launch parameters.
 */
package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.remote.DockerContainerSettings
import com.intellij.docker.remote.DockerCredentialsHolder
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.OSProcessHandler
import com.intellij.util.PathMapper
import com.jetbrains.cidr.system.CidrProcessBuilder
import com.jetbrains.cidr.system.LocalHost

class DockerProcessBuilder(
  private val credentialsHolder: DockerCredentialsHolder,
  private val containerSettings: DockerContainerSettings?,
  private val implicitBindVolumes: List<DockerVolumeBinding>,
  private val mapper: PathMapper
) : CidrProcessBuilder() {

  override fun build(cl: GeneralCommandLine, params: Parameters): BaseProcessHandler<*> {
    val runtime = CidrDockerUtil.getDockerRuntime(credentialsHolder)
    val process = CidrDockerUtil.createDockerProcess(credentialsHolder, containerSettings, runtime, implicitBindVolumes, mapper, cl, params)
    // The checks run in a fixed order: terminal emulation wins over colored output, which wins
    // over output capture. A request for both colors and capture therefore gets the colored
    // handler.
    val processHandler: OSProcessHandler = if (params.isEmulateTerminal) {
      LocalHost.TerminalEmulatorOSProcessHandler(process, cl)
    } else if (params.isColored) {
      LocalHost.ParameterizedColoredProcessHandler(process, cl, params)
    } else if (params.isCapturedOutput) {
      LocalHost.ParameterizedCapturingProcessHandler(process, cl, params)
    } else {
      LocalHost.ParameterizedOSProcessHandler(process, cl, params)
    }
    return processHandler
  }
}
