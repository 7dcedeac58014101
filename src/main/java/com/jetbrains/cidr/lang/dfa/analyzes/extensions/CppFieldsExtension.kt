/*
 * Adds C++-specific rules on top of the FieldsExtension analysis for heap points-to facts held in
 * fields. The extension declares the global input relations it reads, then runs two programs. The
 * init program narrows heapPTFilter using constant field values and array initializers, and fills
 * incomingHeapPT from heapPTFilter for cumulatively reached states. The customHeapPTUpdate program
 * adds outgoing heap facts for fields of memory created at mallocCall sites, and copies incomingPT
 * into outgoingPT for reached states.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.cumulativeReached
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtension
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtensionApi
import com.intellij.rml.dfa.analyzes.extensions.heapPTFilter
import com.intellij.rml.dfa.analyzes.extensions.incomingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.fieldPossibleValues
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined
import kotlin.reflect.KClass

class CppFieldsExtension : FieldsExtensionApi(), DfaAnalysisExtension {
  /**
   * Ties these rules to FieldsExtension, whose relations such as heapPTFilter and incomingHeapPT
   * the programs below read and write.
   */
  override val baseAnalysis: KClass<FieldsExtension> = FieldsExtension::class
  override val input by Declarations {
    +constFieldValue

    +GlobalInputGlobal.union
    +GlobalInput.mallocCall
    +GlobalInputGlobal.fieldType
    +GlobalInputGlobal.arrayType
    +GlobalInputGlobal.fieldInitializer
  }

  /**
   * In the heapPTFilter step, if constFieldValue(f, c3) holds, then any c2 whose argument differs
   * from c3 is removed for f. If f's fieldType is an arrayType, only a c2 that is f's
   * fieldInitializer survives.
   */
  override val init by Program {
    // A heap fact is added only when its state s is cumulatively reached in k and the same tuple
    // passes heapPTFilter.
    unite(incomingHeapPT) { s, k, c1, f, c2 ->
      cumulativeReached(s, k) * heapPTFilter(s, c1, f, c2)
    }

    // Drop values ruled out by a constant field value; array-typed fields only keep their initializer
    assign(heapPTFilter) { s, c1, f, c2 ->
      heapPTFilter(s, c1, f, c2) * !exist { c3: C -> constFieldValue(f, c3) * !RmlVariableComparisonExpr(c2.argument, c3.argument, AttributeBinOp.EQ) } *
        forAll { t: T -> (GlobalInputGlobal.fieldType(f, some, t) * GlobalInputGlobal.arrayType(t)).implies(GlobalInputGlobal.fieldInitializer(f, c2)) }
    }
  }

  override val customHeapPTUpdate by Program {
    // For each reached mallocCall state producing c1, every field f not in memoryDeletedField may
    // point to any c2 in fieldPossibleValues(f, c2).
    unite(outgoingHeapPT) { s, k, c1, f, c2 ->
      cumulativeReached(s, k) * GlobalInput.mallocCall(s, c1) * !GlobalInputPredefined.memoryDeletedField(f) * fieldPossibleValues(f, c2)
    }

    // Copies the incoming points-to facts to the outgoing side, but only for states cumulatively
    // reached in k.
    unite(outgoingPT) { s, k, v, c ->
      cumulativeReached(s, k) * incomingPT(s, k, v, c)
    }
  }
}
