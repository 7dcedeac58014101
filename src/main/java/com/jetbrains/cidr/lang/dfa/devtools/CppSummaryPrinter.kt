/*
 * Renders data-flow analysis results as C++-like pseudo-source text. printGlobals turns the global
 * field and globalVar relations into struct blocks and auto declarations, adding initializers
 * where they are known. printSummary first calls getSummaryInfo, which maps input-variable indices
 * to names and condition indices to Condition objects. The private overload then reads the
 * function's call arguments, heap writes, global writes and results, and groups each resulting
 * statement under its generated guard text. It prints these as the body of a void function and
 * returns a CppSummaryInfo that carries the dependent-var count, both maps and the text.
 */
package com.jetbrains.cidr.lang.dfa.devtools

import com.intellij.rml.dfa.analyzes.dependentVar
import com.intellij.rml.dfa.analyzes.inputHeapPT
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition1
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition2
import com.intellij.rml.dfa.analyzes.extensions.functionArgumentPT
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.devtools.SummaryPrinter
import com.intellij.rml.dfa.summaries.Condition
import com.intellij.rml.dfa.summaries.SummaryAttributes
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.attributes.OCDFAConstants

class CppSummaryPrinter : SummaryPrinter {
    override fun printGlobals(globalAttributes: SummaryAttributes): CppSummaryInfo {
        val globalsSb = StringBuilder()

        val globalInitializers = globalAttributes.getAttributesMap(GlobalInputGlobal.globalInitializer)
        val fieldInitializers = globalAttributes.getAttributesMap(GlobalInputGlobal.fieldInitializer)

        // Each field tuple holds the field name in column 0 and its record in column 1, so
        // grouping yields record to field names in first-seen order; a record with no fields
        // prints nothing.
        val recordFieldsMap = globalAttributes.getAttributes(InputRelationsGlobal.field)
            .groupBy({ it[1] }, { it[0] })

        recordFieldsMap.forEach { record, fields ->
            globalsSb.append("struct $record {\n")
            fields.forEach { field ->
                globalsSb.append("\tauto $field")
                // The initializer lookup uses the field name alone, not the record, so equal field
                // names in different records get the same initializer.
                if (field in fieldInitializers) {
                    globalsSb.append(" = ${fieldInitializers[field]}")
                }
                globalsSb.append(";\n")
            }
            globalsSb.append("}\n\n")
        }

        val globals = globalAttributes.getAttributes(InputRelationsGlobal.globalVar).map { it[0] }

        globals.forEach { global ->
            globalsSb.append("auto $global")
            if (global in globalInitializers) {
                globalsSb.append(" = ${globalInitializers[global]}")
            }
            globalsSb.append(";\n")
        }

        // Globals carry no dependent vars, input vars or conditions, so only the text is set.
        return CppSummaryInfo(0, mapOf(), mapOf(), globalsSb.toString())
    }

    private fun getSummaryInfo(
        function: Attribute,
        summaryAttributes: SummaryAttributes
    ): CppSummaryInfo {
        val inputVars = mutableMapOf<Int, String>()
        val conditions = mutableMapOf<Int, Condition>()

        // Dependent-var tuples give a name in column 0 and an index in column 1; the index becomes
        // the key, and the analysis's this variable is named "this".
        val dependentVars = summaryAttributes.getAttributes(dependentVar, 0, function)
        val summaryInfo = CppSummaryInfo(dependentVars.size, inputVars, conditions, "")

        dependentVars.forEach { attrs ->
            inputVars[attrs[1].toInt()] = if (attrs[0] == OCDFAConstants.thisVar.key) "this" else attrs[0]
        }

        // Heap inputs are printed as receiver.field, with the receiver passed through
        // substitutePlaceholders. Sorting by the placeholder number in column 2 visits them in
        // ascending order, and the !! throws if column 2 holds no placeholder.
        summaryAttributes.getAttributes(inputHeapPT, 0, function).sortedBy { summaryInfo.placeholderNumber(it[2])!! }
            .forEach { attrs ->
                val n = summaryInfo.placeholderNumber(attrs[2])!!
                inputVars[n] = summaryInfo.substitutePlaceholders(attrs[0]) + "." + attrs[1]
            }

        // Column 0 is an input-var index, columns 1 and 2 go to Condition unchanged, and column 3
        // is the condition's index; a later tuple with the same index replaces an earlier one.
        summaryAttributes.getAttributes(dependentCondition1, 0, function)
            .forEach {
                conditions[it[3].toInt()] = Condition(inputVar(inputVars, it[0]), it[1], it[2])
            }

        // Same as above, except that both column 0 and column 1 are resolved as input vars.
        summaryAttributes.getAttributes(dependentCondition2, 0, function)
            .forEach {
                conditions[it[3].toInt()] =
                Condition(inputVar(inputVars, it[0]), inputVar(inputVars, it[1]), it[2])
            }

        return summaryInfo
    }

    override fun printSummary(
        function: Attribute,
        globalAttributes: SummaryAttributes,
        summaryAttributes: SummaryAttributes
    ): CppSummaryInfo {
        return printSummary(getSummaryInfo(function, summaryAttributes), function, globalAttributes, summaryAttributes)
    }

