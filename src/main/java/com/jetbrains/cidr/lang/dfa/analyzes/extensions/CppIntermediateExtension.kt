/*
 * Extends IntermediateAnalysis with a summary relation, inputMustPT, which is computed
 * incrementally and then used to prune applicableContext. Init first copies globalIntegerConstant
 * and memoryLeakCombined into summary relations and derives PrivateFieldMustPT. Next, inputMustPT
 * is seeded from globals and private fields and grown by a loop step that follows heap writes made
 * by global functions. From inputMustPT it builds PublicContextFilter, and finally it rewrites
 * applicableContext. The order matters: each of these steps reads the relation produced by the
 * step before it.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation5
import com.intellij.rml.dfa.analyzes.IntermediateAnalysis
import com.intellij.rml.dfa.analyzes.IntermediateExtensionApi
import com.intellij.rml.dfa.analyzes.applicableContext
import com.intellij.rml.dfa.analyzes.assignedGlobal
import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.comparisonBool
import com.intellij.rml.dfa.analyzes.dependentVar
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition1
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition2
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.firstPassProcessedFunction
import com.intellij.rml.dfa.analyzes.inputHeapPT
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined.placeholderValue
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.callGraph
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.constType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.functionRedeclaration
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.globalFunction
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.globalInitializer
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.globalVarType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.privateGlobalVar
import com.jetbrains.cidr.lang.dfa.analyzes.memoryLeakCombined
import kotlin.reflect.KClass

/**
 * The type parameters fix each relation's arity and column domains. For example, inputMustPT
 * relates an M, an N and a C.
 */
val inputMustPT = RmlRelation3<M, N, C>("InputMustPT")
/**
 * Filled in init as a plain copy of globalIntegerConstant and exposed through summary.
 */
val allIntegerConstants = RmlRelation1<C>("AllIntegerConstants")
/**
 * Filled in init as a column-for-column copy of memoryLeakCombined and exposed through summary.
 */
val memoryLeakCombinedAll = RmlRelation5<M, M, K, O, O>("MemoryLeakCombinedAll")

class CppIntermediateExtension : IntermediateExtensionApi(), DfaAnalysisExtension {
    override val baseAnalysis: KClass<IntermediateAnalysis> = IntermediateAnalysis::class

    override val input by Declarations {
        +dependentVar
        +dependentCondition1
        +dependentCondition2
        +placeholderValue
        +modifiedHeapPT
        +inputHeapPT
        +assignedGlobal
        +uncontrolledGlobal
        +globalVarType
        +privateGlobalVar
        +constType
        +globalInitializer
        +comparisonBool
        +binaryExpansion
        +privateFieldPT
        +callGraph
        +functionRedeclaration
        +globalFunction
        +globalIntegerConstant
        +memoryLeakCombined
    }


    // Relations listed here are published as this extension's results, unlike the temp relations
    // below.
    override val summary by Declarations {
        +inputMustPT
        +allIntegerConstants
        +memoryLeakCombinedAll
    }

    // Holds (m, k) pairs in which every dependent condition whose operands are fixed by
    // inputMustPT evaluates, through comparisonBool, to a value that binaryExpansion of k agrees
    // with.
    internal val PublicContextFilter: RmlRelation2<M, K> = RmlRelation2<M, K>("PublicContextFilter")
    // Holds (f, c) only when privateFieldPT gives f a single value. If f maps to two values whose
    // arguments differ, neither value passes the forAll, so f has no entry.
    internal val PrivateFieldMustPT: RmlRelation2<F, C> = RmlRelation2<F, C>("PrivateFieldMustPT")

    // Scratch relations that only the init program below uses.
    override val temp by Declarations {
        +PublicContextFilter
        +PrivateFieldMustPT
    }

    override val init by Program {
        assign(allIntegerConstants) { c -> globalIntegerConstant(c) }
        assign(memoryLeakCombinedAll) { m1, m2, k, o1, o2 ->
            memoryLeakCombined(m1, m2, k, o1, o2)
        }
        // private fields that point to exactly one constant
        assign(PrivateFieldMustPT) { f, c ->
            privateFieldPT(f, c) * forAll { c2: C -> privateFieldPT(f, c2) implies RmlVariableComparisonExpr(c2.argument, c.argument, AttributeBinOp.EQ) }
        }

        // The init block seeds inputMustPT, and the loop block derives further tuples from tuples
        // already present, so answers can chain through several field loads.
        incrementalize(inputMustPT) {
            init {
                // One seed case: for a private global v with initializer c, no assignedGlobal and
                // no uncontrolledGlobal, dependentVar(m, v, n) yields (m, n, c). The other seed
                // case is a placeholder read from a field f with PrivateFieldMustPT(f, c).
                assign(inputMustPT) { m, n, c ->
                    exist { v: V -> dependentVar(m, v, n) * (privateGlobalVar(v) + (exist { t: T -> globalVarType(v, t) * constType(t) })) *
                            globalInitializer(v, c) * !assignedGlobal(some, v) * !uncontrolledGlobal(some, v) } +
                            (exist { f: F, ph: C -> inputHeapPT(m, some, f, ph) * placeholderValue(n, ph) * PrivateFieldMustPT(f, c) })
                }
            }

            loop {
                // If n is the placeholder for vC loaded from vN through f, the placeholder of vN
                // already maps to c_y, and some globalFunction's modifiedHeapPT writes c_x into
                // c_y's f, then (m, n, c_x) is added.
                assign(inputMustPT) { m, n, c_x ->
                    exist { vN: C, vC: C, c_y: C, f: F ->
                        inputHeapPT(m, vN, f, vC) * placeholderValue(n, vC) * (exist { vM: N -> placeholderValue(vM, vN) * inputMustPT(m, vM, c_y) }) *
                                (exist { mprime: M -> globalFunction(mprime) * modifiedHeapPT(mprime, some, c_y, f, c_x) })
                    }
                }
            }
        }
        // When m has no condition whose operands are resolved by inputMustPT, the implication
        // holds vacuously, so every k passes for that m.
        assign(PublicContextFilter) { m, k ->
            forAll { n: N, cX: C, cY: C, p: P ->
                (exist { vM: N -> dependentCondition1(m, vM, cY, p, n) * inputMustPT(m, vM, cX) } +
                        (exist { vM1: N, vM2: N -> dependentCondition2(m, vM1, vM2, p, n) * inputMustPT(m, vM1, cX) * inputMustPT(m, vM2, cY) })) implies
                        (exist { b: B -> comparisonBool(cX, cY, p, b) * binaryExpansion(k, n, b) })
            }
        }

        // Keeps only the applicableContext pairs that pass PublicContextFilter. The second
        // alternative never mentions k, so a function that redeclares a callee of an unprocessed
        // function accepts any k.
        assign(applicableContext) { m, k ->
            applicableContext(m, k) * PublicContextFilter(m,k) +
                    (exist { m1: M, m2: M ->
                        !firstPassProcessedFunction(m1) * callGraph(m1, m2) * functionRedeclaration(m, m2) })
        }
    }
}
