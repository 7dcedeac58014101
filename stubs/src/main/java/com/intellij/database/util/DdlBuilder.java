// Stand-in for the host database tool's DdlBuilder: accumulates generated script text with the current indent.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Appends all text to one buffer in call order, returning itself for chaining; newLine also writes
 * the current indent after the line break.
 */
public class DdlBuilder {
  private final StringBuilder myText = new StringBuilder();
  private String myIndent;
  private com.intellij.database.dialects.DatabaseDialectEx myDialect;
  private boolean myQuoteIdentifiers;

  public @Nullable String getIndent() {
    return myIndent;
  }

  public @NotNull DdlBuilder indent(@Nullable String indent) {
    myIndent = indent;
    return this;
  }

  public @NotNull DdlBuilder symbol(@NotNull String symbol) {
    myText.append(symbol);
    return this;
  }

  public @NotNull DdlBuilder plain(@NotNull String text) {
    myText.append(text);
    return this;
  }

  public @NotNull DdlBuilder literal(@NotNull String text) {
    return plain(text);
  }

  public @NotNull DdlBuilder space() {
    return plain(" ");
  }

  /** Writes what the block writes between curly braces. */
  public @NotNull DdlBuilder inCurly(@NotNull Runnable block) {
    symbol("{");
    block.run();
    return symbol("}");
  }

  public @NotNull DdlBuilder withDialect(@Nullable com.intellij.database.dialects.DatabaseDialectEx dialect) {
    myDialect = dialect;
    return this;
  }

  public @NotNull DdlBuilder quoteIdentifiers(boolean quote) {
    myQuoteIdentifiers = quote;
    return this;
  }

  public @NotNull DdlBuilder keywords(@NotNull String... keywords) {
    return plain(String.join(" ", keywords));
  }

  /** The name, in double quotes when identifiers are quoted. */
  public @NotNull DdlBuilder identifier(@NotNull String name) {
    // Quotes only after quoteIdentifiers(true), and then always with double quotes, because
    // nothing in this stub reads the dialect set by withDialect; the real builder quotes by the
    // dialect's own rules.
    return plain(myQuoteIdentifiers ? '"' + name.replace("\"", "\"\"") + '"' : name);
  }

  /** The names from the object's root down to it, dot-separated. */
  public @NotNull DdlBuilder qualifiedRef(@NotNull com.intellij.database.model.DasObject element) {
    java.util.LinkedList<String> names = new java.util.LinkedList<>();
    for (com.intellij.database.model.DasObject o = element; o != null; o = o.getDasParent()) names.addFirst(o.getName());
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) symbol(".");
      identifier(names.get(i));
    }
    return this;
  }

  /** catalog.schema.identifier, leaving out the qualifiers that have no name. */
  public @NotNull DdlBuilder qualifiedRef(@Nullable com.intellij.database.model.DasObject element, @NotNull String identifier,
                                          @Nullable com.intellij.database.model.DasObject schema, @Nullable String schemaName,
                                          @Nullable com.intellij.database.model.DasObject catalog, @Nullable String catalogName,
                                          @Nullable com.intellij.database.model.DasObject server, @Nullable String serverName) {
    for (String qualifier : new String[]{serverName, catalogName, schemaName}) {
      if (qualifier != null) identifier(qualifier).symbol(".");
    }
    return identifier(identifier);
  }

  public @NotNull DdlBuilder type(@NotNull com.intellij.database.model.DasType type) {
    return plain(type.getSpecification());
  }

  public int length() {
    return myText.length();
  }

  public @NotNull DdlBuilder newLine() {
    myText.append('\n');
    if (myIndent != null) myText.append(myIndent);
    return this;
  }

  public @NotNull String getStatement() {
    return myText.toString();
  }
}
