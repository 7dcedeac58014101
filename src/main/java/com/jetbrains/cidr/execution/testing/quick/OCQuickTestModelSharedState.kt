/*
 * Keeps the state one Quick test model build shares: node chains for shared examples, keyed by
 * their description, and node chains for behaviour classes, keyed by qualified class name.
 * addSharedExamples records a shared example's chains. The first lookup that misses also scans
 * every QuickConfiguration subclass's configure body once. Behaviour class chains are built on
 * demand from the class's spec method and cached. Each NodeChainBuildingVisitor created here is
 * handed this instance, so its nested lookups read and fill the same maps.
 */
package com.jetbrains.cidr.execution.testing.quick

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.ResolveState
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveUtil
import com.jetbrains.swift.codeinsight.resolve.processor.SingleItemCollector
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftClosureExpression
import com.jetbrains.swift.psi.SwiftCodeBlock
import com.jetbrains.swift.psi.SwiftDeclarationKind
import com.jetbrains.swift.psi.SwiftFunctionDeclaration
import com.jetbrains.swift.psi.types.SwiftPlace
import com.jetbrains.swift.search.inheritor.SwiftTypeInheritorsSearch
import com.jetbrains.swift.symbols.SwiftClassSymbol
import com.jetbrains.swift.symbols.SwiftFunctionSymbol
import com.jetbrains.swift.symbols.impl.SwiftClassSymbolUtil
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

class OCQuickTestModelSharedState {
  private val mySharedExamples: ConcurrentHashMap<String, List<OCQuickTestModel.NodeChain>> = ConcurrentHashMap()
  private val myBehaviourClassesSharedNodeChains: ConcurrentHashMap<String, List<OCQuickTestModel.NodeChain>> = ConcurrentHashMap()
  var isFocusedTestCasePresent: Boolean = false
  /**
   * Ensures the configuration scan runs at most once per instance, whether or not it finds the
   * requested name.
   */
  private var myIsSharedExamplesCollected = false

  internal fun lookupSharedExampleNodeChains(exampleName: String, context: SwiftPlace): List<OCQuickTestModel.NodeChain>? {
    var chains = mySharedExamples[exampleName]
    if (chains == null && !myIsSharedExamplesCollected) {
      // The flag is set before scanning, so a lookup reached from inside the scan does not start
      // it again. A name still missing afterwards returns null with no rescan.
      myIsSharedExamplesCollected = true
      collectSharedExamplesFromConfigurations(context)
      chains = mySharedExamples[exampleName]
    }
    return chains
  }

  internal fun lookupSharedExampleNodeChainsForBehaviourClass(
    behaviourClassSymbol: SwiftClassSymbol,
    itBehavesLikeCallExpression: SwiftCallExpression
  ): List<OCQuickTestModel.NodeChain>? {
    val qualifiedName = SwiftClassSymbolUtil.getQualifiedName(behaviourClassSymbol, true)
    // compute builds and stores the chains only when the key has no value, so each behaviour
    // class's spec body is visited once and later calls return the cached list.
    return myBehaviourClassesSharedNodeChains.compute(qualifiedName) { _: String, value: List<OCQuickTestModel.NodeChain>? ->
      return@compute if (value == null) {
        val methodSymbol = findMethod(behaviourClassSymbol, "spec")
        // Without a spec method or a resolvable body, the visitor never runs and its nodeChains
        // are cached as they are.
        val codeBlock: SwiftCodeBlock? = methodSymbol?.let { getCodeBlock(it, itBehavesLikeCallExpression.getProject()) }
        // Chains are rooted at the behaviour class name and anchored at the calling itBehavesLike
        // expression.
        val behaviourNodeRoot = OCQuickTestModel.PathElement(behaviourClassSymbol.getName(), itBehavesLikeCallExpression, false, false)

        val nodeChainBuildingVisitor = OCQuickTestModel.NodeChainBuildingVisitor(behaviourNodeRoot, true, this)
        if (codeBlock != null) {
          codeBlock.accept(nodeChainBuildingVisitor)
        }
        nodeChainBuildingVisitor.nodeChains
      }
      else {
        value
      }
    }
  }

