/*
 * Adds basic completion to a Swift package manifest in two pattern-matched places: names in a
 * target's dependencies array and names in a product's targets array. Both providers share one
 * base class that walks from the caret up to the enclosing call. It gives up unless the file is
 * the workspace's valid main manifest. Dependency completion offers external package products from
 * the workspace state, plus sibling targets other than the current one. Product completion offers
 * the target names declared in the package's `targets` argument.
 */
package com.jetbrains.swift.swiftpm.codeinsight.manifest

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.jetbrains.swift.psi.SwiftArgument
import com.jetbrains.swift.psi.SwiftArrayDictionaryExpression
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftParenthesizedArgumentList
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import icons.SwiftPackageManagerIcons

class SwiftPackageManagerManifestCompletionContributor : CompletionContributor() {
  init {
    extend(CompletionType.BASIC, SwiftPackageManagerManifestPsiPatterns.TARGET_DEPENDENCY_NAME, TargetDependenciesProvider)
    extend(CompletionType.BASIC, SwiftPackageManagerManifestPsiPatterns.PRODUCT_TARGET_NAME, ProductTargetsProvider)
  }

  private abstract class ManifestCompletionProvider : CompletionProvider<CompletionParameters>() {
    /**
     * Returns the caret element paired with the call that holds its array. The casts assume the
     * shape the registered patterns match: three parents up to the array, then its argument,
     * argument list and call.
     */
    fun retrievePsi(parameters: CompletionParameters) : Pair<PsiElement, SwiftCallExpression?>? {
      // Without an original position there is nothing to complete, so no items are added.
      val element = parameters.originalPosition ?: return null
      if (!SwiftPackageManifest.isValidMain(element.containingFile.virtualFile, element.project))
        return null
      val dependenciesArray = element.parent
        .parent
        .parent as SwiftArrayDictionaryExpression
      val argument = dependenciesArray.parent as SwiftArgument
      val argumentList = argument.parent as SwiftParenthesizedArgumentList
      // `testTarget` or `executable` or `library` (no way to distinguish between them at this point)
      val targetCall = argumentList.parent as? SwiftCallExpression
      return element to targetCall
    }
  }

  private object TargetDependenciesProvider : ManifestCompletionProvider() {
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
      val (element, targetCall) = retrievePsi(parameters) ?: return
      // The target call sits inside the package's targets array, whose items are the sibling
      // targets. It is null when that parent is not an array literal.
      val targetsArray = targetCall?.parent as? SwiftArrayDictionaryExpression

      val state = SwiftPackageManagerWorkspace.getInstance(element.project).state ?: return
      val mainPackageNames = state.packageMainManifests.mapTo(HashSet()) { it.name }
      // Entries map a product name to its package name. Products of main packages are dropped:
      // with products {Foo to Remote, Bar to App} and main package App, only Foo is offered.
      val externalPackageProducts = state.packageProducts.filterNot { mainPackageNames.contains(it.value) }
      result.addAllElements(externalPackageProducts.map { (productName, packageName) ->
        LookupElementBuilder.create(productName)
          .withIcon(SwiftPackageManagerIcons.RemoteSwiftPackage)
          .withTailText(" ${SwiftPackageManagerBundle.message("dependency.from", packageName)}", true)
      })
      val availableTargets = targetsArray?.let { SwiftPackageManagerManifestPsi.findNames(it) }?.toMutableSet() ?: mutableSetOf()
      // Removes the enclosing target's own name, so a target is never suggested as its own
      // dependency.
      targetCall?.let { SwiftPackageManagerManifestPsi.findName(it) }?.let { availableTargets -= it }
      result.addAllElements(availableTargets.map { LookupElementBuilder.create(it)
        .withIcon(SwiftPackageManagerIcons.LocalSwiftPackage).bold() })
    }

    private fun retrieveTargetDependencies(dependenciesArray: SwiftArrayDictionaryExpression): List<String> =
      dependenciesArray.arrayItems.mapNotNull { ElementManipulators.getValueText(it) }
  }

  private object ProductTargetsProvider : ManifestCompletionProvider() {
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
      val (_, execOrLibraryCall) = retrievePsi(parameters) ?: return
      if (execOrLibraryCall == null)
        return
      // Climbs from the product call past its array to the `products` argument.
      val productsArgument = execOrLibraryCall.parent?.parent ?: return
      // Searches that argument's siblings for the one whose label text is `targets`.
      val targetsArgument = productsArgument.parent?.children
        ?.find { it.firstChild?.firstChild?.text == "targets" } ?: return
      // The argument's last child is its value. Completion stops if that value is not an array
      // literal.
      val targetsArray = targetsArgument.lastChild as? SwiftArrayDictionaryExpression ?: return
      result.addAllElements(SwiftPackageManagerManifestPsi.findNames(targetsArray).map { LookupElementBuilder.create(it)
        .withIcon(SwiftPackageManagerIcons.LocalSwiftPackage).bold() })
    }
  }
}
