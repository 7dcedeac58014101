/*
 * Builds MongoDB-style filter text for data-editor predicates and decides, per column type, how
 * typed-in values are quoted. equalsPredicate writes the column key and a colon, then passes the
 * right side to operation. operation either writes the value directly or wraps it in a curly block
 * built by inCurly. Quoted values go through literal, which shapes them from the column's domain.
 * LIKE produces no predicate, and getFormatTester picks a value test from the domain's logical
 * type.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.Dbms
import com.intellij.database.data.types.ColumnRef
import com.intellij.database.data.types.ComparePredicateOperation
import com.intellij.database.data.types.CustomPlaceholder
import com.intellij.database.data.types.EqualsPredicateOperation
import com.intellij.database.data.types.FormatTestResult
import com.intellij.database.data.types.FormatTester
import com.intellij.database.data.types.GreaterPredicateOperation
import com.intellij.database.data.types.JdbcPlaceholder
import com.intellij.database.data.types.LessPredicateOperation
import com.intellij.database.data.types.LikePredicateOperation
import com.intellij.database.data.types.LogicalType
import com.intellij.database.data.types.NotEqualsPredicateOperation
import com.intellij.database.data.types.NullPredicateValue
import com.intellij.database.data.types.PredicateValue
import com.intellij.database.data.types.PredicatesHelper
import com.intellij.database.data.types.StringPredicateValue
import com.intellij.database.data.types.getFormatTester
import com.intellij.database.data.types.identifier
import com.intellij.database.data.types.domain.Domain
import com.intellij.database.dialects.base.BasePredicatesHelper
import com.intellij.database.util.DbImplUtil.StringLiteralDecorator
import com.intellij.database.util.DdlBuilder
import com.intellij.database.util.Version
import com.intellij.openapi.util.text.StringUtil
import org.apache.commons.lang.math.NumberUtils

class MongoPredicatesHelper(dbms: Dbms) : BasePredicatesHelper(dbms) {
  /**
   * Matches exactly 24 lowercase hex characters; matches() needs the whole string to fit, so a
   * 25-character or uppercase value fails.
   */
  private val idPattern = "[0-9a-f]{24}".toRegex()

  override fun equalsPredicate(
    column: ColumnRef,
    value: PredicateValue,
    op: ComparePredicateOperation,
    quote: Boolean,
    version: Version?,
    alias: String?,
  ): PredicatesHelper.PredicateProducer? {
    // The producer keeps the column and value, and its lambda writes the text into whichever
    // builder it is handed.
    return PredicatesHelper.PredicateProducer(listOf(column), value) { builder ->
      builder.identifier(null, column).symbol(":").space()
      builder.operation(op) {
        when {
          // Null and the JDBC placeholder are checked by identity, the other two cases by type; a
          // value of any other kind writes nothing after the colon.
          value == NullPredicateValue -> literal("null")
          value == JdbcPlaceholder -> plain("\$placeholder\$")
          value is CustomPlaceholder -> plain(value.placeholder)
          // With quote set, the class's own literal first shapes the text by domain, for example
          // an ObjectId column turns abc into ObjectId(…) around the decorated string; the outer
          // call is the builder's literal writer.
          value is StringPredicateValue -> literal(if (quote) literal(value.str, column, version) else value.str)
        }
      }
    }
  }

  // Equality writes the bare value, other comparisons are wrapped as { $op: value }
  internal fun DdlBuilder.operation(op: ComparePredicateOperation, rightOperand: DdlBuilder.() -> Unit) {
    // For column age and value 5, Less renders roughly as age: {$lt: 5}, while Equals renders as
    // age: 5.
    when (op) {
      is EqualsPredicateOperation -> {
        rightOperand.invoke(this)
      }
      else -> {
        val operator = when (op) {
          is NotEqualsPredicateOperation -> "\$ne"
          is LessPredicateOperation -> "\$lt"
          is GreaterPredicateOperation -> "\$gt"
          else -> "unknown_operation_$op"
        }
        inCurly {
          // plain and symbol return the builder, so the operand lambda runs on it after the
          // operator key and colon are already written inside the braces.
          rightOperand.invoke(plain(operator).symbol(":").space())
        }
      }
    }
  }

  override fun likePredicate(
    columnRef: ColumnRef,
    value: PredicateValue,
    domain: Domain?,
    op: LikePredicateOperation,
    canCastToText: Boolean,
    alias: String?,
    version: Version?,
    inUpdate: Boolean,
  ): PredicatesHelper.PredicateProducer? {
    // LIKE is not supported
    return null
  }

  /**
   * A null domain, or any domain name other than the two below, yields only the decorated string.
   */
  internal fun literal(value: String, columnRef: ColumnRef, version: Version?): String {
    val domain = getDomain(columnRef, version)
    return when (domain?.simpleName()) {
      "ObjectId" -> "ObjectId(${StringLiteralDecorator.PLAIN.decorate(value, dbms)})"
      "date" -> "new ISODate(${StringLiteralDecorator.PLAIN.decorate(value, dbms)})"
      else -> StringLiteralDecorator.PLAIN.decorate(value, dbms)
    }
  }

  override fun getFormatTester(columnRef: ColumnRef, domain: Domain?, version: Version?): FormatTester? {
    // No domain, or a domain without a logical type, means no tester.
    val toQuoteType = domain?.getLogicType() ?: return null
    return when (toQuoteType) {
      LogicalType.TIMESTAMP -> getFormatTester(columnRef, dbms, LogicalType.TIMESTAMP)
      LogicalType.BOOLEAN -> FormatTester(false) {
        // Only true or false, in any letter case, pass as unquoted; anything else, such as yes, is
        // not matched.
        if (StringUtil.equalsIgnoreCase(it, "true") || StringUtil.equalsIgnoreCase(it, "false")) FormatTestResult.NOT_QUOTE
        else FormatTestResult.NOT_MATCHED
      }
      LogicalType.JSON -> FormatTester(false) {
        // This branch never returns NOT_MATCHED: [1,2], 3.5 and TRUE stay unquoted, while abc or
        // {"a":1} are quoted.
        if (StringUtil.startsWith(it, "[") && StringUtil.endsWith(it, "]")) FormatTestResult.NOT_QUOTE
        else if (NumberUtils.isNumber(it)) FormatTestResult.NOT_QUOTE
        else if (!StringUtil.equalsIgnoreCase(it, "true") && !StringUtil.equalsIgnoreCase(it, "false")) FormatTestResult.QUOTE
        else FormatTestResult.NOT_QUOTE
      }
      LogicalType.UUID -> FormatTester(true) {
        // A UUID-typed column accepts only values of the 24-hex form above, and those are quoted.
        if (idPattern.matches(it)) FormatTestResult.QUOTE
        else FormatTestResult.NOT_MATCHED
      }
      else -> null
    }
  }
}
