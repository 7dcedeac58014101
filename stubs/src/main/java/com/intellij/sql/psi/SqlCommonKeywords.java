// Stand-in for the SQL language engine's common keywords.
package com.intellij.sql.psi;

public interface SqlCommonKeywords {
  SqlKeywordTokenType SQL_AS = new SqlKeywordTokenType("AS");
  SqlKeywordTokenType SQL_IS = new SqlKeywordTokenType("IS");
  SqlKeywordTokenType SQL_END = new SqlKeywordTokenType("END");
}
