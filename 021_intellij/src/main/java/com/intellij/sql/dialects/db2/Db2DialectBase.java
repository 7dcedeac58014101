/*
 * Supplies the DB2 rules for the generic SQL dialect layer: keyword and reserved-word sets,
 * builtin functions, supported operators, type-name normalization and categories, resolve
 * filtering, and block completion on Enter. All lookup tables live in the nested LazyData holder,
 * so they are built once, on first use, and shared by every subclass instance. Resolve hooks
 * refine the superclass rules. They let sequence.prevval resolve as an integer pseudo column. They
 * let a fake OBJECT_TYPE definition satisfy a routine lookup. They hide routines owned by
 * user-defined types unless a '..' method reference reaches them.
 */
package com.intellij.sql.dialects.db2;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasUserDefinedType;
import com.intellij.database.model.ObjectKind;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.dialects.ReservedEntity;
import com.intellij.sql.dialects.SqlDialectImplUtil;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.dialects.base.SqlLexer;
import com.intellij.sql.dialects.base.TokenClasses;
import com.intellij.sql.dialects.db2.refactoring.Db2ExtractFunctionHelper;
import com.intellij.sql.dialects.functions.SqlFunctionsUtil;
import com.intellij.sql.editor.SqlCloseBlockProcessorImpl;
import com.intellij.sql.editor.SqlEnterHandlerImpl;
import com.intellij.sql.editor.SubstitutionDescriptorImpl;
import com.intellij.sql.psi.SqlDeleteStatement;
import com.intellij.sql.psi.SqlKeywordTokenType;
import com.intellij.sql.psi.SqlMergeStatement;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.SqlUpdateStatement;
import com.intellij.sql.psi.impl.SqlFileImpl;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.sql.psi.impl.SqlScopeProcessor;
import com.intellij.sql.refactoring.extractFunction.SqlExtractFunctionHelper;
import com.intellij.sql.util.SqlTokenRegistry;
import com.intellij.util.NullableFunction;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.sql.dialects.db2.Db2OptionalKeywords.DB2_CONCAT;
import static com.intellij.sql.dialects.db2.Db2Types.*;
import static com.intellij.sql.editor.SubstitutionDescriptorImpl.TailCheck.tail;
import static com.intellij.sql.psi.SqlElementTypes.*;

public abstract class Db2DialectBase extends SqlLanguageDialectEx {

  /**
   * Subclasses choose the version string, and the superclass keeps it; the shared tables below do
   * not depend on it.
   */
  public Db2DialectBase(String version) {
    super(version);
  }

  @Override
  public boolean isReservedKeyword(IElementType tokenType) {
    // A token is reserved only when it is a keyword token and the provider built from the reserved
    // token class maps its text to a token; identifiers and other non-keyword tokens return false
    // without any lookup.
    return tokenType instanceof SqlKeywordTokenType && LazyData.ourReservedTokens.fun(tokenType.toString()) != null;
  }

  @NotNull
  @Override
  public BuiltinFunctions getSupportedFunctions() {
    // Returns the single map in LazyData, so every DB2 dialect instance sees the same function
    // definitions.
    return LazyData.ourFunctionMap;
  }

  @Override
  public boolean isOperatorSupported(IElementType tokenType) {
    return LazyData.ourSupportedOperators.contains(tokenType);
  }

  @NotNull
  @Override
  public Set<String> getKeywords() {
    return LazyData.ourKeywords;
  }

  @NotNull
  @Override
  public Set<String> getReservedKeywords() {
    return LazyData.ourReservedKeywords;
  }

  @NotNull
  @Override
  public Set<String> getSystemVariables() {
    return LazyData.ourSystemVars;
  }

  @Override
  public boolean isResolveTargetAccepted(@Nullable PsiElement element, ObjectKind type, @NotNull Set<ObjectKind> expectedTypes, @Nullable PsiElement place, boolean deterministic, boolean quick) {
    // A fake definition of kind OBJECT_TYPE is accepted where a ROUTINE is expected; every other
    // case falls through to the superclass rule.
    if (element instanceof SqlFileImpl.FakeDefinition && type == ObjectKind.OBJECT_TYPE && expectedTypes.contains(ObjectKind.ROUTINE)) return true;
    return super.isResolveTargetAccepted(element, type, expectedTypes, place, deterministic, quick);
  }

  @Override
  @Nullable
  public EnterHandlerDelegate getEnterHandler() {
    return LazyData.ENTER_HANDLER;
  }

