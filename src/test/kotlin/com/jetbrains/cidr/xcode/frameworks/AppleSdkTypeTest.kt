/*
 * Checks AppleSdkType on an SDK home made from one SDKSettings.plist and a few header folders. It
 * accepts the home as valid, takes the version from the plist and the name from the folder, and
 * collects header roots into the SDK through its SdkModificator, committing at the end.
 */
package com.jetbrains.cidr.xcode.frameworks

import com.intellij.idea.startApplication
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkModificator
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppleSdkTypeTest {
  @Test
  fun `an SDK home is named and versioned from its settings, and its header roots are collected`(@TempDir dir: File) {
    startApplication(emptyList())
    val home = File(dir, "MacOSX14.0.sdk")
    // The plist holds only Version; the suggested name comes from the folder name.
    XMLPlistDriver().write(Plist(mapOf("Version" to "14.0")), File(home, "SDKSettings.plist"))
    File(home, "usr/include").mkdirs()
    File(home, "System/Library/Frameworks/Foo.framework/Headers").mkdirs()
    File(home, "System/Library/Frameworks/Foo.framework/Frameworks/Bar.framework/PrivateHeaders").mkdirs()
    // Versions/A/Headers is created but must not appear among the collected roots.
    File(home, "System/Library/Frameworks/Foo.framework/Versions/A/Headers").mkdirs()
    val type = AppleSdkType()

    // A trailing slash on the home path is accepted, while the parent temp folder is not a valid
    // home.
    assertTrue(type.isValidSdkHome(home.path + "/"))
    assertFalse(type.isValidSdkHome(dir.path))
    assertEquals("14.0", type.getVersionString(home.path))
    // The .sdk extension is dropped: MacOSX14.0.sdk gives MacOSX14.0.
    assertEquals("MacOSX14.0", type.suggestSdkName(null, home.path))

    val roots = mutableListOf<String>()
    var committed = false
    // An Sdk implementation that records each added root relative to home and notes whether the
    // changes were committed.
    type.setupSdkPaths(object : Sdk {
      override fun getName() = "sdk"
      override fun getHomePath() = home.path
      override fun getSdkModificator() = object : SdkModificator {
        override fun addRoot(root: VirtualFile, rootType: OrderRootType) {
          roots += root.path.removePrefix(home.path + "/")
        }
        override fun commitChanges() {
          committed = true
        }
      }
    })
    // Roots come in this order: usr/include, then the framework's Headers, then the PrivateHeaders
    // of the framework nested inside it.
    assertEquals(listOf("usr/include", "System/Library/Frameworks/Foo.framework/Headers",
                        "System/Library/Frameworks/Foo.framework/Frameworks/Bar.framework/PrivateHeaders"), roots)
    assertTrue(committed)
  }
}
