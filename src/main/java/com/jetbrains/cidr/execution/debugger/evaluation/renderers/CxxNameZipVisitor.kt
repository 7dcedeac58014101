/*
 * Defines a visitor over the CxxNameNode tree that carries a second value of type V beside each
 * node, so an implementation can walk one name tree together with another value and produce a T.
 * Callers go through zipVisit, which hands the node to dispatchZipVisit. That picks the one
 * zipVisit* method matching the node's runtime subtype and passes it the narrowed node, with other
 * unchanged. Recursion into children is left to each implementation.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

/**
 * T is declared out, so a visitor producing a subtype can stand in where one producing a supertype
 * is expected; V is invariant, so visitor types must agree on V exactly.
 */
interface CxxNameZipVisitor<out T : Any?, V : Any?> {

    /**
     * Each method gets the node already narrowed by dispatchZipVisit plus the same other value
     * given to zipVisit; nothing here checks that other fits the node, so any pairing rule belongs
     * to the implementation.
     */
    fun zipVisitInvalid(node: CxxNameNode.Invalid, other: V): T

    fun zipVisitTypeId(node: CxxNameNode.TypeId, other: V): T

    fun zipVisitTypeSpecifierName(node: CxxNameNode.TypeSpecifier.Name, other: V): T

    fun zipVisitTypeSpecifierFundamental(node: CxxNameNode.TypeSpecifier.Fundamental, other: V): T

    fun zipVisitTypeSpecifierDecltype(node: CxxNameNode.TypeSpecifier.Decltype, other: V): T

    /**
     * Declarator.Abstract nodes are routed here despite the Empty in the method name; go by the
     * when in dispatchZipVisit, not by names, when wiring handlers.
     */
    fun zipVisitDeclaratorEmpty(node: CxxNameNode.Declarator.Abstract, other: V): T

    fun zipVisitDeclaratorName(node: CxxNameNode.Declarator.Naming, other: V): T

    fun zipVisitDeclaratorPointer(node: CxxNameNode.Declarator.Pointer, other: V): T

    fun zipVisitDeclaratorReference(node: CxxNameNode.Declarator.Reference, other: V): T

    fun zipVisitDeclaratorArray(node: CxxNameNode.Declarator.Array, other: V): T

    fun zipVisitDeclaratorFunction(node: CxxNameNode.Declarator.Function, other: V): T

    fun zipVisitFunctionParameters(node: CxxNameNode.FunctionParameters, other: V): T

    fun zipVisitFunctionParameter(node: CxxNameNode.FunctionParameter, other: V): T

    fun zipVisitSymbolAbiTag(node: CxxNameNode.SymbolAbiTag, other: V): T

