package com.jetbrains.sourceglider.scripts.rml.dsl.lang;

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlArgument;

/**
 * A value of one domain (statement, variable, constant, ...) as the analyses write it: the builders
 * give it a fresh variable when they bind it, or a constant through {@link ConstValue}. The domain
 * is named after the class.
 */
public abstract class RmlDomainVariable {
  private RmlArgument argument;

  public RmlArgument getArgument() {
    return argument;
  }

  public void setArgument(RmlArgument argument) {
    this.argument = argument;
  }

  public String getDomainName() {
    return getClass().getSimpleName();
  }

  @Override
  public String toString() {
    return String.valueOf(argument);
  }
}
