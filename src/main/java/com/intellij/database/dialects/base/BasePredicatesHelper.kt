/*
 * Turns each filter spec into at most one predicate producer by trying, in a fixed order, a
 * full-text branch, a numeric branch, a text branch and a fallback branch for other types. Which
 * branch runs depends on the allowed operand types and on the column's domain, looked up through
 * getDomain, isNumber, isText and getFormatTester. Each branch hands off to equalsPredicate,
 * likePredicate or the null and placeholder helpers. If a domain exists but lacks the needed
 * operation, no producer is made. Dialect subclasses change the behaviour through the open hooks;
 * ftsPredicate returns null here, so full-text search does nothing by default.
 */
package com.intellij.database.dialects.base

import com.intellij.database.Dbms
import com.intellij.database.data.types.ColumnRef
import com.intellij.database.data.types.ComparePredicateOperation
import com.intellij.database.data.types.ConsumerColumnRef
import com.intellij.database.data.types.ContainsInIndexedTextOperation
import com.intellij.database.data.types.DomainRegistry
import com.intellij.database.data.types.FormatTestResult
import com.intellij.database.data.types.FormatTester
import com.intellij.database.data.types.LikePredicateOperation
import com.intellij.database.data.types.LogicalType
import com.intellij.database.data.types.NullPredicateValue
import com.intellij.database.data.types.OperandType
import com.intellij.database.data.types.Placeholder
import com.intellij.database.data.types.PredicateSpec
import com.intellij.database.data.types.PredicateValue
import com.intellij.database.data.types.PredicatesHelper
import com.intellij.database.data.types.StringPredicateValue
import com.intellij.database.data.types.defaultEqualsPredicate
import com.intellij.database.data.types.defaultLikePredicate
import com.intellij.database.data.types.getDescriptor
import com.intellij.database.data.types.getFormatTester
import com.intellij.database.data.types.domain.Domain
import com.intellij.database.data.types.domain.EQUALS_TO_NULL_OPERATION
import com.intellij.database.data.types.domain.EQUALS_TO_NUMBER_OPERATION
import com.intellij.database.data.types.domain.EQUALS_TO_PLACEHOLDER_OPERATION
import com.intellij.database.data.types.domain.EQUALS_TO_STRING_OPERATION
import com.intellij.database.data.types.domain.LIKE_OPERATION
import com.intellij.database.util.JdbcUtil
import com.intellij.database.util.Version

import org.apache.commons.lang.math.NumberUtils

open class BasePredicatesHelper(val dbms: Dbms) : PredicatesHelper {
  override fun getPredicateProducers(specs: List<PredicateSpec>,
                                     types: List<OperandType>,
                                     alias: String?,
                                     version: Version?, inUpdate: Boolean
  ): Map<ColumnRef, List<PredicatesHelper.PredicateProducer>> {
    // LinkedHashMap keeps the order of the specs. A later spec with the same columnRef replaces
    // the earlier entry, and specs that yield null are left out, so an empty spec list gives an
    // empty map.
    val predicates = LinkedHashMap<ColumnRef, List<PredicatesHelper.PredicateProducer>>()
    for (spec in specs) {
      val predicate = getPredicateProducer(spec, types, alias, version, inUpdate)
      if (predicate != null) {
        predicates[spec.columnRef] = listOf(predicate)
      }
    }

    return predicates
  }

