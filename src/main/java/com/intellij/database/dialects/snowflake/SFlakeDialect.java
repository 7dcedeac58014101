/*
 * Describes the Snowflake dialect: identifier casing, schema- and catalog-qualified names, which
 * foreign-key options it offers, and which ALTER and query features it reports. View and function
 * source is fetched with get_ddl queries built around a quoted, qualified reference.
 * tryToLoadSearchPath reads the session's current database and schema into a SearchPath, and
 * sqlSetSearchPath turns the current entry of such a path back into a USE statement, so the two
 * are meant to be used as a pair.
 */
package com.intellij.database.dialects.snowflake;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SFlakeDialect extends AbstractDatabaseDialect {
  protected SFlakeDialect() {
    // Uses the Snowflake type helper and a casing built from Case.UPPER and Case.EXACT.
    super(new TypeHelper.SFlakeTypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }

  @NotNull
  public DdlBuilder qualifiedIdentifier(DdlBuilder stream, @NotNull String identifier, @Nullable DasObject element, @NotNull DasObject qualifier) {
    // Both the schema and the catalog are taken from the qualifier, so a name is written with up
    // to two levels of prefix; the two trailing nulls leave the last pair of qualifiedRef
    // arguments empty.
    DasObject schemaObject = DasUtil.getSchemaObject(qualifier);
    DasObject catalogObject = DasUtil.getCatalogObject(qualifier);

    return stream
      .qualifiedRef(element, identifier, schemaObject, DasUtil.getName(schemaObject), catalogObject, DasUtil.getName(catalogObject), null, null);
  }

  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    // Deferrability, ON UPDATE and ON DELETE all report unsupported for their value enums.
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkUpdate() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.RuleAction.class);
  }

  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkDelete() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.RuleAction.class);
  }

  @NotNull
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean ifExists) {
    return DialectUtils.getDropSequenceSQL(builder, sequence, ifExists);
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    String schema = DasUtil.getSchema(element);
    // Views in INFORMATION_SCHEMA produce no query, so callers get null.
    if ("INFORMATION_SCHEMA".equals(schema)) return null;

    // The reference is rendered by this dialect, then every single quote is doubled so the name
    // stays inside the SQL string literal; for example O'X becomes O''X.
    return Pair.create(
      "select get_ddl('VIEW', '" +
        new DdlBuilder().withDialect(this).qualifiedRef(element).getStatement().replace("'", "''") + "')",
      DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    DdlBuilder ref = new DdlBuilder().withDialect(this).qualifiedRef(element);
    ref.plain("(");
    // The length just after "(" marks the start, so a comma is written only once something follows
    // it: arguments INT and VARCHAR give f(INT, VARCHAR), and no arguments give f().
    int start = ref.length();
    for (DasArgument argument : element.getArguments()) {
      if (ref.length() != start) ref.plain(", ");
      ref.type(argument.getDataType());
    }
    ref.plain(")");

    // Uses the same quote doubling as the view query, here with the FUNCTION object type.
    return Pair.create(
      "select get_ddl('FUNCTION', '" + ref.getStatement().replace("'", "''") + "')",
      DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  @NotNull
  public Dbms getDbms() {
    return Dbms.SNOWFLAKE;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return "Snowflake";
  }

  /**
   * Reports that a table with no columns is not supported.
   */
  public boolean supportsEmptyTables() {
    return false;
  }

  public boolean supportsAlterColumnNull() {
    return true;
  }

  public boolean supportsAlterColumnType() {
    return true;
  }

  public boolean supportsAlterColumnDefault() {
    return true;
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return false;
  }

  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // Reads one row and looks up the values under the upper-case keys A and B; tryCast gives null
    // for a missing or non-string value.
    Map<String, Object> map = DbImplUtil.resultRowAsMap(connection, "select current_database() as a, current_schema() as b");
    String db = ObjectUtils.tryCast(map.get("A"), String.class);
    String schema = ObjectUtils.tryCast(map.get("B"), String.class);

    // Without a current database there is no path, and a database with no current schema gives a
    // one-entry path.
    if (StringUtil.isEmpty(db)) return null;
    ObjectPath dbPath = ObjectPath.create(db, ObjectKind.DATABASE);
    if (StringUtil.isEmpty(schema)) return SearchPath.of(dbPath);

    ObjectPath scPath = dbPath.append(schema, ObjectKind.SCHEMA);
    // When the current schema is not PUBLIC, the PUBLIC schema of the same database is added after
    // it; for example, database D and schema S give [D.S, D.PUBLIC].
    if ("PUBLIC".equals(schema)) return SearchPath.of(scPath);

    return SearchPath.of(Arrays.asList(scPath, dbPath.append("PUBLIC", ObjectKind.SCHEMA)));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath cur = path.getCurrent();
    boolean isDb = cur.kind == ObjectKind.DATABASE;
    // Only a database or schema entry can be turned into a USE statement; any other kind returns
    // null.
    if (!isDb && cur.kind != ObjectKind.SCHEMA) return null;

    // Identifiers are always quoted, and a schema is prefixed with its parent database when it has
    // one: database D and schema S give a "use schema" statement for D.S, while a database entry D
    // gives a "use database" statement for D.
    DdlBuilder b = new DdlBuilder().withDialect(this).quoteIdentifiers(true);
    b.keywords("use", isDb ? "database" : "schema").space();
    if (!isDb && cur.parent != null) b.identifier(cur.parent.name).symbol(".");
    b.identifier(cur.name);
    return b.getStatement();
  }
}
