/*
 * Checks GetProjectFileRule, which finds the pbxproj project file for the current selection. The
 * test writes a minimal project with one group, Sources, holding main.m. It opens a project on a
 * temp dir, loads a PBXProjectFile over it and fakes the selected PSI file with a proxy. With a
 * selection and a context group, the rule returns the file that owns the group, and with no data
 * it returns null. getProfileFileIfSingle returns a file only when all its non-null entries are
 * the same instance.
 */
package com.jetbrains.cidr

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class AppCodeDataKeysTest {
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        F1 /* main.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = main.m; sourceTree = "<group>"; };
        G0 = {isa = PBXGroup; children = ( G1, ); sourceTree = "<group>"; };
        G1 /* Sources */ = {isa = PBXGroup; children = ( F1, ); path = Sources; sourceTree = "<group>"; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `the project file comes from the context group when no project holds the selection, and only when it is one`(@TempDir dir: Path) {
    // The project manager and the file system used below are reached through the application, so
    // it is started first.
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    Files.writeString(dir.resolve("main.m"), "int main() { return 0; }\n")
    val fs = LocalFileSystem.getInstance()
    // refreshAndFindFileByPath picks up the files just written on disk. Both the base directory
    // and the pbxproj file must be found, or the !! throws.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    // Parses the written text so that groups such as Sources can be looked up.
    file.load(ProjectFilesChanges())
    val main = fs.refreshAndFindFileByPath(dir.resolve("main.m").toString())!!
    // A proxy PsiFile that answers only getProject and getVirtualFile and returns null for every
    // other call.
    val psi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      when (m.name) { "getProject" -> project; "getVirtualFile" -> main; else -> null }
    } as PsiElement
    // DataProvider is asked by data key name, so the map is keyed by each key's name.
    val data = mapOf(LangDataKeys.PSI_ELEMENT_ARRAY.name to arrayOf(psi), AppCodeDataKeys.CONTEXT_GROUP.name to file.findGroupByName("Sources"))
    val rule = AppCodeDataKeys.GetProjectFileRule()

    // The selection plus the Sources context group yield the file that owns the group.
    assertSame(file, rule.getData(DataProvider { data[it] }))
    assertNull(rule.getData(DataProvider { null }))
    // A second instance over the same two files, which differs from file by identity.
    val other = PBXProjectFile(project, file.baseDir, file.pbxProjFile)
    // Nulls are skipped, and repeats of one instance still count as a single file.
    assertSame(file, AppCodeDataKeys.GetProjectFileRule.getProfileFileIfSingle(listOf(null, file, file)) { it })
    // Two distinct instances give null, even though they cover the same files.
    assertNull(AppCodeDataKeys.GetProjectFileRule.getProfileFileIfSingle(listOf(file, other)) { it })
  }
}
