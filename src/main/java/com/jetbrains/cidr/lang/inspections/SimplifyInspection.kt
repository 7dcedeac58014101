/*
 * Clang-tidy-backed inspection with four simplification toggles, each shown as a checkbox in the
 * options panel. A checkbox change updates its field and writes the matching check option as "1"
 * or "0" under a key prefixed with the check name. The panel stacks the checkboxes one per
 * grid-bag row, with a trailing spacer that takes the spare vertical space.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.ui.components.JBCheckBox
import com.intellij.uiDesigner.core.Spacer
import com.intellij.util.ui.GridBag
import com.jetbrains.cidr.lang.OCInspectionsBundle
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

class SimplifyInspection : OurClangTidyInspection() {
    override fun getCheckName() = "clion-simplify"
    override fun getDisplayName() = OCInspectionsBundle.message("inspection.display.name.simplifiable.statement")

    /**
     * These are the initial checkbox states: the if-with-return rule starts disabled, and the
     * other three start enabled.
     */
    private var enableSimplifyConstantConditions = true
    private var enableSimplifyEqualToTrueFalse = true
    private var enableSimplifyTernaryWithConstantBranch = true
    private var enableSimplifyIfWithReturn = false

    override fun createOptionsPanel(): JComponent {
        // Every row anchors at the top left and fills horizontally. Only the final spacer gets
        // vertical weight, which keeps the checkboxes pushed to the top.
        var c = GridBag().setDefaultAnchor(GridBagConstraints.NORTHWEST).setDefaultFill(GridBagConstraints.HORIZONTAL).setDefaultWeightX(1.0)
            .setDefaultWeightY(0.0)
        return JPanel(GridBagLayout()).apply {
            add(createSimplifyConstantConditionsCB(), c.nextLine())
            add(createSimplifyEqualToTrueFalseCB(), c.nextLine())
            add(createSimplifyTernaryWithConstantBranchCB(), c.nextLine())
            add(createSimplifyIfWithReturnCB(), c.nextLine())
            add(Spacer(), c.nextLine().weighty(1.0))
        }
    }

    private fun createSimplifyConstantConditionsCB(): JComponent {
        return JBCheckBox(
            OCInspectionsBundle.message("checkbox.simplify.if.true.while.false"),
            enableSimplifyConstantConditions
        ).apply {
            // A Swing ChangeListener fires on any button-model change, such as rollover or press,
            // and not only on toggling. The option is therefore rewritten with the current
            // selection each time.
            addChangeListener {
                enableSimplifyConstantConditions = isSelected
                // The key becomes, for example, "clion-simplify.SimplifyConstantConditions" with
                // the value "1" when checked and "0" when unchecked.
                addOrReplaceCheckOption(
                    "$checkName.SimplifyConstantConditions",
                    (if (enableSimplifyConstantConditions) 1 else 0).toString()
                )
            }
        }.wrapInVerticalFlowPanel()
    }

    private fun createSimplifyEqualToTrueFalseCB(): JComponent {
        return JBCheckBox(
            OCInspectionsBundle.message("checkbox.simplify.condition.true"),
            enableSimplifyEqualToTrueFalse
        ).apply {
            // Same pattern as the constant-conditions checkbox: the field tracks the selection,
            // and the option is rewritten as "1" or "0".
            addChangeListener {
                enableSimplifyEqualToTrueFalse = isSelected
                addOrReplaceCheckOption(
                    "$checkName.SimplifyEqualToTrueFalse",
                    (if (enableSimplifyEqualToTrueFalse) 1 else 0).toString()
                )
            }
        }.wrapInVerticalFlowPanel()
    }

    private fun createSimplifyTernaryWithConstantBranchCB(): JComponent {
        return JBCheckBox(
            OCInspectionsBundle.message("checkbox.simplify.condition1.true.condition2"),
            enableSimplifyTernaryWithConstantBranch
        ).apply {
            // Same pattern: the field mirrors the selection, and the check option is rewritten
            // with the new flag.
            addChangeListener {
                enableSimplifyTernaryWithConstantBranch = isSelected
                addOrReplaceCheckOption(
                    "$checkName.SimplifyTernaryWithConstantBranch",
                    (if (enableSimplifyTernaryWithConstantBranch) 1 else 0).toString()
                )
            }
        }.wrapInVerticalFlowPanel()
    }

    private fun createSimplifyIfWithReturnCB(): JComponent {
        return JBCheckBox(OCInspectionsBundle.message("checkbox.simplify.if.condition1.return.true.return.condition2"), enableSimplifyIfWithReturn).apply {
            // Same pattern for the if-with-return rule, which is the only toggle whose field
            // starts false.
            addChangeListener {
                enableSimplifyIfWithReturn = isSelected
                addOrReplaceCheckOption("${checkName}.SimplifyIfWithReturn", (if (enableSimplifyIfWithReturn) 1 else 0).toString())
            }
        }.wrapInVerticalFlowPanel()
    }

    /**
     * Puts the checkbox alone in a vertical-flow panel, which then occupies its grid-bag row.
     */
    private fun JBCheckBox.wrapInVerticalFlowPanel() = JPanel(VerticalFlowLayout()).also {
        it.add(this)
    }
}
