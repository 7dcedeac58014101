/*
 * Derives the unused reports from the input facts in a fixed order. An incremental pass first
 * builds WriteReachable, which carries each write of a V with a localVar fact forward along jump
 * until a statement writes that V again, and unusedValue uses it to find written values that no
 * later statement reads. unusedVariable and variableNotRead are computed next and UnusedBinding
 * combines them per bindingDecl. The last two assignments then overwrite both relations, so
 * UnusedBinding has to sit between their first and second assignment.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.functionStatement
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations.assignmentFromConstant
import com.intellij.rml.dfa.analyzes.input.InputRelations.curFunction
import com.intellij.rml.dfa.analyzes.input.InputRelations.declarator
import com.intellij.rml.dfa.analyzes.input.InputRelations.parameter
import com.intellij.rml.dfa.analyzes.input.InputRelations.tempVariable
import com.intellij.rml.dfa.analyzes.input.InputRelations.uncontrolledVarStmt
import com.intellij.rml.dfa.analyzes.input.InputRelations.write
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.bindingDecl
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.declRefExpr
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.getVarReferenceExpression
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.implicitInitializer
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.implicitRead
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.localVar
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.readRaw
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.templateValueParameter
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.constType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.referenceType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.virtualMethod
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined.defaultInitializerConst

/**
 * Reads and writes the WriteReachable and UnusedBinding relations of analysis, the same two
 * relations UnusedAnalysisTemp declares.
 */
