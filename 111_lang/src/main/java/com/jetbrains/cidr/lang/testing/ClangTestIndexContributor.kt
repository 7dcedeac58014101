/*
 * Maps the test run line markers that clangd reports onto PSI elements, so that the test index can
 * record each test under a qualified name. canProcessFile decides which files and framework
 * protocols take this route. gatherTestLinks fetches markers through getClangdTestLineMarkers. For
 * each marker it walks up from the PSI leaf at the marker position and also searches inside macro
 * expansions, while checkPotentialTestHolder updates Ref holders shared with the loop. When no
 * element matches, the marker is skipped or ClangBadTLMSource is thrown, depending on
 * indexTestsByClangOnly.
 */
package com.jetbrains.cidr.lang.testing

import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.execution.testing.CidrTestIndexContributor
import com.jetbrains.cidr.execution.testing.CidrTestLog
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement
import com.jetbrains.cidr.execution.testing.CidrTestUtil
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsAndGeneratorFramework
import com.jetbrains.cidr.lang.OCTestFrameworks
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCMacroCall
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import org.jetbrains.annotations.VisibleForTesting

class ClangTestIndexContributor : CidrTestIndexContributor() {

  fun log(message: String, vararg details: Any) = CidrTestLog.LOG.debug(message, *details)

  override fun getPrimaryProtocol(): String = "clang"

  /**
   * All four conditions must hold. A service that has not started counts as not banning the file,
   * because getIfStarted then yields null and the elvis falls back to false. The protocol check
   * compares against lowercased names such as gtest.
   */
  override fun canProcessFile(pFile: PsiFile, fwProtocol: String): Boolean {
    val service = ClangLanguageServiceProvider.getIfStarted(pFile.project)
    return (isOpened(pFile) || indexTestsByClangOnly()) &&
           ClangdSettings.getInstance(pFile.project).isClangdOn &&
           !(service?.isFileBanned(pFile.virtualFile.url) ?: false) &&
           getEnabledProtocolsForClangProcessing().contains<String>(fwProtocol)
  }

  /**
   * Whenever the element declares a symbol with a qualified name, it overwrites the candidate,
   * offset and kind in the Refs, so the last such element visited wins. The id is updated only
   * when a canonical name exists. The method returns true and sets the found flag only on an exact
   * match with testQName; otherwise the caller keeps searching.
   */
  private fun checkPotentialTestHolder(psiBestTestCandidate: Ref<PsiElement>,
                                       offsetAsNaturalOrder: Ref<Long>,
                                       kindOfTestSymbol: Ref<OCSymbolKind>,
                                       context: OCResolveContext,
                                       uniqueTestBodyElementId: Ref<String>,
                                       testQName: String?,
                                       bestTestCandidateIsFound: Ref<Boolean>,
                                       psiMaybeTestHolder: PsiElement): Boolean {
    if (psiMaybeTestHolder is OCSymbolDeclarator) {
      val symbol = psiMaybeTestHolder.getSymbol()
      if (symbol != null && symbol is OCSymbolWithQualifiedName) {
        psiBestTestCandidate.set(psiMaybeTestHolder)
        offsetAsNaturalOrder.set(symbol.getComplexOffset())
        kindOfTestSymbol.set(symbol.getKind())
        val symbolQName = CidrTestUtil.getCanonicalNameFromSymbol(symbol, context)
        if (symbolQName != null) {
          uniqueTestBodyElementId.set(symbolQName)
          // most inner symbol declarator has full qualified name  === testQName. No need to continue iterate
          if (symbolQName == testQName) {
            bestTestCandidateIsFound.set(true)
            return true
          }
        }
      }
    }
    return false
  }

