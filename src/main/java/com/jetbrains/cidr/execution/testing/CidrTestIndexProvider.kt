/*
 * Picks a test-index contributor for a file and framework and gathers test links with it. It then
 * records, as user data on the file's VirtualFile, which contributor succeeded for each framework.
 * findTestObject relies on those records, so it only uses contributors after gatherTestLinks has
 * succeeded on that file and calls the fallback until then. The per-file map is read and written
 * while synchronized on the VirtualFile.
 */
package com.jetbrains.cidr.execution.testing

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.containers.ContainerUtil

object CidrTestIndexProvider {

  private val MAP_TF_CONTRIBUTOR = Key.create<MutableMap<String, CidrTestIndexContributor>>("LAST_TEST_INDEX_CONTRIBUTOR")

  /**
   * The match is on the contributor's simple class name. The result is null if no registered
   * instance has that name.
   */
  private fun findContributorByName(name: String): CidrTestIndexContributor? =
    ContainerUtil.find(CidrTestIndexContributor.getInstances()) { it.javaClass.simpleName == name }

  private fun getDefaultContributor(file: PsiFile, framework: String): CidrTestIndexContributor? {
    // Any framework other than the four listed gets no default.
    return when (framework) {
      "boost" -> findContributorByName("CidrBoostTestIndexContributor")
      "catch" -> findContributorByName("CidrCatchIndexContributor")
      "gtest" -> findContributorByName("CidrGoogleTestIndexContributor")
      "doctest" -> findContributorByName("CidrDoctestTestIndexContributor")

      else -> null
    }
  }

  private fun pickCollector(file: PsiFile, framework: String): CidrTestIndexContributor? {
    // The first contributor that claims the file wins. The default is used only when none claims
    // it.
    val contributor = ContainerUtil.find(CidrTestIndexContributor.getInstances()) { it.canProcessFile(file, framework) } ?: getDefaultContributor(file, framework)
    return contributor
  }

  // Remembers, per test framework, the contributor whose results were accepted for the file
  private fun updateMaintainer(vFile: VirtualFile, framework: String, contributor: CidrTestIndexContributor) =
    synchronized(vFile) {
      // An existing map is updated in place, overwriting the framework's previous contributor.
      // Otherwise a new single-entry map is stored.
      MAP_TF_CONTRIBUTOR[vFile]?.let {
        it[framework] = contributor
      } ?: MAP_TF_CONTRIBUTOR.set(vFile, mutableMapOf(framework to contributor))
    }

  /**
   * Collects test links of [file] for [framework]; if the picked contributor fails,
   * the framework's default contributor is tried instead.
   */
  fun gatherTestLinks(file: PsiFile, framework: String): Map<String, CidrTestScopeElement?> {
    // Without a contributor nothing is recorded, so findTestObject keeps using its fallback.
    val contributor = pickCollector(file, framework) ?: return emptyMap()

    // The contributor is recorded only after gatherTestLinks returns normally.
    return runCatching {
      contributor.gatherTestLinks(file, framework).also {
        updateMaintainer(file.virtualFile, framework, contributor)
      }
    }
      .recover {
        // Cancellation is rethrown as is. A RuntimeException triggers a retry with the default
        // contributor, unless that is the one that just failed, in which case an empty map is
        // returned. Exceptions from the retry propagate, and other throwables are rethrown.
        throw when (it) {
          is ProcessCanceledException -> it
          is RuntimeException -> (
            getDefaultContributor(file, framework)
              ?.takeIf { it != contributor }
              ?.let { contributor ->
                return contributor.gatherTestLinks(file, framework).also {
                  updateMaintainer(file.virtualFile, framework, contributor)
                }
              } ?: return emptyMap())
          else -> it
        }
      }
      .getOrThrow()
  }

  /**
   * Asks the contributors remembered for the element's file to find its test object;
   * uses [extractIfNotRecognized] when none were remembered.
   */
  fun findTestObject(element: PsiElement, extractIfNotRecognized: () -> CidrTestScopeElement?): CidrTestScopeElement? {
    val vFile = element.containingFile.virtualFile
    // The entries are copied under the lock, so contributors are queried without holding it.
    val mapTrf = synchronized(vFile) { MAP_TF_CONTRIBUTOR[vFile]?.toList() } ?: return extractIfNotRecognized()

    // The first non-null findTest result is returned, in map iteration order.
    for ((_, contributor) in mapTrf) {
      return contributor.findTest(element) ?: continue
    }
    // When contributors were recorded but none recognizes the element, the fallback is not called.
    return null
  }
}
