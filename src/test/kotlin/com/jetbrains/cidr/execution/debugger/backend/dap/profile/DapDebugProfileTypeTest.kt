/*
 * Starts the application with a project in a temporary directory and checks the DAP profile type.
 * Its default state yields a driver configuration whose launch options carry the program, working
 * directory, arguments and an empty environment. getWarning returns null for a valid profile,
 * reports a bad TCP port, and reports a blank debugger command ahead of the port. The state is
 * changed in place, so each later warning sees every earlier change.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.cidr.debugger.profiles.CidrDebugProfile
import com.intellij.cidr.debugger.profiles.Warning
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DapDebugProfileTypeTest {
  @Test
  fun `the default profile launches the program, and the first problem of a profile is reported`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val type = DapDebugProfileType()
    // Only the executable is set and everything else keeps its default, which is what the expected
    // launch options reflect.
    val state = type.createDefaultState().apply { debuggerExecutable = "lldb-dap" }
    val profile = CidrDebugProfile("DAP", state)

    val configuration = type.createDriverConfiguration(project, profile, false, false, CidrToolEnvironment()) as DapProfileDriverConfiguration
    val options = configuration.getDapLaunchOptions(GeneralCommandLine("/bin/app", "-x").withWorkDirectory("/tmp"))
    assertEquals(mapOf("program" to "/bin/app", "cwd" to "/tmp", "args" to listOf("-x"), "env" to emptyMap<String, Any>()), options)
    assertNull(type.getWarning(project, profile, null, null))

    state.communication = CommunicationKind.TCP
    // Once TCP is chosen the port is checked, and 70000 is rejected as out of range.
    state.port = "70000"
    assertEquals("The TCP port 70000 is out of range", (type.getWarning(project, profile, null, null) as Warning.Misconfigured).message)
    // A missing executable is reported before the port.
    state.debuggerExecutable = " "
    assertEquals("The debugger command is missing", type.getWarning(project, profile, null, null)!!.message)
  }
}