  @NotNull
  @Override
  public Collection<ObjectKind> getMajorChildKinds() {
    return LazyData.MAJOR_CHILD_KINDS;
  }

  @Override
  public boolean isTableAliasAllowedAt(@NotNull PsiElement element) {
    // Besides the base rule, a table alias is allowed anywhere inside a DELETE, UPDATE or MERGE
    // statement, found by walking up the element's context.
    return super.isTableAliasAllowedAt(element) ||
           PsiTreeUtil.getContextOfType(element, SqlDeleteStatement.class, SqlUpdateStatement.class, SqlMergeStatement.class) != null;
  }

  @Override
  public boolean processReservedEntitiesWithType(@Nullable String fileName,
                                                 @NotNull PsiElement element,
                                                 boolean exactName,
                                                 @NotNull SqlScopeProcessor processor) {
    // sequence.prevval resolves to an integer pseudo column
    if (SqlImplUtil.equalsInsensitiveOrTrue(fileName, LazyData.RE_PREVVAL.name, exactName) && SqlImplUtil.getQualifierKind(element) == ObjectKind.SEQUENCE) {
      // The pseudo column is offered typed as integer before the base reserved entities; if the
      // processor returns false to stop the search, false is returned at once and the superclass
      // is never consulted.
      if (!processor.executeTarget(LazyData.RE_PREVVAL, element, integerType(), false, ResolveState.initial())) return false;
    }
    return super.processReservedEntitiesWithType(fileName, element, exactName, processor);
  }

  @Override
  @Nullable
  public String getDefaultTypeName(@NotNull SqlType.Category category) {
    // Unhandled categories return null; INTERVAL is mapped to the integer type "int", and REAL to
    // "decimal" rather than a floating type.
    switch (category) {
      case INTEGER:
        return "int";
      case DATE:
        return "date";
      case TIME:
        return "time";
      case DATE_TIME:
        // DATE_TIME maps to "timestamp", the same as TIMESTAMP, so the time part is kept.
        return "timestamp";
      case TIMESTAMP:
        return "timestamp";
      case REAL:
        return "decimal";
      case BOOLEAN:
        return "boolean";
      case STRING:
        return "varchar";
      case INTERVAL:
        return "int";
      case BYTES:
        return "blob";
      default:
        return null;
    }
  }

  @NotNull
  @Override
  public String getNormalizedTypeName(@NotNull String typeName) {
    // The superclass normalizes first, and the checks below compare its exact output; for example
    // "NATIONAL CHARACTER VARYING" becomes "VARGRAPHIC", and any name not listed is returned
    // unchanged.
    typeName = super.getNormalizedTypeName(typeName);
    if (typeName.equals("INT")) return "INTEGER";
    if (typeName.equals("DEC")) return "DECIMAL";
    if (typeName.equals("NUMERIC")) return "DECIMAL";
    if (typeName.equals("NUM")) return "DECIMAL";
    if (typeName.equals("FLOAT")) return "DOUBLE";
    if (typeName.equals("DOUBLE PRECISION")) return "DOUBLE";
    if (typeName.equals("CHARACTER")) return "CHAR";
    if (typeName.equals("CHAR LARGE OBJECT")) return "CLOB";
    if (typeName.equals("CHARACTER LARGE OBJECT")) return "CLOB";
    if (typeName.equals("CHAR VARYING")) return "VARCHAR";
    if (typeName.equals("CHARACTER VARYING")) return "VARCHAR";
    if (typeName.equals("NCHAR")) return "GRAPHIC";
    if (typeName.equals("NATIONAL CHAR")) return "GRAPHIC";
    if (typeName.equals("NATIONAL CHARACTER")) return "GRAPHIC";
    if (typeName.equals("NVARCHAR")) return "VARGRAPHIC";
    if (typeName.equals("NATIONAL CHAR VARYING")) return "VARGRAPHIC";
    if (typeName.equals("NATIONAL CHARACTER VARYING")) return "VARGRAPHIC";
    if (typeName.equals("NCLOB")) return "DBCLOB";
    if (typeName.equals("BINARY LARGE OBJECT")) return "BLOB";
    return typeName;
  }

  @NotNull
  @Override
  public SqlType.Category getTypeCategoryByName(@NotNull String name) {
    // The double-byte types produced by getNormalizedTypeName (GRAPHIC, VARGRAPHIC, DBCLOB) are
    // classed as STRING; so NCHAR, once normalized to GRAPHIC, also gets STRING.
    if ("GRAPHIC".equals(name)) {
      return SqlType.Category.STRING;
    }
    if ("VARGRAPHIC".equals(name)) {
      return SqlType.Category.STRING;
    }
    if ("DBCLOB".equals(name)) {
      return SqlType.Category.STRING;
    }
    return super.getTypeCategoryByName(name);
  }


