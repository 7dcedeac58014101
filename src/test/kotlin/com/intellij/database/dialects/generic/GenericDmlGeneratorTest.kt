/*
 * Calls appendLimit and getPlaceForLimit on the generic DML generator for several database
 * families and checks the clause text and where it goes. The limit helper builds into a new
 * DdlBuilder and returns its statement, so each assert sees only the limit fragment.
 */
package com.intellij.database.dialects.generic

import com.intellij.database.Dbms
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.dialects.base.BaseDmlGenerator.LimitPlace
import com.intellij.database.model.DasDataSource
import com.intellij.database.util.DdlBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GenericDmlGeneratorTest {
  /**
   * The dialect has only the interface's default methods.
   */
  private val dialect = object : DatabaseDialectEx {}

  private fun source(dbms: Dbms) = object : DasDataSource {
    override fun getDbms() = dbms
  }

  private fun limit(dbms: Dbms, system: DasDataSource?, limit: Int, offset: Int, atBeginning: Boolean) =
    GenericDmlGenerator(dbms).appendLimit(DdlBuilder(), dialect, system, limit, offset, atBeginning).statement

  @Test
  fun `each dbms family gets its own limit clause in its own place`() {
    // Clauses placed at the end start with a space and clauses placed at the beginning end with
    // one, so either joins the surrounding query.
    assertEquals(" LIMIT 10 OFFSET 20", limit(Dbms.MYSQL, null, 10, 20, false))
    assertEquals("TOP 5 ", limit(Dbms.TERADATA, null, 5, 0, true))
    assertEquals("FIRST 5 ", limit(Dbms.INGRES, null, 5, 0, true))
    assertEquals(" FETCH FIRST 3 ROWS ONLY", limit(Dbms.FILEMAKER, null, 3, 0, false))
    // Tibero wraps the query: an opening part at the beginning and a ROWNUM filter at the end.
    assertEquals("SELECT * FROM (", limit(Dbms.TIBERO, null, 7, 0, true))
    assertEquals(") WHERE ROWNUM <= 7", limit(Dbms.TIBERO, null, 7, 0, false))
    // MSSQL adds nothing at the beginning here.
    assertEquals("", limit(Dbms.MSSQL, null, 7, 0, true))
    // A limit of zero adds no clause.
    assertEquals("", limit(Dbms.MYSQL, null, 0, 0, false))
  }

  @Test
  fun `the data source's dbms counts only when the generator's is unknown`() {
    // When the generator's dbms is unknown, the Hive data source decides; in the next line
    // Teradata keeps its own TOP.
    assertEquals(" LIMIT 4", limit(Dbms.UNKNOWN, source(Dbms.HIVE), 4, 0, false))
    assertEquals("TOP 4 ", limit(Dbms.TERADATA, source(Dbms.HIVE), 4, 0, true))
    assertEquals(LimitPlace.END, GenericDmlGenerator(Dbms.UNKNOWN).getPlaceForLimit(source(Dbms.SNOWFLAKE)))
    assertEquals(LimitPlace.BEGIN, GenericDmlGenerator(Dbms.OPENEDGE).getPlaceForLimit(null))
    assertEquals(LimitPlace.BOTH, GenericDmlGenerator(Dbms.TIBERO).getPlaceForLimit(null))
  }

  @Test
  fun `the registry flag turns every limit off`() {
    // The system property is read as the registry flag, and finally clears it for other tests.
    System.setProperty("database.generic_dialect.limit", "false")
    try {
      assertEquals("", limit(Dbms.MYSQL, null, 10, 0, false))
    }
    finally {
      System.clearProperty("database.generic_dialect.limit")
    }
  }
}
