/*
 * Build console view whose toolbar starts with a stop-build action bound to this console and a
 * separator, followed by the default console actions.
 */
package com.jetbrains.cidr.cpp.compdb.execution.build

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ArrayUtil
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil

class CompDBBuildConsoleView(project: Project, searchScope: GlobalSearchScope, viewer: Boolean, usePredefinedMessageFilter: Boolean) : ConsoleViewImpl(project, searchScope, viewer, usePredefinedMessageFilter) {
  override fun createConsoleActions(): Array<AnAction> {
    val actions = arrayOf<AnAction>(CLionBuildUtil.StopBuildAction(this), Separator.create())
    // mergeArrays keeps the order of its inputs, so the stop action and separator come before the
    // inherited actions.
    return ArrayUtil.mergeArrays(actions, *super.createConsoleActions())
  }
}
