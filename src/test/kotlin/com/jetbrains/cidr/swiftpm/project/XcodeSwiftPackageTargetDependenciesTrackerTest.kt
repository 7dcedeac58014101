/*
 * Loads a small Xcode project file from disk and checks the Swift package product dependencies of
 * its single target. It then checks that XcodeSwiftPackageTargetDependenciesTracker publishes an
 * OCWorkspaceListener event only when those dependencies change between updates.
 */
package com.jetbrains.cidr.swiftpm.project

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class XcodeSwiftPackageTargetDependenciesTrackerTest {
  /**
   * The project has one native target with two package product dependencies: D1 points at the
   * remote package S1, which has a URL and a version requirement, and D2 has no package. Each
   * ${'$'} puts a literal dollar sign into the raw string.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 52;
      objects = {
        G0 = {isa = PBXGroup; children = ( ); sourceTree = "<group>"; };
        T1 /* App */ = {isa = PBXNativeTarget; buildPhases = ( ); name = App; packageProductDependencies = ( D1, D2, );
          productType = "com.apple.product-type.application"; };
        D1 /* Alamofire */ = {isa = XCSwiftPackageProductDependency; package = S1; productName = Alamofire; };
        D2 /* Local */ = {isa = XCSwiftPackageProductDependency; productName = Local; };
        S1 = {isa = XCRemoteSwiftPackageReference; repositoryURL = "https://example.org/Alamofire.git";
          requirement = { kind = upToNextMajorVersion; minimumVersion = 5.0.0; }; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( T1, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun workspaceListenersHearOnlyOfChangedPackageDependencies(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    // refreshAndFindFileByPath makes the just-written directory and file known to the virtual file
    // system before the project file reads them.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())

    val target = file.getTargets(PBXTarget::class.java).single()
    // D2 has no package, so its remote package, and with it the URL, comes out null.
    assertEquals(listOf("Alamofire" to "https://example.org/Alamofire.git", "Local" to null),
                 target.swiftPackageProductDependencies.map { it.productName to it.remotePackage?.repositoryURL })
    val descriptor = RemoteSwiftPackageDependencyDescriptor.create(target.swiftPackageProductDependencies[0].remotePackage!!)!!
    assertEquals("https://example.org/Alamofire.git", descriptor.url)
    // The requirement dictionary keeps its values as strings, the version included.
    assertEquals(mapOf("kind" to "upToNextMajorVersion", "minimumVersion" to "5.0.0"), descriptor.requirement)

    var events = 0
    project.messageBus.connect().subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
      override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
        events++
      }
    })
    val tracker = XcodeSwiftPackageTargetDependenciesTracker(project)
    // The first update reports the new dependencies, and repeating it with the same file sends
    // nothing, so the count is one event.
    tracker.update(listOf(file))
    tracker.update(listOf(file))
    assertEquals(1, events)
    // An empty list drops the dependencies seen before; that is a change, so it sends the second
    // event.
    tracker.update(emptyList())
    assertEquals(2, events)
  }
}
