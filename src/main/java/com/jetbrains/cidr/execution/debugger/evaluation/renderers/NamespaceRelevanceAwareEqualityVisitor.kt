/*
 * Compares C++ qualified names while ignoring namespace qualifiers that do not matter for
 * equality. An empty nested-name specifier and a leading global one count as equal. An anonymous
 * namespace, or an auxiliary namespace directly under std, is skipped on either side before the
 * rest is compared. The companion object serves as the shared visitor instance.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

private interface NamespaceRelevanceAwareEqualityVisitor : CxxNameEqualityVisitor {

  override fun zipVisitGlobalNamespaceSpecifier(node: CxxNameNode.NestedNameSpecifier.GlobalNamespace, other: CxxNameNode?): Boolean =
    other is CxxNameNode.NestedNameSpecifier.GlobalNamespace || other is CxxNameNode.NestedNameSpecifier.Empty

  override fun zipVisitEmptyNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Empty, other: CxxNameNode?): Boolean =
    other is CxxNameNode.NestedNameSpecifier.GlobalNamespace || other is CxxNameNode.NestedNameSpecifier.Empty

  /**
   * Drops one irrelevant fragment per call, left side first, then right, and recurses until both
   * fragments are relevant; e.g. std::__cxx11:: against std:: drops __cxx11 and then compares std
   * with std.
   */
  override fun zipVisitNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Name, other: CxxNameNode?): Boolean {
    if (other !is CxxNameNode.NestedNameSpecifier.Name) return false

    return when {
      node.value.isIrrelevantNamespaceFragment() -> zipVisit(node.value.nestedNameSpecifier, other)
      other.value.isIrrelevantNamespaceFragment() -> zipVisit(node, other.value.nestedNameSpecifier)
      else -> zipVisit(node.value, other.value)
    }
  }

  companion object : NamespaceRelevanceAwareEqualityVisitor {
    private val stdNameId = CxxNameNode.SimpleNameId("std", null)
    private val NAMESPACE_STD = CxxNameNode.NestedNameSpecifier.Name(
      CxxNameNode.NestedName(CxxNameNode.NestedNameSpecifier.Empty, stdNameId)
    )

    private val NAMESPACE_STD_GLOBAL = CxxNameNode.NestedNameSpecifier.Name(
      CxxNameNode.NestedName(CxxNameNode.NestedNameSpecifier.GlobalNamespace, stdNameId)
    )

    private fun CxxNameNode.NestedName.isIrrelevantNamespaceFragment() =
      isAnonymousNamespace() || isAuxiliaryNamespace()

    internal fun CxxNameNode.NestedName.isAuxiliaryNamespace(): Boolean {
      // Only an untemplated fragment whose qualifier equals std or ::std qualifies, so
      // foo::__cxx11 and std::x::__cxx11 stay relevant.
      return nameId.templateArguments == null &&
             isAuxiliaryNamespaceStd(nameId.identifier) &&
             (nestedNameSpecifier == NAMESPACE_STD || nestedNameSpecifier == NAMESPACE_STD_GLOBAL)
    }

    /**
     * For example, __1 matches, while __ fails the length check and __x fails the digit check.
     */
    private fun isAuxiliaryNamespaceStd(identifier: String): Boolean {
      // std::__debug, std::__cxx11 and std::__<digit>... are treated as auxiliary namespaces
      return identifier == "__debug" ||
             identifier == "__cxx11" ||
             identifier.startsWith("__") && identifier.length > 2 && identifier[2].isDigit()
    }

    internal fun CxxNameNode.NestedName.isAnonymousNamespace(): Boolean =
      nameId.templateArguments == null && isAnonymousNamespace(nameId.identifier)

    private fun isAnonymousNamespace(identifier: String): Boolean =
      identifier in listOf("(anonymous namespace)")
  }
}
