/*
 * Turns predicate specs into Mongo filter fragments and checks the text for each column. The
 * filters helper asks for producers of text and number operands and requires exactly one producer
 * per column. It renders each producer into a new DdlBuilder and keys the result by column name.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.Dbms
import com.intellij.database.data.types.ConsumerColumnRef
import com.intellij.database.data.types.EqualsPredicateOperation
import com.intellij.database.data.types.LessPredicateOperation
import com.intellij.database.data.types.LikePredicateOperation
import com.intellij.database.data.types.NullPredicateValue
import com.intellij.database.data.types.OperandType
import com.intellij.database.data.types.PredicateSpec
import com.intellij.database.data.types.StringPredicateValue
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.util.DdlBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.sql.Types

class MongoPredicatesHelperTest {
  /**
   * Two columns, a string name and an integer age, whose JDBC types match their type names.
   */
  private val name = ConsumerColumnRef(DataConsumer.Column(0, "name", Types.VARCHAR, "string", ""))
  private val age = ConsumerColumnRef(DataConsumer.Column(1, "age", Types.INTEGER, "int", ""))

  private fun filters(vararg specs: PredicateSpec): Map<String, String> =
    MongoPredicatesHelper(Dbms("MONGO"))
      .getPredicateProducers(specs.toList(), listOf(OperandType.TEXT, OperandType.NUMBER), null, null, false)
      .map { (column, producers) -> column.name to producers.single().produce(DdlBuilder()).statement }.toMap()

  @Test
  fun `equality writes the bare value, other comparisons an operator document, like nothing`() {
    // name lists Like before Equals yet still renders as equality; age with Less renders as a $lt
    // document with the number unquoted.
    assertEquals(mapOf("name" to "name: 'a'", "age" to "age: {\$lt: 5}"),
                 filters(PredicateSpec(name, StringPredicateValue("a"), listOf(LikePredicateOperation, EqualsPredicateOperation)),
                         PredicateSpec(age, StringPredicateValue("5"), listOf(LessPredicateOperation))))
    // A spec that allows only Like produces no filter.
    assertEquals(emptyMap<String, String>(), filters(PredicateSpec(name, StringPredicateValue("a"), listOf(LikePredicateOperation))))
  }

  @Test
  fun `a number column takes no text, a null is written as null and the last spec of a column wins`() {
    // abc is not a number, so the age column gets no filter.
    assertEquals(emptyMap<String, String>(), filters(PredicateSpec(age, StringPredicateValue("abc"), listOf(EqualsPredicateOperation))))
    // The null spec for name comes last and replaces the equality with 'a'.
    assertEquals(mapOf("name" to "name: null"),
                 filters(PredicateSpec(name, StringPredicateValue("a"), listOf(EqualsPredicateOperation)),
                         PredicateSpec(name, NullPredicateValue, listOf(EqualsPredicateOperation))))
  }
}
