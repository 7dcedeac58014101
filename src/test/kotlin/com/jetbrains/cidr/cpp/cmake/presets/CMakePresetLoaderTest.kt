/*
 * Tests how CMakePresetLoader turns presets files in the project directory into CMakeSettings
 * profiles, and how Schema reports broken files. The advanced setting held in option switches the
 * integration on and off. The setting is shared state, so every test leaves it at true afterwards.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class CMakePresetLoaderTest {
  @TempDir
  lateinit var dir: Path

  /**
   * This must match the registered advanced-setting id, or setBoolean and the loader read
   * different keys.
   */
  private val option = "cmake.enable.cmake.presets.integration"

  @AfterEach
  fun reset() = AdvancedSettings.setBoolean(option, true) // the declared default

  /**
   * Overwrites any earlier file of the same name in the temp directory and returns its path.
   */
  private fun write(name: String, text: String): Path = dir.resolve(name).also { Files.writeString(it, text) }

  @Test
  fun loadsVisiblePresetsAfterUserProfiles() {
    // Hidden "base" carries the generator, binaryDir and cache variables. "release" inherits it,
    // replaces CMAKE_BUILD_TYPE and sets FOO to null. The expected options hold no -DFOO, so null
    // removes the inherited value.
    write(Schema.PRESETS_FILE_NAME, """
      {"version": 3,
       "configurePresets": [
         {"name": "base", "hidden": true, "generator": "Ninja", "binaryDir": "${'$'}{sourceDir}/out/${'$'}{presetName}",
          "cacheVariables": {"CMAKE_BUILD_TYPE": "Debug", "FOO": "1"}},
         {"name": "release", "inherits": "base", "displayName": "Release build",
          "cacheVariables": {"CMAKE_BUILD_TYPE": {"type": "STRING", "value": "Release"}, "FOO": null}}
       ],
       "buildPresets": [{"name": "release-build", "configurePreset": "release", "configuration": "RelWithDebInfo"}]}
    """.trimIndent())
    AdvancedSettings.setBoolean(option, true)
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val settings = CMakeSettings.getInstance(project)
    // "old" marks a profile that came from a preset. After load it is gone, while the user's
    // "Mine" stays.
    settings.profiles = listOf(CMakeSettings.Profile("Mine"), CMakeSettings.Profile("old", fromPreset = true))

    CMakePresetLoader(project).load()

    val profiles = settings.profiles
    // Expected order: user profiles, then visible configure presets, then build presets. Hidden
    // "base" yields no profile.
    assertEquals(listOf("Mine", "release", "release-build"), profiles.map { it.name })
    val release = profiles[1]
    assertEquals("-G \"Ninja\"", release.generationOptions)
    // ${sourceDir}/out/${presetName} expands with the inheriting preset's name, giving
    // dir/out/release.
    assertEquals(File("$dir/out/release"), release.generationDir)
    // CMAKE_BUILD_TYPE goes to buildType, not into generationOptions.
    assertEquals("Release", release.buildType)
    assertEquals("Release build", release.displayName)
    // The build preset's configuration overrides the Release its configure preset would give.
    assertEquals("RelWithDebInfo", profiles[2].buildType)

    AdvancedSettings.setBoolean(option, false)
    // With the setting off, the same load removes the preset profiles and keeps the user's.
    CMakePresetLoader(project).load()
    assertEquals(listOf("Mine"), settings.profiles.map { it.name })
  }

  @Test
  fun presetsBecomeProfilesWhileTheSettingIsLeftAtItsDeclaredDefault() {
    write(Schema.PRESETS_FILE_NAME, """{"version": 3, "configurePresets": [{"name": "dev-debug", "binaryDir": "out"}]}""")
    // The setting is never set here, so this runs with its declared default.
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())

    CMakePresetLoader(project).load()

    assertEquals(listOf("dev-debug"), CMakeSettings.getInstance(project).profiles.map { it.name })
  }

  @Test
  fun schemaErrors() {
    val broken = write(Schema.PRESETS_FILE_NAME, "{ not json")
    // Text that is not JSON is reported as FileParsingException.
    assertThrows(FileParsingException::class.java) { Schema.load(listOf(broken)) }
    val cycle = write(Schema.USER_PRESETS_FILE_NAME,
                      """{"configurePresets": [{"name": "a", "inherits": "b"}, {"name": "b", "inherits": ["a"]}]}""")
    // "inherits" is accepted both as a string and as an array; the a→b→a loop is rejected.
    assertThrows(InvalidPresetException::class.java) { Schema.load(listOf(cycle)) }
    val orphan = write("orphan.json", """{"buildPresets": [{"name": "b", "configurePreset": "missing"}]}""")
    // Loading the orphan succeeds. The missing configure preset is only reported when the build
    // preset is turned into a profile.
    assertThrows(InvalidPresetException::class.java) { Schema.load(listOf(orphan)).buildPresetsMap.getValue("b").toCMakeProfile() }
    assertThrows(NoPresetFilesException::class.java) {
      // The "empty" directory is never created, so no presets file is found.
      Schema.loadForProject(ProjectImpl(dir.resolve("empty"), PluginDescriptorLoader.loaded()))
    }
  }
}
