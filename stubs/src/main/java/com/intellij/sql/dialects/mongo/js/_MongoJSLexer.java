// Stand-in for the Mongo JS language engine's generated lexer: it yields no tokens.
package com.intellij.sql.dialects.mongo.js;

import java.io.Reader;

public class _MongoJSLexer {
  public _MongoJSLexer(Reader in, boolean dialect) {
  }
}
