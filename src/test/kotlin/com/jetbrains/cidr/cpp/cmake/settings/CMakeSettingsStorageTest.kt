/*
 * Round-trips CMake settings through state and loadState, and converts old XML elements with
 * toState. A profile from a preset comes back with only its name, build directory and preset flag.
 * An element without a configurations child becomes one profile in the given storage location. A
 * top-level ADDITIONAL_BUILD_OPTIONS attribute becomes the build options of the stored profiles.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Profile
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.State.Location
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class CMakeSettingsStorageTest {
  @Test
  fun `profiles survive a save and a load, a preset profile only with what it stores`() {
    // All arguments are given positionally, in the constructor's order, and the loaded copy must
    // equal this profile as a whole.
    val own = Profile("Release-Remote", "Release-Remote", "Release", "Remote", "-G Ninja", false, mapOf("CC" to "clang"),
                      File("out/release"), "-j 4", false, true, Location.WORKSPACE_LOCAL, false)
    // The toolchain and generation options set here are expected to be null after the load, as the
    // checks below assert.
    val preset = Profile("ci", toolchainName = "Remote", generationOptions = "--preset ci", generationDir = File("/tmp/ci"), fromPreset = true)
    val saved = CMakeSettings().apply { isAutoReloadEnabled = true; profiles = listOf(own, preset) }

    val loaded = CMakeSettings().apply { loadState(saved.state) }

    assertTrue(loaded.isAutoReloadEnabled)
    assertEquals(own, loaded.profiles[0])
    val loadedPreset = loaded.profiles[1]
    assertEquals(listOf("ci", "/tmp/ci", "true"), listOf(loadedPreset.name, loadedPreset.generationDir?.path, loadedPreset.fromPreset.toString()))
    assertNull(loadedPreset.toolchainName)
    assertNull(loadedPreset.generationOptions)
  }

  @Test
  fun `the old single-profile form becomes one profile and shared build options reach every profile`() {
    // The single-profile form puts the attributes directly on the state element. PROFILE_NAME also
    // becomes the build type, as the assertion below expects.
    val old = Element("state").setAttribute("GENERATION_PASS_SYSTEM_ENVIRONMENT", "false").setAttribute("PROFILE_NAME", "Debug")
      .setAttribute("GENERATION_OPTIONS", "-DX=1")
    val single = old.toState(Location.SHARED).profiles.single()
    assertEquals(listOf("Debug", "Debug", "-DX=1", "false"), listOf(single.name, single.buildType, single.generationOptions, single.passSystemEnvironment.toString()))
    assertEquals(Location.SHARED, single.storageLocation)

    // The top-level -k, not the configuration's own -j 2, is expected as the profile's build
    // options.
    val shared = Element("state").setAttribute("ADDITIONAL_BUILD_OPTIONS", "-k")
      .addContent(Element("configurations").addContent(Element("configuration").setAttribute("PROFILE_NAME", "a").setAttribute("BUILD_OPTIONS", "-j 2")))
    assertEquals("-k", shared.toState(Location.WORKSPACE_LOCAL).profiles.single().buildOptions)
  }

  @Test
  fun `a profile of the Default build type keeps it after a save and a load`() {
    // Default must be stored and read back as a build type of its own.
    val saved = CMakeSettings().apply { profiles = listOf(Profile("Plain", buildType = "Default")) }
    assertEquals("Default", CMakeSettings().apply { loadState(saved.state) }.profiles.single().buildType)
  }
}
