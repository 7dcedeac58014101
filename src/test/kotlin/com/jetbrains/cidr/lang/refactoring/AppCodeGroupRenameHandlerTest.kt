/*
 * Checks AppCodeGroupRenameHandler on an Xcode project loaded from text. The project has a main
 * group, a group Sources with a path holding main.m, and a group Tool with only a name, equal to
 * the name of target T1. The new-name dialog is replaced by a function that answers "Code".
 * Renaming Tool must leave its display name as it was. Renaming Sources must change its path to
 * Code, move the folder on disk and keep its child resolving inside the new folder.
 */
package com.jetbrains.cidr.lang.refactoring

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.actions.OCNewGroupAction
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class AppCodeGroupRenameHandlerTest {
  /**
   * The dollar escapes write literal $ signs into the header line. G1 has a path, Sources, that
   * matches a real folder. G2 has only a name, and that name equals the target's name.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        F1 /* main.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = main.m; sourceTree = "<group>"; };
        G0 = {isa = PBXGroup; children = ( G1, G2, ); sourceTree = "<group>"; };
        G1 /* Sources */ = {isa = PBXGroup; children = ( F1, ); path = Sources; sourceTree = "<group>"; };
        G2 /* Tool */ = {isa = PBXGroup; children = ( ); name = Tool; sourceTree = "<group>"; };
        T1 = {isa = PBXNativeTarget; buildPhases = ( ); name = Tool; productType = "com.apple.product-type.tool"; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( T1, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `renaming a group renames its folder, and the group of a target keeps its name`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.createDirectories(dir.resolve("Sources"))
    Files.writeString(dir.resolve("Sources/main.m"), "int main() { return 0; }\n")
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    // The first argument is the project directory and the second is the pbxproj file; both are
    // refreshed so the files just written are found.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    val disposable = Disposer.newDisposable()
    // The override lives until the disposable is disposed, and every dialog in between gets
    // "Code".
    OCNewGroupAction.setShowFunctionInTests({ Pair.create("Code", false) }, disposable)
    // The element is passed both in the array and as PSI_ELEMENT in the data context.
    fun rename(element: PsiElement) =
      AppCodeGroupRenameHandler().invoke(project, arrayOf(element), SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PSI_ELEMENT.name to element), null))

    val tool = file.findGroupByName("Tool")!!
    rename(tool.groupPsiElement)
    assertEquals("Tool", tool.displayName)

    val sources = file.findGroupByName("Sources")!!
    rename(sources.groupPsiElement)
    // The dialog override is released before the results are read; the renames have already run.
    Disposer.dispose(disposable)
    assertEquals("Code", sources.path)
    assertTrue(Files.isRegularFile(dir.resolve("Code/main.m")))
    // The single child, main.m, must now resolve under Code.
    assertEquals(dir.resolve("Code/main.m").toString(), sources.children.single().resolvePath())
  }
}
