/*
 * Builds the structure-view tree for CMake files: each node wraps one CMake PSI element, takes its
 * label from that element's item presentation and navigates to a chosen argument rather than the
 * whole command. Children are computed on each request. A file lists block commands, routines that
 * have a first argument, set/target/CUDA commands with a first argument value, and add_test
 * commands. Function and macro bodies are filtered through showNestedCMakeCommand. Block commands
 * are flattened so that their contents appear at the enclosing level.
 */
package com.jetbrains.cmake.editor.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.NavigatablePsiElement
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeBlockCommand
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeFile
import com.jetbrains.cmake.psi.CMakeFunctionCommand
import com.jetbrains.cmake.psi.CMakeMacroCommand
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.util.CMakePsiUtils

class CMakeStructureViewElement(private val psiArg: CMakeElement) : StructureViewTreeElement {
  companion object {
    /**
     * Matched by name through CMakePsiUtils.isAnyOf; CUDA commands are accepted separately in
     * isTargetOrSetCommand.
     */
    private val COMMANDS_TO_INCLUDE =
      arrayOf(CMakeStandardCommands.SET_COMMAND_NAME, CMakeStandardCommands.ADD_EXECUTABLE_COMMAND_NAME,
              CMakeStandardCommands.ADD_LIBRARY_COMMAND_NAME)

    fun isAddTestCommand(cmd: CMakeCommand) = getAddTestNameArgument(cmd) != null

    // Supports both add_test(NAME <name> ...) and the short add_test(<name> ...) form
    fun getAddTestNameArgument(cmd: CMakeCommand): CMakeArgument? {
      if (!cmd.namesEqual("add_test")) return null
      // For add_test(NAME foo COMMAND bar) this returns foo, and for add_test(foo bar) it also
      // returns foo; with no arguments it returns null, so isAddTestCommand is false.
      return if (cmd.firstArgument?.text == "NAME") CMakePsiUtils.secondArgument(cmd)
      else cmd.firstArgument
    }
  }

  override fun navigate(requestFocus: Boolean) = navigatableTarget.navigate(requestFocus)

  override fun canNavigate(): Boolean = navigatableTarget.canNavigate()

  override fun canNavigateToSource(): Boolean = navigatableTarget.canNavigateToSource()

  /**
   * Returns the navigation target, so for routines and shown commands the value is an argument,
   * not psiArg itself.
   */
  override fun getValue(): CMakeElement = navigatableTarget as CMakeElement

  /**
   * The set/target check runs before the add_test check, so a command matching the first never
   * reaches the second.
   */
  private val navigatableTarget: NavigatablePsiElement
    get() = when(val arg = psiArg) {
      is CMakeRoutine ->
        arg.firstArgument as NavigatablePsiElement
      is CMakeCommand ->
          if (isTargetOrSetCommand(arg)) {
            arg.firstArgument as NavigatablePsiElement
          } else if (isAddTestCommand(arg)) {
            getAddTestNameArgument(arg) as NavigatablePsiElement
          } else
            arg as NavigatablePsiElement
      else -> psiArg as NavigatablePsiElement
    }

  override fun getPresentation(): ItemPresentation = psiArg.toItemPresentation()

  override fun getChildren(): Array<TreeElement> =
    childElements.map(::CMakeStructureViewElement).toTypedArray()

  /**
   * Any element other than a file, function or macro has no children, so commands and routine
   * arguments are leaves.
   */
  private val childElements: List<CMakeElement>
    get() = when(val arg = psiArg) {
      is CMakeFile ->
        getCMakeChildren(arg)
          .filter { canShowInStructureView(it) }
          .flatMap(this::lowerCommand)
      is CMakeFunctionCommand ->
        getCMakeChildren(arg.cMakeBodyBlock as CMakeElement)
          .filter { showNestedCMakeCommand(it) }
          .flatMap(this::lowerCommand)
      is CMakeMacroCommand ->
        getCMakeChildren(arg.cMakeBodyBlock as CMakeElement)
          .filter { showNestedCMakeCommand(it, OuterCommand.Macro) }
          .flatMap(this::lowerCommand)
      else -> emptyList()
    }

  private fun shouldShowCommand(cmd: CMakeCommand) = isTargetOrSetCommand(cmd) || isAddTestCommand(cmd)

  private fun isTargetOrSetCommand(cmd: CMakeCommand): Boolean {
    return (CMakePsiUtils.isAnyOf(cmd, *COMMANDS_TO_INCLUDE) || CMakePsiUtils.isCudaCommand(cmd)) && cmd.firstArgumentValue != null
  }

  private fun canShowInStructureView(elem: CMakeElement): Boolean = when {
    elem is CMakeBlockCommand -> true
    elem is CMakeRoutine -> elem.firstArgument != null
    elem is CMakeCommand -> shouldShowCommand(elem)
    else -> false
  }

  private fun lowerCommand(elem: CMakeElement): List<CMakeElement> {
    // A top-level block never becomes a node itself; its filtered body commands replace it in the
    // parent's list.
    return if (elem is CMakeBlockCommand)
      getCMakeChildren(elem.cMakeBodyBlock as CMakeElement)
         .filter { showNestedCMakeCommand(it, OuterCommand.Block, elem.propagatedVars, true) }
        .flatMap {
          if (it is CMakeBlockCommand) lowerNestedBlockCommand(it, elem.propagatedVars) else listOf(it)
        }
    else
      listOf(elem)
  }

  private fun lowerNestedBlockCommand(elem: CMakeBlockCommand, propagatedVars: Set<String>): List<CMakeElement> {
    // Only variables propagated by every enclosing block reach the outer scope: outer {A, B} and
    // inner {B, C} give {B}.
    val outerPropagatedVars = elem.propagatedVars.intersect(propagatedVars)
    return getCMakeChildren(elem.cMakeBodyBlock as CMakeElement)
      .filter { showNestedCMakeCommand(it, OuterCommand.Block, outerPropagatedVars) }
      .flatMap {
        if (it is CMakeBlockCommand) lowerNestedBlockCommand(it, outerPropagatedVars) else listOf(it)
      }
  }
}
