/*
 * Checks that opening a folder holding an Xcode project builds the project model from the
 * project.pbxproj and shared schemes on disk. Each test writes the project files into a JUnit
 * temporary directory, then calls startApplication, then openProject, and reads the result through
 * XcodeMetaData, XcodeSchemesManager and RunManager. The first test uses a fixed two-target
 * project with one shared scheme. The second builds schemeless projects from target name and
 * product type pairs and checks which single default run configuration appears.
 */
package com.jetbrains.cidr.project

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.XcodeSchemesManager
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class XcodeProjectOpenProcessorTest {
  /**
   * Both targets have their own configuration lists (L2 for T1 with C3/C4, L3 for T2 with C5/C6),
   * each naming Debug and Release; these give the expected map below, while L1 with SDKROOT
   * belongs to the project object R1.
   */
  private val pbxproj = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        G0 = {isa = PBXGroup; children = ( ); sourceTree = "<group>"; };
        T1 /* Demo */ = {isa = PBXNativeTarget; buildConfigurationList = L2; buildPhases = ( ); name = Demo; productType = "com.apple.product-type.tool"; };
        T2 /* DemoTests */ = {isa = PBXNativeTarget; buildConfigurationList = L3; buildPhases = ( ); name = DemoTests;
          productType = "com.apple.product-type.bundle.unit-test"; };
        C1 = {isa = XCBuildConfiguration; buildSettings = { SDKROOT = macosx; }; name = Debug; };
        C2 = {isa = XCBuildConfiguration; buildSettings = { SDKROOT = macosx; }; name = Release; };
        C3 = {isa = XCBuildConfiguration; buildSettings = { }; name = Debug; };
        C4 = {isa = XCBuildConfiguration; buildSettings = { }; name = Release; };
        C5 = {isa = XCBuildConfiguration; buildSettings = { }; name = Debug; };
        C6 = {isa = XCBuildConfiguration; buildSettings = { }; name = Release; };
        L1 = {isa = XCConfigurationList; buildConfigurations = ( C1, C2, ); defaultConfigurationName = Release; };
        L2 = {isa = XCConfigurationList; buildConfigurations = ( C3, C4, ); defaultConfigurationName = Release; };
        L3 = {isa = XCConfigurationList; buildConfigurations = ( C5, C6, ); defaultConfigurationName = Release; };
        R1 /* Project object */ = {isa = PBXProject; buildConfigurationList = L1; compatibilityVersion = "Xcode 3.2"; mainGroup = G0;
          targets = ( T1, T2, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  /**
   * The build and launch actions both reference BlueprintIdentifier T1, the Demo target of the
   * pbxproj above, and launch uses the Debug configuration.
   */
  private val scheme = """
    <?xml version="1.0" encoding="UTF-8"?>
    <Scheme version = "1.3">
      <BuildAction><BuildActionEntries><BuildActionEntry buildForRunning = "YES">
        <BuildableReference BuildableIdentifier = "primary" BlueprintIdentifier = "T1" BuildableName = "Demo" BlueprintName = "Demo"
          ReferencedContainer = "container:Demo.xcodeproj"/>
      </BuildActionEntry></BuildActionEntries></BuildAction>
      <LaunchAction buildConfiguration = "Debug"><BuildableProductRunnable>
        <BuildableReference BuildableIdentifier = "primary" BlueprintIdentifier = "T1" BuildableName = "Demo" BlueprintName = "Demo"
          ReferencedContainer = "container:Demo.xcodeproj"/>
      </BuildableProductRunnable></LaunchAction>
    </Scheme>
  """.trimIndent()

  @Test
  fun `a folder holding an Xcode project opens from the start as that project, with its targets, configurations, scheme and run configuration`(@TempDir dir: Path) {
    // Creating the xcschemes path also creates Demo.xcodeproj, so the pbxproj written next already
    // has its parent directory.
    val schemes = Files.createDirectories(dir.resolve("Demo.xcodeproj/xcshareddata/xcschemes"))
    Files.writeString(dir.resolve("Demo.xcodeproj/project.pbxproj"), pbxproj)
    Files.writeString(schemes.resolve("Demo.xcscheme"), scheme)
    // Started only after all files are written, so the open below reads the complete project.
    startApplication(emptyList())

    val project = openProject(dir)
    assertEquals("Demo", project.name)
    // single() throws unless exactly one Xcode project was loaded from the folder.
    val file = XcodeMetaData.getInstance(project).allProjects.single()
    // Maps compare without regard to target order, but each target's configuration names must come
    // in list order, Debug then Release.
    assertEquals(mapOf("Demo" to listOf("Debug", "Release"), "DemoTests" to listOf("Debug", "Release")),
                 file.getTargets(PBXTarget::class.java).associate { it.name to it.buildConfigurations.map { c -> c.name } })
    // the scheme's run configuration loads with the project
    assertEquals(listOf("Demo"), RunManager.getInstance(project).allSettings.map { it.name })
    assertEquals(listOf("Demo"), XcodeSchemesManager.getInstance(project).schemes.map { it.name })
    // and is selected once the workspace the open synchronizes is there
    assertEquals("Demo", RunManager.getInstance(project).selectedConfiguration?.name)
  }

  @Test
  fun `a project with no scheme opens with one default configuration, of the first runnable target its type selects`(@TempDir dir: Path) {
    startApplication(emptyList())
    /** The run configurations of the project [name] with no scheme and these targets (name to product type), opened from the start. */
    fun configurations(name: String, vararg targets: Pair<String, String>): List<String> {
      // For two targets this gives "T0, T1, ", so the list reads "targets = ( T0, T1, );" with the
      // trailing comma used in the fixed pbxproj.
      val ids = targets.indices.joinToString("") { "T$it, " }
      // Each call writes to its own name/name.xcodeproj folder, so later calls in this test do not
      // overwrite earlier projects; all targets share list L1 with Debug only.
      Files.writeString(Files.createDirectories(dir.resolve("$name/$name.xcodeproj")).resolve("project.pbxproj"), """
        { archiveVersion = 1; objectVersion = 46; rootObject = R1; objects = {
          G0 = {isa = PBXGroup; children = ( ); sourceTree = "<group>"; };
          C1 = {isa = XCBuildConfiguration; buildSettings = { SDKROOT = macosx; }; name = Debug; };
          L1 = {isa = XCConfigurationList; buildConfigurations = ( C1, ); defaultConfigurationName = Debug; };
          ${targets.withIndex().joinToString("\n") { (i, t) -> "T$i = {isa = PBXNativeTarget; buildConfigurationList = L1; buildPhases = ( ); name = ${t.first}; productType = \"com.apple.product-type.${t.second}\"; };" }}
          R1 = {isa = PBXProject; buildConfigurationList = L1; compatibilityVersion = "Xcode 3.2"; mainGroup = G0; targets = ( $ids); };
        }; }
      """.trimIndent())
      // The cast throws if a configuration is not an AppCodeRunConfiguration; each entry is
      // formatted as "name (type display name): target name".
      return RunManager.getInstance(openProject(dir.resolve(name))).allSettings.map {
        "${it.name} (${it.type?.displayName}): ${(it.configuration as AppCodeRunConfiguration).target?.name}"
      }
    }

    // Core, a static library, comes first, yet the one configuration is made for App, the
    // application target.
    assertEquals(listOf("App (Xcode Application): App"), configurations("Demo", "Core" to "library.static", "App" to "application"))
    // A unit-test bundle target gets a configuration of the XCTest type instead.
    assertEquals(listOf("DemoTests (XCTest): DemoTests"), configurations("Tests", "DemoTests" to "bundle.unit-test"))
  }
}
