/*
 * Writes a workspace of two minimal Xcode projects to disk, opens it, and checks that the targets
 * section built by XcodeTargetsFiller follows the group chosen in an XcodeGroupCombo. The test
 * reads the targets offered for the combo's initial selection. It then selects a group from the
 * other project and reads the same form row again. offered() re-gathers the targets on each call,
 * so the second assertion passes only if the section reacts to the combo's selection change.
 */
package com.jetbrains.cidr.actions

import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.ThreeStateCheckBox
import com.jetbrains.cidr.xcode.model.PBXTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path

class XcodeTargetsFillerTest {
  /**
   * Produces a minimal project.pbxproj text with one native target named after the argument. Each
   * project's single target name then tells the two projects apart.
   */
  private fun pbxproj(target: String) = """
    { archiveVersion = 1; objectVersion = 46; rootObject = R1; objects = {
      G0 = {isa = PBXGroup; children = ( ); sourceTree = "<group>"; };
      C1 = {isa = XCBuildConfiguration; buildSettings = { SDKROOT = macosx; }; name = Debug; };
      L1 = {isa = XCConfigurationList; buildConfigurations = ( C1, ); defaultConfigurationName = Debug; };
      T1 = {isa = PBXNativeTarget; buildConfigurationList = L1; buildPhases = ( ); name = $target; productType = "com.apple.product-type.tool"; };
      R1 = {isa = PBXProject; buildConfigurationList = L1; compatibilityVersion = "Xcode 3.2"; mainGroup = G0; targets = ( T1, ); };
    }; }
  """.trimIndent()

  @Test
  fun `choosing a group of another project of the workspace offers that project's targets`(@TempDir dir: Path) {
    for (name in listOf("App", "Lib")) {
      // Each project sits at <name>/<name>.xcodeproj, which is what the group: locations in the
      // workspace file below point at.
      Files.writeString(Files.createDirectories(dir.resolve("$name/$name.xcodeproj")).resolve("project.pbxproj"), pbxproj(name))
    }
    Files.writeString(Files.createDirectories(dir.resolve("Demo.xcworkspace")).resolve("contents.xcworkspacedata"), """
      <?xml version="1.0" encoding="UTF-8"?>
      <Workspace version = "1.0">
        <FileRef location = "group:App/App.xcodeproj"></FileRef>
        <FileRef location = "group:Lib/Lib.xcodeproj"></FileRef>
      </Workspace>
    """.trimIndent())
    // The application must be started before openProject can load the directory as a project.
    startApplication(emptyList())
    val project = openProject(dir)

    val combo = XcodeGroupCombo(project)
    val first = combo.selectedGroup!!.file
    val builder = FormBuilder.createFormBuilder()
    XcodeTargetsFiller.createTargetsSection(first, combo, builder, { ThreeStateCheckBox.State.SELECTED }, null, true)
    // Finds the form row holding the targets list as the one child that contains a scroll pane.
    // single fails if the section adds no such row or several.
    val targetsRow = builder.panel.components.map { it as Container }.single { row -> row.components.any { it is JBScrollPane } }
    fun offered() = XcodeTargetsFiller.gatherTargets(targetsRow, ThreeStateCheckBox.State.SELECTED).map { it.name }
    assertEquals(listOf(first.getTargets(PBXTarget::class.java).single().name), offered())

    // Picks the first combo item that carries a group from a different project file than the
    // initial one. Items whose group is null are skipped.
    combo.selectedItem = (0 until combo.itemCount).map { combo.getItemAt(it) as XcodeGroupCombo.GroupTreeNode }
      .first { it.group != null && it.group!!.file != first }
    val other = combo.selectedGroup!!.file
    // The same targetsRow is read again, so the targets list must be refilled in place rather than
    // replaced by a new row.
    assertEquals(listOf(other.getTargets(PBXTarget::class.java).single().name), offered())
  }
}
