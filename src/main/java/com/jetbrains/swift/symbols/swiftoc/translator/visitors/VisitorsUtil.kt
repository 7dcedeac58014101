/*
 * Helpers for the visitors that translate Objective-C into Swift. They decide whether an
 * expression or symbol throws, strip parentheses, spot constructor methods and `self = [super
 * init]`, classify class declarations and rewrite Objective-C literal text as Swift literal
 * values. Expression throw checks resolve message sends through SwiftObjcSymbolMapping and recurse
 * through assignments and binary operands. Literal conversion tries nil and boolean keywords
 * first, then a macro name, then manual numeric rewriting, and falls back to quoted escaped text.
 * The function-form wrappers at the end only delegate to the extensions.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCBinaryExpression
import com.jetbrains.cidr.lang.psi.OCClassDeclaration
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCParenthesizedExpression
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression
import com.jetbrains.cidr.lang.symbols.OCSymbolOffsetUtil
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol
import com.jetbrains.swift.codeinsight.resolve.SwiftObjcSymbolMapping
import com.jetbrains.swift.symbols.SwiftCallableSymbol
import com.jetbrains.swift.symbols.SwiftFunctionSymbol

/**
 * Any throw kind other than NONE counts as throwing.
 */
internal val SwiftCallableSymbol.isThrows get() = throwKind != SwiftCallableSymbol.ThrowKind.NONE


/**
 * A message send uses the known responder, or else the first of all responders, and maps it to a
 * Swift function symbol; a null at any step gives false. Assignments check only their source, and
 * binary expressions check both operands. Every other kind, parenthesized expressions included,
 * gives false.
 */
internal fun OCExpression?.isThrows(mapping: SwiftObjcSymbolMapping): Boolean {
  if (this == null) return false
  return when (this) {
    is OCSendMessageExpression -> (probableResponders.knownResponder ?: probableResponders.allResponders.firstOrNull())
      ?.let { mapping[it] as? SwiftFunctionSymbol }
      ?.isThrows
    ?: false
    is OCAssignmentExpression -> sourceExpression.isThrows(mapping)
    is OCBinaryExpression -> right.isThrows(mapping) || left.isThrows(mapping)
    else -> false
  }
}


/**
 * Removes any depth of nesting, e.g. ((x)) gives x, without growing the stack; null comes back as
 * null.
 */
internal tailrec fun OCExpression?.unwrapParentheses(): OCExpression? {
  if (this !is OCParenthesizedExpression) return this
  return this.operand.unwrapParentheses()
}


/**
 * Both instance and class constructor flags count.
 */
internal val OCMethodSymbol.isConstructor get() = isConstructorMethod || isClassConstructorMethod


/**
 * Check statement like `self = [super init]`
 */
internal fun OCAssignmentExpression.isSelfInitialization(): Boolean {
  // Matches raw text, so the selector must be exactly init; [super initWithFrame:f] does not
  // match.
  val receiverExpression = receiverExpression
  return receiverExpression.text == "self"
         && (sourceExpression as? OCSendMessageExpression)?.receiverExpression?.text == "super"
         && (sourceExpression as? OCSendMessageExpression)?.messageSelector == "init"
}


/**
 * Maps nil and NULL to Swift nil, and YES/NO and true/false to booleans; any other text gives
 * null.
 */
internal val String.tryConvertToNilOrBoolean: NilOrBooleanLiteral?
  get() = when (this) {
    "NO" -> BooleanLiteral.FALSE
    "YES" -> BooleanLiteral.TRUE
    "nil" -> NilLiteral.NIL
    "NULL" -> NilLiteral.NIL
    "true" -> BooleanLiteral.TRUE
    "false" -> BooleanLiteral.FALSE
    else -> null
  }