  @Suppress("UNCHECKED_CAST")
  override fun gatherTestLinks(pFile: PsiFile, fwProtocol: String): Map<String, CidrTestScopeElement> {
    val project = pFile.project
    // Without a document, the clangd line and column cannot be turned into an offset, so nothing
    // is indexed.
    val doc = PsiDocumentManager.getInstance(project).getDocument(pFile) ?: return emptyMap()
    val fwProtocolPrefix = "$fwProtocol://"
    val frameworkInst = OCTestFrameworks.getFrameworks().filterIsInstance<CidrTestWithScopeElementsAndGeneratorFramework>().firstOrNull { it.protocolPrefix == fwProtocolPrefix }
    if (frameworkInst != null && frameworkInst.isPotentialTestHolderFile(pFile)) {
      val vFile = pFile.virtualFile
      val allRawMarkers = ClangTestIndexContributor.getClangdTestLineMarkers(vFile, project, listOf(fwProtocol))
      val result = HashMap<String, CidrTestScopeElement>()
      val context = OCResolveContext.forPsi(pFile)
      for (marker in allRawMarkers) {
        // The marker line goes straight into getLineStartOffset, which counts lines from zero, and
        // the column is added as a character count.
        val offsetOfTest = doc.getLineStartOffset(marker.getLineNumber()) + marker.getColumnNumber()
        var testQName: String = marker.getQDeclName()
        // Drop anonymous namespaces so the name looks like `NonRootClass::TestMethod`
        testQName = testQName.replace("::(anonymous namespace)",  "")
        var psiMaybeTestHolderAtOffset = pFile.findElementAt(offsetOfTest)
        val psiGoodTestCandidate = Ref<PsiElement>()
        var psiBestTestCandidate = Ref<PsiElement>()

        // Starts as the marker offset and is replaced by the symbol's complex offset once a
        // declarator is matched; it is later passed on as the ordering key.
        val offsetAsNaturalOrder = Ref.create(offsetOfTest.toLong())
        val kindOfTestSymbol = Ref<OCSymbolKind>()
        val uniqueTestBodyElementId = Ref<String>()
        val bestTestCandidateIsFound = Ref.create(false)
        
        
        while (true) { // walk up from the PSI leaf at the test offset through parents
          // that start at the same offset
          if (psiMaybeTestHolderAtOffset == null
              || psiMaybeTestHolderAtOffset is PsiFile
              || psiMaybeTestHolderAtOffset.getTextOffset() != offsetOfTest
              || bestTestCandidateIsFound.get()) {
            break
          }
          ProgressManager.checkCanceled()
          // Elements the framework rejects are skipped rather than ending the walk.
          if (!frameworkInst.canBeTestHolder(psiMaybeTestHolderAtOffset)) {
            psiMaybeTestHolderAtOffset = psiMaybeTestHolderAtOffset.getParent()
            continue
          }
          // Only the innermost acceptable holder is kept as the fallback candidate.
          if (psiGoodTestCandidate.get() == null) {
            psiGoodTestCandidate.set(psiMaybeTestHolderAtOffset) //just save for future possible case of absence
          }


          if (!checkPotentialTestHolder(psiBestTestCandidate,
                                        offsetAsNaturalOrder,
                                        kindOfTestSymbol, 
                                        context, 
                                        uniqueTestBodyElementId, 
                                        testQName, 
                                        bestTestCandidateIsFound, 
                                        psiMaybeTestHolderAtOffset)) {

            // now macro processing
            if (psiMaybeTestHolderAtOffset is OCMacroCall) {
              // Remembers the last holder checked, so that consecutive leaves inside the same
              // holder are checked only once.
              val psiPreviouslyProcessed = Ref<PsiElement>()
              val macroCallOffset = psiMaybeTestHolderAtOffset.complexOffset
              // Declarations generated by a macro are not ancestors of the call at the marker
              // offset, so the expansion leaves are searched for holders that start after the
              // macro call.
              psiMaybeTestHolderAtOffset.processExpansionLeaves { leaf: PsiElement ->
                // we skip previously processed elements by index or if wrong index
                val testHolderClassWithoutMacroCall: Array<Class<out OCElement>> = frameworkInst.testHolderClassWithoutMacroCall
                val testHolder = PsiTreeUtil.getNonStrictParentOfType(leaf, *testHolderClassWithoutMacroCall) as OCElement?
                if (testHolder != null &&
                    testHolder.complexOffset > macroCallOffset &&  // Check that testHolder.index > nestedMacro.index
                    psiPreviouslyProcessed.get() != testHolder) {

                  psiPreviouslyProcessed.set(testHolder)
                  if (checkPotentialTestHolder(psiBestTestCandidate,
                                               offsetAsNaturalOrder,
                                               kindOfTestSymbol,
                                               context,
                                               uniqueTestBodyElementId,
                                               testQName,
                                               bestTestCandidateIsFound,
                                               testHolder)) return@processExpansionLeaves false
                }
                true // don't break
              }
            }

            // The walk goes upward even after the macro search; if that search found an exact
            // match, the flag ends the loop on the next check.
            psiMaybeTestHolderAtOffset = psiMaybeTestHolderAtOffset.getParent()
            continue  // iterating further. to upper level PSI holder of test till we find parent with correct offset
          }

        }
        if (psiBestTestCandidate.isNull()) {
          psiBestTestCandidate = psiGoodTestCandidate // fallback to good candidate
        }
        
        if (psiBestTestCandidate.isNull()) {
          log("ERROR: TestMarker was not found: ", marker)
          // With clang-only indexing, the marker is dropped and the remaining markers are still
          // indexed. Otherwise the exception abandons every result for this file, with the logged
          // intent of falling back to the native contributor.
          if (CidrTestIndexContributor.indexTestsByClangOnly()) continue

          log("WARNING! TestMarker fallback to native contributor")
          throw ClangBadTLMSource()
        }

        if (!bestTestCandidateIsFound.get()) {
          log("TestMarker found NOT BEST for $marker:\n  looking: $testQName" +
              "       vs: ${uniqueTestBodyElementId.get()}, kind:${kindOfTestSymbol.get()}")
          // Without an exact match, the test is keyed by the canonical name of the last matched
          // declarator, if there is one, instead of the name clangd reported.
          if (!uniqueTestBodyElementId.isNull) {
            testQName = uniqueTestBodyElementId.get()
          }
        }
        val testSuite = transformTestSuite(marker.getTestName(), marker.getSuiteName(), fwProtocol)
        // Markers that resolve to the same qualified name overwrite earlier entries, so only the
        // last one is kept.
        result[testQName] = frameworkInst.cacheResultForTestHolder(
          testSuite.first, testSuite.second, offsetAsNaturalOrder.get()!!, testQName, psiBestTestCandidate.get(), kindOfTestSymbol.get())
      }
      return result
    }
    return emptyMap()
  }

