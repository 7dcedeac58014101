/*
 * Walks a tree of CxxNameNode values in post-order and gives each node kind its own overridable
 * hook. Each default visitX method first passes the node's children, in a fixed order, to visit
 * and throws away their results. It then returns defaultVisit(node), so an implementation only has
 * to supply defaultVisit and can override single hooks to change a result or stop the descent. The
 * visit method hands a node to dispatchVisit, which matches its concrete subtype and calls the
 * matching hook. Child results are dropped, so a visitor that gathers data across the tree must
 * keep it in its own state.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

interface CxxNameVisitor<T> {


  /**
   * Supplies the result of every hook that is not overridden, and it is called only after that
   * node's children have been visited. For a TypeId, for example, the calls come in this order:
   * the type specifier's subtree, then the declarator's subtree, then defaultVisit for the TypeId
   * itself.
   */
  fun defaultVisit(node: CxxNameNode): T

  fun visitInvalid(node: CxxNameNode.Invalid): T {
    return defaultVisit(node)
  }

  /**
   * The type specifier is visited before the declarator, so a visitor that builds text in order
   * sees the specifier part first.
   */
  fun visitTypeId(node: CxxNameNode.TypeId): T {
    visit(node.typeSpecifier)
    visit(node.declarator)
    return defaultVisit(node)
  }

  fun visitTypeSpecifierName(node: CxxNameNode.TypeSpecifier.Name): T {
    visit(node.value)
    return defaultVisit(node)
  }

  fun visitTypeSpecifierFundamental(node: CxxNameNode.TypeSpecifier.Fundamental): T {
    return defaultVisit(node)
  }

  fun visitTypeSpecifierDecltype(node: CxxNameNode.TypeSpecifier.Decltype): T {
    return defaultVisit(node)
  }

  fun visitDeclaratorEmpty(node: CxxNameNode.Declarator.Abstract): T {
    return defaultVisit(node)
  }

  fun visitDeclaratorName(node: CxxNameNode.Declarator.Naming): T {
    visit(node.value)
    return defaultVisit(node)
  }

  fun visitDeclaratorPointer(node: CxxNameNode.Declarator.Pointer): T {
    // The nested name specifier is optional and is skipped when null; when it is present it is
    // visited before the inner declarator.
    visitNullable(node.nestedNameSpecifier)
    visit(node.declarator)
    return defaultVisit(node)
  }

  fun visitDeclaratorReference(node: CxxNameNode.Declarator.Reference): T {
    visit(node.declarator)
    return defaultVisit(node)
  }

  fun visitDeclaratorArray(node: CxxNameNode.Declarator.Array): T {
    visit(node.declarator)
    return defaultVisit(node)
  }

  /**
   * The inner declarator is visited before the parameter list, so anything the declarator wraps is
   * seen before the parameters.
   */
  fun visitDeclaratorFunction(node: CxxNameNode.Declarator.Function): T {
    visit(node.declarator)
    visit(node.parameters)
    return defaultVisit(node)
  }

  fun visitFunctionParameters(node: CxxNameNode.FunctionParameters): T {
    visitEach(node.value)
    return defaultVisit(node)
  }

  fun visitFunctionParameter(node: CxxNameNode.FunctionParameter): T {
    visit(node.type)
    return defaultVisit(node)
  }

  fun visitSymbolAbiTag(node: CxxNameNode.SymbolAbiTag): T {
    return defaultVisit(node)
  }


  fun visitNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Name): T {
    visit(node.value)
    return defaultVisit(node)
  }

  fun visitEmptyNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Empty): T {
    return defaultVisit(node)
  }

  fun visitGlobalNamespaceSpecifier(node: CxxNameNode.NestedNameSpecifier.GlobalNamespace): T {
    return defaultVisit(node)
  }

  fun visitFunctionScopeSpecifier(node: CxxNameNode.NestedNameSpecifier.FunctionScope): T {
    return defaultVisit(node)
  }

  fun visitNestedName(node: CxxNameNode.NestedName): T {
    visitNullable(node.nestedNameSpecifier)
    visit(node.nameId)
    return defaultVisit(node)
  }

  fun visitSimpleNameId(node: CxxNameNode.SimpleNameId): T {
    visitNullable(node.templateArguments)
    return defaultVisit(node)
  }

  fun visitQualifiedId(node: CxxNameNode.QualifiedId): T {
    visitNullable(node.nestedNameSpecifier)
    visit(node.nameId)
    return defaultVisit(node)
  }

  /**
   * The children come in this order: the name, each ABI tag in list order, the template arguments,
   * and then the constructor template arguments. Either template argument list is skipped when it
   * is null.
   */
  fun visitUnqualifiedId(node: CxxNameNode.UnqualifiedId): T {
    visit(node.name)
    visitEach(node.abiTags)
    visitNullable(node.templateArguments)
    visitNullable(node.ctorTemplateArguments)
    return defaultVisit(node)
  }

  fun visitUnqualifiedName(node: CxxNameNode.MemberNameId.Name): T {
    return defaultVisit(node)
  }

  fun visitUnqualifiedDestructor(node: CxxNameNode.MemberNameId.Destructor): T {
    return defaultVisit(node)
  }

  fun visitUnqualifiedSimpleOperator(node: CxxNameNode.MemberNameId.SimpleOperator): T {
    return defaultVisit(node)
  }

  fun visitUnqualifiedConversionOperator(node: CxxNameNode.MemberNameId.ConversionOperator): T {
    visit(node.typeId)
    return defaultVisit(node)
  }

  fun visitTemplateArguments(node: CxxNameNode.TemplateArguments): T {
    visitEach(node.value)
    return defaultVisit(node)
  }

  fun visitTemplateArgumentType(node: CxxNameNode.TemplateArgument.Type): T {
    visit(node.value)
    return defaultVisit(node)
  }

  /**
   * Only the optional cast type has a child node to visit, so the expression node itself gets no
   * further descent.
   */
  fun visitTemplateArgumentExpression(node: CxxNameNode.TemplateArgument.Expression): T {
    visitNullable(node.castType)
    return defaultVisit(node)
  }

  fun visitNamespaceDecl(node: CxxNameNode.NameDecl.NamespaceDecl): T {
    visitEach(node.decls)
    return defaultVisit(node)
  }

  fun visitAliasDecl(node: CxxNameNode.NameDecl.TypeDecl.AliasDecl): T {
    visitNullable(node.templateParameters)
    visit(node.value)
    return defaultVisit(node)
  }

  /**
   * The template parameters, if any, are visited before the member declarations, and the
   * declarations are visited in list order.
   */
  fun visitClassDecl(node: CxxNameNode.NameDecl.TypeDecl.ClassDecl): T {
    visitNullable(node.templateParameters)
    visitEach(node.decls)
    return defaultVisit(node)
  }

  fun visitTemplateParameters(node: CxxNameNode.TemplateParameters): T {
    visitEach(node.value)
    return defaultVisit(node)
  }

  /**
   * The type and the default value are both optional, so a parameter that has neither goes
   * straight to defaultVisit.
   */
  fun visitTemplateParameter(node: CxxNameNode.TemplateParameter): T {
    visitNullable(node.type)
    visitNullable(node.defaultValue)
    return defaultVisit(node)
  }

  /**
   * Every default hook reaches its children through this method, so overriding it lets an
   * implementation intercept each node in the tree, not just the root.
   */
  fun visit(node: CxxNameNode): T {
    return dispatchVisit(node)
  }

  companion object {
    /**
     * This is an extension inside the companion object, so the hooks can reach it as a
     * member-style call. The when has no else branch, so as an expression it must match every
     * CxxNameNode subtype. A new subtype therefore needs both a branch here and a matching hook.
     */
    protected fun <T> CxxNameVisitor<T>.dispatchVisit(node: CxxNameNode): T {
      return when (node) {
        is CxxNameNode.Invalid -> visitInvalid(node)

        is CxxNameNode.TypeId -> visitTypeId(node)

        is CxxNameNode.TypeSpecifier.Name -> visitTypeSpecifierName(node)
        is CxxNameNode.TypeSpecifier.Fundamental -> visitTypeSpecifierFundamental(node)
        is CxxNameNode.TypeSpecifier.Decltype -> visitTypeSpecifierDecltype(node)

        is CxxNameNode.Declarator.Abstract -> visitDeclaratorEmpty(node)
        is CxxNameNode.Declarator.Naming -> visitDeclaratorName(node)
        is CxxNameNode.Declarator.Pointer -> visitDeclaratorPointer(node)
        is CxxNameNode.Declarator.Reference -> visitDeclaratorReference(node)
        is CxxNameNode.Declarator.Array -> visitDeclaratorArray(node)
        is CxxNameNode.Declarator.Function -> visitDeclaratorFunction(node)

        is CxxNameNode.FunctionParameters -> visitFunctionParameters(node)
        is CxxNameNode.FunctionParameter -> visitFunctionParameter(node)

        is CxxNameNode.SymbolAbiTag -> visitSymbolAbiTag(node)

        is CxxNameNode.NestedNameSpecifier.Name -> visitNestedNameSpecifier(node)
        is CxxNameNode.NestedNameSpecifier.Empty -> visitEmptyNestedNameSpecifier(node)
        is CxxNameNode.NestedNameSpecifier.GlobalNamespace -> visitGlobalNamespaceSpecifier(node)
        is CxxNameNode.NestedNameSpecifier.FunctionScope -> visitFunctionScopeSpecifier(node)

        is CxxNameNode.NestedName -> visitNestedName(node)

        is CxxNameNode.SimpleNameId -> visitSimpleNameId(node)

        is CxxNameNode.QualifiedId -> visitQualifiedId(node)

        is CxxNameNode.UnqualifiedId -> visitUnqualifiedId(node)

        is CxxNameNode.MemberNameId.Name -> visitUnqualifiedName(node)
        is CxxNameNode.MemberNameId.Destructor -> visitUnqualifiedDestructor(node)
        is CxxNameNode.MemberNameId.SimpleOperator -> visitUnqualifiedSimpleOperator(node)
        is CxxNameNode.MemberNameId.ConversionOperator -> visitUnqualifiedConversionOperator(node)

        is CxxNameNode.TemplateArguments -> visitTemplateArguments(node)
        is CxxNameNode.TemplateArgument.Type -> visitTemplateArgumentType(node)
        is CxxNameNode.TemplateArgument.Expression -> visitTemplateArgumentExpression(node)

        is CxxNameNode.NameDecl.NamespaceDecl -> visitNamespaceDecl(node)
        is CxxNameNode.NameDecl.TypeDecl.AliasDecl -> visitAliasDecl(node)
        is CxxNameNode.NameDecl.TypeDecl.ClassDecl -> visitClassDecl(node)

        is CxxNameNode.TemplateParameters -> visitTemplateParameters(node)
        is CxxNameNode.TemplateParameter -> visitTemplateParameter(node)
      }
    }

    /**
     * Returns null without calling visit when the node is null; otherwise it returns whatever
     * visit returns for that node.
     */
    fun <T> CxxNameVisitor<T>.visitNullable(node: CxxNameNode?): T? {
      return node?.let { visit(it) }
    }

    /**
     * Visits the nodes in list order and throws away each result. An empty list visits nothing.
     */
    fun CxxNameVisitor<*>.visitEach(nameNodes: List<CxxNameNode>) {
      for (node in nameNodes) {
        visit(node)
      }
    }
  }
}
