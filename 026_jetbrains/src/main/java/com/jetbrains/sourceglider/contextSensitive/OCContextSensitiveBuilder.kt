/*
 * Declares the relation signatures for a context-sensitive analysis, each one a name plus an
 * ordered list of domain types taken from a SymbolTable. The single function looks up the domains
 * first, then appends every signature through a local helper. The helper and the domain values are
 * shared local state, so all lookups must happen before the first signature is added. Callers
 * receive the signatures in the order they are declared below.
 */
package com.jetbrains.sourceglider.contextSensitive

import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.relations.RelationSignature
import com.jetbrains.sourceglider.symtable.KnownDomainTypes
import com.jetbrains.sourceglider.symtable.SymbolTable

/**
 * Builds a new ArrayList on each call, so the returned list is not shared between callers. Names
 * are not checked for duplicates here.
 */
fun getRelationSignatures(symbolTable: SymbolTable): List<RelationSignature> {
    val objects = symbolTable.getDomainType(KnownDomainTypes.DOM_OBJECTS)
    val constants = symbolTable.getDomainType(KnownDomainTypes.DOM_CONSTANTS)
    val pointers = symbolTable.getDomainType(KnownDomainTypes.DOM_POINTERS)
    // The DOM_BIG_INTEGERS domain goes by the name mappedObjects throughout. It is the first
    // column of the assignment, jump, call, return and read/write relations below.
    val mappedObjects = symbolTable.getDomainType(KnownDomainTypes.DOM_BIG_INTEGERS)
    val methods = symbolTable.getDomainType(KnownDomainTypes.DOM_METHODS)
    val integers = symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)
    // Uses the same DOM_INTEGERS key as integers, so argument positions and node numbers are typed
    // by the same domain lookup.
    val argNumbers: DomainType = symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)
    val relations = ArrayList<RelationSignature>()

    // The vararg becomes the signature's column array, so argument order fixes column order. For
    // example, RL("NodeJump", integers, integers) yields a two-column relation whose columns are
    // both integer-typed.
    fun RL(name: String, vararg args: DomainType) {
        relations.add(RelationSignature(name, args))
    }

    RL("AssignmentFromVar", mappedObjects, pointers, pointers)
    RL("AssignmentFromConstant", mappedObjects, pointers, constants)
    RL("AssignmentFromExpression", mappedObjects, pointers, objects)
    RL("AssignmentFromLocalReference", mappedObjects, pointers, pointers, objects)
    RL("AssignmentFromCall", mappedObjects, pointers, methods)

    RL("GlobalAssignmentFromVar", mappedObjects, pointers, objects)
    RL("GlobalAssignmentFromLocalRef", mappedObjects, pointers, objects)

    RL("Declarator", mappedObjects, pointers)
    RL("NonInitializedDeclarator", mappedObjects, pointers, objects)

    RL("FieldInitializer", pointers, constants)

    // Each conditional jump has two mappedObjects columns followed by the compared operand(s). The
    // second operand's type, constants, pointers or methods, separates the variants.
    RL("EqualityToConstConditionalJump", mappedObjects, mappedObjects, pointers, constants)
    RL("NonEqualityToConstConditionalJump", mappedObjects, mappedObjects, pointers, constants)
    RL("EqualityToVarConditionalJump", mappedObjects, mappedObjects, pointers, pointers)
    RL("NonEqualityToVarConditionalJump", mappedObjects, mappedObjects, pointers, pointers)
    RL("EqualityToCallConditionalJump", mappedObjects, mappedObjects, pointers, methods)
    RL("NonEqualityToCallConditionalJump", mappedObjects, mappedObjects, pointers, methods)
    RL("EqualityToConstCallConditionalJump", mappedObjects, mappedObjects, constants, methods)
    RL("NonEqualityToConstCallConditionalJump", mappedObjects, mappedObjects, constants, methods)
    // The unconditional form keeps only the two mappedObjects columns.
    RL("UnconditionalJump", mappedObjects, mappedObjects)

    RL("NodeJump", integers, integers)


    RL("StartNode", methods, integers)
    RL("StartStmt", methods, mappedObjects)
    RL("GlobalStmt", mappedObjects)


    RL("ExitNode", methods, integers)
    RL("ExitStmt", methods, mappedObjects)
    RL("NoReturnFunction", methods)
    RL("ConditionThenBranch", mappedObjects, objects)
    RL("ConditionElseBranch", mappedObjects, objects)
    RL("ShortCuttedBranch", objects)
    RL("SwitchCondition", objects)
    RL("ContextInfo", integers, mappedObjects)
    RL("CallExpression", mappedObjects, methods)
    RL("CallExpressionSameReceiver", mappedObjects, methods)
    RL("CallExprObject", mappedObjects, objects)
    RL("FunctionPointerUse", methods)
    // The call argument relations share the prefix mappedObjects, methods, argNumbers. They differ
    // only in the trailing operand columns, and CallExprArgument has none.
    RL("CallVarArgument", mappedObjects, methods, argNumbers, pointers, objects)
    RL("CallConstArgument", mappedObjects, methods, argNumbers, constants)
    RL("CallCallArgument", mappedObjects, methods, argNumbers, methods)
    RL("CallExprArgument", mappedObjects, methods, argNumbers)
    RL("PublicCallVarArgument", mappedObjects, pointers, objects)
    RL("UnreachableCallExpression", mappedObjects, methods)
    RL("GetReferenceExpression", mappedObjects, pointers)
    RL("DereferenceExpression", mappedObjects, pointers, objects)
    RL("DeleteExpression", mappedObjects, pointers, objects)
    RL("MallocCall", constants)
    RL("VolatileVariable", pointers)
    RL("ArrayTypeVariable", pointers)
    RL("PointerTypeVariable", pointers)
    RL("ReferenceTypeVariable", pointers)
    RL("ComplexTypeVariable", pointers)
    RL("StatementRange", methods, integers, objects)
    RL("GlobalConstant", pointers, constants)
    RL("ConstantObject", constants, objects)
    RL("Read", mappedObjects, pointers, objects)
    RL("ImplicitRead", pointers)
    RL("Write", mappedObjects, pointers, objects)
    RL("Branch", mappedObjects, pointers)
    RL("VoidFunction", methods)
    RL("ReturnVarStmt", mappedObjects, pointers, objects)
    RL("ReturnConstStmt", mappedObjects, constants)
    RL("ReturnCallStmt", mappedObjects, methods)
    RL("ReturnExpressionStmt", mappedObjects)
    RL("LambdaDefaultCaptureByRef", mappedObjects)
    RL("OuterScopeVarUse", pointers)
    RL("BindingDecl", pointers, objects)
    // Parameter orders its columns as method, argument number, pointer, object. Any code that
    // fills or reads it must use that order.
    RL("Parameter", methods, argNumbers, pointers, objects)
    RL("MemberField", pointers)
    RL("PrivateField", pointers)
    RL("PrivateFunction", methods)
    RL("VirtualFunction", methods)
    RL("TemplateValueParameter", pointers)
    // The loop relations are keyed by integers only, not by mappedObjects.
    RL("LoopConditionVar", integers, pointers, objects)
    RL("LoopConditionGlobalVar", integers)
    RL("LoopNode", integers, integers)
    RL("LoopConditionEntryNode", integers, integers)
    RL("LoopWithPostCondition", integers)
    RL("ImplicitCatch", methods, mappedObjects)
    RL("EndOfScope", mappedObjects, pointers)

    // Returns the ArrayList as a read-only List view. The underlying list is still mutable through
    // a cast.
    return relations
}
