/*
 * Attaches the Gson error filter to consoles only for projects that CompDBUtil reports as
 * compilation-database projects; every other project gets an empty filter array.
 */
package com.jetbrains.cidr.cpp.compdb.ui

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.CompDBUtil

class CompDBConsoleFilterProvider : ConsoleFilterProvider {
  override fun getDefaultFilters(project: Project): Array<Filter> = if (CompDBUtil.isCompDBProject(project)) {
    arrayOf(GsonErrorFilter(project))
  } else {
    emptyArray()
  }
}
