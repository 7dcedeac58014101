/*
 * Translates parsed DSL statements into executable statement objects, recursing through the block
 * translator for nested bodies. For relation assignments, each argument variable is registered as
 * a domain on the context's variables manager before the expression is translated. Afterwards each
 * one is checked for use and then unregistered, so those names are scoped to a single statement.
 * If, incrementalize, boolean-assignment and print statements are rebuilt with their parts
 * converted, and print arguments become parallel lists of kinds and values.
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

class RmlStatementTranslator(
    private val context: Context
) {

    private val manager = context.variablesManager

    private val exprTranslator = RmlRelationExpressionTranslator(context)
    /**
     * Passing this lets nested blocks call back into translate, which makes if and incrementalize
     * bodies recursive.
     */
    private val stmtBlockTranslator = RmlStatementBlockTranslator(context, this)
    private val boolExprTranslator = RmlBooleanExpressionTranslator(context)

    fun translate(statement: RmlStatement): Stmt {
        return when (statement) {
            is RmlAssignStatement -> {
                val relName = statement.relationName
                // The same array is shared by the target of the assignment and by the RelExprVar
                // reading the old contents.
                val vars = statement.argumentVars.toTypedArray()
                // A null lookup means the relation was never declared, so translation stops with
                // an error.
                val relation = manager.getRelation(relName)
                    ?: throw RmlParseException("Relation $relName is not registered in input/output/temp block")
                // Each variable is bound to the element of the relation at the same position: for
                // R(x, y), x gets relation[0] and y gets relation[1]. A name already in scope
                // throws, so R(x, x) fails on the second x.
                statement.argumentVars
                    .forEachIndexed { i, name ->
                        if (manager.containsDomain(name)) {
                            throw RmlParseException("In $relName variable $name is already defined")
                        }
                        manager.addDomain(name, relation[i])
                    }
                // This must run while the argument domains are registered so the expression can
                // refer to them.
                val expr = exprTranslator.translate(statement.expr)
                // Every argument variable must be used by the expression, otherwise it is an
                // error. Removing it frees the name for later statements.
                statement.argumentVars.forEach { name ->
                    if (!manager.wasDomainUsed(name)) {
                        throw RmlParseException("Variable $name of $relName is not used")
                    }
                    manager.removeDomain(name)
                }
                // Builds "relation = relation <op> expr" for the given binary operation code
                fun assignStmt(type: Int) = StmtRelAssign(
                    relName,
                    vars,
                    RelExprBinary(
                        type,
                        RelExprVar(relName, vars, context),
                        expr,
                        context
                    ),
                    context
                )

                // ASSIGN replaces the relation with the expression, while UNITE and SUBTRACT
                // combine the expression with the relation's current contents.
                when (statement.type) {
                    RmlAssignStatement.OperationType.ASSIGN -> {
                        StmtRelAssign(
                            relName,
                            vars,
                            expr,
                            context
                        )
                    }
                    // 0 = union, 3 = subtraction
                    RmlAssignStatement.OperationType.UNITE -> assignStmt(0)
                    RmlAssignStatement.OperationType.SUBTRACT -> assignStmt(3)
                }
            }

            is RmlIncrementalizeStatement -> {
                // The init block is translated before the loop block.
                val initStlm = stmtBlockTranslator.translate(statement.initBlock)
                val loopStlm = stmtBlockTranslator.translate(statement.loopBlock)
                StmtIncrementalize(statement.relationNames, initStlm, loopStlm, context)
            }

            is RmlIfStatement -> {
                val body = stmtBlockTranslator.translate(statement.body)
                val condition = boolExprTranslator.translate(statement.condition)
                StmtIf(condition, body, context)
            }

            is RmlBooleanVarAssignStatement -> {
                // The boolean literal is converted to an integer and stored as a constant
                // expression.
                val value = toInt(statement.value)
                StmtAssign(statement.varName, ExprConst(value, context), context)
            }

            is RmlPrintStatement -> {
                // Print argument kinds: 1 = relation, 2 = text
                val types = statement.args.map {
                    when(it) {
                        is RmlPrintStatement.PrintArgument.RelationArgument -> 1
                        is RmlPrintStatement.PrintArgument.StringArgument -> 2
                    }
                }
                // Values are built in the same order as the kinds, so index i in both lists
                // describes one argument.
                val args = statement.args.map {
                    when(it) {
                        is RmlPrintStatement.PrintArgument.RelationArgument -> it.name
                        is RmlPrintStatement.PrintArgument.StringArgument -> it.value
                    }
                }
                val printTypes = types.toMutableList()
                val printValues = args.toMutableList()
                // An optional end string is appended as a final text argument, so a single
                // relation argument with an end gives kinds [1, 2].
                statement.end?.let {
                    printTypes.add(2)
                    printValues.add(it)
                }
                StmtPrint(printTypes, printValues, context)
            }
        }
    }
}
