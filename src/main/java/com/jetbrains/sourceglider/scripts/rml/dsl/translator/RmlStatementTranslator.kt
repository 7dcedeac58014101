/*
 * Turns parsed RML DSL statements into executable `Stmt` nodes by dispatching on the statement
 * kind. Relation assignments first open a scope: each argument variable is registered as a domain
 * typed by the relation's column at the same position. The right-hand expression is then
 * translated, and the code checks that every variable was used before removing them all. Blocks
 * and boolean conditions go to sibling translators that share the same context. The block
 * translator is handed this instance so nested statements come back through `translate`. Print
 * statements are flattened into two parallel lists of kind codes and values.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.sourceglider.scripts.rml.ast.ExprConst
import com.jetbrains.sourceglider.scripts.rml.ast.RelExpr
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprBinary
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprVar
import com.jetbrains.sourceglider.scripts.rml.ast.Stmt
import com.jetbrains.sourceglider.scripts.rml.ast.StmtAssign
import com.jetbrains.sourceglider.scripts.rml.ast.StmtIf
import com.jetbrains.sourceglider.scripts.rml.ast.StmtIncrementalize
import com.jetbrains.sourceglider.scripts.rml.ast.StmtPrint
import com.jetbrains.sourceglider.scripts.rml.ast.StmtRelAssign
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlAssignStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlBooleanVarAssignStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIfStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIncrementalizeStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlPrintStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.toInt
import com.jetbrains.sourceglider.scripts.rml.parser.Context

class RmlStatementTranslator(private val context: Context) {
    private val manager = context.variablesManager

    private val exprTranslator = RmlRelationExpressionTranslator(context)
    /**
     * The block translator gets `this` so it can translate each statement inside a block, which
     * makes translation of nested blocks recursive.
     */
    private val stmtBlockTranslator = RmlStatementBlockTranslator(context, this)
    private val boolExprTranslator = RmlBooleanExpressionTranslator(context)

    fun translate(statement: RmlStatement): Stmt {
        when (statement) {
            is RmlAssignStatement -> {
                val relation = statement.relationName
                val variables = statement.argumentVars.toTypedArray()
                // `types` holds the relation's declared domain types in column order; a relation
                // name that was never declared is rejected here.
                val types = manager.getRelation(relation)
                        ?: throw RmlParseException("Relation $relation is not registered in input/output/temp block")
                if (manager.isInputRelation(relation)) {
                    throw RmlParseException("Cannot reassign input relation $relation")
                }
                // Binding is positional: for `R(x, y)`, `x` gets `types[0]` and `y` gets
                // `types[1]`. A name already in scope throws, so `R(x, x)` or a clash with a live
                // variable is refused.
                statement.argumentVars.forEachIndexed { i, varName ->
                    if (manager.containsDomain(varName)) {
                        throw RmlParseException("In $relation variable $varName is already defined")
                    }
                    manager.addDomain(varName, types[i])
                }
                // The expression must be translated after the variables are added and before the
                // usage check below, because that check reads usage recorded while these variables
                // are in scope.
                val expr = exprTranslator.translate(statement.expr)

                // Each argument variable must appear in the expression. Removing it afterwards
                // closes the scope, so later statements can reuse the same names.
                statement.argumentVars.forEach { varName ->
                    if (!manager.wasDomainUsed(varName)) {
                        throw RmlParseException("Variable $varName of $relation is not used")
                    }
                    manager.removeDomain(varName)
                }
                // Binary operation codes: 0 unites, 3 subtracts
                return when (statement.type) {
                    // Plain assignment uses the expression as is; the other two operations combine
                    // it with the relation's current contents through `makeAssignmentStmt`.
                    RmlAssignStatement.OperationType.ASSIGN -> StmtRelAssign(relation, variables, expr, context, null)
                    RmlAssignStatement.OperationType.SUBTRACT ->
                        makeAssignmentStmt(relation, variables, expr, 3)

                    RmlAssignStatement.OperationType.UNITE ->
                        makeAssignmentStmt(relation, variables, expr, 0)
                }
            }

            is RmlIncrementalizeStatement -> {
                // The init and loop blocks are translated separately and passed unchanged,
                // together with the relation names, to `StmtIncrementalize`.
                val initStmt = stmtBlockTranslator.translate(statement.initBlock)
                val loopStmt = stmtBlockTranslator.translate(statement.loopBlock)
                return StmtIncrementalize(statement.relationNames, initStmt, loopStmt, context, null)
            }

            is RmlIfStatement -> {
                val bodyStmt = stmtBlockTranslator.translate(statement.body)
                val conditionExpr = boolExprTranslator.translate(statement.condition)
                return StmtIf(conditionExpr, bodyStmt, context)
            }

            is RmlBooleanVarAssignStatement -> {
                // The boolean literal becomes an integer constant through `toInt`, so the variable
                // holds a number rather than a boolean.
                val value = statement.value.toInt()
                return StmtAssign(statement.varName, ExprConst(value, context), context)
            }

            is RmlPrintStatement -> {
                // Print argument kinds: 1 is a relation, 2 is a string
                val argsTypes = statement.args
                        .map { arg ->
                            when (arg) {
                                is RmlPrintStatement.PrintArgument.RelationArgument -> 1
                                is RmlPrintStatement.PrintArgument.StringArgument -> 2
                            }
                        }
                        .toMutableList()

                // Values are built in the same order as `argsTypes`, so index i in both lists
                // describes the same argument: a relation name for kind 1, literal text for kind
                // 2.
                val argsValues = statement.args
                        .map { arg ->
                            when (arg) {
                                is RmlPrintStatement.PrintArgument.RelationArgument -> arg.name
                                is RmlPrintStatement.PrintArgument.StringArgument -> arg.value
                            }
                        }
                        .toMutableList()

                val end = statement.end
                // An optional end text is added as one more string argument of kind 2, which keeps
                // the two lists the same length.
                if (end != null) {
                    argsTypes.add(2)
                    argsValues.add(end)
                }

                return StmtPrint(argsTypes, argsValues, context)
            }
        }
    }

    /**
     * Rewrites `R(vars) op= E` as `R(vars) = R(vars) op E`: the current relation is read back with
     * the same variable names as the left operand. For example, SUBTRACT builds `RelExprBinary(3,
     * R, E)`.
     */
    private fun makeAssignmentStmt(relationName: String, variables: Array<String>,
                                   expr: RelExpr, binOperation: Int): StmtRelAssign {
        val actualExpr = RelExprBinary(
                binOperation,
                RelExprVar(relationName, variables, context),
                expr, context, null)
        return StmtRelAssign(relationName, variables, actualExpr, context, null)
    }

}
