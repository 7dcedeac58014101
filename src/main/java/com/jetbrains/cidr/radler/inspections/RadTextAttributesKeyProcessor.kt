/*
 * Two read-only lookup tables translate the string identifiers of highlighting attributes from the
 * C++ analysis engine into IntelliJ platform TextAttributesKey values, so the editor can color
 * each token with the matching C/C++ scheme key. One table is keyed by human-readable attribute
 * names and the other by dotted external names; both list the same token kinds and point them at
 * the same keys. The mapping is many-to-one. For example, class, struct, enum and union
 * identifiers all land on STRUCT_LIKE, and string, raw string and character literals all share
 * OC_STRING. Besides token kinds, each table also maps two inspection severities, one to the
 * platform's weak-warning attributes and one to RadSeveritiesProvider.HINT. A lookup that misses
 * simply yields null from Map.get, because no fallback key is defined here.
 */
package com.jetbrains.cidr.radler.inspections

import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys

/**
 * Map binary attribute IDs from C++ tokens to CLion equivalents
 */
internal class RadTextAttributesKeyProcessor {
    /**
     * Both tables live in the companion object, so callers read them without creating an instance.
     * Each map is built once, when the companion is first initialized, and is then shared
     * unchanged by every caller. A key added to one table usually needs its counterpart added to
     * the other. Otherwise the same attribute is colored when it arrives under one naming scheme
     * and left uncolored under the other.
     */
    companion object {
        /**
         * This table is keyed by the display-style attribute name, such as the literal "… C++
         * Class Identifier" string. Both "… C++ Class Identifier" and "… C++ Union Identifier"
         * resolve to STRUCT_LIKE. Names must match exactly, including case and spacing. The
         * inactive-branch and format-string entries carry no "C++" segment, so a lookup that
         * inserts it would miss. If a key is repeated inside mapOf, the later entry silently
         * replaces the earlier one, and no error is raised. The two severity entries at the end
         * use this table's full naming. The other table uses a different spelling for the same
         * suggestion severity, so each table must be queried with names in its own format.
         */
        val attributeId2Key: Map<String, TextAttributesKey> =
            mapOf(
                "ReSharper C++ Doxygen Command" to OCHighlightingKeys.OC_DOC_COMMENT_TAG,
                "ReSharper C++ Doxygen Command Value" to OCHighlightingKeys.OC_DOC_COMMENT_TAG_VALUE,
                "ReSharper C++ Doxygen Comment" to OCHighlightingKeys.OC_DOC_COMMENT,
                "ReSharper C++ Block Comment" to OCHighlightingKeys.OC_BLOCK_COMMENT,
                "ReSharper C++ Line Comment" to OCHighlightingKeys.OC_LINE_COMMENT,
                "ReSharper C++ String Literal" to OCHighlightingKeys.OC_STRING,
                "ReSharper C++ Raw String Literal" to OCHighlightingKeys.OC_STRING,
                "ReSharper C++ Integer Literal" to OCHighlightingKeys.OC_NUMBER,
                "ReSharper C++ Float Literal" to OCHighlightingKeys.OC_NUMBER,
                "ReSharper C++ Character Literal" to OCHighlightingKeys.OC_STRING,
                "ReSharper C++ Keyword" to OCHighlightingKeys.OC_KEYWORD,
                "ReSharper C++ This Keyword" to OCHighlightingKeys.SELFSUPERTHIS,
                "ReSharper C++ Directive" to OCHighlightingKeys.OC_DIRECTIVE,
                "ReSharper Format String Item" to OCHighlightingKeys.OC_FORMAT_STRING_TOKEN,
                "ReSharper C++ Namespace Identifier" to OCHighlightingKeys.NAMESPACE_LIKE,
                "ReSharper C++ Class Identifier" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper C++ Struct Identifier" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper C++ Enum Identifier" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper C++ Union Identifier" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper C++ Local Variable Identifier" to OCHighlightingKeys.LOCAL_VARIABLE,
                "ReSharper C++ Parameter Variable Identifier" to OCHighlightingKeys.PARAMETER,
                "ReSharper C++ Global Variable Identifier" to OCHighlightingKeys.GLOBAL_VARIABLE,
                "ReSharper C++ Struct Field Identifier" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper C++ Class Field Identifier" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper C++ Static Field Identifier" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper C++ Union Member Identifier" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper C++ Enum Enumerator Identifier" to OCHighlightingKeys.ENUM_CONST,
                "ReSharper C++ Typedef Identifier" to OCHighlightingKeys.TYPEDEF,
                "ReSharper C++ Global Function Identifier" to OCHighlightingKeys.FUNCTION_DECLARATION,
                "ReSharper C++ Global Function Usage Identifier" to OCHighlightingKeys.FUNCTION_CALL,
                "ReSharper C++ Member Function Identifier" to OCHighlightingKeys.FUNCTION_DECLARATION,
                "ReSharper C++ Member Function Usage Identifier" to OCHighlightingKeys.FUNCTION_CALL,
                "ReSharper C++ Static Member Function Identifier" to OCHighlightingKeys.FUNCTION_DECLARATION,
                "ReSharper C++ Static Member Function Usage Identifier" to OCHighlightingKeys.FUNCTION_CALL,
                "ReSharper C++ Overloaded Operator Identifier" to OCHighlightingKeys.OVERLOADED_OPERATOR,
                "ReSharper C++ Template Parameter Identifier" to OCHighlightingKeys.TEMPLATE_TYPE,
                "ReSharper C++ Dependent Name Identifier" to OCHighlightingKeys.DEPENDENT_CODE,
                "ReSharper C++ Preprocessor Macro Identifier" to OCHighlightingKeys.MACRONAME,
                "ReSharper Inactive Preprocessor Branch" to OCHighlightingKeys.CONDITIONALLY_NOT_COMPILED,
                "ReSharper C++ Preprocessor Macro Parameter Identifier" to OCHighlightingKeys.MACRO_PARAMETER,
                "ReSharper C++ UE4 Reflection Specifier Identifier" to OCHighlightingKeys.MACRONAME,
                "ReSharper C++ Concept Identifier" to OCHighlightingKeys.CONCEPT,

                // inspection severity attributes
                "ReSharper Suggestion" to CodeInsightColors.WEAK_WARNING_ATTRIBUTES,
                "ReSharper Hint" to RadSeveritiesProvider.HINT,
            )

        /**
         * Map of external binary names of the attributes to CLion equivalents.
         */
        val externalName2Key: Map<String, TextAttributesKey> =
            mapOf(
                // C++ RC tokens
                "ReSharper.CPP_DOXYGEN_COMMAND" to OCHighlightingKeys.OC_DOC_COMMENT_TAG,
                "ReSharper.CPP_DOXYGEN_COMMAND_VALUE" to OCHighlightingKeys.OC_DOC_COMMENT_TAG_VALUE,
                "ReSharper.CPP_DOXYGEN_COMMENT" to OCHighlightingKeys.OC_DOC_COMMENT,
                "ReSharper.CPP_BLOCK_COMMENT" to OCHighlightingKeys.OC_BLOCK_COMMENT,
                "ReSharper.CPP_LINE_COMMENT" to OCHighlightingKeys.OC_LINE_COMMENT,
                "ReSharper.CPP_STRING_LITERAL" to OCHighlightingKeys.OC_STRING,
                "ReSharper.CPP_RAW_STRING_LITERAL" to OCHighlightingKeys.OC_STRING,
                "ReSharper.CPP_INTEGER_LITERAL" to OCHighlightingKeys.OC_NUMBER,
                "ReSharper.CPP_FLOAT_LITERAL" to OCHighlightingKeys.OC_NUMBER,
                "ReSharper.CPP_CHARACTER_LITERAL" to OCHighlightingKeys.OC_STRING,
                "ReSharper.CPP_KEYWORD" to OCHighlightingKeys.OC_KEYWORD,
                "ReSharper.CPP_THIS_KEYWORD" to OCHighlightingKeys.SELFSUPERTHIS,
                "ReSharper.CPP_DIRECTIVE" to OCHighlightingKeys.OC_DIRECTIVE,
                "ReSharper.FORMAT_STRING_ITEM" to OCHighlightingKeys.OC_FORMAT_STRING_TOKEN,
                // C++ RC Identifiers
                "ReSharper.CPP_NAMESPACE_IDENTIFIER" to OCHighlightingKeys.NAMESPACE_LIKE,
                "ReSharper.CPP_CLASS_IDENTIFIER" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper.CPP_STRUCT_IDENTIFIER" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper.CPP_ENUM_IDENTIFIER" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper.CPP_UNION_IDENTIFIER" to OCHighlightingKeys.STRUCT_LIKE,
                "ReSharper.CPP_LOCAL_VARIABLE_IDENTIFIER" to OCHighlightingKeys.LOCAL_VARIABLE,
                "ReSharper.CPP_PARAMETER_VARIABLE_IDENTIFIER" to OCHighlightingKeys.PARAMETER,
                "ReSharper.CPP_GLOBAL_VARIABLE_IDENTIFIER" to OCHighlightingKeys.GLOBAL_VARIABLE,
                "ReSharper.CPP_STRUCT_FIELD_IDENTIFIER" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper.CPP_CLASS_FIELD_IDENTIFIER" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper.CPP_STATIC_FIELD_IDENTIFIER" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper.CPP_UNION_MEMBER_IDENTIFIER" to OCHighlightingKeys.STRUCT_FIELD,
                "ReSharper.CPP_ENUM_ENUMERATOR_IDENTIFIER" to OCHighlightingKeys.ENUM_CONST,
                "ReSharper.CPP_TYPEDEF_IDENTIFIER" to OCHighlightingKeys.TYPEDEF,
                "ReSharper.CPP_GLOBAL_FUNCTION_IDENTIFIER" to OCHighlightingKeys.FUNCTION_DECLARATION,
                "ReSharper.CPP_GLOBAL_FUNCTION_USAGE_IDENTIFIER" to OCHighlightingKeys.FUNCTION_CALL,
                "ReSharper.CPP_MEMBER_FUNCTION_IDENTIFIER" to OCHighlightingKeys.FUNCTION_DECLARATION,
                "ReSharper.CPP_MEMBER_FUNCTION_USAGE_IDENTIFIER" to OCHighlightingKeys.FUNCTION_CALL,
                "ReSharper.CPP_STATIC_MEMBER_FUNCTION_IDENTIFIER" to OCHighlightingKeys.FUNCTION_DECLARATION,
                "ReSharper.CPP_STATIC_MEMBER_FUNCTION_USAGE_IDENTIFIER" to OCHighlightingKeys.FUNCTION_CALL,
                "ReSharper.CPP_OVERLOADED_OPERATOR_IDENTIFIER" to OCHighlightingKeys.OVERLOADED_OPERATOR,
                "ReSharper.CPP_TEMPLATE_PARAMETER_IDENTIFIER" to OCHighlightingKeys.TEMPLATE_TYPE,
                "ReSharper.CPP_DEPENDENT_NAME_IDENTIFIER" to OCHighlightingKeys.DEPENDENT_CODE,
                "ReSharper.CPP_PREPROCESSOR_MACRO_IDENTIFIER" to OCHighlightingKeys.MACRONAME,
                "ReSharper.CPP_PREPROCESSOR_INACTIVE_BRANCH_IDENTIFIER" to OCHighlightingKeys.CONDITIONALLY_NOT_COMPILED,
                "ReSharper.CPP_PREPROCESSOR_MACRO_PARAMETER_IDENTIFIER" to OCHighlightingKeys.MACRO_PARAMETER,
                "ReSharper.CPP_UE4_REFLECTION_SPECIFIER_IDENTIFIER" to OCHighlightingKeys.MACRONAME,
                "ReSharper.CPP_CONCEPT_IDENTIFIER" to OCHighlightingKeys.CONCEPT,
                // inspection severity attributes
                "SUGGESTION" to CodeInsightColors.WEAK_WARNING_ATTRIBUTES,
                "ReSharper.HINT" to RadSeveritiesProvider.HINT,
            )
    }
}
