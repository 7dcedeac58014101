/*
 * Checks the rules that decide which Xcode resolve contexts get loaded. The SDK-kind and
 * architecture rules are plain enum calls and need no setup. The third test starts the application
 * and opens a project on a temporary directory, because the settings are fetched per project and
 * the load intentions act on a project. It then looks at the stored state after two intentions and
 * after a temporary override.
 */
package com.jetbrains.cidr.xcode.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.Disposable
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.model.XCLoadResolveContextIntentionAction
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings.Arch
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings.Holder
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings.Sdk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class XCUnloadedResolveContextsSettingsTest {
  @Test
  fun `sdk kinds decide which platforms load and what they leave out`() {
    // A simulator choice loads both simulator and macOS platforms but not the iOS device platform.
    // A device choice leaves out the watch simulator.
    assertTrue(Sdk.SIMULATOR.shouldLoad(ApplePlatform.Type.IOS_SIMULATOR))
    assertTrue(Sdk.SIMULATOR.shouldLoad(ApplePlatform.Type.MACOS))
    assertFalse(Sdk.SIMULATOR.shouldLoad(ApplePlatform.Type.IOS))
    assertFalse(Sdk.DEVICE.shouldLoad(ApplePlatform.Type.WATCH_SIMULATOR))
    // Inverse swaps simulator and device; the combined kind has no inverse and gives null.
    assertEquals(Sdk.DEVICE, Sdk.SIMULATOR.inverse())
    assertNull(Sdk.SIMULATOR_DEVICE.inverse())
  }

  @Test
  fun `architecture restrictions pick the archs to load`() {
    val archs = listOf(ArchitectureValue.armv7, ArchitectureValue.arm64, ArchitectureValue.x86_64)
    // From armv7, arm64 and x86_64, ARM keeps only arm64, so armv7 is dropped even though it is
    // also an ARM architecture.
    assertEquals(listOf(ArchitectureValue.arm64), Arch.ARM.getArchsToLoad(archs))
    // With three candidates DEFAULT yields HOST_ARCH. With only armv7 given it yields armv7
    // itself, so a lone architecture is kept rather than replaced.
    assertEquals(listOf(ArchitectureValue.HOST_ARCH), Arch.DEFAULT.getArchsToLoad(archs))
    assertEquals(listOf(ArchitectureValue.armv7), Arch.DEFAULT.getArchsToLoad(listOf(ArchitectureValue.armv7)))
  }

  @Test
  fun `load intentions and overrides change the settings in force`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = XCUnloadedResolveContextsSettings.getInstance(project)
    // Start from a known state (device SDK, flag true, Intel archs) so that each intention's
    // change shows in the expected Holder.
    settings.updateState(Holder(Sdk.DEVICE, true, Arch.INTEL))

    XCLoadResolveContextIntentionAction.LoadSdk(Sdk.SIMULATOR_DEVICE).invoke(project, null, null)
    XCLoadResolveContextIntentionAction.LoadAllArch.invoke(project, null, null)
    // LoadSdk replaced the SDK kind and LoadAllArch turned the flag from true to false, while
    // Arch.INTEL stayed as it was.
    assertEquals(Holder(Sdk.SIMULATOR_DEVICE, false, Arch.INTEL), settings.state)

    // The empty disposable only bounds how long the override lasts.
    val disposable = Disposable { }
    // While the disposable lives, state reports the override's SDK instead of the stored one.
    XCUnloadedResolveContextsSettings.overrideSettings(Holder(Sdk.SIMULATOR, false), disposable)
    assertEquals(Sdk.SIMULATOR, settings.state.loadedSdks)
    Disposer.dispose(disposable)
    // Disposing ends the override, and the stored SIMULATOR_DEVICE is read again.
    assertEquals(Sdk.SIMULATOR_DEVICE, settings.state.loadedSdks)
  }
}
