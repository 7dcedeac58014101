/*
 * Builds, for statement s and k, a relation saying variables a and b may point to a common
 * context. Either both have the same c in CumulativePT, or two contexts c1 and c2 are linked by
 * GlobalInput.stringLiteral to the same string t.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.STR
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class AssignPointsToRule(
    private val analysis: MayPointsToAnalysis
) : (ExpressionBuilder, S, K, V, V) -> RmlRelationExpression {
  override fun invoke(
      exp: ExpressionBuilder,
      s: S,
      k: K,
      a: V,
      b: V
  ): RmlRelationExpression {
    return with(exp) {
      /* all contexts - PT(a)[c] and PT(b)[c] */
      val case1 = exist { c: C ->
        analysis.CumulativePT(s, k, a, c) * analysis.CumulativePT(s, k, b, c)
      }

      /* possibly different string literal contexts - e.g. PT(a)[Ctx2] and PT(b)[Ctx1] */
      val case2 = exist { t: STR ->
        exist { c1: C ->
          analysis.CumulativePT(s, k, a, c1) * GlobalInput.stringLiteral(c1, t)
        } * exist { c2: C ->
          analysis.CumulativePT(s, k, b, c2) * GlobalInput.stringLiteral(c2, t)
        }
      }

      // The union lets either case hold. With case1 alone, contexts that are distinct C values but
      // share one string literal t would be missed.
      case1 + case2
    }
  }
}