    /**
     * Each of the four NestedNameSpecifier subtypes has its own method, with no shared fallback
     * for the parent type, so Name, Empty, GlobalNamespace and FunctionScope must each be handled.
     */
    fun zipVisitNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Name, other: V): T

    fun zipVisitEmptyNestedNameSpecifier(node: CxxNameNode.NestedNameSpecifier.Empty, other: V): T

    fun zipVisitGlobalNamespaceSpecifier(node: CxxNameNode.NestedNameSpecifier.GlobalNamespace, other: V): T

    fun zipVisitFunctionScopeSpecifier(node: CxxNameNode.NestedNameSpecifier.FunctionScope, other: V): T

    fun zipVisitNestedName(node: CxxNameNode.NestedName, other: V): T

    fun zipVisitSimpleNameId(node: CxxNameNode.SimpleNameId, other: V): T

    fun zipVisitQualifiedId(node: CxxNameNode.QualifiedId, other: V): T

    fun zipVisitUnqualifiedId(node: CxxNameNode.UnqualifiedId, other: V): T

    /**
     * MemberNameId subtypes are routed to the Unqualified* methods, while UnqualifiedId has its
     * own separate method above.
     */
    fun zipVisitUnqualifiedName(node: CxxNameNode.MemberNameId.Name, other: V): T

    fun zipVisitUnqualifiedDestructor(node: CxxNameNode.MemberNameId.Destructor, other: V): T

    fun zipVisitUnqualifiedSimpleOperator(node: CxxNameNode.MemberNameId.SimpleOperator, other: V): T

    fun zipVisitUnqualifiedConversionOperator(node: CxxNameNode.MemberNameId.ConversionOperator, other: V): T

    fun zipVisitTemplateArguments(node: CxxNameNode.TemplateArguments, other: V): T

    fun zipVisitTemplateArgumentType(node: CxxNameNode.TemplateArgument.Type, other: V): T

    fun zipVisitTemplateArgumentExpression(node: CxxNameNode.TemplateArgument.Expression, other: V): T

    /**
     * NameDecl is reached only through these three subtypes; TypeDecl has no method of its own.
     */
    fun zipVisitNamespaceDecl(node: CxxNameNode.NameDecl.NamespaceDecl, other: V): T

    fun zipVisitAliasDecl(node: CxxNameNode.NameDecl.TypeDecl.AliasDecl, other: V): T

    fun zipVisitClassDecl(node: CxxNameNode.NameDecl.TypeDecl.ClassDecl, other: V): T

    fun zipVisitTemplateParameters(node: CxxNameNode.TemplateParameters, other: V): T

    fun zipVisitTemplateParameter(node: CxxNameNode.TemplateParameter, other: V): T

    /**
     * An implementation that overrides this to add work around every node can still reach the
     * per-type methods by calling dispatchZipVisit, which never calls zipVisit back and so does
     * not loop.
     */
    fun zipVisit(node: CxxNameNode, other: V): T = dispatchZipVisit(node, other)

    companion object {
        // Kept as a companion extension with its own type parameters so the routing works for any
        // visitor instance even when zipVisit is overridden.
        @Suppress("UseExpressionBody", "IncorrectFormatting")
        fun <T : Any?, V : Any?> CxxNameZipVisitor<T, V>.dispatchZipVisit(node: CxxNameNode, other: V): T {
            // The when is an expression with no else, so its branches must cover every
            // CxxNameNode; a new subtype fails to compile until a branch and method are added.
            // Branches are tried top to bottom and the first match wins, which matters only where
            // one listed type extends another.
            return when (node) {
                is CxxNameNode.Invalid -> zipVisitInvalid(node, other)
                is CxxNameNode.TypeId -> zipVisitTypeId(node, other)
                is CxxNameNode.TypeSpecifier.Name -> zipVisitTypeSpecifierName(node, other)
                is CxxNameNode.TypeSpecifier.Fundamental -> zipVisitTypeSpecifierFundamental(node, other)
                is CxxNameNode.TypeSpecifier.Decltype -> zipVisitTypeSpecifierDecltype(node, other)
                is CxxNameNode.Declarator.Abstract -> zipVisitDeclaratorEmpty(node, other)
                is CxxNameNode.Declarator.Naming -> zipVisitDeclaratorName(node, other)
                is CxxNameNode.Declarator.Pointer -> zipVisitDeclaratorPointer(node, other)
                is CxxNameNode.Declarator.Reference -> zipVisitDeclaratorReference(node, other)
                is CxxNameNode.Declarator.Array -> zipVisitDeclaratorArray(node, other)
                is CxxNameNode.Declarator.Function -> zipVisitDeclaratorFunction(node, other)
                is CxxNameNode.FunctionParameters -> zipVisitFunctionParameters(node, other)
                is CxxNameNode.FunctionParameter -> zipVisitFunctionParameter(node, other)
                is CxxNameNode.SymbolAbiTag -> zipVisitSymbolAbiTag(node, other)
                is CxxNameNode.NestedNameSpecifier.Name -> zipVisitNestedNameSpecifier(node, other)
                is CxxNameNode.NestedNameSpecifier.Empty -> zipVisitEmptyNestedNameSpecifier(node, other)
                is CxxNameNode.NestedNameSpecifier.GlobalNamespace -> zipVisitGlobalNamespaceSpecifier(node, other)
                is CxxNameNode.NestedNameSpecifier.FunctionScope -> zipVisitFunctionScopeSpecifier(node, other)
                is CxxNameNode.NestedName -> zipVisitNestedName(node, other)
                is CxxNameNode.SimpleNameId -> zipVisitSimpleNameId(node, other)
                is CxxNameNode.QualifiedId -> zipVisitQualifiedId(node, other)
                is CxxNameNode.UnqualifiedId -> zipVisitUnqualifiedId(node, other)
                is CxxNameNode.MemberNameId.Name -> zipVisitUnqualifiedName(node, other)
                is CxxNameNode.MemberNameId.Destructor -> zipVisitUnqualifiedDestructor(node, other)
                is CxxNameNode.MemberNameId.SimpleOperator -> zipVisitUnqualifiedSimpleOperator(node, other)
                is CxxNameNode.MemberNameId.ConversionOperator -> zipVisitUnqualifiedConversionOperator(node, other)
                is CxxNameNode.TemplateArguments -> zipVisitTemplateArguments(node, other)
                is CxxNameNode.TemplateArgument.Type -> zipVisitTemplateArgumentType(node, other)
                is CxxNameNode.TemplateArgument.Expression -> zipVisitTemplateArgumentExpression(node, other)
                is CxxNameNode.NameDecl.NamespaceDecl -> zipVisitNamespaceDecl(node, other)
                is CxxNameNode.NameDecl.TypeDecl.AliasDecl -> zipVisitAliasDecl(node, other)
                is CxxNameNode.NameDecl.TypeDecl.ClassDecl -> zipVisitClassDecl(node, other)
                is CxxNameNode.TemplateParameters -> zipVisitTemplateParameters(node, other)
                is CxxNameNode.TemplateParameter -> zipVisitTemplateParameter(node, other)
            }
        }
    }
}
