/*
 * Implements the Microsoft SQL Server (T-SQL) dialect by overriding the generic SQL dialect's
 * hooks for keywords, operators, type names, identifier quoting, reference resolution and import
 * patterns. Most tables it answers from live in the nested LazyData holder, which Java initializes
 * only when one of these methods first reads a field of it. LazyData itself reads back the shared
 * INSTANCE to load function definitions and system variables. Import and context patterns share
 * the two private helpers for the default database and schema list, so changing those defaults
 * affects every pattern method at once.
 */
package com.intellij.sql.dialects.mssql;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.database.Dbms;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.util.SearchPath;
import com.intellij.database.util.TreePattern;
import com.intellij.database.util.TreePatternNode.Group;
import com.intellij.database.util.Version;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.dataFlow.DFABuildingVisitor;
import com.intellij.sql.dialects.ReservedEntity;
import com.intellij.sql.dialects.SqlDialectImplUtil;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.dialects.base.SqlLexer;
import com.intellij.sql.dialects.base.TokenClasses;
import com.intellij.sql.dialects.functions.SqlFunctionDefinition;
import com.intellij.sql.dialects.mssql.dataFlow.MsDFABuildingVisitor;
import com.intellij.sql.dialects.mssql.refactoring.MsExtractFunctionHelper;
import com.intellij.sql.editor.SqlCloseBlockProcessorImpl;
import com.intellij.sql.editor.SqlEnterHandlerImpl;
import com.intellij.sql.editor.SubstitutionDescriptorImpl;
import com.intellij.sql.psi.SqlCommonTokens;
import com.intellij.sql.psi.SqlDbElementType;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlExpressionList;
import com.intellij.sql.psi.SqlFunctionCallExpression;
import com.intellij.sql.psi.SqlIdentifier;
import com.intellij.sql.psi.SqlKeywordTokenType;
import com.intellij.sql.psi.SqlMergeStatement;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlStatement;
import com.intellij.sql.psi.SqlType.Category;
import com.intellij.sql.psi.impl.SqlNamedParameterValueExpression;
import com.intellij.sql.psi.impl.SqlScopeProcessor;
import com.intellij.sql.refactoring.extractFunction.SqlExtractFunctionHelper;
import com.intellij.sql.util.SqlTokenRegistry;
import com.intellij.util.NullableFunction;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.database.model.ObjectKind.DATABASE;
import static com.intellij.database.model.ObjectKind.SCHEMA;
import static com.intellij.database.model.ObjectName.plain;
import static com.intellij.database.model.ObjectName.quoted;
import static com.intellij.database.util.TreePatternUtils.create;
import static com.intellij.sql.dialects.SqlImportUtil.createDataSources;
import static com.intellij.sql.dialects.SqlImportUtil.createPositiveDatabase;
import static com.intellij.sql.dialects.SqlImportUtil.getConnectionConfig;
import static com.intellij.sql.dialects.SqlImportUtil.optAr;
import static com.intellij.sql.dialects.functions.SqlFunctionsUtil.loadFunctionDefinition;
import static com.intellij.sql.dialects.mssql.MsElementTypes.Misc.MSSQL_CATCH_CLAUSE;
import static com.intellij.sql.dialects.mssql.MsElementTypes.Misc.MSSQL_TRY_CATCH_STATEMENT;
import static com.intellij.sql.dialects.mssql.MsTypes.MSSQL_CATCH;
import static com.intellij.sql.dialects.mssql.MsTypes.MSSQL_GO;
import static com.intellij.sql.dialects.mssql.MsTypes.MSSQL_TRY;
import static com.intellij.sql.editor.SubstitutionDescriptorImpl.TailCheck.builder;
import static com.intellij.sql.editor.SubstitutionDescriptorImpl.TailCheck.tail;
import static com.intellij.sql.psi.SqlElementTypes.*;
import static com.intellij.sql.psi.impl.SqlImplUtil.equalsInsensitiveOrTrue;
import static com.intellij.sql.psi.impl.SqlImplUtil.sqlParents;
import static com.intellij.util.ObjectUtils.chooseNotNull;
import static com.intellij.util.containers.ContainerUtil.ar;

