/*
 * Answers Google Test queries from the IDE by sending FindTestParams requests to the backend's
 * cppUnitTests.findTests call and reading back CppTestElement results. Looking up by path,
 * checking existence, listing suites and listing the tests in one suite differ only in the suite
 * and test filters and boolean flags they pass. They also differ in how they wait for the reply:
 * callSomehow, callWithCancellation or callSynchronously. The companion's splitPath turns a Google
 * Test path string into the suite/test array these requests take.
 */
package com.jetbrains.cidr.radler.testing

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.application
import com.intellij.util.Function
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl
import com.jetbrains.cidr.execution.testing.google.CidrGoogleTestLinker
import com.jetbrains.cidr.execution.testing.google.GoogleTestLanguageSupport
import com.jetbrains.cidr.radler.util.callSomehow
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.rider.model.CppTestElement
import com.jetbrains.rider.model.CppTestFramework
import com.jetbrains.rider.model.FindTestParams
import com.jetbrains.rider.model.cppUnitTests
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol
import kotlin.jvm.JvmStatic

open class RadGoogleTestSupport : RadTestLanguageSupport(CppTestFramework.GTest, ":"), GoogleTestLanguageSupport{

  override fun findTestScopeElementsSync(findPath: String, configName: String, metainfo: String?, project: Project, scope: GlobalSearchScope, generator: Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator>): Collection<CidrTestScopeElement> {
    // The path becomes one or two filter entries through splitPath, with both trailing flags set.
    val found = project.solution.cppUnitTests.findTests.callSomehow(FindTestParams(
      framework,
      null,
      splitPath(findPath),
      "__CIDR_SuiteAsPath",
      true,
      true
    ), project.protocol)
    // Only the first match is used; a null reply, an empty list or a non-CppTestElement first item
    // all give an empty list.
    val testFromAtt = found?.firstOrNull() as? CppTestElement
    return if(testFromAtt == null) mutableListOf() else createTestElement(project, testFromAtt)
  }

  override fun hasTestElement(project: Project, suite: String?, test: String?): Boolean {
    // With neither suite nor test there is nothing to filter by, so the answer is false without
    // any backend call.
    if(suite == null && test == null) return false
    // An unloaded solution also answers false instead of querying.
    if(!project.solution.isLoaded.hasTrueValue) return false
    val found = project.solution.cppUnitTests.findTests.callSomehow(FindTestParams(
      framework,
      null,
      if(suite == null) null else arrayOf(suite),
      test,
      false,
      false
    ), project.protocol)
    // A null reply counts as found (true); only an empty list gives false.
    return found?.isNotEmpty() ?: true
  }

  override fun collectAllSuiteNames(project: Project, conditionForSuiteName: Condition<String>?): Set<String>? {
    val found = project.solution.cppUnitTests.findTests.callWithCancellation(FindTestParams(
      framework,
      null,
      null,
      null,
      true,
      false
    ))
    // Each element contributes its first suite name, and elements without suites are dropped;
    // duplicates collapse when the result becomes a set.
    val foundFromAtt = found.mapNotNull { it.suites?.firstOrNull() }
    // A null condition accepts every suite name.
    return foundFromAtt.filter{ conditionForSuiteName == null || conditionForSuiteName.value(it) }.toSet()
  }

  override fun collectTestsInSuite(project: Project, suite: String?): Set<String> {
    // Callers must be on the dispatch thread, or the assertion fails before any request is sent.
    application.assertIsDispatchThread()
    if(suite == null) return mutableSetOf()
    val found = project.solution.cppUnitTests.findTests.callSynchronously(FindTestParams(
      framework,
      null,
      arrayOf(suite),
      null,
      false,
      true
    ), project.protocol)
    val foundFromAtt = found?.mapNotNull { it.test }
    // A null reply becomes an empty set, and elements with no test name are skipped.
    return (foundFromAtt ?: mutableListOf()).toSet()
  }

  companion object{
    @JvmStatic
    fun splitPath(suitePath: String?): Array<String>? {
      if(suitePath == null) return null
      // The linker splits the path; the result is [suite, test], [suite] or [test] depending on
      // which parts it finds, or null when it finds neither.
      val linker = CidrGoogleTestLinker.create(suitePath)
      return if (linker.test == null) {
        if(linker.suite == null) null else arrayOf(linker.suite)
      } else {
        if(linker.suite == null) arrayOf(linker.test) else arrayOf(linker.suite, linker.test)
      }
    }
  }
}
