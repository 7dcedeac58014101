/*
 * Describes a test scope as a module, with an optional suite and test inside it. It also builds
 * the pattern string for that scope, always prefixed by the module name.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestScopeElement

class SwiftPackageManagerTestScopeElement(val moduleName: String, suiteName: String?, testName: String?):
  OCUnitTestScopeElement(suiteName, testName, true) {
  /**
   * With no suite, the pattern is the bare module name. Otherwise it is "module." followed by the
   * inherited suite/test pattern.
   */
  override fun getPattern(): String {
    return if (mySuiteName == null) moduleName else moduleName+"."+super.getPattern()
  }

  companion object {
    /**
     * splitPath must return at least one component, because component 0 is indexed directly.
     */
    fun createFromPath(path: String): SwiftPackageManagerTestScopeElement{
      // For example, a first component "Pkg.Suite" yields module "Pkg" and suite "Suite", while
      // "Pkg" alone yields a null suite. Any text after a second dot is dropped.
      val components = CidrTestScopeElementImpl.splitPath(path)
      // The first component has the form <module>.<suite>, or just <module> for a module-wide scope
      val (moduleName, suite) = components[0].split(".").let { it[0] to it.getOrNull(1) }
      // The test name is the second path component, or null when the path has only one.
      return SwiftPackageManagerTestScopeElement(moduleName, suite, components.getOrNull(1))
    }
  }
}
