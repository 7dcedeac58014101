/*
 * Checks the SQL text that the Snowflake dialect builds for search paths, function definitions and
 * view definitions from hand-built model objects. Obj supplies the name, parent and kind, and
 * anonymous subclasses add routine arguments and argument types.
 */
package com.intellij.database.dialects.snowflake

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.DasType
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.SearchPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SFlakeDialectTest {
  /**
   * Declared open so that the tests can mix in DasRoutine and DasArgument.
   */
  private open class Obj(private val name: String, private val parent: DasObject?, private val kind: ObjectKind? = null) : DasObject {
    override fun getName() = name
    override fun getDasParent() = parent
    override fun getKind() = kind
  }

  private val dialect = SFlakeDialect()

  @Test
  fun `use statement for a database or a schema qualified by its database, none for a root schema path of another kind`() {
    val db = ObjectPath.create("DB", ObjectKind.DATABASE)
    assertEquals("use database \"DB\"", dialect.sqlSetSearchPath(SearchPath.of(db)))
    // The schema path inherits its database, so both parts are quoted.
    assertEquals("use schema \"DB\".\"SC\"", dialect.sqlSetSearchPath(SearchPath.of(listOf(db.append("SC", ObjectKind.SCHEMA), db))))
    // A root path with no kind produces no statement.
    assertNull(dialect.sqlSetSearchPath(SearchPath.of(ObjectPath("X", null))))
  }

  @Test
  fun `function definitions are asked by signature, information schema views not at all`() {
    val schema = Obj("S", null, ObjectKind.SCHEMA)
    // The apostrophe in the name exercises quote escaping.
    val routine = object : Obj("it's", schema), DasRoutine {
      override fun getArguments() = listOf("NUMBER", "VARCHAR").map { spec ->
        object : Obj("a", null), DasArgument {
          override fun getDataType() = object : DasType {
            override fun getSpecification() = spec
          }
        }
      }
    }
    // The signature is the schema and name followed by the argument types, with the quote doubled
    // inside the string literal.
    assertEquals("select get_ddl('FUNCTION', 'S.it''s(NUMBER, VARCHAR)')", dialect.sqlProcedureDefinition(routine).first)
    // A view in INFORMATION_SCHEMA gets no definition query.
    assertNull(dialect.sqlViewDefinition(Obj("V", Obj("INFORMATION_SCHEMA", null, ObjectKind.SCHEMA))))
    assertEquals("select get_ddl('VIEW', 'S.V')", dialect.sqlViewDefinition(Obj("V", schema)).first)
  }
}
