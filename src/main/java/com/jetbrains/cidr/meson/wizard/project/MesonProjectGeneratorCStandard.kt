package com.jetbrains.cidr.meson.wizard.project

import org.jetbrains.annotations.Nls

/**
 * The C standards a new Meson project may set as its c_std option.
 */
enum class MesonProjectGeneratorCStandard(val mesonValue: String) {
  C89("c89"),
  C99("c99"),
  C11("c11"),
  C17("c17");

  @Nls
  fun asNls(): String = name
}
