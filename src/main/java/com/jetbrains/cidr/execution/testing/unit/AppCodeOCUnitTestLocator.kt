/*
 * Adapts the OCUnitTestLocator base class to XCTest by forwarding both of its hooks, the location
 * cache's modification tracker and the path-based search for test objects, to XCTestFramework,
 * without changing any arguments or results.
 */
package com.jetbrains.cidr.execution.testing.unit

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestLocator
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject

class AppCodeOCUnitTestLocator : OCUnitTestLocator() {

  override fun getLocationCacheModificationTracker(project: Project): ModificationTracker =
    XCTestFramework.getLocationCacheModificationTracker(project)

  /**
   * The scope may be null, and it is passed through as is, so any meaning of null is decided by
   * XCTestFramework.
   */
  override fun collectTestObjects(pathToFind: String,
                                  project: Project,
                                  scope: GlobalSearchScope?): Collection<OCUnitTestObject> =
    XCTestFramework.collectTestObjects(pathToFind, project, scope)
}
