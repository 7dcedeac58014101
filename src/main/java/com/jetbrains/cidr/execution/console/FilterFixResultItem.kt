package com.jetbrains.cidr.execution.console

import com.intellij.execution.filters.Filter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/**
 * A highlighted console range that offers actions fixing the problem its line reports.
 */
abstract class FilterFixResultItem(highlightStartOffset: Int, highlightEndOffset: Int) :
  Filter.ResultItem(highlightStartOffset, highlightEndOffset, null) {
  abstract val project: Project

  abstract fun getActions(): List<AnAction>
}
