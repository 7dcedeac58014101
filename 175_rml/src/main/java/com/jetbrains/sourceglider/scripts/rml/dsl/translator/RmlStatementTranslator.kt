/*
 * Turns parsed RML DSL statements into output Stmt objects, choosing the output form by statement
 * kind. Nested blocks go through a RmlStatementBlockTranslator that is handed this translator
 * back, so block and statement translation recurse into each other. Relation expressions and
 * boolean conditions are passed to their own translators. All of them share one Context, and
 * assignments use its variables manager to scope argument variables around the translation of the
 * right-hand side.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.sourceglider.scripts.rml.ast.ExprConst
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

/** Class for RML statement translation */
class RmlStatementTranslator(private val context: Context) {
    private val manager = context.variablesManager
    private val exprTranslator = RmlRelationExpressionTranslator(context)
    /**
     * Receives this instance, so statements inside if and incrementalize blocks are translated by
     * this same translator.
     */
    private val stmtBlockTranslator = RmlStatementBlockTranslator(context, this)
    private val boolExprTranslator = RmlBooleanExpressionTranslator(context)

    /** Translates RML statement into output statement */
    fun translate(statement: RmlStatement): Stmt = when (statement) {
        is RmlAssignStatement -> {
            val name = statement.relationName
            val argumentVars = statement.argumentVars.toTypedArray()
            // The relation must already be declared; its signature supplies the domain type for
            // each argument position.
            val signature = manager.getRelation(name) ?: throw RmlParseException(
                "Relation $name is not registered in input/output/temp block"
            )
            // Argument variables are registered before the expression is translated so that it can
            // refer to them; a name already in scope is rejected, including one repeated in the
            // same argument list, e.g. R(x, x).
            statement.argumentVars.forEachIndexed { index, varName ->     // register new variables
                if (manager.containsDomain(varName)) {
                    throw RmlParseException(
                        "In $name variable $varName is already defined"
                    )
                }
                manager.addDomain(varName, signature[index])
            }
            val expr = exprTranslator.translate(statement.expr)
            // After translation, every argument variable must have been referenced by the
            // expression; each is then removed, so these variables are visible only inside this
            // statement.
            statement.argumentVars.forEachIndexed { _, varName ->      // unregister declared vars
                if (!manager.wasDomainUsed(varName)) {
                    throw RmlParseException(
                        "Variable $varName of $name is not used"
                    )
                }
                manager.removeDomain(varName)
            }

            // Builds name(args) := name(args) op expr, where the relation's current contents form
            // the left operand of a binary expression of the given operation type.
            fun makeAssignmentStmt(assignmentType: Int): StmtRelAssign {
                val rightPart = RelExprVar(name, argumentVars, context)
                val updatedExpr = RelExprBinary(assignmentType, rightPart, expr, context)
                return StmtRelAssign(name, argumentVars, updatedExpr, context)
            }

            // ASSIGN replaces the relation with the expression itself; UNITE passes operation type
            // 0 and SUBTRACT passes 3 to the combined form.
            when (statement.type) {
                RmlAssignStatement.OperationType.ASSIGN -> {
                    StmtRelAssign(name, argumentVars, expr, context)
                }
                RmlAssignStatement.OperationType.UNITE -> {
                    makeAssignmentStmt(0)
                }
                RmlAssignStatement.OperationType.SUBTRACT -> {
                    makeAssignmentStmt(3)
                }
            }
        }
        is RmlIncrementalizeStatement -> {
            val headBlock = statement.initBlock
            val loopBlock = statement.loopBlock
            // The init block is translated before the loop block, and both use the shared block
            // translator.
            val headBlockStmt = stmtBlockTranslator.translate(headBlock)
            val loopBlockStmt = stmtBlockTranslator.translate(loopBlock)
            StmtIncrementalize(statement.relationNames, headBlockStmt, loopBlockStmt, context)
        }
        is RmlIfStatement -> {
            val body = stmtBlockTranslator.translate(statement.body)
            val condition = boolExprTranslator.translate(statement.condition)

            StmtIf(condition, body, context)
        }
        is RmlBooleanVarAssignStatement -> {
            // The boolean value is converted to an integer and stored as a constant expression.
            val value = statement.value.toInt()
            val valueExpr = ExprConst(value, context)

            StmtAssign(statement.varName, valueExpr, context)
        }
        is RmlPrintStatement -> {
            // 1 marks a relation argument, 2 a string argument
            val resultTypes = statement.args.map {
                when (it) {
                    is RmlPrintStatement.PrintArgument.RelationArgument -> 1
                    is RmlPrintStatement.PrintArgument.StringArgument -> 2
                }
            }.toMutableList()
            // Built in the same order as resultTypes, so the two lists stay index-aligned; e.g.
            // args [relation R, string "x"] give types [1, 2] and entities [R, x].
            val entities = statement.args.map {
                when (it) {
                    is RmlPrintStatement.PrintArgument.RelationArgument -> it.name
                    is RmlPrintStatement.PrintArgument.StringArgument -> it.value
                }
            }.toMutableList()
            // An end string, when present, is appended as one more string argument, keeping both
            // lists the same length.
            if (statement.end != null) {
                resultTypes.add(2)
                entities.add(statement.end)
            }
            StmtPrint(resultTypes, entities, context)
        }
    }
}