  protected open fun getPredicateProducer(spec: PredicateSpec,
                                          types: List<OperandType>,
                                          alias: String?,
                                          version: Version?, inUpdate: Boolean
  ): PredicatesHelper.PredicateProducer? {
    val column = spec.columnRef
    val value = spec.value

    // If ftsPredicate returns null, control falls through to the ordinary branches below.
    if (types.contains(OperandType.INDEXED_TEXT) && spec.operations.contains(ContainsInIndexedTextOperation)) {
      val predicate = ftsPredicate(column, value, alias, version)
      if (predicate != null) return predicate
    }

    val domain = getDomain(column, version)

    // Only the first comparison operation in the spec is used.
    val compareOp = spec.operations.firstOrNull { it is ComparePredicateOperation } as? ComparePredicateOperation

    // This branch returns in every case, so a numeric column never reaches the text or other
    // branches. For example, the string "12a" with checkTypeOfLiteral set fails
    // NumberUtils.isNumber and yields null.
    if (types.contains(OperandType.NUMBER) && isNumber(column, version) && compareOp != null) {
      val supports: Boolean = when (value) {
        is StringPredicateValue -> !value.checkTypeOfLiteral || NumberUtils.isNumber(value.str)
        is Placeholder -> domain == null || domain.supports(EQUALS_TO_PLACEHOLDER_OPERATION)
        NullPredicateValue -> domain == null || domain.supports(EQUALS_TO_NULL_OPERATION)
      }
      return if (supports) equalsPredicate(column, value, compareOp, false, version, alias) else null
    }

    val likeOp = spec.operations.firstOrNull { it is LikePredicateOperation } as? LikePredicateOperation

    if (types.contains(OperandType.TEXT) && isText(column, version)) {

      // A NULL value with a comparison becomes a null predicate before LIKE is tried.
      if (value == NullPredicateValue && compareOp != null) {
        return nullPredicate(column, compareOp, domain, version, alias)
      }
      // If the LIKE predicate comes back null, the code falls back to equality below.
      if (likeOp != null) {
        val likePredicate = likePredicate(column, value, domain, likeOp, false, alias, version, inUpdate)
        if (likePredicate != null) {
          return likePredicate
        }
      }

      if (compareOp == null) return null

      if (value is Placeholder) {
        return equalsToPlaceholderPredicate(column, value, compareOp, domain, version, alias)
      }

      if (value is StringPredicateValue) {
        // Strings compared for equality on text columns are always quoted.
        if (domain != null && !domain.supports(EQUALS_TO_STRING_OPERATION)) return null
        return equalsPredicate(column, value, compareOp, quote = true, version, alias)
      }

      return null
    }

    // Columns whose domain has a format tester reach this branch, because isText rejects them.
    if (types.contains(OperandType.OTHER)) {
      if (compareOp != null) {
        if (value == NullPredicateValue) {
          return nullPredicate(column, compareOp, domain, version, alias)
        }

        if (value is StringPredicateValue) {
          // The tester decides quoting. QUOTE gives a quoted literal and NOT_QUOTE an unquoted
          // one. Any other result is accepted only when checkTypeOfLiteral is false; in that case
          // the literal is quoted unless a tester exists with quoteIfForcedMatched false.
          // Otherwise the string falls through to LIKE.
          val formatTester = getFormatTester(column, domain, version)
          val testResult = formatTester?.test?.invoke(value.str)
          if (testResult == FormatTestResult.QUOTE || testResult == FormatTestResult.NOT_QUOTE) {
            return equalsPredicate(column, value, compareOp, testResult == FormatTestResult.QUOTE, version, alias)
          }
          else if (!value.checkTypeOfLiteral) {
            return equalsPredicate(column, value, compareOp, formatTester == null || formatTester.quoteIfForcedMatched, version, alias)
          }
        }

        if (value is Placeholder) {
          return equalsToPlaceholderPredicate(column, value, compareOp, domain, version, alias)
        }
      }

      if (likeOp != null) {
        // Unlike the text branch, this passes canCastToText as true, for overrides to use. The
        // base likePredicate does not forward it.
        return likePredicate(column, value, domain, likeOp, true, alias, version, inUpdate)
      }
    }

    return null
  }

