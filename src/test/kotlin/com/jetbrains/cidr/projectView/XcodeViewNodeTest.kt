/*
 * Loads a hand-written project.pbxproj into a PBXProjectFile and builds the Xcode view from its
 * project node. The main group's children become the first level of nodes. The test checks their
 * names, their sort weights and how the variants of the localized file are presented.
 */
package com.jetbrains.cidr.projectView

import com.intellij.ide.projectView.PresentationData
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.model.PBXReference
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class XcodeViewNodeTest {
  /**
   * The main group holds one group "Sources" and one variant group "Localizable.strings" whose two
   * file references "en" and "de" point to per-language copies.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        L1 /* en */ = {isa = PBXFileReference; lastKnownFileType = text.plist.strings; name = en; path = en.lproj/Localizable.strings; sourceTree = "<group>"; };
        L2 /* de */ = {isa = PBXFileReference; lastKnownFileType = text.plist.strings; name = de; path = de.lproj/Localizable.strings; sourceTree = "<group>"; };
        V1 /* Localizable.strings */ = {isa = PBXVariantGroup; children = ( L1, L2, ); name = Localizable.strings; sourceTree = "<group>"; };
        G0 = {isa = PBXGroup; children = ( G1, V1, ); sourceTree = "<group>"; };
        G1 /* Sources */ = {isa = PBXGroup; children = ( ); path = Sources; sourceTree = "<group>"; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `a project shows its main group, and the variants of a localized file are told apart by their names`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    // Takes the project dir and the pbxproj file, both refreshed so the local file system knows
    // the files just written.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    // Parses the text with an empty change set; the project node below reads from the loaded
    // model.
    file.load(ProjectFilesChanges())

    // The node's children are the main group's children, in the order listed in the file.
    val children = XcodeProjectNode.create(project, file, null, null, null, 0).children.map { it as XcodeViewNode }
    assertEquals(listOf("Sources", "Localizable.strings"), children.map { (it.value as PBXReference).displayName })
    // The localized file sorts as a file, not as a group, though it holds references.
    assertEquals(listOf(XcodeProjectViewNodeOrder.Group.weight, XcodeProjectViewNodeOrder.File.weight), children.map { it.getTypeSortWeight(false) })

    // Each variant node fills a fresh PresentationData through update, so what it shows can be
    // read back.
    val variants = children[1].children.map { node -> PresentationData().also { (node as XcodeViewNode).update(it) } }
    // Both variants show the file's name as their text and their own name as the location string,
    // which tells them apart.
    assertEquals(listOf("Localizable.strings" to "en", "Localizable.strings" to "de"), variants.map { it.presentableText to it.locationString })
  }
}
