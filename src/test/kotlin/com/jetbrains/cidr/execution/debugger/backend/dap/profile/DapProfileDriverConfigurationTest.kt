/*
 * Builds a DAP profile driver configuration straight from a state and checks what it derives:
 * launch and attach options from JSON templates with macros, the debugger command line and the TCP
 * communication method. It also checks the errors for bad JSON, bad ports and a blank executable.
 * Each test opens its project in its own temporary directory.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.debugger.backend.dap.DapDriver
import com.jetbrains.cidr.execution.debugger.backend.dap.DapCommunicationMethod
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.objenesis.ObjenesisStd
import java.nio.file.Path

class DapProfileDriverConfigurationTest {
  /** The driver the command line is made for; building it does not use it, so it is left unstarted. */
  private val driver = ObjenesisStd().newInstance(DapDriver::class.java)

  /**
   * Each call starts the application and opens a project in dir before building the configuration
   * over the given state.
   */
  private fun configuration(dir: Path, state: DapDebugProfileState): DapProfileDriverConfiguration {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    return DapProfileDriverConfiguration(project, false, false, state, CidrToolEnvironment())
  }

  @Test
  fun `launch template macros expand to the program's command line`(@TempDir dir: Path) {
    val state = DapDebugProfileState().apply {
      // Each macro sits inside a JSON string, yet Arguments expands to a list, Environment to a
      // map and EnvironmentArray to NAME=VALUE strings, while plain values keep their JSON type.
      launchParameters = """
        {
          "program": "${macroReference("Executable")}",
          "args": "${macroReference("Arguments")}",
          "env": "${macroReference("Environment")}",
          "envList": "${macroReference("EnvironmentArray")}",
          "stopOnEntry": true,
          "retries": 3
        }
      """.trimIndent()
      attachParameters = """{ "pid": "${macroReference("Pid")}" }"""
    }
    val config = configuration(dir, state)
    // The program path holds backslashes and quotes and the first argument holds a space, so the
    // expansion must keep each of them as one exact value.
    val program = GeneralCommandLine("""C:\dir "q"\app""", "a b", "-v").withEnvironment("K", "V")

    val options = config.getDapLaunchOptions(program)
    assertEquals("""C:\dir "q"\app""", options["program"])
    assertEquals(listOf("a b", "-v"), options["args"])
    assertEquals(mapOf("K" to "V"), options["env"])
    assertEquals(listOf("K=V"), options["envList"])
    assertEquals(true, options["stopOnEntry"])
    // JSON integers come back as Long, and so does the pid in the attach options.
    assertEquals(3L, options["retries"])

    assertEquals(mapOf("pid" to 4242L), config.getDapAttachOptions(4242))
  }

  @Test
  fun `debugger command line, port and parameter errors`(@TempDir dir: Path) {
    val state = DapDebugProfileState().apply {
      // Surrounding spaces in the executable are trimmed, and the DebuggerPort macro in the
      // arguments is replaced by the port, 4711.
      debuggerExecutable = "  /usr/bin/adapter "
      debuggerArguments = "--port ${macroReference("DebuggerPort")} --log \"a b\""
      communication = CommunicationKind.TCP
      port = "4711"
      // The launch template is truncated JSON, but only getDapLaunchOptions reads it, so the
      // command line and the communication method still build.
      launchParameters = "{ \"program\": "
    }
    val config = configuration(dir, state)

    val commandLine = config.createDriverCommandLine(driver, ArchitectureType.X86_64)
    assertEquals("/usr/bin/adapter", commandLine.exePath)
    // The quoted "a b" stays a single argument.
    assertEquals(listOf("--port", "4711", "--log", "a b"), commandLine.parametersList.list)
    assertEquals(DapCommunicationMethod.Tcp(4711), config.getCommunicationMethod())

    val invalidJson = assertThrows<ExecutionException> { config.getDapLaunchOptions(GeneralCommandLine("a.out")) }
    assertEquals(true, invalidJson.message!!.startsWith("Invalid launch parameters"))

    state.port = "80"
    // 80 is rejected as out of range, while 4711 was accepted above; text that is not a number
    // gets its own message.
    assertEquals("The TCP port 80 is out of range", assertThrows<ExecutionException> { config.getCommunicationMethod() }.message)
    state.port = "http"
    assertEquals("Invalid TCP port: http", assertThrows<ExecutionException> { config.getCommunicationMethod() }.message)
    state.debuggerExecutable = " "
    assertThrows<ExecutionException> { config.createDriverCommandLine(driver, ArchitectureType.X86_64) }
  }
}
