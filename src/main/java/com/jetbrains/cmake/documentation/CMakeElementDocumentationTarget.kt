/*
 * Resolves a CMake PSI element to a documentation name and kind, then loads the page for it. A
 * command, or a command name, gives a lowercase command name. A literal is tested in a fixed
 * order: policy, module, property, and then a variable as the fallback. Each test looks at the
 * literal's enclosing command and the arguments next to it. The pointer made at construction holds
 * the page provider and anchor, so the target and its pointer always share them.
 */
package com.jetbrains.cmake.documentation

import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.diagnostic.debug
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.suggested.createSmartPointer
import com.jetbrains.cmake.CMakePsiLog
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandName
import com.jetbrains.cmake.psi.CMakeCommandNameMixin
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.util.CMakePsiUtils

/**
 * Documentation target for a CMake element: resolves the element to a documentation name and kind
 * (command, policy, module, property or variable) and loads the matching page from the page provider.
 */
class CMakeElementDocumentationTarget(val element: CMakeElement, pageProvider: CMakeDocumentationPageProvider, anchor: String? = null) : DocumentationTarget {
  /**
   * The smart pointer lets the target be rebuilt later without holding the element; the page
   * provider and anchor are read back from this pointer.
   */
  private val pointer = CMakeElementDocumentationTargetPointer(element.createSmartPointer(), pageProvider, anchor)

  /**
   * Every call returns the same pointer instance made at construction.
   */
  override fun createPointer(): CMakeElementDocumentationTargetPointer = pointer
  val pageProvider: CMakeDocumentationPageProvider get() = pointer.pageProvider
  private val anchor: String? get() = pointer.anchor

  override fun presentation(): TargetPresentation {
    // Named elements show their name; any other element shows its raw source text.
    return TargetPresentation.builder((element as? PsiNamedElement)?.name ?: element.text).presentation()
  }

  /**
   * REQUESTED is logged before resolution, so it is counted even when no name or page is found.
   */
  override fun computeDocumentation(): DocumentationResult? {
    CMakePsiLog.LOG.debug { "Requested documentation for element: $element" }
    CMakeDocumentationUsageCollector.REQUESTED.log(element.project, element::class.java)
    // Both members of the pair must be non-null to produce documentation; EMPTY_PAIR means the
    // element is not documentable.
    val (name, kind) = when (element) {
      is CMakeCommand -> {
        // When findCommandName returns null, name is null and the method returns null below.
        val command = CMakePsiUtils.findCommandName(element)?.lowercase()
        Pair(command, DocumentationKind.COMMAND)
      }
      is CMakeCommandName -> {
        val command = element.name.lowercase()
        Pair(command, DocumentationKind.COMMAND)
      }
      is CMakeCommandNameMixin -> {
        val command = element.name.lowercase()
        Pair(command, DocumentationKind.COMMAND)
      }
      is CMakeLiteral -> {
        checkCMakeLiteral(element)
      }
      else -> EMPTY_PAIR
    }
    if (name == null || kind == null) return null
    val project = element.project
    // The page is fetched asynchronously; the project is read here, before the block runs.
    return DocumentationResult.asyncDocumentation {
      // A missing page gives a null result, and SHOWN is not logged.
      val page = pageProvider.getDocumentationPage(name, kind) ?: return@asyncDocumentation null
      CMakePsiLog.LOG.debug { "Showing documentation for element: $element, anchor: $anchor, name: $name, kind: $kind" }
      // SHOWN records the kind and whether an anchor was requested.
      CMakeDocumentationUsageCollector.SHOWN.log(project, kind, anchor != null)
      DocumentationResult.documentation(page).anchor(anchor)
    }
  }

  /**
   * Order matters: a literal that matches an earlier test never reaches a later one. The variable
   * fallback always returns a name, so every literal resolves to something, e.g. CMP0077 in
   * cmake_policy(SET CMP0077 NEW) gives ("CMP0077", POLICY).
   */
  private fun checkCMakeLiteral(element: CMakeLiteral): Pair<String?, DocumentationKind?> {
    val policyName = isPolicyName(element)
    if (policyName != null) {
      return Pair(policyName, DocumentationKind.POLICY)
    }
    val moduleName = isModuleName(element)
    if (moduleName != null) {
      return Pair(moduleName, DocumentationKind.MODULE)
    }
    val (property, kind) = isProperty(element)
    if (property != null && kind != null) {
      return Pair(property, kind)
    }
    val variableName = isVariable(element)
    return Pair(variableName, DocumentationKind.VARIABLE)
  }

