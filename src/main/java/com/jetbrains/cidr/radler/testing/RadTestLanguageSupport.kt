/*
 * Connects one C++ test framework to the IDE's test runner by asking the backend protocol for
 * tests, not by using an index. For a file, it maps the file to a single project-model entity id
 * and calls findTests with the framework and that id. Each location that lies in the file becomes
 * a RadTestElement over a RadTestPsiElement carrying that location's range. findTestObject tries a
 * cached object first, then a whole-file scope, then a single test of the same framework.
 * Indexing, symbol-loaded state and the location-cache tracker all come from the backend's cache
 * state and unit-test modification count.
 */
package com.jetbrains.cidr.radler.testing

import com.intellij.execution.Location
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ModificationTracker
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.execution.testing.CidrTestLanguageSupport
import com.jetbrains.cidr.execution.testing.CidrTestLocation
import com.jetbrains.cidr.execution.testing.CidrTestNoIndexSupport
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl
import com.jetbrains.cidr.radler.protocol.RadCacheState
import com.jetbrains.cidr.radler.util.callSomehow
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.util.idea.toIdeaRange
import com.jetbrains.rider.cpp.fileType.psi.CppFile
import com.jetbrains.rider.model.CppTestElement
import com.jetbrains.rider.model.CppTestFramework
import com.jetbrains.rider.model.FindTestParams
import com.jetbrains.rider.model.cppCacheState
import com.jetbrains.rider.model.cppUnitTests
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.protocol.protocol

/**
 * Subclasses supply the framework, whose URL schema forms the location protocol prefix, and the
 * separator used to join test patterns on the command line.
 */
abstract class RadTestLanguageSupport(
  val framework: CppTestFramework,
  val separator: String
) : CidrTestLanguageSupport {

  /**
   * Computed once at construction; the same prefix looks up cached test objects and is passed to
   * each CidrTestLocation built in createLocations.
   */
  private val myProtocolPrefix = framework.toURLSchema() + "://"

  override fun getProtocolPrefix(): String {
    return myProtocolPrefix
  }

  override fun getPatternSeparatorInCommandLine(): String {
    return separator
  }

  open override fun getProjectSourcesScope(project: Project): GlobalSearchScope {
    return GlobalSearchScope.projectScope(project)
  }

  override fun isAvailable(file: PsiFile?): Boolean {
    // The cached object is checked first, so the backend query in getElementsInFile runs only when
    // nothing is cached; a file that is not a CppFile and has no cached object is never available.
    return CidrTestNoIndexSupport.findCachedTestObject(file, myProtocolPrefix) != null ||
           file is CppFile && getElementsInFile(file).isNotEmpty()
  }

  /**
   * Order matters: a cached object wins, then any PsiFile becomes an all-tests scope even if it
   * holds no tests, and a RadTestPsiElement of another framework yields null.
   */
  override fun findTestObject(element: PsiElement?): CidrTestScopeElement? {
    val cachedObject = CidrTestNoIndexSupport.findCachedTestObject(element, myProtocolPrefix)
    if (cachedObject != null) {
      return cachedObject
    }
    if (element is PsiFile) {
      return createAllFileTests(element)
    }
    if (element is RadTestPsiElement && element.test.framework == framework) {
      return RadTestElement(element)
    }
    return null
  }

  protected open fun createAllFileTests(file: PsiFile): CidrTestScopeElement {
    return CidrTestScopeElementImpl.createTestScopeElementForFile(file) { "all-tests(${file.virtualFile.url})" }
  }

  override fun getElementsInFile(file: PsiFile): Collection<CidrTestScopeElement> {
    val project = file.project
    val pm = WorkspaceModel.getInstance(project)
    // A file that maps to zero entities, or to more than one, gets an empty list, as does a
    // missing id or a null reply from the backend.
    val entity = pm.getProjectModelEntities(file.virtualFile, project).singleOrNull() ?: return ArrayList()
    val fileId = entity.getId(project) ?: return ArrayList()
    val elements = project.solution.cppUnitTests.findTests.callSomehow(
      FindTestParams(framework, fileId), project.protocol) ?: return ArrayList()

    val cidrElements = ArrayList<CidrTestScopeElement>()
    for (e in elements) {
      // A test may list locations in several files; only those in this file are kept, so one test
      // with two locations here yields two elements, and a test with null locations is skipped.
      for (l in e.locations ?: continue) {
        if (l.file == fileId) {
          cidrElements.add(RadTestElement(RadTestPsiElement(file, e, l.range.toIdeaRange())))
        }
      }
    }
    return cidrElements
  }

  /**
   * Builds one scope element per test location that resolves to an entity, a virtual file and a
   * PSI file; locations that fail any step are dropped silently, and null locations give an empty
   * list.
   */
  protected fun createTestElement(project: Project, test: CppTestElement): ArrayList<CidrTestScopeElement> {
    val psi = PsiManager.getInstance(project)
    val pm = WorkspaceModel.getInstance(project)
    val testScopes = ArrayList<CidrTestScopeElement>()
    for (l in test.locations ?: return testScopes) {
      val file = ((pm.getProjectModelEntity(l.file))?.url?.virtualFile ?: continue).let { psi.findFile(it) } ?: continue
      testScopes.add(RadTestElement(RadTestPsiElement(file, test, l.range.toIdeaRange())))
    }
    return testScopes
  }

  /**
   * Resolves locations the same way as createTestElement, but wraps each element in a
   * CidrTestLocation tagged with the protocol prefix.
   */
  protected fun createLocations(project: Project, test: CppTestElement): ArrayList<Location<PsiElement>> {
    val psi = PsiManager.getInstance(project)
    val pm = WorkspaceModel.getInstance(project)
    val locations = ArrayList<Location<PsiElement>>()
    for (l in test.locations ?: return locations) {
      val file = ((pm.getProjectModelEntity(l.file))?.url?.virtualFile ?: continue).let { psi.findFile(it) } ?: continue
      locations.add(CidrTestLocation(project, RadTestElement(RadTestPsiElement(file, test, l.range.toIdeaRange())),
                                     protocolPrefix))
    }
    return locations
  }

  override fun getLocationSafe(project: Project, findLocationsInScope: Computable<List<Location<PsiElement>>>): List<Location<PsiElement>> {
    // The computable runs directly on the calling thread with no extra guarding.
    return findLocationsInScope.compute()
  }

  override fun isIndexing(project: Project): Boolean {
    // Indexing is reported whenever the idle flag is not true, including when it has no value yet.
    return !project.solution.cppCacheState.isIdle.hasTrueValue
  }

  override fun areSymbolsLoaded(project: Project): Boolean {
    val cache = RadCacheState.getInstance(project)
    // Symbols count as loaded only once the first cache update has finished and the cache is idle
    // again.
    return cache.isInitialUpdateFinished() && cache.isIdle()
  }

  override fun getLocationCacheModificationTracker(project: Project): ModificationTracker {
    val modificationCount: IOptProperty<Long> = project.solution.cppUnitTests.modificationCount
    // The tracker reads the property on each call, so a new count from the backend invalidates
    // cached locations; an unset count reads as 0.
    return ModificationTracker { modificationCount.valueOrDefault(0L) }
  }
}