  /**
   * Placeholders are never quoted.
   */
  private fun equalsToPlaceholderPredicate(column: ColumnRef, value: Placeholder, op: ComparePredicateOperation, domain: Domain?, version: Version?, alias: String?): PredicatesHelper.PredicateProducer? {
    if (domain != null && !domain.supports(EQUALS_TO_PLACEHOLDER_OPERATION)) return null
    return equalsPredicate(column, value, op, false, version, alias)
  }

  /**
   * Always emits NullPredicateValue unquoted, whatever value the spec held.
   */
  private fun nullPredicate(column: ColumnRef, op: ComparePredicateOperation, domain: Domain?, version: Version?, alias: String?): PredicatesHelper.PredicateProducer? {
    if (domain != null && !domain.supports(EQUALS_TO_NULL_OPERATION)) return null
    return equalsPredicate(column, NullPredicateValue, op, false, version, alias)
  }

  /**
   * Returns null when there is no registry for this dbms and version, or when the column has no
   * descriptor.
   */
  protected open fun getDomain(columnRef: ColumnRef, version: Version?): Domain? {
    val registry = DomainRegistry.get(dbms, version)
    val descriptor = columnRef.getDescriptor()
    return if (descriptor != null) registry?.getDomain(descriptor) else null
  }

  /**
   * Without a domain, only a ConsumerColumnRef whose JDBC type is numeric counts as a number.
   */
  private fun isNumber(columnRef: ColumnRef, version: Version?): Boolean {
    val domain = getDomain(columnRef, version)
    if (domain == null) {
      return columnRef is ConsumerColumnRef && JdbcUtil.isNumberType(columnRef.col.type)
    }
    return domain.supports(EQUALS_TO_NUMBER_OPERATION)
  }

  /**
   * A column with a format tester (date, time, UUID, boolean) is never text. A column with no
   * domain is treated as text.
   */
  protected open fun isText(columnRef: ColumnRef, version: Version?): Boolean {
    val domain = getDomain(columnRef, version)
    val formatTester = getFormatTester(columnRef, domain, version)
    return formatTester == null && (domain == null || domain.supports(EQUALS_TO_STRING_OPERATION) || domain.supports(LIKE_OPERATION))
  }

  protected open fun getFormatTester(columnRef: ColumnRef, domain: Domain?, version: Version?): FormatTester? {
    val type = domain?.logicType
    // With no domain, type is null and is not in the array, so the method returns here and type is
    // non-null at the !! below.
    if (type !in arrayOf(
        LogicalType.TIME_WITH_TIMEZONE,
        LogicalType.TIMESTAMP_WITH_TIMEZONE,
        LogicalType.TIMESTAMP,
        LogicalType.TIME,
        LogicalType.DATE,
        LogicalType.UUID,
        LogicalType.BOOLEAN
      )) {
      return null
    }
    return getFormatTester(columnRef, dbms, type!!)
  }

  /**
   * Hook for dialects. The base version ignores version.
   */
  protected open fun equalsPredicate(
    column: ColumnRef,
    value: PredicateValue,
    op: ComparePredicateOperation,
    quote: Boolean,
    version: Version?,
    alias: String?
  ): PredicatesHelper.PredicateProducer? = defaultEqualsPredicate(column, value, quote, dbms, alias, op)

  /**
   * Hook for dialects. The base version passes everything except canCastToText to
   * defaultLikePredicate.
   */
  protected open fun likePredicate(
    columnRef: ColumnRef,
    value: PredicateValue,
    domain: Domain?,
    op: LikePredicateOperation,
    canCastToText: Boolean,
    alias: String?,
    version: Version?,
    inUpdate: Boolean
  ): PredicatesHelper.PredicateProducer? = defaultLikePredicate(columnRef, value, domain, op, dbms, version, alias, inUpdate)

  /**
   * Full-text hook. Returning null sends getPredicateProducer on to the other branches.
   */
  protected open fun ftsPredicate(
    columnRef: ColumnRef,
    value: PredicateValue,
    alias: String?,
    version: Version?
  ): PredicatesHelper.PredicateProducer? = null
}