  /**
   * Matches only the second argument of cmake_policy when the first is SET or GET, in any case.
   * For example, cmake_policy(get cmp0048 v) gives "CMP0048", because the name is uppercased.
   */
  private fun isPolicyName(element: CMakeLiteral): String? {
    val argument = element.argument
    val command = CMakePsiUtils.getCommand(argument) ?: return null
    if (!CMakePsiUtils.isCommand(command, CMakeStandardCommands.CMAKE_POLICY)) return null
    val prev = argument.previousArgument ?: return null
    val prevText = prev.text
    if (!prevText.equals("SET", true) && !prevText.equals("GET", true)) return null
    if (prev.previousArgument != null) return null
    return element.text.uppercase()
  }

  /**
   * The literal must be the command's first argument, and its case is kept. include(CTest) gives
   * "CTest", while include(cmake/foo.cmake) gives null because of the slash and dot.
   * find_package(Boost) gives "FindBoost".
   */
  private fun isModuleName(element: CMakeLiteral): String? {
    val argument = element.argument
    val command = CMakePsiUtils.getCommand(argument) ?: return null
    if (!CMakePsiUtils.isCommand(command, CMakeStandardCommands.INCLUDE_COMMAND_NAME) && !CMakePsiUtils.isCommand(command, CMakeStandardCommands.FIND_PACKAGE)) return null
    if (argument.previousArgument != null) return null
    if (CMakePsiUtils.isCommand(command, CMakeStandardCommands.INCLUDE_COMMAND_NAME)) {
      val text = element.text
      if (!text.contains("/") && !text.contains(".")) return text
    } else if (CMakePsiUtils.isCommand(command, CMakeStandardCommands.FIND_PACKAGE)) {
      return "Find" + element.text
    }
    return null
  }