public class MsDialect extends SqlLanguageDialectEx {

  /**
   * Shared dialect object; LazyData passes it to the function and system-variable loaders, so
   * those tables are tied to this instance.
   */
  public static final MsDialect INSTANCE = new MsDialect();

  public MsDialect() {
    // Registers the dialect under the language identifier TSQL with the base class.
    super("TSQL");
  }

  @Override
  protected void addTypes(Map<String, SqlFunctionDefinition.Type> myTypes) {
    // The inherited types are registered first, and the two T-SQL types below are added to the
    // same map afterwards.
    super.addTypes(myTypes);

    SqlFunctionDefinition.addSimpleType(myTypes, "hierarchyid", "hierarchyid", this);
    SqlFunctionDefinition.addSimpleType(myTypes, "xml", "xml", this);
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.MSSQL;
  }

  @Override
  public boolean isReservedKeyword(IElementType tokenType) {
    // A token counts as reserved only if it is a keyword token and its text is found by the
    // provider built over the reserved token class; non-keyword tokens return false without a
    // lookup.
    return tokenType instanceof SqlKeywordTokenType && LazyData.ourReservedTokens.fun(tokenType.toString()) != null;
  }

  @Override
  public @NotNull BuiltinFunctions getSupportedFunctions() {
    return LazyData.ourFunctionMap;
  }

  @Override
  public boolean isOperatorSupported(IElementType tokenType) {
    return LazyData.ourSupportedOperators.contains(tokenType);
  }

  @Override
  public @NotNull Set<String> getKeywords() {
    return LazyData.ourKeywords;
  }

  @Override
  public @NotNull Set<String> getReservedKeywords() {
    return LazyData.ourReservedKeywords;
  }

  @Override
  public @NotNull Set<String> getSystemVariables() {
    return LazyData.ourSystemVars;
  }

  @Override
  public boolean isResolveTargetAccepted(@Nullable PsiElement element,
                                         ObjectKind type,
                                         @NotNull Set<ObjectKind> expectedTypes,
                                         @Nullable PsiElement place,
                                         boolean strict,
                                         boolean isCompletion) {
    // Alias types and table types are also accepted wherever a generic object type is expected, so
    // they can be used as column or variable types; other cases fall through to the base rule.
    if (type == ObjectKind.ALIAS_TYPE || type == ObjectKind.TABLE_TYPE) {
      if (expectedTypes.contains(ObjectKind.OBJECT_TYPE)) return true;
    }
    return super.isResolveTargetAccepted(element, type, expectedTypes, place, strict, isCompletion);
  }

  @Override
  public boolean processReservedEntitiesWithType(@Nullable String name,
                                                 @NotNull PsiElement element,
                                                 boolean resolve,
                                                 @NotNull SqlScopeProcessor processor) {
    // Each of the five reserved entities is offered to the processor when the name test passes; if
    // the processor returns false, the method stops and returns false at once, skipping the rest
    // and the base entities.
    if (equalsInsensitiveOrTrue(name, LazyData.RE_ACTION.name, resolve)) {
      if (!processor.executeTarget(LazyData.RE_ACTION, element, stringType(), false, ResolveState.initial())) return false;
    }
    if (equalsInsensitiveOrTrue(name, LazyData.RE_IDENTITY.name, resolve)) {
      if (!processor.executeTarget(LazyData.RE_IDENTITY, element, stringType(), false, ResolveState.initial())) return false;
    }
    if (equalsInsensitiveOrTrue(name, LazyData.RE_ROWGUID.name, resolve)) {
      if (!processor.executeTarget(LazyData.RE_ROWGUID, element, stringType(), false, ResolveState.initial())) return false;
    }
    if (equalsInsensitiveOrTrue(name, LazyData.RE_XML.name, resolve)) {
      // XML and rowversion are object types, so unlike the three $-prefixed pseudo-columns above
      // they are passed with no string value type.
      if (!processor.executeTarget(LazyData.RE_XML, element, null, false, ResolveState.initial())) return false;
    }
    if (equalsInsensitiveOrTrue(name, LazyData.RE_ROWVERSION.name, resolve)) {
      if (!processor.executeTarget(LazyData.RE_ROWVERSION, element, null, false, ResolveState.initial())) return false;
    }
    return super.processReservedEntitiesWithType(name, element, resolve, processor);
  }

