/*
 * Checks changeGenerator, which rewrites a CMake option string to carry a given -G generator. The
 * generator is added in front when absent and replaces the last one when present. A blank name
 * drops the generator, and a name containing blanks is quoted.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CMakeGeneratorComboBoxTest {
  @Test
  fun `adds a generator in front, quoting a name with blanks`() {
    assertEquals("-G \"Unix Makefiles\" -DA=1", CMakeGeneratorComboBox.changeGenerator("-DA=1", "Unix Makefiles"))
    // A name made only of a blank adds nothing and leaves the options as they were.
    assertEquals("-DA=1", CMakeGeneratorComboBox.changeGenerator("-DA=1", " "))
  }

  @Test
  fun `replaces the last generator and keeps the rest`() {
    assertEquals("-DA=1 -G Ninja -DB=2", CMakeGeneratorComboBox.changeGenerator("-DA=1 -G Xcode -DB=2", "Ninja"))
    assertEquals("-G \"Unix Makefiles\"", CMakeGeneratorComboBox.changeGenerator("-G \"Ninja Multi-Config\"", "Unix Makefiles"))
  }

  @Test
  fun `a blank name removes the generator with one of its blanks`() {
    assertEquals("-DA=1 -DB=2", CMakeGeneratorComboBox.changeGenerator("-DA=1 -G Ninja -DB=2", ""))
    // The attached form -GNinja is recognized too, and the result keeps no leading blanks.
    assertEquals("-DB=2", CMakeGeneratorComboBox.changeGenerator("-GNinja   -DB=2", ""))
    assertEquals("-DA=1", CMakeGeneratorComboBox.changeGenerator("-DA=1 -G Ninja", ""))
  }
}