class UnusedAnalysisProgram(private val analysis: UnusedAnalysis) : (StatementBlockBuilder) -> Unit {
    override fun invoke(body: StatementBlockBuilder) {
        with(body) {
            // init gives the seed and loop the step. For example, if v is written with o at s1, s1
            // jumps to s2, and s2 jumps to s3, which writes v again, then along that path
            // WriteReachable holds (s1, v, o) and (s2, v, o), but the step never adds (s3, v, o)
            // or anything past s3.
            incrementalize(analysis.WriteReachable) {
                init {
                    // Seeds with the writing statement itself, for non-temporary V that have a
                    // localVar fact of any type, so a read of v in that same statement also keeps
                    // o out of unusedValue.
                    assign(analysis.WriteReachable) { s, v, o ->
                        invoke(write, s, v, o) *
                        !invoke(tempVariable, v) *
                        invoke(localVar, v, some)
                    }
                }
                loop {
                    // A tuple moves from s1 to its jump successor s2 only when s2 has a reached
                    // fact; an unreached s2 stops the spread even if it does not write v.
                    assign(analysis.WriteReachable) { s2, v, o ->
                        invoke(reached, s2, some) *
                                !invoke(write, s2, v, some) * // если мы присвоили то чищаем
                                (exist { s1: S -> (invoke(analysis.WriteReachable, s1, v, o) * invoke(jump, s1, s2)) })
                    }
                }
            }

            // Reports o when a reached statement s1 in some function writes it to a non-temporary,
            // non-reference local v, and no statement that WriteReachable lists for (v, o) reads
            // v. Constant writes at the declaration are skipped when every constant assigned there
            // is a defaultInitializerConst and s1 is either a declarator of v or is jumped to from
            // one that does not write v. The assignmentFromConstant(s1, v, some) guard is needed
            // because forAll holds trivially when s1 assigns no constant, which would otherwise
            // skip every declarator write.
            assign(unusedValue) { o ->
                exist { s1: S, v: V, m: M, t: T ->
                    invoke(functionStatement, m, s1) *
                    !invoke(tempVariable, v) *
                    invoke(reached, s1, some) *
                    invoke(write, s1, v, o) *
                    (invoke(localVar, v, t)) *
                    !invoke(implicitInitializer, o) * // ограничивает выходное значение, что оно не implicitInit
                    !invoke(uncontrolledVarStmt, some, v) *
                    !invoke(getVarReferenceExpression, some, v, some) *
                    !invoke(implicitRead, v) *
                    !invoke(referenceType, t) *
                    !(
                            (invoke(assignmentFromConstant, s1, v, some) *
                                    (forAll { c: C ->
                                        (invoke(assignmentFromConstant, s1, v, c) implies invoke(
                                            defaultInitializerConst,
                                            c
                                        ))
                                    }) *
                                    (invoke(declarator, s1, v) + (exist { s2: S ->
                                        invoke(
                                            declarator,
                                            s2,
                                            v
                                        ) * invoke(jump, s2, s1) * !invoke(write, s2, v, some)
                                    })))
                            ) *
                    !(
                            invoke(
                                constType,
                                t
                            ) * invoke(declRefExpr, v)
                            ) *// вот это нашли и не будем трогать
                    !(exist { s2: S -> invoke(analysis.WriteReachable, s2, v, o) * invoke(readRaw, s2, v, some) })// вот это важно, если нигде не прочитали, репортим ошибку
                }
            }


            // A V is unusedVariable when its declarator is reached, no statement reads it, and
            // every write it has, if any, is an implicit initializer. v is also dropped when it
            // has a parameter fact while some m is both curFunction and virtualMethod, or when it
            // is a templateValueParameter.
            assign(unusedVariable) { v ->
                (exist { s: S -> invoke(declarator, s, v) * invoke(reached, s, some) }) *
                !invoke(tempVariable, v) *
                !invoke(readRaw, some, v, some) *
                !(exist { o: O ->
                    invoke(write, some, v, o) * !invoke(implicitInitializer, o)
                }) * // все записи были implicitInit
                !invoke(uncontrolledVarStmt, some, v) *
                !invoke(getVarReferenceExpression, some, v, some) *
                !(exist { m: M -> invoke(curFunction, m) * invoke(parameter, some, v) * invoke(virtualMethod, m) }) *
                !invoke(templateValueParameter, v) *
                (exist { t: T ->
                    invoke(
                        localVar,
                        v,
                        t
                    ) * !(invoke(constType, t) * invoke(declRefExpr, v))
                })
            }

            // Unlike unusedVariable, this needs at least one non-implicit write at a reached
            // statement inside a function, so at most one of the two holds for any v;
            // reference-typed v are excluded here as well.
            assign(variableNotRead) { v ->
                !invoke(tempVariable, v) *
                !invoke(readRaw, some, v, some) *
                (exist { s: S, m: M ->
                    invoke(functionStatement, m, s) *
                    invoke(reached, s, some) *
                    (exist { o: O -> invoke(write, s, v, o) * !invoke(implicitInitializer, o) })
                }) *
                !invoke(uncontrolledVarStmt, some, v) *
                !invoke(getVarReferenceExpression, some, v, some) *
                !invoke(templateValueParameter, v) *
                (exist { t: T ->
                    invoke(
                        localVar,
                        v,
                        t
                    ) * !invoke(referenceType, t) * !(invoke(constType, t) * invoke(declRefExpr, v))
                })
            }

            // o counts as unused only when every v it declares through bindingDecl is in the
            // first-pass unusedVariable or variableNotRead. An o with no bindingDecl fact passes
            // forAll trivially, but the next assignment reads UnusedBinding only when it is joined
            // with bindingDecl, so such an o has no effect.
            assign(analysis.UnusedBinding) { o ->
                forAll { v: V ->
                    invoke(bindingDecl, v, o) implies (invoke(unusedVariable, v) + invoke(variableNotRead, v))
                }
            }

            // An unbound v keeps its first-pass result. A bound v is reported when a binding it
            // belongs to is in UnusedBinding, so the V of one binding are reported together or not
            // at all. For example, if o binds v1 and v2, v1 was unusedVariable and v2 was
            // variableNotRead, both end up in unusedVariable; if v2 were read, neither would.
            assign(unusedVariable) { v ->
                invoke(unusedVariable, v) * !(exist { o: O -> invoke(bindingDecl, v, o) }) +
                        (exist { o: O ->
                            invoke(bindingDecl, v, o) * invoke(analysis.UnusedBinding, o)
                        })
            }

            // Every bound v is removed here, so bound V are reported only through unusedVariable
            // above.
            assign(variableNotRead) { v ->
                invoke(variableNotRead, v) * !(exist { o: O -> invoke(bindingDecl, v, o) })
            }
        }
    }
}
