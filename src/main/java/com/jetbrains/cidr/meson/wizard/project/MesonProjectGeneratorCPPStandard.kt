package com.jetbrains.cidr.meson.wizard.project

import org.jetbrains.annotations.Nls

/**
 * The C++ standards a new Meson project may set as its cpp_std option.
 */
enum class MesonProjectGeneratorCPPStandard(val mesonValue: String) {
  CPP11("c++11"),
  CPP14("c++14"),
  CPP17("c++17"),
  CPP20("c++20");

  @Nls
  fun asNls(): String = "C++" + name.removePrefix("CPP")
}
