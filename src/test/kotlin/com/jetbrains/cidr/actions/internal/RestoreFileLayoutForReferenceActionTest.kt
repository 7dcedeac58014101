/*
 * Loads a hand-written pbxproj whose Sources group holds a source file and a nested Resources
 * group with a folder-typed reference, then drives RestoreFileLayoutForReferenceAction on the
 * Sources group. update must disable the action when any selected item is not a project reference
 * and enable it for the group alone. actionPerformed must recreate the group hierarchy on disk
 * under the project directory: a regular file for main.m and a directory for Assets.
 */
package com.jetbrains.cidr.actions.internal

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RestoreFileLayoutForReferenceActionTest {
  /**
   * G0 is the main group and has no path, so Sources maps straight under the project directory;
   * Resources has its own path, giving Sources/Resources/Assets. The ${'$'} escapes put literal
   * dollar signs into the header line.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        F1 /* main.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = main.m; sourceTree = "<group>"; };
        F2 /* Assets */ = {isa = PBXFileReference; lastKnownFileType = folder; path = Assets; sourceTree = "<group>"; };
        G0 = {isa = PBXGroup; children = ( G1, ); sourceTree = "<group>"; };
        G1 /* Sources */ = {isa = PBXGroup; children = ( F1, G2, ); path = Sources; sourceTree = "<group>"; };
        G2 /* Resources */ = {isa = PBXGroup; children = ( F2, ); path = Resources; sourceTree = "<group>"; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun recreatesTheFoldersAndFilesUnderTheSelectedGroups(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    // The files were just written through NIO, so refreshAndFindFileByPath makes the virtual file
    // system see them before they are handed to PBXProjectFile.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    // The file must be loaded before findGroupByName can see any group.
    file.load(ProjectFilesChanges())
    val sources = file.findGroupByName("Sources")!!
    // Builds an event whose data context carries only SELECTED_ITEMS, set to the given objects,
    // with a fresh Presentation so each update result is read from its own event.
    fun event(vararg selected: Any) = AnActionEvent(
      SimpleDataContext.getSimpleContext(mapOf(PlatformDataKeys.SELECTED_ITEMS.name to arrayOf(*selected)), null), Presentation(), "ProjectViewPopup")

    val action = RestoreFileLayoutForReferenceAction()
    // A single non-reference item alongside the group is enough to disable the action.
    assertFalse(event(sources, "not a reference").also(action::update).presentation.isEnabled)
    assertTrue(event(sources).also(action::update).presentation.isEnabled)

    action.actionPerformed(event(sources))
    assertTrue(Files.isRegularFile(dir.resolve("Sources/main.m")))
    // F2 has lastKnownFileType folder, so it comes back as a directory rather than as a file.
    assertTrue(Files.isDirectory(dir.resolve("Sources/Resources/Assets")))
  }
}
