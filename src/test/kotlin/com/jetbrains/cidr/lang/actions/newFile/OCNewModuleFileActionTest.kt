/*
 * Checks the New C++ Module File action. The action is available only while the selected resolve
 * configuration compiles C++ at C++20 or later. It accepts dotted module names and creates a file
 * from its template. compiledWith commits a configuration named debug with the given C++ switches
 * through a modifiable workspace model. It must preCommit before commit, and it then selects that
 * configuration in the resolve settings. The dialog offers module extensions only, with cppm
 * first.
 */
package com.jetbrains.cidr.lang.actions.newFile

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.ui.FormBuilder
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCNewModuleFileAction
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCNewModuleFileActionTest {
  @Test
  fun `a module file is offered from C++20 on and made from its template under a dotted module name`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val (psiDir, context) = newFileContext(project, dir)
    @Suppress("UNCHECKED_CAST")
    val action = ActionManager.getInstance().getAction("CLion.NewCppModuleFile") as OCNewModuleFileAction
      as OCNewFileWithSelectedExtensionAction<OCNewFileWithSelectedExtensionAction.CreateFileDialog>

    // Each call replaces the workspace model under the same "test" key and re-selects debug.
    fun compiledWith(vararg switches: String) {
      val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("test", true)
      model.addConfiguration("debug", "Debug").getLanguageCompilerSettings(CLanguageKind.CPP)
        .setCompilerSwitches(CidrCompilerSwitches(switches.toList()))
      model.preCommit()
      model.commit()
      // The action reads the configuration picked in the settings.
      OCResolveContextSettings.getInstance(project).setSelectedConfiguration(OCWorkspaceImpl.getInstanceImpl(project).getConfigurationById("debug")!!)
    }
    // Before any configuration is committed, the action is not offered.
    assertFalse(action.isAvailable(context), "no resolve configuration")
    compiledWith("-O2", "-std=c++17")
    // -O2 with -std=c++17 is below C++20.
    assertFalse(action.isAvailable(context))
    compiledWith("-std=gnu++17", "-std=c++20")
    // Offered once -std=c++20 is among the switches, here after a gnu++17 one.
    assertTrue(action.isAvailable(context))

    assertTrue(action.isValidName("core.utils"))
    // Each dotted segment must be a non-empty identifier, so an empty segment or a leading digit
    // is refused.
    assertFalse(action.isValidName("core..utils"))
    assertFalse(action.isValidName("1core"))
    // A name that already carries a module extension is kept as the source name.
    assertEquals("m.ixx", action.getNewFileNames("m.ixx").sourceName)

    val peer = action.createDialog("")
    peer.setSelectedDir(psiDir)
    peer.fillGenericControls(FormBuilder.createFormBuilder())
    // Only the module extensions, which have no header, are offered; the first is chosen.
    assertEquals("cppm", peer.fileExtensionPair!!.mySourceExt)
    action.myState = OCNewFileActionBase.DisposableState(project, peer)
    peer.myNameField.text = "core.utils"
    assertTrue(peer.checkCanDoOKAction())
    action.createFiles(project, null, null)
    // The template writes the export declaration with the dotted name.
    assertEquals("export module core.utils;\n", Files.readString(dir.resolve("core.utils.cppm")))
  }
}
