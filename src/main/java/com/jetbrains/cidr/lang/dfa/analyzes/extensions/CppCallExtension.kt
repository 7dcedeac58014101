/*
 * Adds C++ call rules to the may-points-to analysis. init derives two temporary relations from the
 * declared global inputs. InputVarAliasedWithRecord then fills both inputVarMayBeAliased and the
 * subtyping case of aliasingConsts. FunctionWithMissingReturn is set in init and read only in
 * finish, so init must run before finish.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.MayPointsToAnalysis
import com.intellij.rml.dfa.analyzes.MayPointsToExtensionApi
import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.dependentVar
import com.intellij.rml.dfa.analyzes.extensions.aliasingConsts
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.extensions.inputVarMayBeAliased
import com.intellij.rml.dfa.analyzes.functionStatement
import com.intellij.rml.dfa.analyzes.globalPossibleValues
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.possibleValues
import com.intellij.rml.dfa.analyzes.returnStmt
import com.intellij.rml.dfa.analyzes.subtypeTC
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.lang.Any
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.attributes.OCDFAConstants
import com.intellij.rml.dfa.rml.unknownConst
import kotlin.reflect.KClass

class CppCallExtension : MayPointsToExtensionApi(), DfaAnalysisExtension {
    override val baseAnalysis: KClass<MayPointsToAnalysis> = MayPointsToAnalysis::class

    /**
     * varType is listed here because InputVarAliasedWithRecord joins on it to find the type of
     * each dependent variable.
     */
    override val input: List<RmlRelationDeclaration> by Declarations {
        +GlobalInputGlobal.voidFunction
        +GlobalInputGlobal.virtualMethod
        +GlobalInputGlobal.referenceType
        +GlobalInputGlobal.pointerType
        +GlobalInputGlobal.recordType
        +varType
    }

    /**
     * Holds the current function m only when it is not void and none of its statements is a return
     * statement.
     */
    private val FunctionWithMissingReturn: RmlRelation1<M> = RmlRelation1<M>("FunctionWithMissingReturn")
    /**
     * Triples (m, n, r) where r is the record type behind a variable that input n of the current
     * function m depends on.
     */
    internal val InputVarAliasedWithRecord: RmlRelation3<M, N, R> = RmlRelation3<M, N, R>("InputVarAliasedWithRecord")

    /**
     * super.temp comes first, so the inherited temporary relations are kept alongside the two new
     * ones.
     */
    override val temp: List<RmlRelationDeclaration> by Declarations {
        +super.temp
        +FunctionWithMissingReturn
        +InputVarAliasedWithRecord
    }

    override val init: RmlStatementBlock by Program {
        // when there is no ReturnStmt within a function,
        // assume that it may escape by such return
        assign(FunctionWithMissingReturn) { m ->
            InputRelations.curFunction(m) * !GlobalInputGlobal.voidFunction(m) * !exist { s: S ->
                functionStatement(m, s) * returnStmt(s, some)
            }
        }
        // A variable qualifies when its type t has record r and either t is a reference or pointer
        // type or the variable is global. A local record held by value therefore yields no triple.
        assign(InputVarAliasedWithRecord) { m, n, r ->
            exist { v: V ->
                InputRelations.curFunction(m) * dependentVar(m, v, n) * exist { t: T ->
                    varType(v, t) * (GlobalInputGlobal.recordType(t, r) *
                            (GlobalInputGlobal.referenceType(t) + GlobalInputGlobal.pointerType(t) + InputRelationsGlobal.globalVar(v)))
                }
            }
        }
        // The record is dropped here, so an input counts as possibly aliased if it has at least
        // one record in InputVarAliasedWithRecord.
        assign(inputVarMayBeAliased) { m, n -> InputVarAliasedWithRecord(m, n, some) }

        // This is a union of three cases. First, equal constants alias, except localRefToTempObj.
        // Second, unknownConst aliases every globally possible value. Third, when binaryExpansion
        // of k holds for aliasingContext with true, two placeholder constants alias. For example,
        // if c1 stands for input n1 with record r1, c2 stands for n2 with r2, and subtypeTC(r2,
        // r1) holds, then (k, c1, c2) is included.
        assign(aliasingConsts) { k, c1, c2 ->
            (c1 equals c2) * !(c1 equals const<C>(OCDFAConstants.localRefToTempObj)) +
                    (c1 equals unknownConst) * globalPossibleValues(c2) +
                    binaryExpansion(k, const<N>(DfaConstants.aliasingContext), const<B>(true)) * exist { m: M, r1: R, r2: R ->
                        // c1 and c2 are placeholder values of input variables of the current function
                        InputRelations.curFunction(m) * exist { n: N ->
                            InputRelationsPredefined.placeholderValue(n, c1) * InputVarAliasedWithRecord(m, n, r1)
                        } * exist { n: N ->
                            InputRelationsPredefined.placeholderValue(n, c2) * InputVarAliasedWithRecord(m, n, r2)
                        } *
                            // the records of c1 and c2 are related by subtyping
                            (subtypeTC(r1, r2) + subtypeTC(r2, r1))
                    }
        }
    }

    /**
     * For each such m, every context k paired with every c in possibleValues is united into
     * functionResultPT. This relies on FunctionWithMissingReturn having been assigned in init.
     */
    override val finish: RmlStatementBlock by Program {
        // a function without return statements or a virtual method may return any possible value
        unite(functionResultPT) { m, k, c ->
            InputRelations.curFunction(m) * (FunctionWithMissingReturn(m) + GlobalInputGlobal.virtualMethod(m)) * Any(k) * possibleValues(c)
        }
    }
}