  @Override
  public int getMaxIdentifierLength(@NotNull SqlIdentifier identifier, Version version) {
    // The same limit of 128 is returned for every identifier and version.
    return 128;
  }

  @Override
  public TokenSet getStatementSeparators() {
    // Besides the common separators, a GO batch terminator also ends a statement.
    return LazyData.ourClosingTokens;
  }

  @Override
  public String quoteIdentifier(@NotNull SqlIdentifier identifier, @NotNull String newElementName) {
    PsiElement parent = identifier.getParent();
    // The object kind comes from the reference's target kind or the definition's own kind; for any
    // other parent it stays null and the base quoting is used.
    ObjectKind type =
      parent instanceof SqlReferenceExpression ? ((SqlReferenceExpression)parent).getReferenceElementType().getTargetKind() :
      parent instanceof SqlDefinition ? ((SqlDefinition)parent).getKind() :
      null;
    if (type == ObjectKind.VARIABLE) {
      // Variable names are not quoted: spaces become underscores instead, so renaming to "my var"
      // yields "my_var".
      return newElementName.replace(' ', '_');
    }
    return super.quoteIdentifier(identifier, newElementName);
  }

  @Override
  public boolean shallResolve(@Nullable SqlReferenceExpression o, ObjectKind type) {
    // A reference of kind ANY is left unresolved when it is an argument of a statement such as an
    // EXEC call, as detected by isExecArg.
    if (type == SqlDbElementType.ANY && isExecArg(o)) return false;
    // File and filegroup references are never resolved, whatever the base dialect would decide.
    if (MsElementTypes.Kinds.FILEGROUP == type || MsElementTypes.Kinds.FILE == type) return false;
    return super.shallResolve(o, type);
  }

  @Override
  public <T extends Collection<ObjectKind>> T getParentDbTypes(T result, ObjectKind type) {
    // The base parents are collected first; an index may additionally sit under a table and a
    // routine under a column. The same collection is returned so calls can be chained.
    super.getParentDbTypes(result, type);
    if (type == ObjectKind.INDEX) result.add(ObjectKind.TABLE);
    if (type == ObjectKind.ROUTINE) result.add(ObjectKind.COLUMN);
    return result;
  }


  public boolean shouldQuotedTypeReferenceBeChecked(@NotNull String ref) {
    // The check is an exact membership test in the keyword set, so a quoted type name matching a
    // keyword in that spelling is skipped.
    return !getKeywords().contains(ref);
  }

  @Override
  public @Nullable EnterHandlerDelegate getEnterHandler() {
    return LazyData.ENTER_HANDLER;
  }

  @Override
  public @NotNull Collection<ObjectKind> getMajorChildKinds() {
    return LazyData.MAJOR_CHILD_KINDS;
  }