  fun addSharedExamples(sharedExampleCallExpression: SwiftCallExpression) {
    val sharedExamplesClosure = findClosureParameter(sharedExampleCallExpression)
    if (sharedExamplesClosure != null) {
      val sharedGroupRoot = OCQuickTestModel.PathElement(sharedExampleCallExpression, false, false)
      val nodeChainsBuildingVisitor = OCQuickTestModel.NodeChainBuildingVisitor(sharedGroupRoot, true, this)
      sharedExamplesClosure.accept(nodeChainsBuildingVisitor)
      // A later shared example with the same description replaces the earlier entry.
      mySharedExamples.put(sharedGroupRoot.testDescription, nodeChainsBuildingVisitor.nodeChains)
    }
  }

  private fun collectSharedExamplesFromConfigurations(context: SwiftPlace) {
    // Symbol resolution and inheritor search below need read access.
    ApplicationManager.getApplication().assertReadAccessAllowed()
    val project = context.getProject()
    if (project.isOpen() && !project.isDisposed()) {
      var configurationClassTypeSymbol = SwiftResolveUtil.findClass(
        "QuickConfiguration",
        "Quick.QuickConfiguration",
        context
      )
      // If the first lookup fails, it is retried with "Quick" as the second argument.
      if (configurationClassTypeSymbol == null) {
        configurationClassTypeSymbol = SwiftResolveUtil.findClass("QuickConfiguration", "Quick", context)
      }

      if (configurationClassTypeSymbol != null) {
        val searchParameters = SwiftTypeInheritorsSearch.getParametersForAllInheritors(
          configurationClassTypeSymbol,
          SwiftResolveUtil.getAllScope(project),
          project
        )
        val symbols = SwiftTypeInheritorsSearch.search(searchParameters)

        for (symbol in symbols) {
          // Inheritors that are not class symbols are skipped.
          val configureMethodSymbol = if (symbol is SwiftClassSymbol) this.findMethod(symbol, "configure") else null
          val codeBlock: SwiftCodeBlock? = configureMethodSymbol?.let { getCodeBlock(it, project) }
          // Configure bodies are walked under FAKE_ROOT, and the visitor's own chains are
          // discarded. Only what the walk adds to this instance is kept.
          codeBlock?.accept(OCQuickTestModel.NodeChainBuildingVisitor(OCQuickTestModel.PathElement.FAKE_ROOT, false, this))
        }
      }
    }
  }

  internal fun getCodeBlock(methodSymbol: SwiftFunctionSymbol, project: Project): SwiftCodeBlock? {
    val definition = methodSymbol.locateDefinition(project)
    // Gives null when the located definition is not a function declaration, which callers treat as
    // having no body to visit.
    return if (definition is SwiftFunctionDeclaration) definition.getCodeBlock() else null
  }

  internal fun findMethod(classSymbol: SwiftClassSymbol, methodName: String): SwiftFunctionSymbol? {
    val context = SwiftPlace.of(classSymbol)
    val declarationKinds: EnumSet<SwiftDeclarationKind> = SwiftDeclarationKind.method.asEnumSet()
    val singleItemCollector = SingleItemCollector(methodName, context, declarationKinds)
    classSymbol.processMembers(singleItemCollector, ResolveState.initial())
    // Returns the single member the collector matched by name among method declarations, or null
    // if none matched.
    return singleItemCollector.foundValue as SwiftFunctionSymbol?
  }

  private fun findClosureParameter(swiftCallExpression: SwiftCallExpression): SwiftClosureExpression? {
    // The search covers all descendants, not just direct children, so the first closure found
    // anywhere under the call is used.
    return PsiTreeUtil.findChildOfType<SwiftClosureExpression?>(swiftCallExpression, SwiftClosureExpression::class.java)
  }
}
