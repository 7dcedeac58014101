/*
 * Converts a classic live template into a form with fresh hex identifiers, a list of scope names
 * and rewritten template text. All the work happens in the constructor, in order. Enabled contexts
 * become scope names, and getVariablesToReplace finds variables that only copy another variable.
 * flattenVariables then rewrites the text so each copy names the variable at the end of its chain,
 * and the remaining variables are paired with the index of their first own occurrence. The
 * shortcut stays bound to the classic template's key, so later key changes show through.
 */
package com.jetbrains.cidr.radler.settings.migration.liveTemplates

import com.intellij.codeInsight.template.TemplateContextType
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateTextLexer
import com.intellij.codeInsight.template.impl.TemplateTokenType
import com.intellij.codeInsight.template.impl.Variable
import com.intellij.codeInsight.template.impl.VariableNode
import java.util.UUID
import kotlin.reflect.KMutableProperty0

internal class RadTemplate(private val classicTemplate: TemplateImpl) {
    companion object {
        /**
         * Tokens with these names are neither rewritten nor given an occurrence index.
         */
        private val specialVariables: Set<String> = setOf("END", "SELECTION");
        /**
         * Used when no enabled context maps to a scope.
         */
        private const val DEFAULT_SCOPE: String = "InCppFile";
        /**
         * Returns a map from each alias variable to the variable at the end of its chain. A
         * variable counts as a link only if its expression is a VariableNode naming an existing
         * variable and it is not an always-stop point. Example: C copies B and B copies A, where A
         * has a non-variable expression; this gives C -> A and B -> A.
         */
        private fun getVariablesToReplace(template: TemplateImpl,
                                          variableNameToObject: Map<String, Variable>): MutableMap<String, String> {
            //this vars has been defined by another vars: a -> b
            val variablesToReplace = mutableMapOf<String, String>();
            //map variable -> variable
            val thisVariableDependsOn = mutableMapOf<Variable, Variable>();
            for (variable in template.variables) {
                val expr = variable.expression;
                if (expr is VariableNode && !variable.isAlwaysStopAt) {
                    val anotherVar = variableNameToObject.get(expr.name);
                    if (anotherVar != null) {
                        thisVariableDependsOn.put(variable, anotherVar);
                    }
                }
            }

            //get chains of variables
            for (variable in thisVariableDependsOn.keys) {
                var currentNode = variable;
                val visitedNames = mutableSetOf(variable.name);
                while (true) {
                    val next = thisVariableDependsOn.get(currentNode);
                    if (next == null) {
                        // we've reached the end
                        variablesToReplace.put(variable.name, currentNode.name);
                        break;
                    }
                    else {
                        //got another next
                        currentNode = next;
                        // A chain that returns to its start, or runs into a cycle further on, adds no
                        // entry, so those variables stay in the template unchanged.
                        if (currentNode.name == variable.name || !visitedNames.add(currentNode.name)) {
                            //got cycle, skip
                            break;
                        }
                    }
                }
            }
            return variablesToReplace;
        }

        private data class FlattenVariablesResult(val newString: String, val originalVariablePosition: Map<String, Int>)
        /**
         * Lexes the template text and rewrites each alias token to $target$. For each kept
         * variable, it records the index of its first own occurrence among all tokens of that name
         * in the new text, counting alias copies placed before it. Example: with B -> A, "$B$ $A$"
         * becomes "$A$ $A$" and A gets 1, while "$A$ $B$" gives A 0.
         */
        private fun flattenVariables(
            template: TemplateImpl,
            replacementMap: Map<String, String>
        ): FlattenVariablesResult {
            val oldTemplateString = template.string;
            val newTemplateString = StringBuilder();
            val occurrenceCounter = mutableMapOf<String, Int>();
            val originalOccurrence = mutableMapOf<String, Int>();
            val lexer = TemplateTextLexer();
            lexer.start(oldTemplateString);

            while (true) {
                // A null token type marks the end of the input.
                val tokenType = lexer.tokenType ?: break;
                val start = lexer.tokenStart;
                val end = lexer.tokenEnd;
                var token = oldTemplateString.substring(start, end);
                if (tokenType == TemplateTokenType.VARIABLE) {
                    // Drops the dollar sign on each side of the variable token.
                    val name = token.substring(1, token.length - 1);
                    if (!specialVariables.contains(name)) {
                        val originalName = replacementMap.get(name);
                        if (originalName != null) {
                            // The count starts at -1, so the first substituted copy of a target
                            // has index 0.
                            occurrenceCounter.put(originalName, occurrenceCounter.getOrDefault(originalName, -1) + 1);
                            token = "$${originalName}$";
                        }
                        else if (!originalOccurrence.contains(name)) {
                            //record only the first occurrence of each original variable
                            originalOccurrence.put(name, occurrenceCounter.getOrDefault(name, -1) + 1);
                        }
                    }
                }
                newTemplateString.append(token);
                lexer.advance();
            }

            return FlattenVariablesResult(newTemplateString.toString(), originalOccurrence);
        }

        /**
         * Any other context type gives null, which the constructor drops through mapNotNull.
         */
        private fun contextTypeToScope(type: TemplateContextType): String? {
            return when (type) {
                is RadStubCodeContextType.LanguageBase -> "InCppFile"
                is RadStubCodeContextType.DeclarationBase -> "InPlaceApplicableForClassDeclaration"
                is RadStubCodeContextType.StatementBase -> "InCppCompoundStatement"
                is RadStubCodeContextType.ExpressionBase -> "InPlaceAllowingCppExpression"
                else -> null
            }
        }

        /**
         * Formats the UUID as 32 uppercase hex digits with no hyphens.
         */
        private fun toNovaSettingsGuid(uuid: UUID): String {
            return uuid.toString().replace("-", "").uppercase()
        }
    }

