/*
 * Overrides the RadRefactorMenu action group, titled with the platform's standard Refactoring menu
 * text.
 */
package com.jetbrains.cidr.radler.actions

import com.intellij.idea.ActionsBundle
import com.jetbrains.rider.actions.RiderActionGroupOverride

class RadRefactoringActionGroup : RiderActionGroupOverride(
    "RadRefactorMenu",
    ActionsBundle.groupText("RefactoringMenu"),
    true
)
