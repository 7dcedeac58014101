/*
 * Decides whether two C++ name syntax trees have the same structure by walking a node and a second
 * node side by side. Each override handles one node kind. It first checks that the other node has
 * the same runtime kind, which also smart-casts it. It then compares the plain fields with == and
 * recurses into child nodes and child lists through the companion's equal helpers. Those helpers
 * always receive `this` as the visitor, so an implementer that overrides one node kind changes the
 * comparison everywhere that kind appears, even deep in the tree.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

/**
 * The result type is Boolean and the extra argument is the node being compared against, which may
 * be null when the matching child is absent.
 */
interface CxxNameEqualityVisitor : CxxNameZipVisitor<Boolean, CxxNameNode?> {
  /**
   * The companion implements the interface with every default, so the type name can be passed as a
   * ready-made visitor and the helpers are reachable without an instance.
   */
  companion object : CxxNameEqualityVisitor {
    /**
     * The identity test makes two nulls, or the same instance, equal without visiting. A null node
     * against a non-null one gives false. A non-null node against null reaches zipVisit with null,
     * and every override's `is` test then fails. For example, equal(v, x, null) goes to the
     * override for x with other = null and returns false.
     */
    fun equal(visitor: CxxNameEqualityVisitor, node: CxxNameNode?, other: CxxNameNode?) = node === other || (node != null && visitor.zipVisit(node, other))
    /**
     * Compares two lists pairwise in order, so the same nodes in a different order are unequal.
     * Two empty lists are equal.
     */
    fun equal(visitor: CxxNameEqualityVisitor, nodes: List<CxxNameNode>, others: List<CxxNameNode>): Boolean {
      // Checking sizes first guarantees that othersIter.next() below never runs past the end.
      if (nodes.size != others.size) {
        return false
      }
      val nodesIter = nodes.iterator()
      val othersIter = others.iterator()
      while (nodesIter.hasNext()) {
        val node = nodesIter.next()
        val other = othersIter.next()
        // Stops at the first mismatching pair without visiting the rest.
        if (!equal(visitor, node, other)) {
          return false
        }
      }
      // With equal sizes the second iterator must now be exhausted too. check throws
      // IllegalStateException if it is not.
      check(!othersIter.hasNext())
      return true
    }
  }

  /**
   * Invalid nodes carry no compared data, so any two Invalid nodes are equal.
   */
  override fun zipVisitInvalid(node: CxxNameNode.Invalid, other: CxxNameNode?) = other is CxxNameNode.Invalid

  /**
   * && short-circuits, so the cheap qualifier comparison rejects a mismatch before any recursion
   * into the specifier or declarator.
   */
  override fun zipVisitTypeId(node: CxxNameNode.TypeId, other: CxxNameNode?) =
      other is CxxNameNode.TypeId
      && node.cvQualifiers == other.cvQualifiers
      && equal(this, node.typeSpecifier, other.typeSpecifier)
      && equal(this, node.declarator, other.declarator)

  override fun zipVisitTypeSpecifierName(node: CxxNameNode.TypeSpecifier.Name, other: CxxNameNode?) =
      other is CxxNameNode.TypeSpecifier.Name
      && node.elaborateKeyword == other.elaborateKeyword
      && equal(this, node.value, other.value)

  /**
   * Fundamental types match only when their keywords compare equal under the keywords value's own
   * equality.
   */
  override fun zipVisitTypeSpecifierFundamental(node: CxxNameNode.TypeSpecifier.Fundamental, other: CxxNameNode?) =
      other is CxxNameNode.TypeSpecifier.Fundamental
      && node.keywords == other.keywords

  /**
   * Decltype specifiers are compared only by their raw text, not by any parsed structure.
   */
  override fun zipVisitTypeSpecifierDecltype(node: CxxNameNode.TypeSpecifier.Decltype, other: CxxNameNode?) =
      other is CxxNameNode.TypeSpecifier.Decltype
      && node.rawText == other.rawText

  /**
   * Abstract declarators have no fields to compare, so any two of them match.
   */
  override fun zipVisitDeclaratorEmpty(node: CxxNameNode.Declarator.Abstract, other: CxxNameNode?) =
      other is CxxNameNode.Declarator.Abstract