  @Override
  public @NotNull TreePattern getBaseImports(@Nullable DbDataSource dataSource, @Nullable ObjectName[] dsNames) {
    // The schema list always begins with dbo and may include the connection user's schema; the
    // database defaults to master.
    List<ObjectName> schemas = getSchemaNames(dataSource);
    ObjectName dbname = getDatabaseName(dataSource);
    DasNamespace namespace = getDefaultNamespace(dataSource, dbname);
    // With a known default namespace the pattern starts from it, and the schema group is added
    // only when that namespace is not itself a schema, since a schema needs no schemas beneath it.
    if (namespace != null) {
      return SqlDialectImplUtil.createObjectPattern(dsNames, namespace,
                                                    new Group[]{namespace.getKind() == ObjectKind.SCHEMA ? null : create(schemas, SCHEMA)});
    }
    else {
      // With no namespace, the pattern is built from the data sources down to the database node,
      // passing whether the data source is absent, with the schemas nested under the database.
      return new TreePattern(
        createDataSources(dsNames,
                          optAr(createPositiveDatabase(
                            dataSource == null, dbname,
                            new Group[]{create(schemas, SCHEMA)})
                          )));
    }
  }

  @Override
  public @NotNull TreePattern forcedContextPattern(@Nullable DbDataSource dataSource, @Nullable SearchPath searchPath) {
    // Schemas are nested inside the database group, giving a database-then-schema shape that the
    // utility expands against the search path.
    Group[] schemas = ar(create(getSchemaNames(dataSource), SCHEMA));
    Group[] databases = ar(create(getDatabaseName(dataSource), DATABASE, schemas));
    return SqlDialectImplUtil.forcedContextExpandedToSchemas(dataSource, getDbms(), searchPath, schemas, databases);
  }

  @Override
  protected TreePattern createRefPattern(@NotNull TreePattern prev, @NotNull SqlReferenceExpression ref) {
    return SqlDialectImplUtil.refPatternExpandedToSchema(prev, ref, this);
  }

  public @NotNull TreePattern srcFilePattern(@Nullable DbDataSource dataSource, @NotNull SearchPath searchPath) {
    // Source files use the same pattern as the forced context.
    return forcedContextPattern(dataSource, searchPath);
  }

  private static ObjectName getDatabaseName(@Nullable DbDataSource dataSource) {
    // When the connection configuration gives no database name, master is used; for example a
    // connection without a database becomes the plain name master.
    return plain(chooseNotNull(SqlDialectImplUtil.getDatabaseName(getConnectionConfig(dataSource)), "master"));
  }

  private static @NotNull List<ObjectName> getSchemaNames(@Nullable DbDataSource dataSource) {
    // dbo is added as a quoted name and the user name as a plain one; for user u1 the list is
    // [dbo, u1], and with no user name it holds only dbo.
    List<ObjectName> schemas = new SmartList<>(quoted("dbo"));
    String username = SqlDialectImplUtil.getUserName(getConnectionConfig(dataSource));
    if (username != null) schemas.add(plain(username));

    return schemas;
  }

  @Override
  public @Nullable String getDefaultTypeName(@NotNull Category cat) {
    // Maps each category to the T-SQL type used for it; BOOLEAN falls back to int, and INTERVAL
    // maps to datetimeoffset, matching getTypeCategoryByName below. Categories not listed return
    // null.
    switch (cat) {
      case STRING:
        return "varchar";
      case INTEGER:
        return "int";
      case REAL:
        return "numeric";
      case BOOLEAN:
        return "int";
      case DATE_TIME:
        return "datetime";
      case DATE:
        return "date";
      case TIME:
        return "time";
      case TIMESTAMP:
        return "timestamp";
      case INTERVAL:
        return "datetimeoffset";
      case BYTES:
        return "binary";
      case TABLE:
        return "table";
    }

    return null;
  }

  @Override
  public @NotNull String getNormalizedTypeName(@NotNull String name) {
    // The base normalization runs first, and the synonym comparisons below are exact, so they only
    // match its output.
    name = super.getNormalizedTypeName(name);
    if (name.equals("integer")) return "int";
    if (name.equals("dec")) return "decimal";
    if (name.equals("binary varying")) return "varbinary";
    if (name.equals("double precision")) return "float";
    if (name.equals("character")) return "char";
    if (name.equals("char varying")) return "varchar";
    if (name.equals("character varying")) return "varchar";

    //nvarchar
    if (name.equals("national char")) return "nchar";
    if (name.equals("national character")) return "nchar";
    if (name.equals("national char varying")) return "nvarchar";
    if (name.equals("national character varying")) return "nvarchar";
    if (name.equals("national text")) return "ntext";

    //timestamp
    if (name.equals("rowversion")) return "timestamp";

    // Names without a synonym are returned unchanged from the base normalization, for example
    // "national character varying" becomes "nvarchar" but "bigint" stays as is.
    return name;
  }

