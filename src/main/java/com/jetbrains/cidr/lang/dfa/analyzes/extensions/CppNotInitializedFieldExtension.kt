/*
 * Narrows a fields analysis so that a field's not-initialized constant is dropped where a
 * statement may have written that field, and so that field-value uses are dropped where the field
 * is passed to a call by reference. The init block rewrites heapPTFilter and the finish block
 * filters fieldValueUsage, both reading the two input relations declared here.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtension
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtensionApi
import com.intellij.rml.dfa.analyzes.extensions.fieldValueUsage
import com.intellij.rml.dfa.analyzes.extensions.heapPTFilter
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.recordHasField
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.inputMayPointsTo
import com.intellij.rml.dfa.analyzes.invalidatedRecords
import com.intellij.rml.dfa.analyzes.store
import com.intellij.rml.dfa.analyzes.unresolvedCallTransitive
import com.intellij.rml.dfa.analyzes.varMayPointsTo
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

class CppNotInitializedFieldExtension : FieldsExtensionApi(), DfaAnalysisExtension  {
  /**
   * Ties this extension to FieldsExtension, whose relations heapPTFilter and fieldValueUsage are
   * rewritten below.
   */
  override val baseAnalysis = FieldsExtension::class

  /**
   * Declares the two input relations that the init and finish rules read.
   */
  override val input: List<RmlRelationDeclaration> by Declarations {
    +GlobalInputPredefined.notInitializedConstant
    +GlobalInput.callFieldArgumentByReference
  }

  override val init: RmlStatementBlock by Program {
    // Keeps a tuple (s, c1, f, c2) only when no removal condition holds, and every condition
    // requires c2 to be the not-initialized constant, so tuples with other values pass unchanged.
    // The tuple is removed when s stores to f through a variable that may point to c1, when s is
    // an uncontrolled statement on f, when s makes an unresolved call while c1 is an invalidated
    // record having f, or when s calls m and m modifies f of ph, which may point to c1, for every
    // k expanded from the aliasing context.
    assign(heapPTFilter) { s: S, c1: C, f: F, c2: C ->
      heapPTFilter(s, c1, f, c2) *
        !exist { v: V ->
          store(s, v, f) * varMayPointsTo(v, c1) *
            GlobalInputPredefined.notInitializedConstant(c2)
        } *
        !(InputRelations.uncontrolledFieldStmt(s, some, f) * GlobalInputPredefined.notInitializedConstant(c2)) *
        !(unresolvedCallTransitive(s, const<B>(false)) *
          invalidatedRecords(c1) *
          recordHasField(c1, f) *
          GlobalInputPredefined.notInitializedConstant(c2)) *
        !exist { m: M, o: O, ph: C ->
          InputRelations.callExpression(s, m, o) *
            inputMayPointsTo(m, o, ph, c1) *
            GlobalInputPredefined.notInitializedConstant(c2) *
            forAll { k: K ->
              binaryExpansion(k, const<N>(DfaConstants.aliasingContext), const<B>(false))
                .implies(modifiedHeapPT(m, k, ph, f, some))
            }
        }
    }
  }

  override val finish: RmlStatementBlock by Program {
    // Removes a use of field f on object o whenever any call passes f of o by reference, whatever
    // its other three arguments are.
    assign(fieldValueUsage) { m: M, k: K, c: C, o: O, f: F ->
      fieldValueUsage(m, k, c, o, f) *
        !GlobalInput.callFieldArgumentByReference(some, some, some, f, o)
    }
  }
}
