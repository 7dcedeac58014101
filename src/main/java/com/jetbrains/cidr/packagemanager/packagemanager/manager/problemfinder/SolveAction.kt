package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder

/**
 * One fix in the problem popup of the console: runs the fix's own action.
 */
internal class SolveAction(private val solve: PackageProblemFinder.InlineSolveOfProblem, text: () -> String) :
    DumbAwareAction(text) {
    override fun actionPerformed(e: AnActionEvent) {
        solve.action.invoke()
    }
}