  override fun zipVisitDeclaratorName(node: CxxNameNode.Declarator.Naming, other: CxxNameNode?) =
      other is CxxNameNode.Declarator.Naming
      && equal(this, node.value, other.value)

  /**
   * Pointer declarators match only if cv-qualifiers, nested name specifier and inner declarator
   * all match. A null specifier matches only a null specifier.
   */
  override fun zipVisitDeclaratorPointer(node: CxxNameNode.Declarator.Pointer, other: CxxNameNode?) =
      other is CxxNameNode.Declarator.Pointer
      && node.cvQualifiers == other.cvQualifiers
      && equal(this, node.nestedNameSpecifier, other.nestedNameSpecifier)
      && equal(this, node.declarator, other.declarator)

  override fun zipVisitDeclaratorReference(node: CxxNameNode.Declarator.Reference, other: CxxNameNode?) =
      other is CxxNameNode.Declarator.Reference
      && node.kind == other.kind
      && equal(this, node.declarator, other.declarator)

  override fun zipVisitDeclaratorArray(node: CxxNameNode.Declarator.Array, other: CxxNameNode?) =
      other is CxxNameNode.Declarator.Array
      && node.size == other.size
      && equal(this, node.declarator, other.declarator)

  /**
   * Cv-qualifiers and calling-convention keyword are compared first, then the wrapped declarator,
   * then the parameter node.
   */
  override fun zipVisitDeclaratorFunction(node: CxxNameNode.Declarator.Function, other: CxxNameNode?) =
      other is CxxNameNode.Declarator.Function
      && node.cvQualifiers == other.cvQualifiers
      && node.callConventionKeyword == other.callConventionKeyword
      && equal(this, node.declarator, other.declarator)
      && equal(this, node.parameters, other.parameters)

  override fun zipVisitFunctionParameters(node: CxxNameNode.FunctionParameters, other: CxxNameNode?) =
      other is CxxNameNode.FunctionParameters
      && equal(this, node.value, other.value)

  override fun zipVisitFunctionParameter(node: CxxNameNode.FunctionParameter, other: CxxNameNode?) =
      other is CxxNameNode.FunctionParameter
      && equal(this, node.type, other.type)

  override fun zipVisitSymbolAbiTag(node: CxxNameNode.SymbolAbiTag, other: CxxNameNode?) =
      other is CxxNameNode.SymbolAbiTag
      && node.identifier == other.identifier