    val templateUuid: String;
    /**
     * A bound reference to the classic template's key property, so shortcut reads the current key
     * on every access.
     */
    private val shortcutDelegate : KMutableProperty0<String>;
    val shortcut: String
        get() { return shortcutDelegate.get() }

    val description: String? get() = classicTemplate.description;
    val reformat: Boolean;
    val shortenQualifiedReferences: Boolean;
    val scopeUuid: String;
    val scope: List<String>;
    val string: String;
    val variables: List<RadVariable>;

    init {
        // A new random identifier is made on each construction, so two wrappers of the same
        // template get different ids.
        templateUuid = toNovaSettingsGuid(UUID.randomUUID());
        shortcutDelegate = classicTemplate::key;
        reformat = classicTemplate.isToReformat;
        shortenQualifiedReferences = classicTemplate.isToShortenLongNames;
        scopeUuid = toNovaSettingsGuid(UUID.randomUUID());
        // Several contexts can map to the same scope, hence distinct; the order follows the
        // iteration order of cppRelatedContexts.
        val scope = cppRelatedContexts.filter { classicTemplate.templateContext.isEnabled(it) }
            .mapNotNull { contextTypeToScope(it) } //get list of scopes
            .distinct();
        this.scope = if (scope.isEmpty()) listOf(DEFAULT_SCOPE) else scope;

        // With duplicate names, associateBy keeps the last variable.
        val variableNameToVariableObject = classicTemplate.variables.associateBy {  it.name }.toMutableMap();
        val variablesToReplace = getVariablesToReplace(classicTemplate, variableNameToVariableObject);
        // Removing aliases leaves only chain ends and unlinked variables, which matches the names
        // left in the rewritten text.
        for (key in variablesToReplace.keys) {
            variableNameToVariableObject.remove(key);
        }

        val (newString, variablesInitialRanges) = flattenVariables(classicTemplate, variablesToReplace);

        string = newString;

        // A variable with no recorded first occurrence, such as one missing from the text, gets a
        // null index.
        variables = variableNameToVariableObject.values.map { RadVariable(it, variablesInitialRanges.get(it.name)) }
    }
}
