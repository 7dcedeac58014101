/*
 * Checks that the Meson template group is titled "Meson" and lists its four project templates in a
 * fixed order. It also checks that the target-name functions turn any project name into a valid
 * Meson identifier, using a per-language default when nothing usable remains.
 */
package com.jetbrains.cidr.meson.wizard

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MesonFileTemplateFactoryTest {
  @Test
  fun templateGroupListsTheFourProjectTemplates() {
    val group = MesonFileTemplateFactory().fileTemplatesDescriptor
    assertEquals("Meson", group.title)
    assertEquals(listOf(MESON_C_EXECUTABLE_NAME, MESON_C_LIBRARY_NAME, MESON_CPP_EXECUTABLE_NAME, MESON_CPP_LIBRARY_NAME),
                 group.templates.map { it.fileName })
    assertEquals("C++ library meson.build", group.templates[3].displayName)
  }

  @Test
  fun targetNamesAreMadeValidMesonIdentifiers() {
    // Expected values: in "my-app 2!" the hyphen becomes an underscore and the space and "!" are
    // dropped, so it gives my_app2; a leading digit gets an underscore prefix, so "3d-lib" gives
    // _3d_lib.
    assertEquals("my_app2", MESON_EXECUTABLE_C_TARGET_NAME("my-app 2!"))
    assertEquals("_3d_lib", MESON_LIBRARY_CPP_TARGET_NAME("3d-lib"))
    assertEquals("c_target", MESON_LIBRARY_C_TARGET_NAME("!!!"))
    assertEquals("cpp_target", MESON_EXECUTABLE_CPP_TARGET_NAME(" "))
  }
}
