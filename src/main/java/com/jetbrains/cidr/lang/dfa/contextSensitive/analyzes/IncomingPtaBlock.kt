/*
 * Builds the incomingPTAll relation over s, kStar, v and c by adding three rules to a
 * StatementBlockBuilder; the class is itself a function applied to that builder. The rules combine
 * relations from the given MayPointsToAnalysis with GlobalInput, fieldFlow and uncontrolledFields.
 * The second rule reads incomingPTAll on its own right-hand side, so its facts build on those the
 * other rules derive.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.N
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstTrue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

/**
 * Each unite adds one more way to derive incomingPTAll(s, kStar, v, c).
 */
internal class IncomingPtaBlock(
  private val analysis: MayPointsToAnalysis
) : (StatementBlockBuilder) -> Unit {
  /**
   * In the first rule, StartStmt2 links s and kStar to m and o, v must be a parameter of m, and a
   * CallReachedRule is built on this scope for o, n and c.
   */
  override fun invoke(block: StatementBlockBuilder) {
    // Parameters of m take their facts from CallReachedRule.
    block.unite(incomingPTAll) { s, kStar, v, c ->
      (this.exist { m: M, o: O, n: N ->
        (this.invoke(analysis.StartStmt2, m, o, s, kStar)
         * this.invoke(GlobalInput.parameter, m, n, v, this.some)
         * this.exist(CallReachedRule(this, analysis, o, n, c)))
      })
    }
    // Recursive: facts that incomingPTAll holds for v at sp flow in via fieldFlow.
    block.unite(incomingPTAll) { s, kStar, v, c ->
      this.exist { o ->
        this.invoke(analysis.StartStmt2, this.some, o, s, kStar) *
        this.exist { sp ->
          this.invoke(fieldFlow, sp, v, this.some, o) * this.invoke(incomingPTAll, sp, this.some, v, c)
        }
      }
    }
    // The sum has two cases: a reached state whose start object o has v as an uncontrolled field,
    // or a global statement with ConstTrue on kStar; both take c from FieldsPT(v, c).
    block.unite(incomingPTAll) { s, kStar, v, c ->
      (this.invoke(analysis.CumulativeReached, s, kStar)
       * this.exist { o ->
        this.invoke(uncontrolledFields, o, v) *
        this.invoke(analysis.StartStmt2, this.some, o, s, kStar) *
        this.invoke(analysis.FieldsPT, v, c)
      }
      + this.invoke(GlobalInput.globalStmt, s) * this.invoke(ConstTrue, kStar) * this.invoke(analysis.FieldsPT, v, c))
    }
  }
}
