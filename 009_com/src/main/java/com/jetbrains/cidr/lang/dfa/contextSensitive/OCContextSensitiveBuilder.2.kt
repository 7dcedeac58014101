package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.relations.RelationSignature
import com.jetbrains.sourceglider.symtable.KnownDomainTypes
import com.jetbrains.sourceglider.symtable.SymbolTable

/**
 * Builds one RelationSignature per relation, in call order; each signature's domain arguments give
 * its column types, left to right.
 */
fun getRelationSignatures(symbolTable: SymbolTable): List<RelationSignature> {
    // Each domain is looked up once, so every signature that names it shares the same DomainType
    // instance.
    val DOM_OBJECTS = symbolTable.getDomainType(KnownDomainTypes.DOM_OBJECTS)
    val DOM_CONSTANTS = symbolTable.getDomainType(KnownDomainTypes.DOM_CONSTANTS)
    val DOM_POINTERS = symbolTable.getDomainType(KnownDomainTypes.DOM_POINTERS)
    val DOM_BIG_INTEGERS = symbolTable.getDomainType(KnownDomainTypes.DOM_BIG_INTEGERS)
    val DOM_METHODS = symbolTable.getDomainType(KnownDomainTypes.DOM_METHODS)
    val DOM_TYPES = symbolTable.getDomainType(KnownDomainTypes.DOM_TYPES)
    val DOM_INTEGERS = symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)
    symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)
    val result = mutableListOf<RelationSignature>()

    // Appends without checking names, so calling it twice with one name yields two entries.
    fun addSignature(relationName: String, vararg parts: DomainType) {
        result += RelationSignature(relationName, parts)
    }


    // The argument order is the column order of the relation, so swapping two domains changes how
    // every stored fact of that relation is read.
    addSignature("AssignmentFromVar", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_POINTERS)
    addSignature("AssignmentFromConstant", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_CONSTANTS)
    addSignature("AssignmentFromExpression", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("AssignmentFromLocalReference", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("GlobalAssignmentFromVar", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("GlobalAssignmentFromLocalRef", DOM_BIG_INTEGERS, DOM_OBJECTS)
    addSignature("Declarator", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("NonInitializedDeclarator", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("EqualityToConstConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_CONSTANTS)
    addSignature("NonEqualityToConstConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_CONSTANTS)
    addSignature("EqualityToVarConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_POINTERS)
    addSignature("NonEqualityToVarConditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS, DOM_POINTERS, DOM_POINTERS)
    addSignature("UnconditionalJump", DOM_BIG_INTEGERS, DOM_BIG_INTEGERS)
    // NodeJump, StartNode and ExitNode use DOM_INTEGERS, while UnconditionalJump, StartStmt and
    // ExitStmt use DOM_BIG_INTEGERS; these are separate domains.
    addSignature("NodeJump", DOM_INTEGERS, DOM_INTEGERS)
    addSignature("StartNode", DOM_METHODS, DOM_INTEGERS)
    addSignature("StartStmt", DOM_METHODS, DOM_BIG_INTEGERS)
    addSignature("ExitNode", DOM_METHODS, DOM_INTEGERS)
    addSignature("ExitStmt", DOM_METHODS, DOM_BIG_INTEGERS)
    // Single-column relation: a fact is just a member of DOM_METHODS.
    addSignature("NoReturnFunction", DOM_METHODS)
    addSignature("ConditionThenBranch", DOM_BIG_INTEGERS, DOM_OBJECTS)
    addSignature("ConditionElseBranch", DOM_BIG_INTEGERS, DOM_OBJECTS)
    addSignature("ShortCuttedBranch", DOM_OBJECTS)
    addSignature("SwitchCondition", DOM_OBJECTS)
    addSignature("ContextInfo", DOM_INTEGERS, DOM_BIG_INTEGERS)
    addSignature("CallExpression", DOM_BIG_INTEGERS, DOM_OBJECTS, DOM_METHODS)
    addSignature("FunctionDefinition", DOM_METHODS, DOM_METHODS)
    addSignature("GetReferenceExpression", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("DereferenceExpression", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("ArrayTypeVariable", DOM_POINTERS)
    addSignature("ComplexTypeVariable", DOM_POINTERS)
    addSignature("StatementRange", DOM_METHODS, DOM_INTEGERS, DOM_OBJECTS)
    addSignature("GlobalConstant", DOM_POINTERS, DOM_CONSTANTS)
    addSignature("ConstantExpr", DOM_CONSTANTS, DOM_OBJECTS)
    addSignature("Read", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("ImplicitRead", DOM_POINTERS)
    addSignature("Write", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("Branch", DOM_BIG_INTEGERS, DOM_POINTERS)
    addSignature("ReturnVar", DOM_BIG_INTEGERS, DOM_POINTERS, DOM_OBJECTS)
    addSignature("LambdaDefaultCaptureByRef", DOM_BIG_INTEGERS)
    addSignature("OuterScopeVarUse", DOM_POINTERS)
    addSignature("BindingDecl", DOM_POINTERS, DOM_OBJECTS)
    // The list order matches the order of the addSignature calls above.
    return result
}