  // For gtest the test and suite names get "test:" and "suite:" prefixes
  private fun transformTestSuite(testName: String?, suiteName: String?, fwProtocol: String) : Pair<String?, String?> {
    // For example, test FooTest in suite Bar becomes test:FooTest and suite:Bar; a null name stays
    // null.
    if (fwProtocol == "gtest") {
      return testName?.let { "test:$it" } to suiteName?.let { "suite:$it" }
    }
    return testName to suiteName
  }


  companion object {

    /**
     * Keys are display names. Lowercased, they become the protocol names that canProcessFile
     * checks, such as gtest or catch.
     */
    @VisibleForTesting
    val ALL_FRAMEWORK_NAMES_TO_REGISTRY_KEYS: Map<String, String> = mapOf(
      "Gtest" to "cidr.enable.testRunLineMarkers.clangGtestTestFrameworkSupport",
      "Boost" to "cidr.enable.testRunLineMarkers.clangBoostTestFrameworkSupport",
      "Doctest" to "cidr.enable.testRunLineMarkers.clangDoctestTestFrameworkSupport",
      "Catch" to "cidr.enable.testRunLineMarkers.clangCatchTestFrameworkSupport",
    )

    /**
     * Reads the registry on every call, so toggling a key takes effect the next time files are
     * processed.
     */
    private fun getEnabledProtocolsForClangProcessing(): List<String> {
      return buildList {
        for ((frameworkName, registryKey) in ALL_FRAMEWORK_NAMES_TO_REGISTRY_KEYS) {
          if (Registry.`is`(registryKey)) add(frameworkName.lowercase())
        }
      }
    }

    /**
     * Starts the clangd service if needed and requests markers with the file opened and parsed.
     * The callback blocks on the result. The list stays empty when the service is unavailable,
     * when it returns no list, or when the request throws ExecutionException, which is only
     * logged.
     */
    fun getClangdTestLineMarkers(vFile: VirtualFile, 
                                 project: Project, 
                                 enabledFrameworks: List<String> = getEnabledProtocolsForClangProcessing()): List<ClionTestRunLineMarker> {
      val clangdService = ClangLanguageServiceProvider.getOrStart(project)
      val clangdMarkersRef = Ref<List<ClionTestRunLineMarker>>(emptyList())
      clangdService?.runWithOpenedAndParsed(vFile) {

        clangdService.getTestLineMarkers(
          vFile,
          enabledFrameworks.map { it.lowercase() },
        ) {
            try {
              val list: List<ClionTestRunLineMarker>? = it.waitForResult()
              clangdMarkersRef.set(list ?: emptyList())
            } catch (e: ExecutionException) {
              CidrLogService.LOG.warn(e)
            }
          }
        }
      return clangdMarkersRef.get()
    }

  }


}
