/*
 * Decides where a generic dialect places a row limit in generated DML and how it writes it.
 * DEFAULT_LIMIT_DBS use the base generator's limit clause, TOP_LIMIT_DBS a TOP clause, and a few
 * single DBMSs use FIRST, ROWNUM or FETCH FIRST. getDbms resolves the target DBMS before either
 * decision, and a registry flag can switch limits off.
 */
package com.intellij.database.dialects.generic

import com.intellij.database.Dbms
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.dialects.base.BaseDmlGenerator
import com.intellij.database.model.DasDataSource
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DdlBuilder
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.containers.ContainerUtil
import kotlin.jvm.JvmField

@JvmField
val DEFAULT_LIMIT_DBS: Set<Dbms> = ContainerUtil.newLinkedHashSet(Dbms.INFORMIX, Dbms.PRESTO, Dbms.IMPALA, Dbms.NETEZZA, Dbms.PHOENIX,
                                                                  Dbms.EXASOL, Dbms.H2, Dbms.HIVE, Dbms.HSQL, Dbms.MARIA, Dbms.MYSQL,
                                                                  Dbms.REDSHIFT, Dbms.SNOWFLAKE, Dbms.SPARK, Dbms.VERTICA, Dbms.COCKROACH, Dbms.BIGQUERY)

@JvmField
val TOP_LIMIT_DBS: Set<Dbms> = ContainerUtil.newLinkedHashSet(Dbms.TERADATA, Dbms.OPENEDGE, Dbms.FRONTBASE)

internal class GenericDmlGenerator(dbms: Dbms) : BaseDmlGenerator(dbms) {
  override fun getPlaceForLimit(system: DasDataSource?): LimitPlace {
    val dbms = getDbms(system)
    // Examples: TERADATA is not in DEFAULT_LIMIT_DBS and is not FILEMAKER, so it gets BEGIN; MYSQL
    // gets END; TIBERO gets BOTH because its ROWNUM limit depends on atBeginning.
    return if (dbms == Dbms.TIBERO) LimitPlace.BOTH else if (!DEFAULT_LIMIT_DBS.contains(dbms) && dbms != Dbms.FILEMAKER) LimitPlace.BEGIN else LimitPlace.END
  }

  private fun getDbms(system: DasDataSource?): Dbms {
    // The data source's DBMS is used only when this generator was built with UNKNOWN; a null
    // system then stays UNKNOWN.
    return if (dbms == Dbms.UNKNOWN) (system?.dbms ?: Dbms.UNKNOWN) else dbms
  }

  override fun appendLimit(builder: DdlBuilder, dialect: DatabaseDialectEx, system: DasDataSource?, limit: Int, offset: Int, atBeginning: Boolean): DdlBuilder {
    val dbms = getDbms(system)
    if (!shouldUseLimit()) return builder
    return when {
      // An unlimited page size adds no clause, and a DBMS matched by no branch also gets none.
      DbImplUtil.isPageSizeUnlimited(limit) -> builder
      DEFAULT_LIMIT_DBS.contains(dbms) -> super.appendLimit(builder, dialect, system, limit, offset, atBeginning)
      TOP_LIMIT_DBS.contains(dbms) -> top(builder, "TOP", limit)
      dbms == Dbms.INGRES -> top(builder, "FIRST", limit)
      dbms == Dbms.TIBERO -> rowNumLimit(builder, limit, atBeginning)
      dbms == Dbms.FILEMAKER -> fetchFirst(builder, limit)
      else -> builder
    }
  }

  private fun shouldUseLimit(): Boolean {
    return Registry.`is`("database.generic_dialect.limit", true)
  }
}
