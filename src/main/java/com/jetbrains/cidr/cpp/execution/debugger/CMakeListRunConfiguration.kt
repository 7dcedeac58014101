package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import java.net.ServerSocket
import java.util.UUID

/**
 * A run configuration that runs the CMake configure step of the project's CMakeLists.txt in a
 * build profile (CMakeRunProfileState runs it). The gutter marker of a CMakeLists.txt makes it
 * through CMakeListRunConfigurationProducer.
 */
open class CMakeListRunConfiguration(project: Project, name: String) : RunConfigurationBase<Any>(project, name) {
  override fun getType(): ConfigurationType = CMakeListRunConfigurationType.instance

  /**
   * Under the Debug executor CMake gets a free local port for its debug server and a token file
   * holding the token the debugger answers the handshake with.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    if (executor.id != DefaultDebugExecutor.EXECUTOR_ID) return CMakeRunProfileState(environment, null, null, null)
    val port = ServerSocket(0).use { it.localPort }
    val token = UUID.randomUUID().toString()
    val tokenFile = FileUtil.createTempFile("cmake-debug", ".token", true)
    tokenFile.writeText(token)
    return CMakeRunProfileState(environment, port, token, tokenFile)
  }

  companion object {
    /** The names of the project's enabled CMake profiles, the ones a configure step can run in. */
    @JvmStatic
    fun getSupportedProfiles(project: Project): List<String> = CMakeSettings.getInstance(project).activeProfiles.map { it.name }
  }
}
