/*
 * Round-trips the gem SDK through the state element of CocoaPodsSettings: a registered Ruby SDK
 * saved by name and kind comes back as the same instance. An element naming the same SDK with
 * another kind, or a state read after the SDK was unregistered, leaves gemSdk null.
 */
package com.jetbrains.cidr.cocoapods

import com.intellij.idea.startApplication
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkType

class CocoaPodsSettingsTest {
  @Test
  fun theGemSdkIsStoredByNameAndOnlyARegisteredRubySdkComesBack() {
    startApplication(emptyList())
    val ruby = ProjectJdkImpl("ruby-3.2", RubySdkType.getInstance())
    ProjectJdkTable.getInstance().addJdk(ruby)
    try {
      // The state comes from a separate settings instance, so restoring it shares no fields with
      // the instance that wrote it.
      val state = CocoaPodsSettings().apply { gemSdk = ruby }.state!!

      val restored = CocoaPodsSettings()
      restored.loadState(state)
      assertSame(ruby, restored.gemSdk, "the stored name and kind find the registered SDK")

      // Same SDK name as the registered Ruby SDK but a different type attribute, so a match on the
      // name alone is not enough.
      val other = Element("CocoaPodsSettings").addContent(Element(CocoaPodsSettings.GEM_SDK).setAttribute("name", "ruby-3.2").setAttribute("type", "JavaSDK"))
      restored.loadState(other)
      // restored held the Ruby SDK before this call, so loadState must also clear the earlier
      // value, not only skip the mismatch.
      assertNull(restored.gemSdk, "an SDK of another kind is dropped, and the earlier one is reset")

      ProjectJdkTable.getInstance().removeJdk(ruby)
      restored.loadState(state)
      assertNull(restored.gemSdk, "a Ruby SDK no longer registered is not found")
    }
    finally {
      // Removes the SDK from the shared table when an assertion fails before it is unregistered
      // above.
      ProjectJdkTable.getInstance().removeJdk(ruby)
    }
  }
}