  @Override
  public <T extends Collection<ObjectKind>> T getParentDbTypes(T list, ObjectKind type) {
    // The superclass fills the caller's list first, and COLUMN is then added as a possible parent
    // of routines and methods; the same list object is returned.
    super.getParentDbTypes(list, type);
    if (type == ObjectKind.ROUTINE || type == ObjectKind.METHOD) {
      list.add(ObjectKind.COLUMN);
    }
    return list;
  }

  // a reference containing '..' denotes a method invocation
  private static boolean isMethodReference(PsiElement place) {
    // Null and non-reference places are never method references; only direct children are checked
    // for the double-dot token.
    if (!(place instanceof SqlReferenceExpression)) return false;

    for (PsiElement child : place.getChildren()) {
      if (PsiUtilCore.getElementType(child) == Db2Types.DB2_DOUBLE_DOT) return true;
    }
    return false;
  }

  @Override
  public boolean isResolveTargetNotAccepted(@Nullable Object element, ObjectKind type, @NotNull Set<ObjectKind> expectedTypes, @Nullable PsiElement place, boolean deterministic, boolean quick) {
    // routines of user defined types are only reachable through method references
    if (type == ObjectKind.ROUTINE && element instanceof DasRoutine && ((DasRoutine)element).getDasParent() instanceof DasUserDefinedType
        && !isMethodReference(place)) {
      // For example, a routine whose parent is a user-defined type and that is named by a plain
      // reference is rejected here; with '..' among the reference's children, the superclass
      // decides instead.
      return true;
    }
    return super.isResolveTargetNotAccepted(element, type, expectedTypes, place, deterministic, quick);
  }

  @Nullable
  @Override
  public SqlExtractFunctionHelper getExtractFunctionHelper() {
    // One shared helper serves every DB2 dialect for extract-function refactoring.
    return Db2ExtractFunctionHelper.INSTANCE;
  }

  /**
   * Holder class: its static fields are built when it is first touched, not when Db2DialectBase
   * loads. Java runs the initializers in textual order, and the fields after the static block rely
   * on that order.
   */
  static class LazyData {
    /**
     * All tables are loaded for the LUW dialect instance, so every subclass shares the LUW
     * function definitions and system variables.
     */
    static final Db2DialectBase INSTANCE = Db2LUWDialect.INSTANCE;
    /**
     * A single shared entity; processReservedEntitiesWithType hands this same object to the scope
     * processor each time.
     */
    static final ReservedEntity RE_PREVVAL = new ReservedEntity("prevval", ObjectKind.COLUMN);
    static final TokenClasses ourClasses = new TokenClasses(Db2Tokens.class);
    static final BuiltinFunctions ourFunctionMap = new BuiltinFunctionsMap(SqlFunctionsUtil.loadFunctionDefinition(INSTANCE));
    static final Set<String> ourSystemVars;
    static final NullableFunction<String, IElementType> ourReservedTokens;
    static {
      // Registers the function map and the token classes with the lexer before the reserved-token
      // provider and the keyword sets below read the token registry.
      SqlLexer.initTokens(ourFunctionMap, ourClasses);
      // Wrapped as unmodifiable so callers of getSystemVariables cannot alter the shared set.
      ourSystemVars = Collections.unmodifiableSet(SqlDialectImplUtil.loadSystemVars(INSTANCE));
      ourReservedTokens = SqlTokenRegistry.getTokenProvider(ourClasses.reserved);
    }

