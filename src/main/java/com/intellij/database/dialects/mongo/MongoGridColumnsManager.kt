/*
 * Flattens Mongo documents into grid rows with one cell per dotted attribute path, and accumulates
 * the columns in cols across every row it sees. createRow flattens a row only when its single
 * element is a Map; other rows pass through unchanged. Columns first seen in a document are
 * numbered after existing ones, with _id first and the rest alphabetical, and getColumns reports
 * them in index order.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.console.GridColumnsManager
import com.intellij.database.datagrid.DataConsumer.Column
import com.intellij.database.datagrid.DataConsumer.Row
import com.intellij.database.extractors.guessType
import com.intellij.database.remote.jdbc.helpers.MongoJdbcHelper.MongoValueWrapper
import java.sql.Types

internal class MongoGridColumnsManager : GridColumnsManager {
  /**
   * Keyed by attribute path segments; this class only adds entries, so a column's index stays the
   * same across rows.
   */
  val cols = mutableMapOf<List<String>, TempColumn>()

  private val ID_COL_NAME = "_id"

  override fun createRow(realIdx: Int, data: Array<out Any?>) = run {
    if (data.size != 1) Row.create(realIdx, data)
    else ((data[0] as? Map<*, *>)?.let { map -> createRow2(realIdx, data, map) } ?: Row.create(realIdx, data))
  }

  // Flattens a single document into one cell per (nested) attribute
  private fun createRow2(realIdx: Int, data: Array<out Any?>, map: Map<*, *>): Row {
    val values: LinkedHashMap<Int, Any?> = LinkedHashMap<Int, Any?>()
    // Computed before the loop so that columns new in this document are numbered by sorted name,
    // not by visiting order.
    val newColumnIndices = getNewColumnIndices(map)
    forEachAttribute(map) { qualified, value ->
      val column = cols.computeIfAbsent(qualified) {
        val name = qualified.joinToString(".") { it }
        TempColumn(
          newColumnIndices[name] ?: cols.size,
          name,
          guessJdbcType(value),
          guessClassName(value)
        )
      }
      // A column created from a value of unmapped type has a null type, which a later value can
      // fill in.
      if (column.type == null) column.type = guessJdbcType(value)
      values[column.columnNum] = if (value is MongoValueWrapper) value.unwrap() else value
    }

    // The array spans up to the highest index present, and attributes absent from this document
    // stay null: cells at 0 and 2 give [v0, null, v2]. With no String keys, the original row is
    // kept.
    return values.entries.maxByOrNull { it.key }?.key?.let { maxIdx ->
      val newData = Array<Any?>(maxIdx + 1) { values[it] }
      object : Row(realIdx + 1, newData) {}
    } ?: Row.create(realIdx, data)
  }

  fun guessClassName(value: Any?) = when (value) {
    is MongoValueWrapper -> value.className()
    else -> value?.javaClass?.name
  }

  fun guessJdbcType(value: Any?) = when (value) {
    is MongoValueWrapper -> guessType(value) to value.typeName()
    else -> guessType(value).let { type ->
      when (type) {
        Types.VARCHAR -> "string"
        Types.INTEGER -> "int"
        Types.BOOLEAN -> "bool"
        Types.BIGINT -> "long"
        Types.DOUBLE -> "double"
        Types.DATE -> "date"
        Types.ARRAY -> "array"
        else -> null
      }?.let { type to it }
    }
  }

  private fun getNewColumnIndices(map: Map<*, *>): Map<String, Int> {
    val newColumnNames = mutableListOf<String>()
    forEachAttribute(map) { attr, _ -> if (!cols.containsKey(attr)) newColumnNames.add(attr.joinToString(".")) }
    val newColumnIndices = mutableMapOf<String, Int>()
    newColumnNames
      .sortedWith(Comparator { name1, name2 -> when {
        // Example: new names b, _id, a with two existing columns become _id=2, a=3, b=4.
        name1 == ID_COL_NAME -> -1
        name2 == ID_COL_NAME -> 1
        else -> name1.compareTo(name2)
      }})
      .forEachIndexed { idx, name -> newColumnIndices[name] = cols.size + idx}
    return newColumnIndices
  }

  /**
   * Nested maps extend the path, so {a: {b: 1}} reports [a, b]; entries with non-String keys are
   * skipped.
   */
  private fun forEachAttribute(map: Map<*, *>, qualified: List<String> = listOf(), consumer: (List<String>, Any?) -> Unit) {
    map.forEach { (key, value) ->
      if (key !is String) return@forEach
      if (value is Map<*, *>) forEachAttribute(value, qualified + key, consumer)
      else consumer(qualified + key, value)
    }
  }

  override fun getColumns() = cols.values
    .sortedBy { it.columnNum }
    .map { Column(it.columnNum, it.name, it.type?.first ?: Types.NULL, it.type?.second ?: "null", it.clazz ?: "") }.toTypedArray()
}
