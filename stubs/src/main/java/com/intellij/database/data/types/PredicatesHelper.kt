// Stand-in for the host database tool's grid filter predicate API: column specs, values, operations and the predicate producers a dialect's helper makes.
package com.intellij.database.data.types

import com.intellij.database.Dbms
import com.intellij.database.data.types.domain.Domain
import com.intellij.database.util.DbImplUtil.StringLiteralDecorator
import com.intellij.database.util.DdlBuilder
import com.intellij.database.util.Version

interface PredicatesHelper {
  fun getPredicateProducers(specs: List<PredicateSpec>, types: List<OperandType>, alias: String?, version: Version?,
                            inUpdate: Boolean): Map<ColumnRef, List<PredicateProducer>>

  /** Writes one predicate on the given columns into a builder. */
  class PredicateProducer(val columns: List<ColumnRef>, val value: PredicateValue, private val producer: (DdlBuilder) -> Unit) {
    fun produce(builder: DdlBuilder): DdlBuilder = builder.also(producer)
  }
}

class PredicateSpec(val columnRef: ColumnRef, val value: PredicateValue, val operations: List<PredicateOperation>)

enum class OperandType { TEXT, NUMBER, INDEXED_TEXT, OTHER }

sealed class PredicateValue
class StringPredicateValue(val str: String, val checkTypeOfLiteral: Boolean = true) : PredicateValue()
object NullPredicateValue : PredicateValue()
sealed class Placeholder : PredicateValue()
object JdbcPlaceholder : Placeholder()
class CustomPlaceholder(val placeholder: String) : Placeholder()

interface PredicateOperation
abstract class ComparePredicateOperation(val sign: String) : PredicateOperation
object EqualsPredicateOperation : ComparePredicateOperation("=")
object NotEqualsPredicateOperation : ComparePredicateOperation("<>")
object LessPredicateOperation : ComparePredicateOperation("<")
object GreaterPredicateOperation : ComparePredicateOperation(">")
object LikePredicateOperation : PredicateOperation
object ContainsInIndexedTextOperation : PredicateOperation

/** Writes the column, qualified by the alias when there is one. */
fun DdlBuilder.identifier(alias: String?, column: ColumnRef): DdlBuilder =
  plain(if (alias == null) column.name else "$alias.${column.name}")

/** `column op value`; a null value is compared with IS [NOT] NULL. */
fun defaultEqualsPredicate(column: ColumnRef, value: PredicateValue, quote: Boolean, dbms: Dbms, alias: String?,
                           op: ComparePredicateOperation): PredicatesHelper.PredicateProducer =
  PredicatesHelper.PredicateProducer(listOf(column), value) { builder ->
    builder.identifier(alias, column).space()
    when (value) {
      NullPredicateValue -> builder.plain(if (op == NotEqualsPredicateOperation) "is not null" else "is null")
      JdbcPlaceholder -> builder.plain(op.sign).space().plain("?")
      is CustomPlaceholder -> builder.plain(op.sign).space().plain(value.placeholder)
      is StringPredicateValue -> builder.plain(op.sign).space()
        .literal(if (quote) StringLiteralDecorator.PLAIN.decorate(value.str, dbms) else value.str)
    }
  }

/** `column like 'value'` for a string value; none for other values. */
@Suppress("UNUSED_PARAMETER")
fun defaultLikePredicate(column: ColumnRef, value: PredicateValue, domain: Domain?, op: LikePredicateOperation, dbms: Dbms,
                         version: Version?, alias: String?, inUpdate: Boolean): PredicatesHelper.PredicateProducer? {
  if (value !is StringPredicateValue) return null
  return PredicatesHelper.PredicateProducer(listOf(column), value) { builder ->
    builder.identifier(alias, column).space().plain("like").space().literal(StringLiteralDecorator.PLAIN.decorate(value.str, dbms))
  }
}
