/*
 * Checks that the Mongo columns manager flattens map documents into dotted columns, with _id first
 * and later keys added as new columns. Rows that are not a single document pass through unchanged.
 */
package com.intellij.database.dialects.mongo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class MongoGridColumnsManagerTest {
  @Test
  fun `documents are flattened into dotted columns with _id first`() {
    val manager = MongoGridColumnsManager()
    val row = manager.createRow(0, arrayOf<Any?>(linkedMapOf("name" to "x", "_id" to 1, "a" to mapOf("b" to true))))
    // The row number comes back one higher than the index passed in.
    assertEquals(1, row.rowNum)
    // The values follow the column order _id, a.b, name, not the document's key order.
    assertEquals(listOf(1, true, "x"), row.values.toList())

    val second = manager.createRow(1, arrayOf<Any?>(mapOf("z" to 2L)))
    // The second document has only z, so the earlier columns are null and z is appended.
    assertEquals(listOf(null, null, null, 2L), second.values.toList())

    val columns = manager.getColumns()
    assertEquals(listOf("_id", "a.b", "name", "z"), columns.map { it.name })
    assertEquals(listOf("int", "bool", "string", "long"), columns.map { it.typeName })
  }

  @Test
  fun `rows that are not a single document pass through`() {
    val data = arrayOf<Any?>("a", "b")
    // assertSame: the same array instance is kept.
    assertSame(data, MongoGridColumnsManager().createRow(3, data).values)
  }
}
