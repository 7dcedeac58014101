package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.cumulativeReached
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtension
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtensionApi
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.extensions.heapPTFilter
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.recordHasField
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.lang.Any
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

class CppDeletedMemoryExtension : FieldsExtensionApi(), DfaAnalysisExtension {
  override val baseAnalysis = FieldsExtension::class

  /**
   * Holds rows of incomingPT for one run only, being listed in temp rather than in summary.
   */
  private val IncomingPTAllCumulative = RmlRelation4<S, K, V, C>("IncomingPTAllCumulative")

  override val input by Declarations {
    +GlobalInput.memoryRelease
    +GlobalInputPredefined.memoryDeletedField
    +GlobalInput.memoryAllocation
  }

  override val temp by Declarations {
    +IncomingPTAllCumulative
  }

  /**
   * Kept in summary so the allocations gathered in init stay available to customHeapPTUpdate.
   */
  override val summary by Declarations {
    +allMemoryAllocations
  }

  /**
   * Both rules only add to outgoingHeapPT, so a reached allocation held by a released variable can carry
   * deleted-field values "0" and "1" at once.
   */
  override val customHeapPTUpdate by Program {
    // Memory allocated at a reached statement gets deleted-field value "0".
    unite(outgoingHeapPT) { s, k, alloc, f, c ->
      GlobalInput.memoryAllocation(s, alloc, some) *
        cumulativeReached(s, k) *
        GlobalInputPredefined.memoryDeletedField(f) *
        (c equals const<C>("0"))
    }
    // Copies incomingPT so the rule below can quantify over the variable v; it must be filled
    // before that rule reads it.
    unite(IncomingPTAllCumulative) { s, k, v, c ->
      incomingPT(s, k, v, c)
    }
    // Known allocations that a variable released at s points to get deleted-field value "1".
    unite(outgoingHeapPT) { s, k, alloc, f, c ->
      exist { v: V -> GlobalInput.memoryRelease(s, v, some) * IncomingPTAllCumulative(s, k, v, alloc) } *
        (allMemoryAllocations(alloc, some, some) + InputRelationsPredefined.placeholderValue(some, alloc)) *
        cumulativeReached(s, k) *
        GlobalInputPredefined.memoryDeletedField(f) *
        (c equals const<C>("1"))
    }
  }

  /**
   * allMemoryAllocations is filled first because the recordHasField rule below reads it.
   */
  override val init by Program {
    // Collects the memory allocated in the current function.
    unite(allMemoryAllocations) { c, o, m ->
      GlobalInput.memoryAllocation(some, c, o) *
        InputRelations.curFunction(m)
    }
    // Drops deleted-field entries of memory allocated at s and of call results
    // whose callee already set the deleted field.
    assign(heapPTFilter) { s, c1, f, c2 ->
      heapPTFilter(s, c1, f, c2) *
        !(GlobalInput.memoryAllocation(s, c1, some) *
          GlobalInputPredefined.memoryDeletedField(f) *
          Any(c2)) *
        !exist { m: M, o: O, ph: C ->
          InputRelations.callExpression(s, m, o) *
            functionResultPT(m, some, c1) *
            GlobalInputPredefined.memoryDeletedField(f) *
            forAll { k: K ->
              binaryExpansion(k, const<N>(DfaConstants.aliasingContext), const<B>(false)) implies
                // Over an empty set of such contexts forAll holds, so the call result is then
                // dropped as well.
                modifiedHeapPT(m, k, ph, f, some)
            }
        }
    }
    // Every known allocation has the deleted field.
    unite(recordHasField) { c, f ->
      allMemoryAllocations(c, some, some) *
        GlobalInputPredefined.memoryDeletedField(f)
    }
  }

  /**
   * Only value "1" is dropped, and only when two distinct objects c1 and c3 share context k; a
   * single-target result keeps it, and "0" entries always stay.
   */
  override val finish by Program {
    // Drops deleted-field value "1" when the function result may point to more than one object.
    assign(modifiedHeapPT) { m, k, c1, f, c2 ->
      modifiedHeapPT(m, k, c1, f, c2) *
        !(GlobalInputPredefined.memoryDeletedField(f) *
          (c2 equals const<C>("1")) *
          exist { c3: C ->
            !(c1 equals c3) *
              functionResultPT(m, k, c1) *
              functionResultPT(m, k, c3)
          })
    }
  }
}