    private fun printSummary(
        partialSummaryInfo: CppSummaryInfo,
        function: Attribute,
        globalAttributes: SummaryAttributes,
        summaryAttributes: SummaryAttributes
    ): CppSummaryInfo {
        // Parameter names come from column 1 and are kept only if some input var has that name, so
        // unused parameters are left out of the signature.
        val parameters = globalAttributes.getAttributes(
            InputRelationsGlobal.parameter,
            0,
            function
        ).map { it[1] }.filter { it in partialSummaryInfo.inputVars.values }.let {
            // A leading this entry is dropped, so the receiver is not printed as a parameter.
            if (it.isNotEmpty() && it.first() == OCDFAConstants.thisVar.key) it.subList(1, it.size) else it
        }

        // When this is non-empty, column 0 of its first tuple becomes the Name:: prefix of the
        // signature.
        val recordMethod = globalAttributes.getAttributes(GlobalInputGlobal.recordMethod, 0, function)

        // Keying by guard text gathers every statement with the same guard into one if block.
        val statements = MultiMap<String, String>()

        val grouppedModifiedHeapPT = summaryAttributes.getAttributes(functionArgumentPT, 0, function, 1, 3)

        // Each guard's tuples are grouped by callee (column 0), then by argument position (column
        // 1) with values in column 2. Positions are sorted numerically: keys 10, 2 and 1 print as
        // 1, 2, 10. Non-numeric keys sort first and are ordered by their text.
        grouppedModifiedHeapPT.forEach { (guard, attrs) ->
            attrs.groupBy { it[0] }.forEach { statements.putValue(summaryAttributes.generateCondition(guard, partialSummaryInfo.conditions),
                it.key + "(${it.value.groupBy({ it[1] }, { it[2] }).let { args ->
                    val indices = args.keys.sortedWith(compareBy<String>({ it.toIntOrNull() }, { it }))
                    indices.joinToString { index -> partialSummaryInfo.substitutePlaceholders(args[index]!!) }
                }})") }
        }

        summaryAttributes.getAttributes(modifiedHeapPT, 0, function, 1).forEach { (guard, attrs) ->
            attrs.groupBy { it[1] }.forEach { field, attrs2 ->
                val rvalues = attrs2.groupBy({ it[0] }, { it[2] })

                // Too many receivers: collapse them into a single statement
                if (rvalues.keys.size > 10) {
                        // With more than 10 receivers, one line lists them all. For example, 12
                        // receivers writing f give "<receivers>.f = <all values>", while 3
                        // receivers give three separate lines.
                        statements.putValue(
                            summaryAttributes.generateCondition(guard, partialSummaryInfo.conditions),
                            "${partialSummaryInfo.substitutePlaceholders(rvalues.keys.toList())}.$field = ${
                                partialSummaryInfo.substitutePlaceholders(rvalues.values.flatten())
                            }"
                        )
                } else {
                    rvalues.forEach { (lvalue, rvalue) ->
                        statements.putValue(
                            summaryAttributes.generateCondition(guard, partialSummaryInfo.conditions),
                            "${partialSummaryInfo.substitutePlaceholders(lvalue)}.$field = ${partialSummaryInfo.substitutePlaceholders(rvalue)}"
                        )
                    }
                }


            }
        }

        summaryAttributes.getAttributes(modifiedGlobalsPT, 0, function, 1).forEach { (guard, attrs) ->
            attrs.groupBy({ it[0] }, { it[1] }).forEach { (lvalue, rvalue) ->
                val substitutedRvalue = partialSummaryInfo.substitutePlaceholders(rvalue)
                // Writes whose substituted value is the global itself, such as g = g, are skipped.
                if (lvalue != substitutedRvalue) {
                    statements.putValue(
                        summaryAttributes.generateCondition(guard, partialSummaryInfo.conditions),
                        "$lvalue = $substitutedRvalue"
                    )
                }
            }
        }

        summaryAttributes.getAttributes(functionResultPT, 0, function, 1).forEach { (guard, attrs) ->
            val output = attrs.map { it[0] }

            // A guard whose tuples are empty adds no return statement.
            if (output.isNotEmpty()) {
                statements.putValue(
                    summaryAttributes.generateCondition(guard, partialSummaryInfo.conditions),
                    "return ${partialSummaryInfo.substitutePlaceholders(output)}"
                )
            }
        }

        val summaryKotlin = StringBuilder()
        // For example, method foo of record R with parameters a and b prints "void R::foo(auto a,
        // auto b) {".
        summaryKotlin.append("void ${if (recordMethod.isNotEmpty()) "${recordMethod.first()[0]}::" else ""}${function}(")
        summaryKotlin.append(parameters.joinToString { "auto $it" })
        summaryKotlin.append(") {\n")

        // sortedBy puts the "true" guard first because false sorts before true; the sort is
        // stable, so the other guards keep keySet order. Unguarded statements are indented once,
        // and guarded ones twice inside their if.
        statements.keySet().sortedBy { it != "true" }.forEach { condition ->
            if (condition != "true") {
                summaryKotlin.append("\tif ($condition) {\n")
                statements.get(condition).forEach {
                    summaryKotlin.append("\t\t$it;\n")
                }
                summaryKotlin.append("\t}\n")
            } else {
                statements.get(condition).forEach {
                    summaryKotlin.append("\t$it;\n")
                }
            }
        }

        summaryKotlin.append("}")

        // The partial info's count and maps are passed through unchanged, and only the text is
        // replaced.
        return CppSummaryInfo(
            partialSummaryInfo.dependentVarsCnt,
            partialSummaryInfo.inputVars,
            partialSummaryInfo.conditions,
            summaryKotlin.toString()
        )
    }

    /**
     * attr must parse as an Int or toInt throws; an index with no entry gives, for example,
     * "unknown_input_var$7" for attr 7.
     */
    private fun inputVar(inputVars: Map<Int, String>, attr: String) = inputVars[attr.toInt()] ?: "unknown_input_var$$attr"
}