    /**
     * Declared after the static block, so it is computed only after initTokens has run.
     */
    static Set<String> ourKeywords = SqlTokenRegistry.getTokens(ourClasses.all);
    static Set<String> ourReservedKeywords = SqlTokenRegistry.getTokens(ourClasses.reserved);
    /**
     * Operators outside this set are reported as unsupported by isOperatorSupported; the set also
     * holds the DB2 concat keyword and the left bracket token.
     */
    static final Set<IElementType> ourSupportedOperators = ContainerUtil.newTroveSet(
      SQL_OP_PLUS, SQL_OP_MINUS, SQL_OP_MUL, SQL_OP_DIV, SQL_OP_NEQ, SQL_OP_LE, SQL_OP_LT, SQL_OP_GE,
      SQL_OP_EQ, SQL_OP_GT, SQL_OP_CONCAT, SQL_AND, SQL_NOT, SQL_OR, SQL_IS, SQL_LIKE, SQL_COLLATE, SQL_IN,
      SQL_OP_LOGICAL_AND, SQL_OP_BITWISE_AND, SQL_OP_BITWISE_NOT, SQL_OP_BITWISE_OR, SQL_OP_LOGICAL_OR, SQL_OP_BITWISE_XOR,
      SQL_OP_MODULO, SQL_OP_NEQ2, SQL_OP_NOT_LT, SQL_OP_NOT_GT, SQL_OP_NEQ2, SQL_OP_PLUS_EQ, SQL_OP_MINUS_EQ,
      SQL_OP_MUL_EQ, SQL_OP_DIV_EQ, SQL_OP_MODULO_EQ, SQL_OP_BITWISE_AND_EQ, SQL_OP_BITWISE_OR_EQ, SQL_OP_BITWISE_XOR_EQ,
      DB2_CONCAT, SQL_LEFT_BRACKET);

    /**
     * Each descriptor pairs an opening token with the statement element it belongs to, plus the
     * closing text to insert and the tail tokens that make up an existing close. For example, DO
     * inside a FOR loop statement pairs with "end for;", and THEN inside an IF statement's THEN
     * clause pairs with "end if;". BEGIN and ATOMIC blocks both close with "end;", and the STATIC
     * and STATEMENTS forms close with "end compound;".
     */
    private static final EnterHandlerDelegate ENTER_HANDLER = new SqlEnterHandlerImpl(
      new SqlCloseBlockProcessorImpl(
        new SubstitutionDescriptorImpl(
          new IElementType[]{DB2_DO, SQL_FOR_LOOP_STATEMENT},
          "", "end for;", 1,
          tail(SQL_END, SQL_FOR, SQL_LABEL_BACK_REFERENCE, SQL_SEMICOLON).mask(true, true, false, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{SQL_BEGIN, SQL_BLOCK_STATEMENT},
          "", "end;", 1,
          tail(SQL_END, SQL_LABEL_BACK_REFERENCE, SQL_SEMICOLON).mask(true, false, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{DB2_ATOMIC, SQL_BLOCK_STATEMENT},
          "", "end;", 1,
          tail(SQL_END, SQL_LABEL_BACK_REFERENCE, SQL_SEMICOLON).mask(true, false, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{DB2_STATIC, DB2_SQL_EMBEDDED_STATEMENT},
          "", "end compound;", 1,
          tail(SQL_END, DB2_COMPOUND, SQL_SEMICOLON).mask(true, true, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{DB2_STATEMENTS, DB2_SQL_EMBEDDED_STATEMENT},
          "", "end compound;", 1,
          tail(SQL_END, DB2_COMPOUND, SQL_SEMICOLON).mask(true, true, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{SQL_LOOP, SQL_LOOP_STATEMENT},
          "", "end loop;", 1,
          tail(SQL_END, SQL_LOOP, SQL_LABEL_BACK_REFERENCE, SQL_SEMICOLON).mask(true, true, false, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{SQL_REPEAT, SQL_REPEAT_LOOP_STATEMENT},
          "", "until  end repeat;", 1,
          tail(SQL_END, SQL_REPEAT, SQL_LABEL_BACK_REFERENCE, SQL_SEMICOLON).mask(true, true, false, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{DB2_DO, SQL_WHILE_LOOP_STATEMENT},
          "", "end while;", 1,
          tail(SQL_END, DB2_WHILE, SQL_LABEL_BACK_REFERENCE, SQL_SEMICOLON).mask(true, true, false, false)
        ),
        new SubstitutionDescriptorImpl(
          new IElementType[]{SQL_THEN, SQL_THEN_CLAUSE, SQL_IF_STATEMENT},
          "", "end if;", 2,
          tail(SQL_END, SQL_IF, SQL_SEMICOLON).mask(true, true, false)
        )
      )
    );

    /**
     * A fixed-size list that adds the DB2-specific MASK and PERMISSION kinds to triggers and
     * indexes; getMajorChildKinds returns it directly.
     */
    private static final Collection<ObjectKind> MAJOR_CHILD_KINDS = Arrays.asList(ObjectKind.TRIGGER, ObjectKind.INDEX, Db2ElementTypes.Kinds.MASK, Db2ElementTypes.Kinds.PERMISSION);
  }
}
