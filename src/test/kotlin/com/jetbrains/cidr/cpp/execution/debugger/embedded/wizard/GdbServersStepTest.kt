/*
 * Checks that finishing the GDB server step of the wizard writes the wizard's answers into a run
 * configuration and selects that configuration. One GdbWizardOptions state is shared by two steps
 * in turn, each built on the same settings object. The first pass uses the "jlink" probe. The
 * second switches the probe to pyocd with an entered server location and an unusable port, then
 * reads the same configuration again. Each step is set up with _init before _commit, and the test
 * checks the result only after the commit.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.execution.RunManager
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerConfigurationType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerRunConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class GdbServersStepTest {
  @Test
  fun finishingTheServerStepFillsAndSelectsTheConfiguration(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val runManager = RunManager.getInstance(project)
    // The configuration is created but never added to the RunManager, so its selection at the end
    // can only come from the step's commit.
    val settings = runManager.createConfiguration("Unnamed", CustomGdbServerConfigurationType().configurationFactories.single())
    val state = GdbWizardOptions().apply {
      debugProbe = "jlink"
      remotePort = "2345"
      configurationName = "Board"
      frequency = "4000"
      selectedDeviceName = "STM32F407VG"
      // This DownloadType comes from the gdbserver package, while the assertion below expects the
      // embedded package's DownloadType.NONE, so the commit is expected to carry the choice across
      // from one type to the other.
      downloadType = com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType.NONE
    }
    // The step gets the wizard holding the state, plus the settings it will fill in; the help id
    // below is read after _init.
    val step = GdbServersStep(GdbServerWizard(project, state), settings)
    step._init()
    assertEquals("embedded.gdbserver.wizard.jlink", step.helpId)
    step._commit(true)

    val configuration = settings.configuration as CustomGdbServerRunConfiguration
    // Expected values are built from the state. The configuration name "Board" is used as is, and
    // remote port "2345" becomes "tcp::2345". The same port also appears as "-port 2345" in the
    // server arguments, next to "-speed 4000" from the frequency and "-device" from the device
    // name.
    assertEquals(listOf("Board", "tcp::2345", "JLinkGDBServerCL", "-if SWD -speed 4000 -device STM32F407VG -port 2345 -nogui",
                        "monitor reset", DownloadType.NONE),
                 listOf(configuration.name, configuration.gdbRemoteString, configuration.serverExecutable,
                        configuration.programParameters, configuration.resetCommand, configuration.downloadType))
    // assertSame checks identity, so the selected configuration must be this settings object, not
    // a copy.
    assertSame(settings, runManager.selectedConfiguration)

    // pyOCD at an entered location; a port that is no number gives a random one in the range
    state.debugProbe = "pyocd"
    state.gdbserverLocations["pyocd"] = "/opt/pyocd/bin/pyocd"
    state.remotePort = "no port"
    // A new step is committed over the same settings. The configuration cast before it is then
    // read again, so the test relies on the commit writing into that same object.
    GdbServersStep(GdbServerWizard(project, state), settings).apply { _init(); _commit(true) }
    // The random port is recovered by stripping the "tcp::" prefix that the remote string always
    // carries here.
    val port = configuration.gdbRemoteString.removePrefix("tcp::").toInt()
    // The entered location replaces the default executable. The port drawn above also goes into
    // the server arguments, and this probe gets a different reset command from the jlink one.
    assertEquals(listOf("/opt/pyocd/bin/pyocd", "gdbserver --port $port --target STM32F407VG --frequency 4000", "monitor reset halt"),
                 listOf(configuration.serverExecutable, configuration.programParameters, configuration.resetCommand))
    assertEquals(true, port in PORT_RANGE)
  }
}
