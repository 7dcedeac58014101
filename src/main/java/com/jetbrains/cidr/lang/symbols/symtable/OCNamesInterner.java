/*
 * Interns strings and qualified names into static shared pools, so equal names can share one
 * instance.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.jetbrains.cidr.lang.OCInterner;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class OCNamesInterner {
  private static final OCInterner<String> STRING_INTERNER = new OCInterner<String>();
  private static final OCInterner<OCQualifiedName> ourQualifiedNamesCache = new OCInterner<OCQualifiedName>();

  OCNamesInterner() {}

  @Contract("null->null; !null->!null")
  public static String intern(@Nullable String text) {
    return text != null ? STRING_INTERNER.intern(text) : null;
  }

  /**
   * A qualified name is pooled only if every part along its qualifier chain can be interned;
   * otherwise the argument is returned unchanged.
   */
  public static OCQualifiedName intern(OCQualifiedName name) {
    for (OCQualifiedName current = name; current != null; current = current.getQualifier()) {
      if (!current.canThisNamePartBeInterned()) {
        return name;
      }
    }
    return ourQualifiedNamesCache.intern(name);
  }
}
