/*
 * Describes one way of building a target: the make targets to run, an optional toolchain name and
 * a Category. The display name and the sort order are derived from these.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.util.text.NaturalComparator
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.util.Comparator

data class MakefileBuildConfiguration(val makeTargets: List<String>, val toolchainName: String? = null, val category: Category = Category.REGULAR) : CidrBuildConfiguration {
  enum class Category {
    PHONY,
    REGULAR,
    IMPLICIT
  }
  /**
   * Computed once at construction as a command-line string, for example targets all and install
   * give "all install".
   */
  override val name: String = ParametersListUtil.join(makeTargets)

  companion object {
    // Sorts by category in declaration order (PHONY, REGULAR, IMPLICIT), then by name in natural
    // order, so "t2" comes before "t10".
    val COMPARATOR: Comparator<MakefileBuildConfiguration> = Comparator.comparing(MakefileBuildConfiguration::category)
      .thenComparing(MakefileBuildConfiguration::name,  NaturalComparator.INSTANCE)
  }
}
