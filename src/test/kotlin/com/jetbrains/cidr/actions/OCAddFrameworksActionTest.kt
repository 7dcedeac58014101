/*
 * Checks how PBXProjectFileManipulator.addFrameworkOrLibrary links frameworks and libraries into
 * targets. The test writes a project with an empty main group and one target with no build phases,
 * then loads it. It adds an SDK framework, an SDK library, the same framework again and a browsed
 * folder. The expected result is a Frameworks group with one reference each, SDK entries relative
 * to SDKROOT and the browsed one relative to SOURCE_ROOT. The target is expected to gain a
 * frameworks build phase that links the same three in that order.
 */
package com.jetbrains.cidr.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.model.PBXBuildPhase
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCAddFrameworksActionTest {
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        G0 = {isa = PBXGroup; children = ( ); sourceTree = "<group>"; };
        T1 = {isa = PBXNativeTarget; buildPhases = ( ); name = App; productType = "com.apple.product-type.tool"; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( T1, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `chosen SDK frameworks, libraries and browsed files are linked into the targets once each`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    // Only a directory is needed, since the framework is added by its folder.
    Files.createDirectories(dir.resolve("Vendor/Foo.framework"))
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    // The single target defined in the text.
    val targets = file.getTargets(PBXTarget::class.java).toTypedArray()

    // The two forms the action calls: an entry of the SDK list by name, a browsed file with its name.
    file.manipulator.addFrameworkOrLibrary("UIKit.framework", targets)
    file.manipulator.addFrameworkOrLibrary("libz.tbd", targets)
    // A repeat of the first name, for which the assertions expect no second reference and no
    // second link.
    file.manipulator.addFrameworkOrLibrary("UIKit.framework", targets)
    val foo = fs.findFileByPath(dir.resolve("Vendor/Foo.framework").toString())!!
    // The browsed form passes the virtual file together with its name.
    file.manipulator.addFrameworkOrLibrary(foo, foo.name, targets)

    val frameworks = file.findGroupByName("Frameworks")!!.children
    // SDK names map to folders by kind, a .framework under System/Library/Frameworks and a .tbd
    // library under usr/lib. The browsed folder keeps its path relative to the project dir.
    assertEquals(listOf("System/Library/Frameworks/UIKit.framework", "usr/lib/libz.tbd", "Vendor/Foo.framework"), frameworks.map { it.path })
    assertEquals(listOf("SDKROOT", "SDKROOT", "SOURCE_ROOT"), frameworks.map { it.sourceTree })
    // resolvePath turns the SOURCE_ROOT-relative path back into the folder's absolute path.
    assertEquals(foo.path, frameworks.last().resolvePath())
    // The fileRef path of each build file, in phase order.
    val linked = targets.single().getBuildPhase(PBXBuildPhase.Type.FRAMEWORKS)!!.files.map { it.fileRef!!.path }
    assertEquals(listOf("System/Library/Frameworks/UIKit.framework", "usr/lib/libz.tbd", "Vendor/Foo.framework"), linked)
  }
}
