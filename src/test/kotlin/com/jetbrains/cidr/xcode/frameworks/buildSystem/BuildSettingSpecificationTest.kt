/*
 * Checks that AppleSdkManager builds the native build system and the platform architectures from
 * the .xcspec files of the selected Xcode's platform. Build settings keep the order of their
 * Options, and each setting's type decides which specification class it gets. Enumeration values
 * and their display names become specifications and descriptions. Architectures can be found by
 * their setting name.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem

import com.intellij.idea.startApplication
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class BuildSettingSpecificationTest {
  /**
   * Writes an XML plist made from the given key-value pairs to file.
   */
  private fun plist(file: File, vararg entries: Pair<String, Any>) = XMLPlistDriver().write(Plist(mapOf(*entries)), file)

  @Test
  fun `the build system, its settings and the architectures come from the platform's specifications`(@TempDir dir: File) {
    val developer = File(dir, "Xcode.app/Contents/Developer")
    val macos = File(developer, "Platforms/MacOSX.platform")
    plist(File(macos, "Info.plist"), "Name" to "macosx", "Description" to "macOS", "Version" to "14.0")
    val specs = File(macos, "Developer/Library/Xcode/Specifications")
    plist(File(specs, "BuildSystem.xcspec"), "Type" to "BuildSystem", "Identifier" to "com.apple.build-system.native",
          "Options" to listOf(
            Plist(mapOf("Name" to "GCC_OPTIMIZATION_LEVEL", "Type" to "Enumeration", "Category" to "CodeGeneration",
                        "Values" to listOf(Plist(mapOf("Value" to "0", "DisplayName" to "None [-O0]")), "s"),
                        "DisplayName" to "Optimization Level")),
            Plist(mapOf("Name" to "ENABLE_BITCODE", "Type" to "Boolean", "DefaultValue" to "NO")),
            Plist(mapOf("Name" to "HEADER_SEARCH_PATHS", "Type" to "PathList")),
            Plist(mapOf("Type" to "String"))))
    plist(File(specs, "Architectures.xcspec"), "Type" to "Architecture", "Identifier" to "Standard",
          "Name" to "Standard Architectures", "ArchitectureSetting" to "ARCHS_STANDARD", "ListInEnum" to true)

    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)
    val manager = AppleSdkManager.getInstance()
    // reload is called after the path is selected, so the manager reads the specifications written
    // above.
    manager.reload()

    val buildSystem = manager.findBuildSystem(AppleBuildSystem.Type.NATIVE)!!
    // Settings keep the order in which the Options list declares them.
    assertEquals(listOf("GCC_OPTIMIZATION_LEVEL", "ENABLE_BITCODE", "HEADER_SEARCH_PATHS"), buildSystem.buildSettings.toList())
    val optimization = buildSystem.getSpecification("GCC_OPTIMIZATION_LEVEL") as EnumBuildSettingSpecification
    // values takes Value from the dictionary entry and uses the bare string as it is.
    assertEquals(listOf("0", "s"), optimization.values)
    assertEquals("CodeGeneration", optimization.category)
    assertEquals("Optimization Level", buildSystem.getDescription("GCC_OPTIMIZATION_LEVEL")!!.displayName)
    // The display name given for one enumeration value is found under that value's key in
    // valueSpecs.
    assertEquals("None [-O0]", buildSystem.getDescription("GCC_OPTIMIZATION_LEVEL")!!.valueSpecs["0"]!!.displayName)
    assertEquals(BuildSettingSpecification.Type.BOOLEAN, buildSystem.getSpecification("ENABLE_BITCODE")!!.type)
    assertEquals("NO", buildSystem.getSpecification("ENABLE_BITCODE")!!.defaultValue)
    assertEquals(BuildSettingSpecification.Type.PATH_LIST, buildSystem.getSpecification("HEADER_SEARCH_PATHS")!!.type)
    // Only a native build system is specified, so asking for EXTERNAL gives null.
    assertNull(manager.findBuildSystem(AppleBuildSystem.Type.EXTERNAL))

    val platform = manager.findPlatformByType(ApplePlatform.Type.MACOS)!!
    // The architecture is looked up by its ArchitectureSetting, not by its Identifier; an unknown
    // setting name gives null.
    val standard = platform.findArchitectureBySetting("ARCHS_STANDARD")!!
    assertEquals("Standard Architectures", standard.displayableName)
    assertTrue(standard.isListInEnum)
    assertNull(platform.findArchitectureBySetting("ARCHS_UNKNOWN"))
  }
}
