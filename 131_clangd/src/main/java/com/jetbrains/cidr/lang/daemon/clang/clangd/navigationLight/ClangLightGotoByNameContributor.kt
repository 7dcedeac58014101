/*
 * Feeds the platform's go-to-by-name lookup from a file-based index keyed by symbol name, and does
 * nothing while the registry flag is off. processNames streams every key of the index to the
 * caller. processElementsWithName finds the files that hold the exact requested key and reads that
 * file's LightSymbolInfo values. It keeps only values whose kind the subclass accepts and wraps
 * each one in a LightIndexNavigationItem. The whole lookup runs inside one read action in smart
 * mode.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight

import com.intellij.navigation.ChooseByNameContributorEx
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.indexing.IdFilter

import org.eclipse.lsp4j.SymbolKind

abstract class ClangLightGotoByNameContributor : ChooseByNameContributorEx {
    /**
     * Subclasses decide which symbol kinds they accept; values of any other kind never become
     * navigation items.
     */
    protected abstract fun isAcceptableKind(kind: SymbolKind): Boolean

    override fun processNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?) {
        // Both methods return at once with nothing when this flag is off.
        if (!Registry.`is`("com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.enable")) return

        FileBasedIndex.getInstance().processAllKeys(ClangLightIndex.Util.ourId, processor, scope, filter)
    }

    override fun processElementsWithName(name: String, processor: Processor<in NavigationItem>, parameters: FindSymbolParameters) {
        if (!Registry.`is`("com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.enable")) return

        val project = parameters.project
        // Index queries are not allowed while indexing is in progress, so this waits for smart
        // mode before reading.
        DumbService.getInstance(project).runReadActionInSmartMode {
            val index = FileBasedIndex.getInstance()

            // The file callback returns the Boolean from processValues, so once the processor asks
            // to stop, no further files are visited.
            index.getFilesWithKey(
                ClangLightIndex.Util.ourId,
                setOf(name),
                { file ->
                          index.processValues<LightSymbolInfo>(
                              ClangLightIndex.Util.ourId,
                              name,
                              file,
                              { vFile, lightInfo ->
                                  if (isAcceptableKind(lightInfo.kind) && !processor.process(LightIndexNavigationItem(file, name, lightInfo, project))) return@processValues false
                                  // Returning true keeps going through the remaining values for
                                  // this file.
                                  true
                              },
                              parameters.searchScope
                          )
                },
                parameters.searchScope)
        }
    }
}