  override fun zipVisitNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Name, other: CxxNameNode?) =
      other is CxxNameNode.NestedNameSpecifier.Name
      && equal(this, node.value, other.value)

  /**
   * Kind alone decides equality for this and the next two specifier variants, since none of their
   * fields are compared.
   */
  override fun zipVisitEmptyNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Empty, other: CxxNameNode?) =
      other is CxxNameNode.NestedNameSpecifier.Empty

  override fun zipVisitGlobalNamespaceSpecifier(node: CxxNameNode.NestedNameSpecifier.GlobalNamespace, other: CxxNameNode?) =
      other is CxxNameNode.NestedNameSpecifier.GlobalNamespace

  override fun zipVisitFunctionScopeSpecifier(node: CxxNameNode.NestedNameSpecifier.FunctionScope, other: CxxNameNode?) =
      other is CxxNameNode.NestedNameSpecifier.FunctionScope

  /**
   * NestedName and QualifiedId compare the same two fields, but the `is` test keeps a node of one
   * kind from ever equalling a node of the other.
   */
  override fun zipVisitNestedName(node: CxxNameNode.NestedName, other: CxxNameNode?) =
      other is CxxNameNode.NestedName
      && equal(this, node.nestedNameSpecifier, other.nestedNameSpecifier)
      && equal(this, node.nameId, other.nameId)

  override fun zipVisitSimpleNameId(node: CxxNameNode.SimpleNameId, other: CxxNameNode?) =
      other is CxxNameNode.SimpleNameId
      && node.identifier == other.identifier
      && equal(this, node.templateArguments, other.templateArguments)

  override fun zipVisitQualifiedId(node: CxxNameNode.QualifiedId, other: CxxNameNode?) =
      other is CxxNameNode.QualifiedId
      && equal(this, node.nestedNameSpecifier, other.nestedNameSpecifier)
      && equal(this, node.nameId, other.nameId)

  /**
   * Equal only when the name, ABI tags, template arguments and constructor template arguments all
   * match. Each child goes through equal, so a child that is null on both sides still matches.
   */
  override fun zipVisitUnqualifiedId(node: CxxNameNode.UnqualifiedId, other: CxxNameNode?) =
      other is CxxNameNode.UnqualifiedId
      && node.name == other.name
      && equal(this, node.abiTags, other.abiTags)
      && equal(this, node.templateArguments, other.templateArguments)
      && equal(this, node.ctorTemplateArguments, other.ctorTemplateArguments)

  override fun zipVisitUnqualifiedName(node: CxxNameNode.MemberNameId.Name, other: CxxNameNode?) =
      other is CxxNameNode.MemberNameId.Name
      && node.identifier == other.identifier

  override fun zipVisitUnqualifiedDestructor(node: CxxNameNode.MemberNameId.Destructor, other: CxxNameNode?) =
      other is CxxNameNode.MemberNameId.Destructor
      && node.identifier == other.identifier

  /**
   * Simple operators are compared by their text alone.
   */
  override fun zipVisitUnqualifiedSimpleOperator(node: CxxNameNode.MemberNameId.SimpleOperator, other: CxxNameNode?) =
      other is CxxNameNode.MemberNameId.SimpleOperator
      && node.text == other.text

  override fun zipVisitUnqualifiedConversionOperator(node: CxxNameNode.MemberNameId.ConversionOperator, other: CxxNameNode?) =
      other is CxxNameNode.MemberNameId.ConversionOperator
      && equal(this, node.typeId, other.typeId)

  override fun zipVisitTemplateArguments(node: CxxNameNode.TemplateArguments, other: CxxNameNode?) =
      other is CxxNameNode.TemplateArguments
      && equal(this, node.value, other.value)

  override fun zipVisitTemplateArgumentType(node: CxxNameNode.TemplateArgument.Type, other: CxxNameNode?) =
      other is CxxNameNode.TemplateArgument.Type
      && equal(this, node.value, other.value)

  /**
   * Expression template arguments match when both the text and the cast type match. Two null cast
   * types count as equal.
   */
  override fun zipVisitTemplateArgumentExpression(node: CxxNameNode.TemplateArgument.Expression, other: CxxNameNode?) =
      other is CxxNameNode.TemplateArgument.Expression
      && node.text == other.text
      && equal(this, node.castType, other.castType)

  /**
   * Namespaces match by name and by their nested declarations, which are compared recursively with
   * this same visitor.
   */
  override fun zipVisitNamespaceDecl(node: CxxNameNode.NameDecl.NamespaceDecl, other: CxxNameNode?) =
      other is CxxNameNode.NameDecl.NamespaceDecl
      && node.name == other.name
      && equal(this, node.decls, other.decls)

  override fun zipVisitAliasDecl(node: CxxNameNode.NameDecl.TypeDecl.AliasDecl, other: CxxNameNode?) =
      other is CxxNameNode.NameDecl.TypeDecl.AliasDecl
      && node.name == other.name
      && equal(this, node.templateParameters, other.templateParameters)
      && equal(this, node.value, other.value)

  /**
   * Classes and aliases both compare name and template parameters. Classes then compare their
   * nested declarations, while aliases compare their aliased value.
   */
  override fun zipVisitClassDecl(node: CxxNameNode.NameDecl.TypeDecl.ClassDecl, other: CxxNameNode?) =
      other is CxxNameNode.NameDecl.TypeDecl.ClassDecl
      && node.name == other.name
      && equal(this, node.templateParameters, other.templateParameters)
      && equal(this, node.decls, other.decls)

  override fun zipVisitTemplateParameters(node: CxxNameNode.TemplateParameters, other: CxxNameNode?) =
      other is CxxNameNode.TemplateParameters
      && equal(this, node.value, other.value)

  /**
   * The default value goes through equal, so two parameters without a default match, and one with
   * a default never matches one without.
   */
  override fun zipVisitTemplateParameter(node: CxxNameNode.TemplateParameter, other: CxxNameNode?) =
      other is CxxNameNode.TemplateParameter
      && node.name == other.name
      && equal(this, node.type, other.type)
      && equal(this, node.defaultValue, other.defaultValue)

}
