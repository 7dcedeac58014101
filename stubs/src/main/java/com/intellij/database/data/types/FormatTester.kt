// Stand-in for the host database tool's FormatTester: decides whether a filter value has a type's format and whether it is quoted.
package com.intellij.database.data.types

import com.intellij.database.Dbms
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.util.UUID

enum class FormatTestResult { QUOTE, NOT_QUOTE, NOT_MATCHED }

enum class LogicalType { TIME, TIME_WITH_TIMEZONE, TIMESTAMP, TIMESTAMP_WITH_TIMEZONE, DATE, UUID, BOOLEAN, JSON }

class FormatTester(val quoteIfForcedMatched: Boolean, val test: (String) -> FormatTestResult)

/** Quotes a value that parses as the type (ISO forms), takes true/false unquoted for booleans; none for other types. */
@Suppress("UNUSED_PARAMETER")
fun getFormatTester(column: ColumnRef, dbms: Dbms, type: LogicalType): FormatTester? {
  val parse: (String) -> Any = when (type) {
    LogicalType.TIME -> LocalTime::parse
    LogicalType.TIME_WITH_TIMEZONE -> OffsetTime::parse
    LogicalType.TIMESTAMP -> { s -> LocalDateTime.parse(s.replace(' ', 'T')) }
    LogicalType.TIMESTAMP_WITH_TIMEZONE -> { s -> OffsetDateTime.parse(s.replace(' ', 'T')) }
    LogicalType.DATE -> LocalDate::parse
    LogicalType.UUID -> UUID::fromString
    LogicalType.BOOLEAN -> return FormatTester(false) {
      if (it.equals("true", true) || it.equals("false", true)) FormatTestResult.NOT_QUOTE else FormatTestResult.NOT_MATCHED
    }
    else -> return null
  }
  return FormatTester(true) { if (runCatching { parse(it) }.isSuccess) FormatTestResult.QUOTE else FormatTestResult.NOT_MATCHED }
}