  /**
   * Dispatches on the enclosing command to a helper for each property scope. Any other command
   * returns EMPTY_PAIR, so the caller falls through to the variable test.
   */
  private fun isProperty(element: CMakeLiteral): Pair<String?, DocumentationKind?> {
    val argument = element.argument
    val command = CMakePsiUtils.getCommand(argument) ?: return EMPTY_PAIR
    val (property, kind) = when {
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_PROPERTY_COMMAND_NAME) || CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_PROPERTY) -> {
        element.isProperty(argument, command)
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_CMAKE_PROPERTY) -> {
        element.isGlobalProperty(argument)
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_DIRECTORY_PROPERTIES) || CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_DIRECTORY_PROPERTY) -> {
        element.isDirectoryProperty(argument, command)
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_TARGET_PROPERTIES) || CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_TARGET_PROPERTY) -> {
        element.isTargetProperty(argument, command)
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_SOURCE_FILES_PROPERTIES_COMMAND_NAME) || CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_SOURCE_FILE_PROPERTY) -> {
        element.isSourceFileProperty(argument, command)
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_TESTS_PROPERTIES) || CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_TEST_PROPERTY) -> {
        element.isTestProperty(argument, command)
      }
      else -> {
        return EMPTY_PAIR
      }
    }
    if (property != null && kind != null) {
      // Property names are uppercased, so cxx_standard resolves to CXX_STANDARD.
      return Pair(property.uppercase(), kind)
    }
    return EMPTY_PAIR
  }

  /**
   * set_property names its scope in the first argument; get_property names it in the second, after
   * the output variable. The literal must come right after a PROPERTY keyword, in any case. For
   * example, set_property(TARGET app PROPERTY CXX_STANDARD 17) gives CXX_STANDARD with
   * TARGET_PROPERTY.
   */
  private fun CMakeLiteral.isProperty(argument: CMakeArgument, command: CMakeCommand): Pair<String?, DocumentationKind?> {
    val kindArgument = when {
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_PROPERTY_COMMAND_NAME) -> {
        command.firstArgument
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_PROPERTY) -> {
        CMakePsiUtils.secondArgument(command)
      }
      else -> return EMPTY_PAIR
    }
    if (kindArgument == null) return EMPTY_PAIR
    // A scope keyword outside this list yields no property, even when a PROPERTY keyword is
    // present.
    val kind = when (kindArgument.text.uppercase()) {
      "GLOBAL" -> DocumentationKind.GLOBAL_PROPERTY
      "DIRECTORY" -> DocumentationKind.DIRECTORY_PROPERTY
      "CACHE" -> DocumentationKind.CACHE_PROPERTY
      "TEST" -> DocumentationKind.TEST_PROPERTY
      "INSTALL" -> DocumentationKind.INSTALL_PROPERTY
      "TARGET" -> DocumentationKind.TARGET_PROPERTY
      "SOURCE" -> DocumentationKind.SOURCE_PROPERTY
      else -> return EMPTY_PAIR
    }
    val prev = argument.previousArgument
    if (prev == null || !prev.text.equals("PROPERTY", true)) return EMPTY_PAIR
    return Pair(text, kind)
  }

  private fun CMakeLiteral.isGlobalProperty(argument: CMakeArgument): Pair<String?, DocumentationKind?> {
    // Only the last argument of get_cmake_property counts as the property name.
    if (CMakePsiUtils.isNotLastArgument(argument)) return EMPTY_PAIR
    return Pair(text, DocumentationKind.GLOBAL_PROPERTY)
  }

  private fun CMakeLiteral.isDirectoryProperty(argument: CMakeArgument, command: CMakeCommand): Pair<String?, DocumentationKind?> {
    when {
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_DIRECTORY_PROPERTIES) -> {
        // For the set_ form, the literal qualifies whenever findPreviousPropertiesArgument returns
        // non-null; no position is checked.
        if (argument.findPreviousPropertiesArgument() != null) {
          return Pair(text, DocumentationKind.DIRECTORY_PROPERTY)
        }
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_DIRECTORY_PROPERTY) -> {
        // get_directory_property takes the property name only from its last argument.
        if (CMakePsiUtils.isNotLastArgument(argument)) return EMPTY_PAIR
        return Pair(text, DocumentationKind.DIRECTORY_PROPERTY)
      }
    }
    return EMPTY_PAIR
  }

  private fun CMakeLiteral.isTargetProperty(argument: CMakeArgument, command: CMakeCommand): Pair<String?, DocumentationKind?> {
    when {
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_TARGET_PROPERTIES) -> {
        if (argument.findPreviousPropertiesArgument() != null) {
          return Pair(text, DocumentationKind.TARGET_PROPERTY)
        }
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_TARGET_PROPERTY) -> {
        // For get_target_property, only the last argument is accepted as the property.
        if (CMakePsiUtils.isNotLastArgument(argument)) return EMPTY_PAIR
        return Pair(text, DocumentationKind.TARGET_PROPERTY)
      }
    }
    return EMPTY_PAIR
  }

  private fun CMakeLiteral.isSourceFileProperty(argument: CMakeArgument, command: CMakeCommand): Pair<String?, DocumentationKind?> {
    when {
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_SOURCE_FILES_PROPERTIES_COMMAND_NAME) -> {
        if (argument.findPreviousPropertiesArgument() != null) {
          return Pair(text, DocumentationKind.SOURCE_PROPERTY)
        }
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_SOURCE_FILE_PROPERTY) -> {
        // As with the other get_ commands, only the last argument of get_source_file_property is
        // accepted.
        if (CMakePsiUtils.isNotLastArgument(argument)) return EMPTY_PAIR
        return Pair(text, DocumentationKind.SOURCE_PROPERTY)
      }
    }
    return EMPTY_PAIR
  }

  private fun CMakeLiteral.isTestProperty(argument: CMakeArgument, command: CMakeCommand): Pair<String?, DocumentationKind?> {
    when {
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.SET_TESTS_PROPERTIES) -> {
        if (argument.findPreviousPropertiesArgument() != null) {
          return Pair(text, DocumentationKind.TEST_PROPERTY)
        }
      }
      CMakePsiUtils.isCommand(command, CMakeStandardCommands.GET_TEST_PROPERTY) -> {
        // get_test_property is checked by position rather than by last argument: only its second
        // argument is accepted as the property name.
        if (!CMakePsiUtils.isSecondArgument(argument)) return EMPTY_PAIR
        return Pair(text, DocumentationKind.TEST_PROPERTY)
      }
    }
    return EMPTY_PAIR
  }

  /**
   * When isVariableRef accepts the text, stripVariableRef removes the reference wrapper. The
   * result is then uppercased, so a lowercase use maps to the uppercase page name.
   */
  private fun isVariable(element: CMakeLiteral): String {
    val text = element.text
    if (CMakePsiUtils.isVariableRef(text)) {
      return CMakePsiUtils.stripVariableRef(text).uppercase()
    }
    return text.uppercase()
  }

  companion object {
    /**
     * One shared instance stands for "not resolved"; callers check both members for null.
     */
    private val EMPTY_PAIR: Pair<String?, DocumentationKind?> = Pair(null, null)
  }
}
