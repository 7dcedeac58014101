package com.jetbrains.cidr.execution.testing.quick

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.util.SmartList
import com.intellij.util.containers.SortedList
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveUtil
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftLiteralExpression
import com.jetbrains.swift.psi.SwiftReferenceExpression
import com.jetbrains.swift.psi.types.SwiftPlace
import com.jetbrains.swift.symbols.SwiftClassSymbol

/**
 * Tree of Quick example groups and examples of one spec class; a sorted model keeps each group's
 * children ordered by method name.
 */
class OCQuickTestModel(className: String, sortTests: Boolean, private val rootNode: QuickGroupNode) :
  XCTestCommonTestModel<OCQuickNodeData>(className, sortTests) {

  override fun getRootNode(): QuickGroupNode = rootNode

  class QuickGroupNode(parent: GroupNode<OCQuickNodeData>?, data: OCQuickNodeData, sortTests: Boolean) :
    GroupNode<OCQuickNodeData>(parent, data) {
    private val children: MutableList<Node<OCQuickNodeData>> =
      if (sortTests) SortedList(Comparator.comparing { it.data.methodName }) else SmartList()

    override fun getChildren(): List<Node<OCQuickNodeData>> = children

    override fun addChild(node: Node<OCQuickNodeData>) {
      children.add(node)
    }
  }

  class QuickTestNode(parent: GroupNode<OCQuickNodeData>?, data: OCQuickNodeData) : TestNode<OCQuickNodeData>(parent, data)

  /**
   * One step on the way from the spec class down to an example: the class, a describe or context
   * group, a shared group or an it; testDescription is the text it adds to the test's name. An
   * element is focused or pending when it or a group around it is (fdescribe, fit; xdescribe, xit).
   */
  class PathElement(val testDescription: String, val psiElement: SwiftCallExpression?, val focused: Boolean, val pending: Boolean) {
    constructor(callExpression: SwiftCallExpression, focused: Boolean, pending: Boolean) :
      this(firstStringArgument(callExpression).orEmpty(), callExpression, focused, pending)

    companion object {
      /** The root of walks outside any spec (a configuration's configure method); it adds nothing to names. */
      @JvmField
      val FAKE_ROOT = PathElement("", null, false, false)
    }
  }

  /** The path from a root to one example; the last element is the example. */
  class NodeChain(val elements: List<PathElement>)

  /**
   * Walks a spec body: describe and context open groups, it adds an example, itBehavesLike adds the
   * examples of the shared group of that name, and sharedExamples hands its group to the shared
   * state. With collectChains off (a configure method) only the shared groups are handed on.
   */
  class NodeChainBuildingVisitor(root: PathElement,
                                 private val collectChains: Boolean,
                                 private val state: OCQuickTestModelSharedState) : PsiElementVisitor() {
    val nodeChains: MutableList<NodeChain> = ArrayList()
    private val path = ArrayList<PathElement>().apply { add(root) }

    override fun visitElement(element: PsiElement) {
      val name = ((element as? SwiftCallExpression)?.expression as? SwiftReferenceExpression)?.name
      if (element !is SwiftCallExpression || name == null) {
        element.acceptChildren(this)
        return
      }
      val parent = path.last()
      val focused = parent.focused || name.startsWith("f")
      val pending = parent.pending || name.startsWith("x")
      when (name.removePrefix("f").removePrefix("x")) {
        "describe", "context" -> {
          path.add(PathElement(element, focused, pending))
          element.acceptChildren(this)
          path.removeAt(path.size - 1)
        }
        "it" -> if (collectChains) nodeChains.add(NodeChain(path + PathElement(element, focused, pending)))
        "itBehavesLike" -> if (collectChains) {
          val sharedName = firstStringArgument(element)
          val shared = sharedName?.let { state.lookupSharedExampleNodeChains(it, SwiftPlace.of(element)) }.orEmpty()
          // The shared group is named where it is used, so its root is anchored at this call.
          val anchor = PathElement(sharedName.orEmpty(), element, focused, pending)
          shared.forEach { chain -> nodeChains.add(NodeChain(path + anchor + chain.elements.drop(1))) }
        }
        "sharedExamples" -> state.addSharedExamples(element)
        else -> element.acceptChildren(this)
      }
    }
  }

  companion object {
    /**
     * The model of the spec class of the name: its spec method's examples as a tree under the class,
     * each group and example named as Quick names the test method (the descriptions from the
     * outermost group down, joined by ", ", as an identifier). With showFocused, when a focused
     * example exists only focused examples are kept, as Quick then runs only those.
     */
    fun createTestModel(project: Project, className: String, sorted: Boolean, state: OCQuickTestModelSharedState,
                        showFocused: Boolean): OCQuickTestModel {
      val chains = ReadAction.compute<List<NodeChain>, RuntimeException> { buildSpecNodeChains(project, className, state) }
      if (chains.any { chain -> chain.elements.any { it.focused } }) state.isFocusedTestCasePresent = true
      return createTestModel(className, sorted, chains, showFocused && state.isFocusedTestCasePresent)
    }

    fun createTestModel(className: String, sorted: Boolean, chains: List<NodeChain>, focusedOnly: Boolean): OCQuickTestModel {
      val root = QuickGroupNode(null, OCQuickNodeData(className, className, "", className, null, false), sorted)
      for (chain in chains) {
        if (focusedOnly && !chain.elements.last().focused) continue
        var group = root
        val names = ArrayList<String>()
        chain.elements.drop(1).forEachIndexed { index, element ->
          names.add(element.testDescription)
          val methodName = toIdentifier(names.joinToString(", "))
          val data = OCQuickNodeData(element.testDescription, methodName, element.testDescription, methodName, element.psiElement,
                                     element.focused)
          if (index == chain.elements.size - 2) {
            group.addChild(QuickTestNode(group, data))
          }
          else {
            group = group.getChildren().firstOrNull { it is QuickGroupNode && it.data.id == methodName } as QuickGroupNode?
                    ?: QuickGroupNode(group, data, sorted).also(group::addChild)
          }
        }
      }
      return OCQuickTestModel(className, sorted, root)
    }

    /** The chains of the spec method of the class of the name; none when the class or its spec method is not found. */
    private fun buildSpecNodeChains(project: Project, className: String, state: OCQuickTestModelSharedState): List<NodeChain> {
      // A spec class is looked up by its own name from the project.
      val classSymbol = SwiftResolveUtil.findClass(className, className, SwiftPlace.of(project)) as? SwiftClassSymbol ?: return emptyList()
      val codeBlock = state.findMethod(classSymbol, "spec")?.let { state.getCodeBlock(it, project) } ?: return emptyList()
      val visitor = NodeChainBuildingVisitor(PathElement(className, null, false, false), true, state)
      codeBlock.accept(visitor)
      return visitor.nodeChains
    }

    /** Every character that can't stand in an identifier becomes '_', and a leading digit gets one before it. */
    private fun toIdentifier(name: String): String {
      val identifier = name.map { if (it.isLetterOrDigit() || it == '_') it else '_' }.joinToString("")
      return if (identifier.firstOrNull()?.isDigit() == true) "_$identifier" else identifier
    }

    private fun firstStringArgument(call: SwiftCallExpression): String? =
      (call.argumentList?.argumentList?.firstOrNull()?.expression as? SwiftLiteralExpression)?.string?.unescapedLiteralText
  }
}
