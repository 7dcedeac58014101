/*
 * Filters console lines with the toolchain filter obtained for a null toolchain name.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project

class DefaultStacktraceFilter(val project: Project) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // The filter is fetched again for every line.
    val toolchainFilter = getFilterForToolchain(null, project)
    return toolchainFilter.applyFilter(line, entireLength)
  }
}
