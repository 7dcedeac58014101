/*
 * Defines the two result relations of an array index out-of-bounds check and the specification
 * that computes them. The specification names the relations it reads, its two outputs and seven
 * temporary relations. It then runs a program that fills them in a fixed order: placeholder
 * substitutions, Infinity, substituted index and length relations, the refined index relation, bad
 * indices, and finally the outputs. Helper classes receive the specification instance so they can
 * reach its internal temporaries. arrayIndexOutOfBounds is assigned twice, before and after
 * arraySomeIndexOutOfBounds, which reads it.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory
import com.intellij.rml.dfa.analyzes.applicableContext
import com.intellij.rml.dfa.analyzes.arrayIndexExpr
import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.comparisonBool
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition1
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.substitutePlaceholders2
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allIntegerConstants
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.arrayLength

/**
 * Top-level and created through the shared RmlRelationFactory, so it can be declared as an output
 * here and read by ArrayIndexOutOfBoundsAnalysisProgram9 without a reference to the analysis.
 */
val arrayIndexOutOfBounds: RmlRelation3<O, C, M> = RmlRelationFactory.getInstance()
  .createRelation3("ArrayIndexOutOfBounds", O::class, C::class, M::class)
/**
 * Holds O, M pairs derived from arrayIndexOutOfBounds by ArrayIndexOutOfBoundsAnalysisProgram9.
 */
val arraySomeIndexOutOfBounds: RmlRelation2<O, M> = RmlRelationFactory.getInstance()
  .createRelation2("ArraySomeIndexOutOfBounds", O::class, M::class)

class ArrayIndexOutOfBoundsAnalysis : DfaAnalysisSpecificationBase() {
  override val input by Declarations {
    +arrayIndexExpr
    +arrayLength
    +allIntegerConstants
    +InputRelations.curFunction
    +applicableContext
    +InputRelationsGlobal.privateFunction
    +substitutePlaceholders2
    +InputRelationsPredefined.placeholderValue
    +comparisonBool
    +binaryExpansion
    +dependentCondition1
  }

  override val output by Declarations {
    +arrayIndexOutOfBounds
    +arraySomeIndexOutOfBounds
  }

  // The temporaries are internal so that helper objects in this package, given this instance, can
  // refer to them.
  internal val ArrayIndexExprSubstituted: RmlRelation4<C, C, O, M> = RmlRelation4("ArrayIndexExprSubstituted")
  internal val ArrayIndexRefinedExpr: RmlRelation4<C, C, O, M> = RmlRelation4("ArrayIndexRefinedExpr")
  internal val ArrayLengthsSubstituted: RmlRelation3<C, C, M> = RmlRelation3("ArrayLengthsSubstituted")
  internal val ArrayBadIndices: RmlRelation3<C, C, M> = RmlRelation3("ArrayBadIndices")

  // ArrayIndexOutOfBoundsAnalysisProgram9 requires every C tied to an O in arrayIndexOutOfBounds
  // to be in this relation.
  internal val Infinity: RmlRelation1<C> = RmlRelation1("Infinity")
  internal val SubstituteArrayPlaceholders: RmlRelation3<K, C, C> = RmlRelation3("SubstituteArrayPlaceholders")
  internal val SubstituteIntPlaceholders: RmlRelation4<K, C, C, M> = RmlRelation4("SubstituteIntPlaceholders")

  override val temp by Declarations {
    +SubstituteArrayPlaceholders
    +SubstituteIntPlaceholders
    +Infinity
    +ArrayIndexExprSubstituted
    +ArrayIndexRefinedExpr
    +ArrayBadIndices
    +ArrayLengthsSubstituted
  }

  override val program by Program {
    // Keeps the k, c1, c2 triples chosen by the If. The condition asks substitutePlaceholders2 for
    // that triple with any fourth value and a fifth value of true.
    SubstituteArrayPlaceholders.assign { k, c1, c2 ->
      // without a substitution the array keeps its own argument
      val sameArgument: ExpressionBuilder.() -> RmlRelationExpression = {
        RmlVariableComparisonExpr(c1.argument, c2.argument, AttributeBinOp.EQ)
      }
      If({ substitutePlaceholders2(k, c1, c2, some, const<B>(true)) }, sameArgument)
    }
    SubstituteIntPlaceholders.assign(IndexBoundsRelation)
    Infinity.assign(InfinityBoundsRelation)
    ArrayIndexExprSubstituted.assign(IndexPlaceholderRelation(this@ArrayIndexOutOfBoundsAnalysis))
    ArrayLengthsSubstituted.assign(LengthPlaceholderRelation(this@ArrayIndexOutOfBoundsAnalysis))
    ArrayIndexRefinedExpr.assign(ProgramLambda6(this@ArrayIndexOutOfBoundsAnalysis))
    ArrayBadIndices.assign(ProgramLambda7(this@ArrayIndexOutOfBoundsAnalysis))
    arrayIndexOutOfBounds.assign(ProgramLambda8(this@ArrayIndexOutOfBoundsAnalysis))
    // Reads arrayIndexOutOfBounds as assigned on the line above, so it must stay after that line.
    arraySomeIndexOutOfBounds.assign(ArrayIndexOutOfBoundsAnalysisProgram9(this@ArrayIndexOutOfBoundsAnalysis))
    // Assigns arrayIndexOutOfBounds a second time, after arraySomeIndexOutOfBounds has been
    // derived from its first value.
    arrayIndexOutOfBounds.assign(ArrayIndexOutOfBoundsAnalysisProgram2Lambda10(this@ArrayIndexOutOfBoundsAnalysis))
  }
}
