// Stand-in for the C/C++ language engine's OCObjectType: the type of an Objective-C object; without symbol tables it has no members.
package com.jetbrains.cidr.lang.types;

import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCObjectType implements OCType {
  private final String myClassName;

  public OCObjectType(@NotNull String className) {
    myClassName = className;
  }

  @Override
  public @Nullable String getName() {
    return myClassName;
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return myClassName;
  }

  public <T extends OCMemberSymbol> boolean processMembers(@Nullable String name, @NotNull Class<T> kind, @NotNull Processor<? super T> processor) {
    return true;
  }

  /** As above, optionally walking the protocols and the superclasses; the stand-in has no members either way. */
  public <T extends OCMemberSymbol> boolean processMembers(@Nullable String name, @NotNull Class<T> kind, @NotNull Processor<? super T> processor,
                                                           boolean withProtocols, boolean withSuperClasses) {
    return processMembers(name, kind, processor);
  }

  /** The @interface of the class this type names; finding it needs the symbol tables, so there is none here. */
  public @Nullable com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol getInterface() {
    return null;
  }

  /** The class symbol of the type; not found without symbol tables. */
  public @Nullable com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol getClassSymbol() {
    return null;
  }
}
