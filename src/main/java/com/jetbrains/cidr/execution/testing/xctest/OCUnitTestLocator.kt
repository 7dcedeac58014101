/*
 * Turns test runner URLs with the "ocunit" protocol into source locations for OCUnit tests.
 * Subclasses supply candidate test objects for a path. getLocation narrows those candidates to a
 * single CidrTestLocation and runs the search inside CidrTestFrameworkBase.getFromSymbols, with an
 * empty list as the fallback.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.intellij.execution.Location
import com.intellij.execution.testframework.sm.runner.SMTestLocator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase
import com.jetbrains.cidr.execution.testing.CidrTestLocation

abstract class OCUnitTestLocator : SMTestLocator {
  companion object {
    const val PROTOCOL_OCUNIT = "ocunit"

    @JvmStatic
    fun getInstance(): OCUnitTestLocator =
      ApplicationManager.getApplication().getService(OCUnitTestLocator::class.java)
  }

  override fun getLocation(protocol: String, path: String, project: Project, scope: GlobalSearchScope): List<Location<*>> {
    // URLs with any other protocol get no locations here.
    if (protocol != PROTOCOL_OCUNIT) return emptyList()
    return CidrTestFrameworkBase.getFromSymbols(emptyList<Location<*>>(), project) {
      val models = collectTestObjects(path, project, scope)
      // Candidates whose testPath differs from the requested path are dropped below, so a
      // non-empty result can still give no location.
      if (models.isEmpty()) return@getFromSymbols emptyList<Location<*>>()
      // Several objects may share the same path; the one with the lowest sort index wins
      models.filter { it.testPath == path }.minByOrNull { it.sortIndex }?.let { listOf(
        CidrTestLocation(project, it, PROTOCOL_OCUNIT)
      ) } ?: emptyList()
    }
  }

  /**
   * The scope may be null, and implementations must then choose their own search bounds.
   */
  abstract fun collectTestObjects(
      pathToFind: String, project: Project, scope: GlobalSearchScope?): Collection<OCUnitTestObject>
}
