/*
 * Builds the target picker for a before-run task that runs a CMake build, and converts between its
 * selection and a saved state that holds an explicit target name and a predefined target name. The
 * combo holds three fixed items, the project's targets and one explicit-name item. On reset the
 * state becomes an item, and on apply the item is written back through the bound getter, setter
 * and property. Only CMake application run configurations accept the task.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrRunConfigurationEditorUtil
import com.jetbrains.cidr.ui.ActionItemsComboBox
import com.jetbrains.cidr.ui.InvalidItem
import com.jetbrains.cidr.ui.SortedCollectionComboBoxModel
import java.awt.Dimension

internal val ID = Key.create<CMakeExplicitTargetBeforeRunTask>("CMake.Explicit.Target")

internal fun canExecuteTask(configuration: RunConfiguration): Boolean {
  return configuration is CMakeAppRunConfiguration
}

internal fun Row.targetsComboBox(project: Project, state: CMakeExplicitTargetBeforeRunTaskState): Cell<ActionItemsComboBox<Any>> {
  val helper = CMakeBuildConfigurationHelper(project)

  // Explicit item first, then the predefined targets, then the project's targets
  val model = SortedCollectionComboBoxModel<Any>(Comparator { o1, o2 ->
    fun rank(item: Any?) = when (item) {
      is ExplicitTargetItem -> 0
      is AllTargetItem -> 10
      is InstallTargetItem -> 11
      is CleanTargetItem -> 12
      else -> 100
    }
    rank(o1).compareTo(rank(o2))
  })
  model.add(AllTargetItem)
  model.add(InstallTargetItem)
  model.add(CleanTargetItem)
  model.addAll(helper.getTargets())

  // Exactly one explicit-name entry is added. A saved name equal to one of the three fixed names
  // maps to a fixed item that is already in the model, so an empty ExplicitTargetItem(null) is
  // added instead.
  val explicitTargetName = state.explicitTargetName
  val explicitItem = explicitTargetName?.let(::explicitTargetNameToItem)
  if (explicitItem is ExplicitTargetItem) {
    model.add(explicitItem)
  }
  else {
    model.add(ExplicitTargetItem(null))
  }

  return cell(ActionItemsComboBox<Any>({ it is ExplicitTargetItem }))
    .applyToComponent {
      this.model = model
      this.setRenderer(Renderer(helper))
      this.minimumSize = Dimension(300, minimumSize.height)
      ComboboxSpeedSearch.installOn(this)
      resetComboItem(this, stateToItem(state, helper))
    }
    .bind(::getComboItem, ::resetComboItem, MutableProperty({ stateToItem(state, helper) },
                                                            { comboItem -> itemToState(state, comboItem) }))
}

/**
 * When the combo is editable and its editor holds text, the typed text takes precedence over the
 * selected item and is wrapped as an explicit target.
 */
private fun getComboItem(comboBox: ActionItemsComboBox<Any>): Any? {
  return if (comboBox.isEditable && comboBox.editor.item is String) {
    ExplicitTargetItem(comboBox.editor.item as String)
  }
  else comboBox.selectedItem
}

private fun resetComboItem(comboBox: ActionItemsComboBox<Any>, item: Any?) {
  CidrRunConfigurationEditorUtil.setSelectedItem(comboBox, item, item as? InvalidPredefinedTargetItem)
}

/**
 * Each branch leaves at most one of the two names set. Blank explicit text such as "  " is
 * nullized, so both names end up null.
 */
private fun itemToState(state: CMakeExplicitTargetBeforeRunTaskState, comboItem: Any?) {
  when (comboItem) {
    null -> {
      state.explicitTargetName = null
      state.predefinedTargetName = null
    }
    is ExplicitTargetItemBase -> {
      state.explicitTargetName = comboItem.targetName.nullize(nullizeSpaces = true)
      state.predefinedTargetName = null
    }
    is String -> {
      state.explicitTargetName = comboItem.nullize(nullizeSpaces = true)
      state.predefinedTargetName = null
    }
    is CMakeTarget -> {
      state.explicitTargetName = null
      state.predefinedTargetName = comboItem.name
    }
    is InvalidItem<*> -> {
      state.explicitTargetName = null
      // An invalid entry carries the predefined name it could not find, so that name is written
      // back unchanged rather than dropped.
      state.predefinedTargetName = (comboItem.value as InvalidPredefinedTargetItem?)?.predefinedTarget
    }
    else -> {
      state.explicitTargetName = null
      state.predefinedTargetName = null
    }
  }
}

/**
 * A name equal to a fixed item's targetName maps back to that shared object, and any other name
 * becomes a new ExplicitTargetItem.
 */
private fun explicitTargetNameToItem(targetName: String): ExplicitTargetItemBase {
  return when (targetName) {
    AllTargetItem.targetName -> AllTargetItem
    CleanTargetItem.targetName -> CleanTargetItem
    InstallTargetItem.targetName -> InstallTargetItem
    else -> ExplicitTargetItem(targetName)
  }
}

/**
 * An explicit name takes priority over a predefined one. A predefined name is looked up inside a
 * read action. If no target matches, an InvalidPredefinedTargetItem keeps the name so the combo
 * can still show it and itemToState can save it again.
 */
private fun stateToItem(state: CMakeExplicitTargetBeforeRunTaskState, helper: CMakeBuildConfigurationHelper): Any? =
  state.explicitTargetName?.let(::explicitTargetNameToItem)
  ?: state.predefinedTargetName?.let { name ->
    val buildTargetData = BuildTargetData(helper.getProjectName(), name)
    runReadAction { helper.findTarget(buildTargetData) }
    ?: InvalidPredefinedTargetItem(name)
  }