  @Override
  public @NotNull Category getTypeCategoryByName(@NotNull String typeName) {
    // Both money types are treated as real numbers.
    if ("money".equals(typeName)) {
      return Category.REAL;
    }

    if ("smallmoney".equals(typeName)) {
      return Category.REAL;
    }

    // datetimeoffset is classed as INTERVAL, the reverse of the mapping in getDefaultTypeName.
    if ("datetimeoffset".equals(typeName)) {
      return Category.INTERVAL;
    }

    // sysname is handled as a string type.
    if ("sysname".equals(typeName)) {
      return Category.STRING;
    }

    return super.getTypeCategoryByName(typeName);
  }

  @Override
  public @NotNull DFABuildingVisitor createDFAVisitor() {
    // A new data-flow visitor is created on every call.
    return new MsDFABuildingVisitor(this);
  }

  @Override
  public boolean isTableAliasAllowedAt(@NotNull PsiElement element) {
    // Beyond the base rule, a table alias is allowed anywhere inside a MERGE statement, as found
    // by searching the element's context.
    return super.isTableAliasAllowedAt(element) ||
           PsiTreeUtil.getContextOfType(element, SqlMergeStatement.class) != null;
  }

  @Override
  public @Nullable SqlExtractFunctionHelper getExtractFunctionHelper() {
    return MsExtractFunctionHelper.INSTANCE;
  }

  /**
   * Reports whether a reference is an argument given directly to a statement: parameter-value
   * wrappers, expression lists and function calls between them are skipped, and the first other
   * ancestor must be a statement. A null reference yields false.
   */
  public static boolean isExecArg(@Nullable SqlReferenceExpression o) {
    if (o == null) return false;
    // The reference itself is skipped too, so the result depends only on the first ancestor that
    // is not one of the listed wrappers.
    PsiElement top = sqlParents(o).skipWhile(e -> e == o || e instanceof SqlNamedParameterValueExpression || e instanceof SqlExpressionList || e instanceof SqlFunctionCallExpression)
      .first();
    return top instanceof SqlStatement;
  }

  /**
   * Holder for the dialect's tables; its static fields are built on first access, in textual
   * order.
   */
  static class LazyData {
    static final TokenClasses ourClasses = new TokenClasses(MsTokens.class);
    /**
     * Function definitions are loaded for the shared INSTANCE and wrapped as the dialect's
     * built-in function map.
     */
    static final BuiltinFunctions ourFunctionMap = new BuiltinFunctionsMap(loadFunctionDefinition(INSTANCE));

    static {
      // This block runs after the function map is built and before the token registry lookups
      // declared below it, since static initializers run in textual order.
      SqlLexer.initTokens(ourFunctionMap, ourClasses);
    }

    static final Set<String> ourSystemVars = Collections.unmodifiableSet(SqlDialectImplUtil.loadSystemVars(INSTANCE));
    /**
     * Looks up token types by text among the reserved token class only; isReservedKeyword depends
     * on it returning null for anything else.
     */
    static final NullableFunction<String, IElementType> ourReservedTokens = SqlTokenRegistry.getTokenProvider(ourClasses.reserved);
    static Set<String> ourKeywords = SqlTokenRegistry.getTokens(ourClasses.all);
    static Set<String> ourReservedKeywords = SqlTokenRegistry.getTokens(ourClasses.reserved);

    /**
     * The common statement separators plus the GO token.
     */
    static final TokenSet ourClosingTokens = TokenSet.orSet(SqlCommonTokens.STATEMENT_SEPARATORS, TokenSet.create(MSSQL_GO));

