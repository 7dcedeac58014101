/*
 * Links string literals in a Swift Package Manager manifest to what they name: target and product
 * names, target dependencies, target paths and package dependency URLs. One provider is registered
 * per manifest pattern. Name references resolve to a small fake element wrapping the matching name
 * literal, found in this manifest's targets array or, for dependencies, in another package's
 * products array listed in the workspace state. Path literals become file references, and
 * dependency URLs resolve to the package's root directory on disk.
 */
package com.jetbrains.swift.swiftpm.codeinsight.manifest

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.impl.FakePsiElement
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet
import com.intellij.util.IncorrectOperationException
import com.intellij.util.ProcessingContext
import com.jetbrains.swift.psi.SwiftArrayDictionaryExpression
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsi.findNameElement
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsi.findTargetsArray
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsiPatterns.PACKAGE_DEPENDENCY_URL
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsiPatterns.PRODUCT_NAME
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsiPatterns.PRODUCT_TARGET
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsiPatterns.TARGET_DEPENDENCY
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsiPatterns.TARGET_NAME
import com.jetbrains.swift.swiftpm.codeinsight.manifest.SwiftPackageManagerManifestPsiPatterns.TARGET_PATH
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerDependenciesManager

class SwiftPackageManagerManifestReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        // SELF makes a declared name resolve to a wrapper of its own literal, so a declaration and
        // the references to it share one target.
        registrar.registerReferenceProvider(TARGET_NAME, TargetOrProductReferenceProvider(ReferenceSearchScope.SELF))
        // A target dependency may name a local target or a product of another package, so it gets
        // the widest scope.
        registrar.registerReferenceProvider(TARGET_DEPENDENCY, TargetOrProductReferenceProvider(ReferenceSearchScope.PROJECT))
        registrar.registerReferenceProvider(TARGET_PATH, PathReferenceProvider)
        // Product targets are looked up only among this manifest's own targets.
        registrar.registerReferenceProvider(PRODUCT_TARGET, TargetOrProductReferenceProvider(ReferenceSearchScope.FILE))
        registrar.registerReferenceProvider(PRODUCT_NAME, TargetOrProductReferenceProvider(ReferenceSearchScope.SELF))
        registrar.registerReferenceProvider(PACKAGE_DEPENDENCY_URL, PackageDependencyReferenceProvider)
    }

    /**
     * SELF does no lookup, FILE searches this manifest's targets array, and PROJECT also falls
     * back to products of other packages' manifests.
     */
    private enum class ReferenceSearchScope {
        SELF, FILE, PROJECT
    }

    private class TargetOrProductReferenceProvider(val searchScope: ReferenceSearchScope): SwiftPackageManifestPsiReferenceProvider() {
        /**
         * Always exactly one reference, spanning the value text range that the element's
         * manipulator reports.
         */
        override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
                arrayOf(TargetOrProductReference(searchScope, element, ElementManipulators.getValueTextRange(element)))

        /**
         * Equality and hash code depend only on nameElement, so wrappers built by separate resolve
         * calls for the same literal compare equal.
         */
        class TargetVirtualPsiElement(val nameElement: PsiElement) : FakePsiElement() {
            override fun getName(): String {
                // The name is the literal's value text, not its raw source text.
                return ElementManipulators.getValueText(nameElement)
            }

            // Navigating to the target goes to the name literal itself.
            override fun getNavigationElement(): PsiElement {
                return nameElement
            }

            override fun getParent(): PsiElement {
                return nameElement.parent
            }

            override fun equals(other: Any?): Boolean {
                return other is TargetVirtualPsiElement && this.nameElement == other.nameElement
            }

            override fun hashCode(): Int {
                return this.nameElement.hashCode()
            }
        }

        class TargetOrProductReference(val searchScope: ReferenceSearchScope, element: PsiElement, rangeInElement: TextRange): PsiReferenceBase<PsiElement>(element, rangeInElement) {
            override fun resolve(): PsiElement? {
                if (searchScope == ReferenceSearchScope.SELF)
                    return TargetVirtualPsiElement(myElement)
                // For a literal with value Core, the lookup key is Core.
                val targetOrProductName: String = ElementManipulators.getValueText(element)
                // If the manifest has no targets array, nothing resolves, even in PROJECT scope.
                val expression: SwiftArrayDictionaryExpression = findTargetsArray(element) ?: return null
                // The local targets array is searched first; the run block below is reached only
                // when no local name matches.
                val nameElement: PsiElement? =
                        myElement.let { value ->
                            findNameElement(targetOrProductName, expression)
                        } ?: run {
                            // Not a local target: look for a product declared in another package's manifest
                            if (searchScope == ReferenceSearchScope.PROJECT) {
                                val workspace = SwiftPackageManagerWorkspace.getInstance(element.project)
                                val state = workspace.state
                                        ?: return null
                                // Two lookups are chained here, product name to package name and
                                // then package name to manifest file, and a missing entry at
                                // either step leaves the reference unresolved.
                                val packageName = state.packageProducts[targetOrProductName]
                                        ?: return null
                                val manifestFile = state.manifests[packageName]
                                        ?: return null
                                // The `false` flag skips refreshing the virtual file system, since
                                // resolution runs under a read lock; only known files are found.
                                val manifestVirtualFile = VfsUtil.findFileByIoFile(manifestFile, false)
                                        ?: return null
                                // The other package's manifest is searched through its products
                                // array, not its targets array.
                                val productsTargets = (PsiManager.getInstance(myElement.project).findFile(manifestVirtualFile)?.let(SwiftPackageManagerManifestPsi::findProductsArray)
                                        ?: return null)
                                findNameElement(targetOrProductName, productsTargets)
                            } else
                                null
                        }
                // A null name element means the reference is unresolved.
                return TargetVirtualPsiElement(nameElement ?: return null)
            }
        }
    }

    private object PathReferenceProvider: SwiftPackageManifestPsiReferenceProvider() {
        override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<FileReference> {
            // Splits the path literal into one file reference per path segment, so each directory
            // component can be navigated separately.
            val set = FileReferenceSet.createSet(element, false, false, false)
            return set.allReferences
        }
    }

    private object PackageDependencyReferenceProvider: SwiftPackageManifestPsiReferenceProvider() {
        override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
            arrayOf(DependencyReference(element, ElementManipulators.getValueTextRange(element)))

        class DependencyReference(element: PsiElement, rangeInElement: TextRange): PsiReferenceBase<PsiElement>(element, rangeInElement) {
            override fun resolve(): PsiElement? {
                // The URL text must exactly match a key in the dependency map; no normalization
                // happens here.
                val url = ElementManipulators.getValueText(element)
                // The URL-to-root map is read again on every resolve call.
                val allPaths = SwiftPackageManagerDependenciesManager.getInstance(element.project).readPackageRootsForAllUrls()
                val root = allPaths[url] ?: return null
                // Returns null if the root has no directory known to the PSI layer.
                return PsiManager.getInstance(element.project).findDirectory(root)
            }

            // Renaming a dependency URL through this reference is refused with an error.
            override fun handleElementRename(newElementName: String): PsiElement {
                throw IncorrectOperationException("Dependencies cannot be renamed")
            }
        }
    }

    private abstract class SwiftPackageManifestPsiReferenceProvider: PsiReferenceProvider() {
        /**
         * The final override makes every provider here skip its targets unless the workspace holds
         * a Swift package project.
         */
        final override fun acceptsTarget(target: PsiElement): Boolean = SwiftPackageManagerWorkspace.getInstance(target.project).hasSwiftPackageProject()
    }
}
