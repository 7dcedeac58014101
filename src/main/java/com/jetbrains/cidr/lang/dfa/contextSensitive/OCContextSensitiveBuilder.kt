/*
 * Declares the relations of the context-sensitive analysis. Each relation name is paired with the
 * ordered domain types of its columns, which are resolved once from the symbol table. The local
 * helper appends each signature to a single list, and the function returns that list in
 * declaration order.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.jetbrains.sourceglider.domains.DomainType
import com.jetbrains.sourceglider.relations.RelationSignature
import com.jetbrains.sourceglider.symtable.KnownDomainTypes
import com.jetbrains.sourceglider.symtable.SymbolTable

fun getRelationSignatures(symbolTable: SymbolTable): List<RelationSignature> {
  // Each single-letter value holds the domain type fetched for the constant on its line. They are
  // reused across all signatures below.
  val O = symbolTable.getDomainType(KnownDomainTypes.DOM_OBJECTS)
  val C = symbolTable.getDomainType(KnownDomainTypes.DOM_CONSTANTS)
  val V = symbolTable.getDomainType(KnownDomainTypes.DOM_POINTERS)
  val S = symbolTable.getDomainType(KnownDomainTypes.DOM_BIG_INTEGERS)
  val M = symbolTable.getDomainType(KnownDomainTypes.DOM_METHODS)
  val I = symbolTable.getDomainType(KnownDomainTypes.DOM_INTEGERS)

  val relationSignatures = ArrayList<RelationSignature>()
  // The vararg order becomes the column order. For example, AssignmentFromVar(S, V, V) has a
  // big-integer column followed by two pointer columns.
  fun addSignature(relation: String, vararg types: DomainType) {
    relationSignatures.add(RelationSignature(relation, types))
  }

  addSignature("AssignmentFromVar", S, V, V)
  addSignature("AssignmentFromConstant", S, V, C)
  addSignature("AssignmentFromExpression", S, V, O)
  addSignature("AssignmentFromLocalReference", S, V, O)
  addSignature("GlobalAssignmentFromVar", S, V, O)
  addSignature("GlobalAssignmentFromLocalRef", S, O)
  addSignature("Declarator", S, V)
  addSignature("NonInitializedDeclarator", S, V, O)

  // Equality and non-equality jumps share one shape: two big-integer columns, the compared
  // pointer, then a constant or a second pointer.
  addSignature("EqualityToConstConditionalJump", S, S, V, C)
  addSignature("NonEqualityToConstConditionalJump", S, S, V, C)
  addSignature("EqualityToVarConditionalJump", S, S, V, V)
  addSignature("NonEqualityToVarConditionalJump", S, S, V, V)
  addSignature("UnconditionalJump", S, S)
  // NodeJump links two integer-domain values, whereas the jumps above link big-integer values.
  addSignature("NodeJump", I, I)

  // Start and exit relations tie a method to an integer-domain node or a big-integer statement
  // value.
  addSignature("StartNode", M, I)
  addSignature("StartStmt", M, S)
  addSignature("ExitNode", M, I)
  addSignature("ExitStmt", M, S)
  addSignature("NoReturnFunction", M)

  addSignature("ConditionThenBranch", S, O)
  addSignature("ConditionElseBranch", S, O)

  addSignature("ShortCuttedBranch", O)

  addSignature("SwitchCondition", O)
  addSignature("ContextInfo", I, S)
  addSignature("CallExpression", S, O, M)
  addSignature("CallArgument", S, M, V, O)
  addSignature("FunctionDefinition", M, M)

  addSignature("GetReferenceExpression", S, V)
  addSignature("DereferenceExpression", S, V, O)
  addSignature("DeleteExpression", S, V, O)

  // Single-column relations such as this hold only sets of values.
  addSignature("MallocCall", C)

  addSignature("VolatileVariable", V)
  addSignature("ArrayTypeVariable", V)
  addSignature("PointerTypeVariable", V)
  addSignature("ComplexTypeVariable", V)
  addSignature("StatementRange", M, I, O)
  addSignature("GlobalConstant", V, C)

  addSignature("ConstantExpr", C, O)

  addSignature("Read", S, V, O)
  addSignature("ImplicitRead", V)
  addSignature("Write", S, V, O)
  addSignature("Branch", S, V)
  addSignature("ReturnVar", S, V, O)

  addSignature("LambdaDefaultCaptureByRef", S)
  addSignature("OuterScopeVarUse", V)
  addSignature("BindingDecl", V, O)

  // The loop relations are keyed by integer-domain values, like NodeJump.
  addSignature("LoopConditionVar", I, V, O)
  addSignature("LoopConditionGlobalVar", I)
  addSignature("LoopNode", I, I)
  addSignature("LoopConditionEntryNode", I, I)
  addSignature("LoopWithPostCondition", I)

  // Duplicate names are not checked, so each call adds a new entry.
  return relationSignatures
}
