// Stand-in for the C/C++ language engine's OCMemberSymbol: a member of an Objective-C class.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCMemberSymbol extends OCSymbol {

  /** The class the member belongs to; not known without symbol tables. */
  default @org.jetbrains.annotations.Nullable OCClassSymbol getParent() {
    return null;
  }
}
