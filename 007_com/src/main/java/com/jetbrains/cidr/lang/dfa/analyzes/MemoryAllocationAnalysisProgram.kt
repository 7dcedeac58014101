/*
 * Builds the memory-allocation analysis program as an ordered sequence of relation rules in the
 * RML DSL. Later rules read relations set earlier, so the order matters: MemoryLeakCombined needs
 * DestructedValue and EscapeValue first. Incrementalized relations are updated incrementally,
 * while assigned relations are plain assignments.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder
import com.intellij.rml.dfa.rml.unknownConst
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allMemoryAllocations
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.attributes.OCDFAConstants

internal fun MemoryAllocationAnalysis.programRules(
  builder: StatementBlockBuilder,
) = builder.run {
  assign(CallPTMemory, callPtMemoryRule)
  assign(MemoryFromDifferentCalls, memoryFromDifferentCallsRule)

  incrementalize(DeletedPointer, deletedPointerRule)
  assign(pointerDereferenceExpr, pointerDereferenceRule)

  incrementalize(EscapeValue, escapeValueRule)
  assign(LastUsedStatement, lastUsedStatementRule)
  incrementalize(NextExit, nextExitRule)

  // DestructedValue starts from its init rule. The loop then carries object o from context c1 to
  // c2 at the same statement and k when the exist rule links c1 to c2 and c1 has no outgoing heap
  // edge to unknownConst through any field other than the unknown field.
  incrementalize(DestructedValue) {
    init(destructedValueInitRule)

    loop {
      assign(DestructedValue) { statement, k, c2, o ->
        exist { c1 ->
          invoke(DestructedValue, statement, k, c1, o) * exist(destructedValueExistRule(statement, k, c1, c2)) *
          !exist { f: F -> invoke(outgoingHeapPT, statement, k, c1, f, unknownConst) * !invoke(InputRelationsPredefined.unknownField, f) }
        }
      }
    }
  }

  // A pair holds only in the current function, for a non-escaping, destructed context c that comes
  // from an allocation. Its deleted field must reach constant "0" and never "1".
  assign(MemoryLeakCombined) { mLeak: M, mAlloc, k, oLeak, oAlloc ->
    invoke(InputRelations.curFunction, mLeak) * exist { statement, c ->
      invoke(DestructedValue, statement, k, c, oLeak) * !invoke(EscapeValue, k, c) *
      (invoke(allMemoryAllocations, mAlloc, c, oAlloc) + invoke(InputRelations.curFunction, mAlloc) * invoke(GlobalInput.memoryAllocation, (some), c, oAlloc)) *
      invoke(outgoingHeapPT, statement, k, c, const<F>(OCDFAConstants.deleted), const<C>("0")) * !invoke(outgoingHeapPT, statement, k, c, const<F>(OCDFAConstants.deleted), const<C>("1"))
    }
  }

  assign(memoryLeakSource, memoryLeakSourceRule)
  assign(memoryLeakSink, memoryLeakSinkRule)
}
