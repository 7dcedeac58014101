/*
 * Tests that a file's encoding change reaches the Xcode project that references the file. The
 * project is opened through XcodeMetaData. The test then sets a charset on a virtual file and
 * publishes a matching VFilePropertyChangeEvent on the application's VFS_CHANGES topic itself. A
 * listener on that topic is expected to write a fileEncoding attribute into the matching
 * PBXFileReference, which the test reads back both from the model and from the serialised text.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path

class XcodeProjectEncodingsTrackerTest {
  /**
   * Two references, a.m and b.m, sit in one main group with no targets, so the test can check that
   * only the changed file's reference gets updated.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        FA /* a.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = a.m; sourceTree = "<group>"; };
        FB /* b.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = b.m; sourceTree = "<group>"; };
        G0 = {isa = PBXGroup; children = ( FA, FB, ); sourceTree = "<group>"; };
        C1 /* Debug */ = {isa = XCBuildConfiguration; buildSettings = { }; name = Debug; };
        L1 = {isa = XCConfigurationList; buildConfigurations = ( C1, ); defaultConfigurationName = Debug; };
        R1 /* Project object */ = {isa = PBXProject; buildConfigurationList = L1; compatibilityVersion = "Xcode 3.2"; mainGroup = G0;
          targets = ( ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `an encoding change of a file is written into the open project's reference to it, and only there`(@TempDir dir: Path) {
    val application = startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    Files.createDirectories(dir.resolve("App.xcodeproj"))
    Files.writeString(dir.resolve("App.xcodeproj/project.pbxproj"), text)
    Files.writeString(dir.resolve("a.m"), "int a;\n")
    Files.writeString(dir.resolve("b.m"), "int b;\n")
    val fs = LocalFileSystem.getInstance()
    val metaData = XcodeMetaData.getInstance(project)
    // Opening through XcodeMetaData makes the loaded file appear in allProjects, which is where
    // the test reads it from.
    metaData.reopenWithProjectOrWorkspaceFile(fs.findFileByPath(dir.resolve("App.xcodeproj").toString())!!)
    val file = metaData.allProjects.single()
    // Reads the fileEncoding attribute of the reference with the given path; it is null when the
    // attribute is absent.
    fun encoding(name: String) = file.allReferences.single { it.path == name }.getString("fileEncoding")

    val a = fs.findFileByPath(dir.resolve("a.m").toString())!!
    val windows = Charset.forName("windows-1251")
    a.setCharset(windows)
    // A sync publisher delivers the event to listeners before returning, so the assertions that
    // follow already see the update.
    application.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
      .after(listOf(VFilePropertyChangeEvent(null, a, "encoding", Charsets.UTF_8, windows)))
    // The test expects windows-1251 to be recorded as the string 11.
    assertEquals("11", encoding("a.m"))
    assertNull(encoding("b.m"))
    // The serialised text holds exactly one such entry, so b.m got no encoding line.
    assertEquals(1, Regex("fileEncoding = 11;").findAll(file.buildFileText()).count())

    // A charset the project format has no number for leaves the recorded encoding as it was.
    a.setCharset(Charsets.UTF_32)
    // The event's new value is a.charset, the UTF-32 charset just set on the file.
    application.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
      .after(listOf(VFilePropertyChangeEvent(null, a, "encoding", windows, a.charset)))
    assertEquals("11", encoding("a.m"))
  }
}