    /**
     * Standard SQL operators followed by T-SQL additions such as bitwise operators, modulo, !< and
     * !>, and compound assignments like +=; isOperatorSupported accepts only tokens in this set.
     */
    static final Set<IElementType> ourSupportedOperators = ContainerUtil.newTroveSet(SQL_OP_PLUS, SQL_OP_MINUS, SQL_OP_MUL, SQL_OP_DIV,
                                                                                     SQL_OP_NEQ, SQL_OP_LE, SQL_OP_LT, SQL_OP_GE,
                                                                                     SQL_OP_EQ, SQL_OP_GT, SQL_OP_CONCAT, SQL_AND, SQL_NOT,
                                                                                     SQL_OR, SQL_IS, SQL_LIKE,
                                                                                     SQL_COLLATE, SQL_IN,
                                                                                     // ms specific
                                                                                     SQL_OP_LOGICAL_AND, SQL_OP_BITWISE_AND,
                                                                                     SQL_OP_BITWISE_NOT, SQL_OP_BITWISE_OR, SQL_OP_LOGICAL_OR, SQL_OP_BITWISE_XOR, SQL_OP_MODULO,
                                                                                     SQL_OP_NEQ2, SQL_OP_NOT_LT, SQL_OP_NOT_GT,
                                                                                     SQL_OP_PLUS_EQ, SQL_OP_MINUS_EQ, SQL_OP_MUL_EQ, SQL_OP_DIV_EQ, SQL_OP_MODULO_EQ,
                                                                                     SQL_OP_BITWISE_AND_EQ, SQL_OP_BITWISE_OR_EQ, SQL_OP_BITWISE_XOR_EQ);

    /**
     * The three $-prefixed names are exposed as columns, while XML and rowversion below are
     * exposed as object types.
     */
    static final ReservedEntity RE_ACTION = new ReservedEntity("$action", ObjectKind.COLUMN);
    static final ReservedEntity RE_IDENTITY = new ReservedEntity("$IDENTITY", ObjectKind.COLUMN);
    static final ReservedEntity RE_ROWGUID = new ReservedEntity("$ROWGUID", ObjectKind.COLUMN);
    static final ReservedEntity RE_XML = new ReservedEntity("XML", ObjectKind.OBJECT_TYPE);
    static final ReservedEntity RE_ROWVERSION = new ReservedEntity("rowversion", ObjectKind.OBJECT_TYPE);

    /**
     * On Enter, each descriptor pairs opening element types with the text to insert and a check on
     * the tokens that follow. A BEGIN block gets "end", a TRY gets the full "end try / begin catch
     * / end catch" sequence, and a CATCH gets "end catch".
     */
    private static final EnterHandlerDelegate ENTER_HANDLER = new SqlEnterHandlerImpl(
      new SqlCloseBlockProcessorImpl(
        new SubstitutionDescriptorImpl(ar(SQL_BEGIN, SQL_BLOCK_STATEMENT), "", "end", 1, tail(SQL_END, SQL_SEMICOLON).mask(true, false)),
        new SubstitutionDescriptorImpl(ar(MSSQL_TRY, MSSQL_TRY_CATCH_STATEMENT),
                                       "",
                                       "end try\nbegin catch\nend catch",
                                       1,
                                       builder()
                                         .man(SQL_END).man(MSSQL_TRY)
                                         .opt(MSSQL_CATCH_CLAUSE, SQL_SEMICOLON)
                                         .build()),
        new SubstitutionDescriptorImpl(ar(MSSQL_CATCH, MSSQL_CATCH_CLAUSE), "", "end catch", 1,
                                       tail(SQL_END, MSSQL_CATCH, SQL_SEMICOLON).mask(true, true, false))));

    /**
     * Triggers are the only kind reported as a major child kind.
     */
    private static final Collection<ObjectKind> MAJOR_CHILD_KINDS = Collections.singletonList(ObjectKind.TRIGGER);
  }
}
