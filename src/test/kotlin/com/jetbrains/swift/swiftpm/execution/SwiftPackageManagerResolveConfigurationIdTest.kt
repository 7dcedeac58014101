/*
 * Checks the parsers for resolve configuration ids of the form
 * swiftpm-package###target###sdk###architecture. The target part becomes a
 * SwiftPackageManagerTargetId, and the manifest's own target name is recognised as the manifest.
 * An id with only two parts gives no target, and one with five parts gives no architecture.
 */
package com.jetbrains.swift.swiftpm.execution

import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper.Companion.architectureId
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper.Companion.sdkId
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper.Companion.targetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SwiftPackageManagerResolveConfigurationIdTest {
  @Test
  fun `configuration ids carry package, target, sdk and architecture`() {
    val id = "swiftpm-Tool###App###macosx13.0###arm64"
    assertEquals(SwiftPackageManagerTargetId("Tool", "App"), targetId(id))
    assertEquals("macosx13.0", sdkId(id))
    assertEquals("arm64", architectureId(id))

    // Swapping App for the manifest's target name must yield an id marked as the manifest.
    assertTrue(targetId(id.replace("App", SwiftPackageManagerTargetId.forManifest("Tool").targetName))!!.isManifest)
    assertNull(targetId("swiftpm-Tool###App"))
    assertNull(architectureId("swiftpm-Tool###App###sdk###arm64###extra"))
  }
}
