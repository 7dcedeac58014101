/*
 * Lets plugins registered under the cidr.lang.foreignUsagesRenameProcessor extension point take
 * part in renaming elements that are also used from other languages. Callers use the three static
 * companion methods, which walk the registered processors in the order the extension point returns
 * them; the abstract methods are what each processor implements.
 */
package com.jetbrains.cidr.lang.refactoring.rename

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.usageView.UsageInfo

abstract class OCForeignUsagesRenameProcessor {

    abstract fun process(element: PsiElement, newName: String, language: Language, usages: Collection<UsageInfo>): Boolean
    abstract fun substitute(element: PsiElement, editor: Editor?): PsiElement
    abstract fun prepare(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>, scope: SearchScope)

    companion object {
        private val EP_NAME = ExtensionPointName<OCForeignUsagesRenameProcessor>("cidr.lang.foreignUsagesRenameProcessor")

        @JvmStatic
        fun processAll(element: PsiElement, newName: String, language: Language, usages: Collection<UsageInfo>): Boolean {
            // Stops at the first processor that returns true, so later processors are not called
            // once one has handled the usages; with no processors registered the result is false.
            return EP_NAME.extensions.any { it.process(element, newName, language, usages) }
        }

        @JvmStatic
        fun substituteElement(element: PsiElement, editor: Editor?): PsiElement {
            for (processor in EP_NAME.extensions) {
                val result = processor.substitute(element, editor)
                // The first processor whose result differs by equals from the input wins; if none
                // does, or none are registered, the original element comes back.
                if (result != element) return result
            }
            return element
        }

        @JvmStatic
        fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>, scope: SearchScope) {
            // Every processor runs, each able to add entries to the one shared allRenames map, so
            // a later processor sees what earlier ones put there.
            for (processor in EP_NAME.extensions) {
                processor.prepare(element, newName, allRenames, scope)
            }
        }
    }
}
