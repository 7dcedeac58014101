/*
 * Maps Meson lexer token types to highlighting categories, each pairing a localized display name
 * with a text-attributes key from MesonHighlightingKeys. fromElementType turns a token type into
 * one of these entries, and that entry's textAttributesKey is the color to apply.
 * attributesDescriptor bundles the same key with its display name for the color settings page. The
 * token mapping is a fixed when-expression, and the only per-entry state is the lazily built
 * descriptor.
 */
package com.jetbrains.cidr.meson.colors

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.util.NlsContexts
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.meson.bundle.MesonBundle.message
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_ASSIGNMENT
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_BOOLEAN
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_BRACES
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_BRACKETS
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_COMMENT
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_FUNC_CALL
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_IDENTIFIER_GENERAL
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_INVALID_STRING_ESCAPE
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_KEY
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_KEYWORD
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_LOGIC
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_METH_CALL
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_NUMERIC
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_OPERATOR
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_PARENTHESES
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_STRING
import com.jetbrains.cidr.meson.colors.MesonHighlightingKeys.Companion.TA_VALID_STRING_ESCAPE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.AND_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ASSIGN_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ASSIGN_PLUS_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ASTERISK_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.BREAK
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.CONTINUE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ELIF
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ELSE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ENDFOREACH
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ENDIF
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.EQ_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.FALSE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.FOREACH
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.FORMATTED_STRING_START
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.FORMAT_REFERENCE_ID
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.GREATER_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.GREATER_OR_EQUAL_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.ID
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.IF
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.INTEGER_LITERAL
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.IN_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.LBRA
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.LCUR
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.LESS_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.LESS_OR_EQUAL_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.LPAR
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.MINUS_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.MODULO_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.NOTIN_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.NOT_EQ_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.NOT_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.OR_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.PLUS_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.QUOTE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.RAW_STRING_LITERAL
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.RBRA
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.RCUR
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.RPAR
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.SLASH_OP
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.TRIPLE_QUOTE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.TRUE
import com.jetbrains.cidr.meson.psi.MesonTokenTypes.VARIABLE_REFERENCE_ID

/**
 * humanName is not stored as a property and is read only inside the lazy initializer of
 * attributesDescriptor. Every display name goes through message() when the enum is initialized, so
 * each bundle key used below must exist.
 */
enum class MesonColor(
        @NlsContexts.AttributeDescriptor humanName: String,
        val textAttributesKey: TextAttributesKey,
) {
    IDENTIFIER(message("options.language.identifier"), TA_IDENTIFIER_GENERAL),
    PARENTHESES(message("options.language.parentheses"), TA_PARENTHESES),
    BRACKETS(message("options.language.brackets"), TA_BRACKETS),
    BRACES(message("options.language.braces"), TA_BRACES),
    ASSIGNMENT(message("options.language.assignment"), TA_ASSIGNMENT),
    LOGIC(message("options.language.logical"), TA_LOGIC),
    OTHER_OPERATORS(message("options.language.other"), TA_OPERATOR),
    STRING_LITERAL(message("options.language.string"), TA_STRING),
    NUMERIC_LITERAL(message("options.language.integer"), TA_NUMERIC),
    COMMENT(message("options.language.comment"), TA_COMMENT),
    KEYWORD(message("options.language.keyword"), TA_KEYWORD),
    /**
     * fromElementType gives this color to REFERENCE_START and REFERENCE_END tokens, not to
     * backslash escapes.
     */
    VALID_STRING_ESCAPE(message("options.language.valid.seq"), TA_VALID_STRING_ESCAPE),
    /**
     * fromElementType gives this color to TokenType.BAD_CHARACTER wherever it appears, not only
     * inside strings.
     */
    INVALID_STRING_ESCAPE(message("options.language.invalid.seq"), TA_INVALID_STRING_ESCAPE),
    BOOLEAN_LITERAL(message("options.language.boolean"), TA_BOOLEAN),
    /**
     * FUNCTION_CALL, METHOD_CALL and KEY are never returned by fromElementType, so a token type
     * alone never yields these three colors.
     */
    FUNCTION_CALL(message("options.language.calls.function"), TA_FUNC_CALL),
    METHOD_CALL(message("options.language.calls.method"), TA_METH_CALL),
    KEY(message("options.language.arguments.key"), TA_KEY);

    /**
     * Built on first access and then cached for each entry; it uses the same textAttributesKey
     * that the entry exposes.
     */
    val attributesDescriptor: AttributesDescriptor by lazy { AttributesDescriptor(humanName, textAttributesKey) }

    companion object {

        /**
         * Returns null for any token type not listed, such as whitespace, so callers must handle
         * null. Operators with the same symbol split by kind: ASSIGN_PLUS_OP gives ASSIGNMENT,
         * while PLUS_OP gives OTHER_OPERATORS.
         */
        fun fromElementType(type: IElementType): MesonColor? = when (type) {
            IF, ELIF, ELSE, ENDIF -> KEYWORD
            FOREACH, ENDFOREACH -> KEYWORD
            BREAK, CONTINUE -> KEYWORD
            // Membership tests (in, not in) share the LOGIC color with not, and, or.
            IN_OP, NOTIN_OP -> LOGIC
            NOT_OP -> LOGIC
            AND_OP, OR_OP -> LOGIC
            TRUE, FALSE -> BOOLEAN_LITERAL
            // Qualified because the enum entry COMMENT has the same name, and the unqualified name
            // would resolve to the entry. The same applies to STRING_LITERAL below.
            MesonTokenTypes.COMMENT -> COMMENT
            // Names inside variable and format references get the same IDENTIFIER color as plain
            // identifiers.
            ID, VARIABLE_REFERENCE_ID, FORMAT_REFERENCE_ID -> IDENTIFIER
            MesonTokenTypes.REFERENCE_START, MesonTokenTypes.REFERENCE_END -> VALID_STRING_ESCAPE
            // Quote tokens and the start of a formatted string get the string color too, so the
            // delimiters match the string body.
            QUOTE, TRIPLE_QUOTE, RAW_STRING_LITERAL, FORMATTED_STRING_START, MesonTokenTypes.STRING_LITERAL -> STRING_LITERAL
            INTEGER_LITERAL -> NUMERIC_LITERAL
            LPAR, RPAR -> PARENTHESES
            LBRA, RBRA -> BRACKETS
            LCUR, RCUR -> BRACES
            // Equality and ordering comparisons fall under OTHER_OPERATORS, not LOGIC.
            PLUS_OP, MINUS_OP, EQ_OP, NOT_EQ_OP, MODULO_OP, ASTERISK_OP, SLASH_OP, LESS_OP, GREATER_OP, LESS_OR_EQUAL_OP, GREATER_OR_EQUAL_OP -> OTHER_OPERATORS
            ASSIGN_OP, ASSIGN_PLUS_OP -> ASSIGNMENT
            TokenType.BAD_CHARACTER -> INVALID_STRING_ESCAPE
            else -> null
        }
    }
}