internal fun OCLiteralExpression.convertToSwiftLiteral(): SwiftLiteral {

  // Keywords are checked before macro detection, so YES becomes a boolean rather than a macro
  // name.
  textWithMacros.tryConvertToNilOrBoolean?.let {
    return it
  }

  (firstChild as? OCMacroForeignLeafElement)
    ?.macroName
    ?.let {
      return MacroNameSwiftLiteral(it)
    }

  // String and char literals skip manual rewriting and reach the quoted fallback.
  if (!isStringLiteral && !rawLiteralText.isOCCharLiteral()) {
    //try to build Swift value manually
    val objCLiteralText = text.removePrefix("@")
    buildString {
      val firstChar = objCLiteralText.getOrNull(0) ?: return CommonSwiftLiteral(objCLiteralText)
      // Text shorter than two characters is returned unchanged, e.g. "7".
      val secondChar = objCLiteralText.getOrNull(1) ?: return CommonSwiftLiteral(objCLiteralText)
      val lastChar = objCLiteralText.last()
      // Index just past the last decimal digit, which cuts suffixes: "42UL" gives 2 and so "42".
      val rightDigitBorder = objCLiteralText.indexOfLast { it.isDigit() } + 1
      this@convertToSwiftLiteral.node.let { leaf ->
        when (leaf.lastChildNode.elementType) {
          OCTokenTypes.INTEGER_LITERAL -> {
            when (firstChar) {
              '0' -> {
                when (secondChar.lowercaseChar()) {
                  'b' -> {
                    // "0b101u" becomes "0b101".
                    append("0b").append(objCLiteralText.substring(2, rightDigitBorder))
                  }

                  'x' -> {
                    // hex digits include letters, so the suffix border is searched separately
                    val rightHexDigitBorder = objCLiteralText.indexOfLast { Character.digit(it, 16) >= 0 } + 1
                    append("0x").append(objCLiteralText.substring(2, rightHexDigitBorder))
                  }

                  else -> {
                    val octalDigits = objCLiteralText.substring(1, rightDigitBorder)
                    // "017" becomes "0o17", while "0L" leaves no digits after the zero and becomes
                    // "0".
                    if (octalDigits.isEmpty()) append('0') else append("0o").append(octalDigits)
                  }
                }
              }

              else -> append(objCLiteralText.substring(0, rightDigitBorder))

            }
          }

          OCTokenTypes.FLOAT_LITERAL -> {
            // Swift needs digits on both sides of the point: ".5f" becomes "0.5" and "1." becomes
            // "1.0".
            if (firstChar == '.') append('0')
            append(objCLiteralText.substring(0, rightDigitBorder))
            if (lastChar == '.') append(".0")
          }

          else -> {
            // Other token types keep their macro-expanded text with every @ removed.
            append(this@convertToSwiftLiteral.textWithMacros.replace("@", ""))
          }
        }

      }

    }.let { return CommonSwiftLiteral(it) }
  }

  // The escaped literal text wrapped in double quotes.
  return CommonSwiftLiteral("\"" + this.escapedLiteralText + '"')
}


/**
 * A nonzero offset within the top macro substitution counts as inside a macro.
 */
internal fun OCExpression.isInsideMacro() = OCSymbolOffsetUtil.getOffsetInTopMacroSubstitution(this) != 0

internal fun String.replaceUnnamedBy(name: String): String = if (this == "<unnamed>") name else this

/**
 * An empty category name means an extension, a non-empty one a category, and none a plain class.
 */
internal fun OCClassDeclaration<*>.categoryType(): CategoryType = when {
  category?.isEmpty() == true -> CategoryType.OBJC_EXTENSION
  category?.isNotEmpty() == true -> CategoryType.OBJC_CATEGORY
  else -> CategoryType.OBJC_CLASS
}


internal fun String.isOCStringLiteral(): Boolean {
  // At least three characters, so `@"` alone fails while `@""` passes.
  if (length < 3) return false
  return startsWith("@\"") && endsWith("\"")
}


internal fun String.isOCCharLiteral(): Boolean {
  // `''` fails the length check and `'a'` passes.
  if (length < 3) return false
  return startsWith("\'") && endsWith("\'")
}

// The visitors call these helpers in function form.
@JvmName("isThrowsExpression")
internal fun isThrows(expression: OCExpression?, mapping: SwiftObjcSymbolMapping): Boolean = expression.isThrows(mapping)

/**
 * The extension behind the expression wrapper compiles to the same static JVM signature, so each
 * wrapper gets its own JVM name.
 */
@JvmName("isThrowsSymbol")
internal fun isThrows(symbol: SwiftCallableSymbol): Boolean = symbol.isThrows

@JvmName("isConstructorSymbol")
internal fun isConstructor(symbol: OCMethodSymbol): Boolean = symbol.isConstructor

@JvmName("isSelfInitializationOf")
internal fun isSelfInitialization(expression: OCAssignmentExpression): Boolean = expression.isSelfInitialization()

@JvmName("unwrapParenthesesOf")
internal fun unwrapParentheses(expression: OCExpression?): OCExpression? = expression.unwrapParentheses()

@JvmName("replaceUnnamedIn")
internal fun replaceUnnamedBy(text: String, name: String): String = text.replaceUnnamedBy(name)
