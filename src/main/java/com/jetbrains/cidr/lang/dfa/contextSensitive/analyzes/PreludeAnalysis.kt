/*
 * Derives a set of relations from global program facts ahead of the main data-flow analyses. The
 * specification declares the global input relations it reads, the output relations it publishes,
 * and four temporary relations used only inside its program. The program block then defines each
 * relation as a logical formula over the others. Jumps are first merged into one edge relation;
 * its closure gives both the statements reachable from each start statement and the statements
 * that lie on a jump cycle. Those cycle facts gate the reference and global-statement relations,
 * while the remaining rules combine or filter input facts about assignments, constants, allocation
 * dispatchers and fields.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.cidr.lang.dfa.contextSensitive.Declarations
import com.jetbrains.cidr.lang.dfa.contextSensitive.DfaAnalysisSpecification
import com.jetbrains.cidr.lang.dfa.contextSensitive.Program
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation1
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation2
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation3

// ---------------------------------------------------------------------------------------------------------------------
class PreludeAnalysis: DfaAnalysisSpecification() {
  // ---------------------------------------------------------------------------------------------------------------------
  override val input by Declarations {
    +GlobalInput.assignmentFromVar
    +GlobalInput.assignmentFromExpression
    +GlobalInput.assignmentFromConstant
    +GlobalInput.assignmentFromCall
    +GlobalInput.assignmentFromCondition

    +GlobalInput.getReferenceExpression
    +GlobalInput.startStmt
    +GlobalInput.globalStmt
    +GlobalInput.externalCall

    +GlobalInput.declarator
    +GlobalInput.parameter
    +GlobalInput.privateField
    +GlobalInput.nonInitializedDeclarator
    +GlobalInput.globalConstant
    +GlobalInput.outerScopeVarUse
    +GlobalInput.lambdaDefaultCaptureByRef
    +GlobalInput.callExpression
    +GlobalInput.callExpressionSameReceiver

    +GlobalInput.memberField
  // ---------------------------------------------------------------------------------------------------------------------

    +GlobalInput.read
    +GlobalInput.arrayTypeVariable
    +GlobalInput.complexTypeVariable
    +GlobalInput.volatileVariable
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
    +GlobalInput.conditionalJump
    +GlobalInput.unconditionalJump
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
    +GlobalInput.allocDispatcher
    +GlobalInput.returnConstStmt
    +GlobalInput.callConstArgument
    +GlobalInput.heapSensitiveConstant
  // ---------------------------------------------------------------------------------------------------------------------
  }
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  override val output by Declarations {
    +complexVariable
    +functionStatement
    +hasReferences
    +nonInitializedDeclaratorCS
    +assigned
    +assignedRecursive
    +fieldFlow
    +jump
    +uncontrolledFields

    +assignmentFromAlloc
    +returnAllocStmt
    +callAllocArgument
    +heapInsensitiveConstant
  }
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  internal val JumpTC = RmlRelation2<S, S>("JumpTC")
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  // Propagation of (first) GetReferenceExpression case with lambda
  internal val GetReferenceExpressionWithLambda =
      RmlRelation2<S, V>("GetReferenceExpressionWithLambda")
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  // Context sensitive analysis for global statements inside functions that contain jumps within
  internal val GlobalStmtWithJumps =
      RmlRelation1<S>("GlobalStmtWithJumps")
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  // Assignments from constants, including those reached through global statements
  internal val AssignmentFromConstantWithGlobals =
      RmlRelation3<S, V, C>("AssignmentFromConstantWithGlobals")
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  override val temp by Declarations {
    +JumpTC
    +GetReferenceExpressionWithLambda
    +GlobalStmtWithJumps

    +AssignmentFromConstantWithGlobals
  }
  // ---------------------------------------------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------------------------------------------
  override val program by Program {
    // Both conditional and unconditional jumps become plain edges here, and every reachability
    // rule below walks this one relation.
    assign(jump) { from, to ->
      GlobalInput.conditionalJump(from, to) or GlobalInput.unconditionalJump(from, to)
    }
    // The two facts share no variable, so each non-initialized declarator is paired with every
    // start statement and context pair.
    assign(nonInitializedDeclaratorCS) { start, stmt, variable, context ->
      GlobalInput.nonInitializedDeclarator(stmt, variable) and GlobalInput.startStmt(start, context)
    }
    // Any one of the three properties is enough for a variable to count as complex.
    assign(complexVariable) { variable ->
      GlobalInput.arrayTypeVariable(variable) or GlobalInput.complexTypeVariable(variable) or
        GlobalInput.volatileVariable(variable)
    }

    // Pairs a start statement with the statements reached from it by chains of jumps.
    incrementalize(functionStatement) {
      // The base case takes one jump from a start statement, and the recursive case adds one more
      // jump. With jumps A to B and B to C, where A is a start, this yields (A,B) and then (A,C).
      // The start itself appears only if some jump path leads back to it.
      unite(functionStatement) { start, stmt ->
        (GlobalInput.startStmt(start) and jump(start, stmt)) or
          exist { mid: S -> functionStatement(start, mid) and jump(mid, stmt) }
      }
    }
    // Unlike functionStatement, the closure starts from every statement. With A to B and B to A it
    // yields JumpTC(A,A), which is how later rules detect that a statement lies on a cycle.
    incrementalize(JumpTC) {
      // The recursion grows the path one jump at a time until no new pair appears.
      unite(JumpTC) { from, to ->
        jump(from, to) or exist { mid: S -> JumpTC(from, mid) and jump(mid, to) }
      }
    }
    // A reference expression is kept only when the same statement captures by reference by default
    // and can reach itself through jumps. A statement outside any loop never qualifies.
    assign(GetReferenceExpressionWithLambda) { stmt, variable ->
      GlobalInput.getReferenceExpression(stmt, variable) and GlobalInput.lambdaDefaultCaptureByRef(stmt) and
        JumpTC(stmt, stmt)
    }
    // hasReferences is seeded from the lambda case here, and a later unite adds further rows to
    // the same relation.
    incrementalize(hasReferences) {
      unite(hasReferences) { stmt, variable ->
        GetReferenceExpressionWithLambda(stmt, variable)
      }
    }
    // A global statement is kept only when it can reach itself through jumps.
    incrementalize(GlobalStmtWithJumps) {
      unite(GlobalStmtWithJumps) { stmt ->
        GlobalInput.globalStmt(stmt) and JumpTC(stmt, stmt)
      }
    }

    // Adds rows to hasReferences from PreludeAnalysisUnite, which is given this analysis instance.
    unite(hasReferences, PreludeAnalysisUnite(this@PreludeAnalysis))

    // The rule joins on the source variable, so a source with several member fields yields one row
    // per field for the same assignment.
    assign(fieldFlow) { stmt, target, source, field ->
      GlobalInput.assignmentFromVar(stmt, target, source) and GlobalInput.memberField(source, field)
    }

    // Only assignments from expressions or calls count. Assignments from variables, constants and
    // conditions are not included in this relation.
    assign(assigned) { stmt, variable ->
      GlobalInput.assignmentFromExpression(stmt, variable) or GlobalInput.assignmentFromCall(stmt, variable)
    }
    // The only rule shown for assignedRecursive takes every row of assigned.
    incrementalize(assignedRecursive) {
      unite(assignedRecursive) { stmt, variable ->
        assigned(stmt, variable)
      }
    }
    // A global statement is treated as assigning each global constant to its variable, alongside
    // ordinary constant assignments. For example, global statement G and globalConstant(x, c) give
    // the row (G, x, c).
    assign(AssignmentFromConstantWithGlobals) { stmt, variable, constant ->
      GlobalInput.assignmentFromConstant(stmt, variable, constant) or
        (GlobalInput.globalStmt(stmt) and GlobalInput.globalConstant(variable, constant))
    }

    // The join is on the constant, so a constant with two dispatchers yields two rows for the same
    // assignment. Constants with no dispatcher are dropped.
    assign(assignmentFromAlloc) { stmt, variable, constant, dispatcher ->
      AssignmentFromConstantWithGlobals(stmt, variable, constant) and GlobalInput.allocDispatcher(dispatcher, constant)
    }
    // Same dispatcher join as above, applied to statements that return a constant.
    assign(returnAllocStmt) { stmt, constant, dispatcher ->
      GlobalInput.returnConstStmt(stmt, constant) and GlobalInput.allocDispatcher(dispatcher, constant)
    }

    // Same dispatcher join, applied to constant arguments of a call.
    assign(callAllocArgument) { stmt, call, argument, constant, dispatcher ->
      GlobalInput.callConstArgument(stmt, call, argument, constant) and GlobalInput.allocDispatcher(dispatcher, constant)
    }
    // This uses the one-argument form of globalConstant. The negation keeps only global constants
    // that are not marked heap-sensitive.
    assign(heapInsensitiveConstant) { constant ->
      GlobalInput.globalConstant(constant) and !GlobalInput.heapSensitiveConstant(constant)
    }
    // Keeps member fields whose field is not private. A variable with no member fields contributes
    // nothing.
    assign(uncontrolledFields) { variable, field ->
      GlobalInput.memberField(variable, field) and !GlobalInput.privateField(field)
    }
  }
  // ---------------------------------------------------------------------------------------------------------------------
}
