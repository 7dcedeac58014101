/*
 * Tests a parsed Xcode project file from start to finish. Each test writes a project.pbxproj into
 * a temporary folder, usually the shared text below and sometimes with edited settings, then opens
 * an IDE project on that folder. It builds a PBXProjectFile over the folder and the pbxproj
 * virtual files and calls load before any query. The queries check the object graph, build-setting
 * resolution through a CachingBuildSettingsResolver subclass, and edits made through the
 * manipulator from getManipulator. Written text is checked by reparsing it with parseInTests and
 * comparing a second buildFileText with the first.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PBXProjectFileTest {
  /**
   * Shared minimal project. Root R1 has main group G0, which holds G1 "Sources", which holds F1
   * main.m. There is one native target T1 "App": its only phase P1 compiles main.m through build
   * file B1, and its product is F2 App.app. The project-level list L1 holds C1 and the
   * target-level list L2 holds C2, and both are named Debug, so the tests can pair target and
   * project configurations by name. Each ${'$'} writes a literal dollar sign into the raw string,
   * so macros such as $(TARGET_NAME) reach the parser as written.
   */
  internal val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      classes = { };
      objectVersion = 46;
      objects = {
        B1 /* main.m in Sources */ = {isa = PBXBuildFile; fileRef = F1 /* main.m */; };
        F1 /* main.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = main.m; sourceTree = "<group>"; };
        F2 /* App.app */ = {isa = PBXFileReference; explicitFileType = wrapper.application; path = App.app; sourceTree = BUILT_PRODUCTS_DIR; };
        G0 = {isa = PBXGroup; children = ( G1, ); sourceTree = "<group>"; };
        G1 /* Sources */ = {isa = PBXGroup; children = ( F1, ); path = Sources; sourceTree = "<group>"; };
        P1 /* Sources */ = {isa = PBXSourcesBuildPhase; files = ( B1, ); };
        T1 /* App */ = {isa = PBXNativeTarget; buildConfigurationList = L2; buildPhases = ( P1, ); name = App; productReference = F2;
          productType = "com.apple.product-type.application"; };
        C1 /* Debug */ = {isa = XCBuildConfiguration; buildSettings = { SDKROOT = macosx; }; name = Debug; };
        C2 /* Debug */ = {isa = XCBuildConfiguration; buildSettings = { PRODUCT_NAME = "${'$'}(TARGET_NAME)"; }; name = Debug; };
        L1 = {isa = XCConfigurationList; buildConfigurations = ( C1, ); defaultConfigurationName = Debug; };
        L2 = {isa = XCConfigurationList; buildConfigurations = ( C2, ); };
        R1 /* Project object */ = {isa = PBXProject; buildConfigurationList = L1; compatibilityVersion = "Xcode 3.2"; mainGroup = G0;
          targets = ( T1, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `reads groups, targets and configurations, and writes a text that reads back the same`(@TempDir dir: Path) {
    // Called in every test before any service lookup, so each test can run on its own.
    startApplication(emptyList())
    // The cast gives access to openProject(Path), which opens the temporary folder as the IDE
    // project that the project file belongs to.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    // main.m must exist on disk because the test later finds it through the VFS and compares
    // resolved paths against it.
    Files.createDirectories(dir.resolve("Sources"))
    Files.writeString(dir.resolve("Sources/main.m"), "int main() { return 0; }\n")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    // refreshAndFindFileByPath makes the VFS pick up files that were just written through
    // java.nio; the !! fails the test at once if a file is not found.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    // load parses the pbxproj from disk and must run before any query on the file.
    file.load(ProjectFilesChanges())

    val target = file.getTargets(PBXNativeTarget::class.java).single()
    assertEquals("App", target.name)
    assertEquals(listOf("Debug"), target.buildConfigurations.map { it.name })
    // findTargetsFor maps a configuration back to the target whose configuration list (L2) holds
    // it.
    assertEquals(target, file.findTargetsFor(target.buildConfigurations.single()).single())
    val sources = file.findGroupByName("Sources")!!
    val mainRef = sources.children.single() as PBXFileReference
    // The path is built from the group chain: G0 adds nothing, G1 adds Sources and F1 adds main.m,
    // all relative to the base folder, giving dir/Sources/main.m.
    assertEquals(dir.resolve("Sources/main.m").toString(), mainRef.resolvePath())
    // B1 is the only build file whose fileRef is F1; it knows its target and phase through P1.
    val buildFile = file.getBuildFilesFor(mainRef).single()
    assertEquals(target, buildFile.target)
    assertEquals(PBXBuildPhase.Type.SOURCES, buildFile.phaseType)
    // Matches the text of the comment written after B1 in the source.
    assertEquals("main.m in Sources", buildFile.comment)
    // The reverse lookup, from a virtual file to the references that point at it.
    assertEquals(listOf(mainRef), file.findReferences(fs.findFileByPath(dir.resolve("Sources/main.m").toString())))

    val written = file.buildFileText()
    assertTrue(written.contains("productType = \"com.apple.product-type.application\";"), written)
    // The second instance shares the base folder and pbxproj file but is filled from the string
    // through parseInTests, so the round trip does not depend on anything saved to disk.
    val reread = PBXProjectFile(project, file.baseDir, file.pbxProjFile)
    reread.parseInTests(written)
    assertEquals(46, reread.objectVersion)
    assertEquals(listOf("App"), reread.getTargets(PBXTarget::class.java).map { it.name })
    assertEquals(listOf("main.m"), reread.findGroupByName("Sources")!!.children.map { it.displayName })
    // Serialising the reread graph must give the same text again, so writing is stable after one
    // read and write cycle.
    assertEquals(written, reread.buildFileText())
  }

  @Test
  fun `project formats before Xcode 3_2 are refused`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("Old.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    // Only objectVersion changes, from 46 to 44; everything else stays as in the shared text.
    Files.writeString(pbxproj, text.replace("objectVersion = 46;", "objectVersion = 44;"))
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    // load still succeeds on the old format; the refusal comes only from the separate
    // checkCompatibility call.
    file.load(ProjectFilesChanges())
    assertThrows<IncompatibleVersionException> { file.checkCompatibility() }
    // A name with no group gives null rather than an exception.
    assertNull(file.findGroupByName("Missing"))
  }

  @Test
  fun `build settings resolve references, inherited values and conditions in source order`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    // C1 gets FLAGS "-a" and an OUT that uses SRCROOT. C2 replaces its PRODUCT_NAME with FLAGS
    // appended to $(inherited), an arm64-only FLAGS and a LOOP that refers to itself.
    Files.writeString(pbxproj, text
      .replace("buildSettings = { SDKROOT = macosx; }", "buildSettings = { FLAGS = \"-a\"; OUT = \"${'$'}(SRCROOT)/build\"; }")
      .replace("buildSettings = { PRODUCT_NAME = \"${'$'}(TARGET_NAME)\"; }",
               "buildSettings = { FLAGS = \"${'$'}(inherited) -b\"; \"FLAGS[arch=arm64]\" = \"-arm\"; LOOP = \"x${'$'}(LOOP)\"; }"))
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    val target = file.getTargets(PBXNativeTarget::class.java).single()
    // Builds a resolver with every input fixed: this file, the single target, its one
    // configuration, no SDK, and the given architectures (null for none).
    fun resolver(archs: List<ArchitectureValue>?) = object : CachingBuildSettingsResolver(project) {
      override fun getProjectFile() = file
      override fun getTarget() = target
      override fun getBuildConfiguration() = target.buildConfigurations.single()
      override fun getSdk(): AppleSdk? = null
      override fun getArchitectures() = archs
      override fun areSdkAndArchitectureOverridden() = true
    }

    val plain = resolver(null)
    // $(inherited) at the target level takes the project-level "-a", and the target appends " -b".
    assertEquals("-a -b", plain.getBuildSetting("FLAGS").value)
    // SRCROOT resolves to the opened folder, so the value becomes dir followed by /build.
    assertEquals("$dir/build", plain.getBuildSetting("OUT").value)
    // PRODUCT_NAME is no longer declared anywhere in the edited text, yet it is expected to
    // resolve to the target name App.
    assertEquals("App", plain.getBuildSetting("PRODUCT_NAME").value)
    // The inner $(LOOP) resolves to empty instead of recursing, which leaves only the literal x.
    assertEquals("x", plain.getBuildSetting("LOOP").value)
    // An undeclared name still gives a setting object; only its value is null.
    assertNull(plain.getBuildSetting("MISSING").value)
    // With arm64 active, the conditional entry replaces FLAGS entirely; it has no $(inherited), so
    // the result is just -arm.
    assertEquals("-arm", resolver(listOf(ArchitectureValue.arm64)).getBuildSetting("FLAGS").value)
  }

  @Test
  fun `a configuration's raw settings find SDKROOT and settings that need the SDK without asking for the SDK again`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    // Adds to the project-level C1 an ARCHS entry that applies only when the SDK matches macosx*.
    Files.writeString(pbxproj, text.replace("SDKROOT = macosx;", "SDKROOT = macosx; \"ARCHS[sdk=macosx*]\" = arm64;"))
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    val settings = XCBuildSettings.getRawBuildSettings(file.getTargets(PBXNativeTarget::class.java).single().buildConfigurations.single())

    // SDKROOT is declared only at the project level, so the raw settings of the target
    // configuration also draw on the project configuration.
    assertEquals("macosx", settings.getBuildSetting("SDKROOT").value)
    assertEquals("App", settings.getBuildSetting("PRODUCT_NAME").value)
    // The SDK-conditioned ARCHS is not applied in raw settings, so ARCHS stays unset.
    assertNull(settings.getBuildSetting("ARCHS").value)
  }

  @Test
  fun `the manipulator adds a file into its group and a source to the targets' sources phase`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    // Only the folder is created; util.c and util.h are never written, so addFile works from path
    // strings alone.
    Files.createDirectories(dir.resolve("Sources"))
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    val target = file.getTargets(PBXNativeTarget::class.java).single()
    val group = file.findGroupByName("Sources")!!
    val manipulator = file.getManipulator(false)

    val source = manipulator.addFile(dir.resolve("Sources/util.c").toString(), arrayOf(target), group, false)
    val header = manipulator.addFile(dir.resolve("Sources/util.h").toString(), arrayOf(target), group, false)
    val outside = manipulator.addFile("/elsewhere/data.json", arrayOf(target), group, false)

    // Children are appended in call order after main.m. Paths under the group's folder are stored
    // relative to it, while a path outside it stays absolute.
    assertEquals(listOf("main.m", "util.c", "util.h", "/elsewhere/data.json"), group.children.map { it.path })
    assertEquals("<absolute>", outside.reference.sourceTree)
    // Only the .c file joins the Sources phase; neither the header nor the JSON file is added to
    // it.
    assertEquals(listOf("main.m", "util.c"), target.getBuildPhase(PBXBuildPhase.Type.SOURCES)!!.files.map { it.fileRef!!.path })
    // Adding the same path again returns the existing reference instead of a duplicate.
    assertEquals(source.reference, manipulator.addFile(dir.resolve("Sources/util.c").toString(), arrayOf(target), group, false).reference)
    assertTrue(header.areChildrenProcessed())

    val resources = manipulator.addGroup("<group>", "Resources", null, null)
    // A group added without a parent is appended to the main group after Sources.
    assertEquals(listOf("Sources", "Resources"), file.projectObject.mainGroup!!.children.map { it.displayName })
    // The target has no HEADERS phase, and adding to that phase returns null.
    assertEquals(null, manipulator.addToTarget(target, header.reference, PBXBuildPhase.Type.HEADERS))
    // Asking for the SOURCES phase explicitly puts the header into the existing phase after
    // util.c.
    manipulator.addToTarget(target, header.reference, PBXBuildPhase.Type.SOURCES)
    assertEquals(listOf("main.m", "util.c", "util.h"), target.getBuildPhase(PBXBuildPhase.Type.SOURCES)!!.files.map { it.fileRef!!.path })
    assertTrue(resources.children.isEmpty())
  }

  @Test
  fun `the manipulator writes edited build settings, links targets and removes a target with what it owns`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    val app = file.getTargets(PBXNativeTarget::class.java).single()
    val configuration = app.buildConfigurations.single()
    val manipulator = file.getManipulator(false)
    val resolver = object : CachingBuildSettingsResolver(project) {
      override fun getProjectFile() = file
      override fun getTarget() = app
      override fun getBuildConfiguration() = configuration
      override fun getSdk(): AppleSdk? = null
      override fun getArchitectures(): List<ArchitectureValue>? = null
      override fun areSdkAndArchitectureOverridden() = true
    }

    val productName = resolver.getBuildSetting("PRODUCT_NAME")
    // The unresolved string keeps the macro text as declared in C2.
    assertEquals("${'$'}(TARGET_NAME)", productName.unresolvedString)
    productName.setUnresolvedString("Renamed")
    // The edited setting only reaches the configuration's declared values once setBuildSetting
    // writes it back.
    manipulator.setBuildSetting(configuration, productName)
    assertEquals("Renamed", configuration.declaredBuildSettingValues.getString("PRODUCT_NAME"))
    // The project-level Debug configuration maps to the target configuration with the same name.
    assertEquals(configuration, app.findSimilarOfPreferredConfiguration(file.projectObject.buildConfigurations.single()))
    assertEquals(file.projectObject.buildConfigurations.single(), configuration.baseConfiguration)

    val tests = manipulator.addNativeTarget("AppTests", "com.apple.product-type.bundle.unit-test", mapOf("SDKROOT" to "macosx"), null)
    val testsDebug = manipulator.addConfiguration("Debug", mapOf("BUNDLE_LOADER" to "${'$'}(TEST_HOST)"), tests)
    // Settings given when the target was created are merged into each configuration added to it
    // later, alongside that configuration's own settings.
    assertEquals(mapOf("SDKROOT" to "macosx", "BUNDLE_LOADER" to "${'$'}(TEST_HOST)"), testsDebug.declaredBuildSettingValues.attributes)
    // The product name is the target name plus the extension for the unit-test bundle type.
    assertEquals("AppTests.xctest", tests.productReference!!.path)
    manipulator.addTargetDependency(tests, app)
    // Repeating the call adds no second dependency, as the next assertion shows.
    manipulator.addTargetDependency(tests, app)
    assertEquals(listOf(app), tests.resolvedDependencies)
    manipulator.addFramework("XCTest", tests)
    manipulator.addProductDependency(tests, app)
    // The framework path lies under System/Library/Frameworks, and both entries keep the order of
    // the calls that added them.
    assertEquals(listOf("System/Library/Frameworks/XCTest.framework", "App.app"), tests.frameworks.map { it.path })

    // Removing the target also drops the dependency pointing at it and its Sources phase, which
    // was the only one in the file.
    manipulator.removeTarget(app)
    assertEquals(listOf("AppTests"), file.getTargets(PBXTarget::class.java).map { it.name })
    assertTrue(tests.resolvedDependencies.isEmpty())
    assertTrue(file.getObjects(PBXSourcesBuildPhase::class.java).isEmpty())
  }

  @Test
  fun `a new project starts empty and takes configurations on the project level`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("New.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    // The file is left empty because createNewProject builds the object graph from scratch rather
    // than parsing it.
    Files.writeString(pbxproj, "")
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFileManipulator.createNewProject(project, fs.refreshAndFindFileByPath(dir.toString())!!,
                                                           fs.refreshAndFindFileByPath(pbxproj.toString())!!, null, null)
    assertTrue(file.getTargets(PBXTarget::class.java).isEmpty())
    assertEquals("Products", file.projectObject.productRefGroup!!.name)

    val manipulator = file.getManipulator(false)
    // A null target puts the configuration into the project-level configuration list.
    manipulator.addConfiguration("Debug", mapOf("ONLY_ACTIVE_ARCH" to "YES"), null)
    manipulator.addConfiguration("Release", mapOf(), null)
    val list = file.projectObject.buildConfigurationList!!
    assertEquals(listOf("Debug", "Release"), list.configurations.map { it.name })
    // The first configuration added becomes the list's default.
    assertEquals("Debug", list.defaultConfiguration!!.name)
    assertEquals("Release", list.findConfiguration("Release")!!.name)

    val app = manipulator.addNativeTarget("App", "com.apple.product-type.application", mapOf(), null)
    assertEquals("App.app", app.productReference!!.path)
    // The product reference created with the target is marked as a product reference.
    assertTrue(app.productReference!!.isProductReference)
    assertEquals(listOf(app), file.findTargets(PBXNativeTarget::class.java))
  }
}
