/*
 * Holds a check option's name and value as a mutable pair with bean accessors. Equality and hash
 * code both use the name and the value, so two options are equal only when both strings match.
 * Changing either field through a setter changes the hash code.
 */
package com.jetbrains.cidr.lang.inspections;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * One clang-tidy check option, a name such as "clion-argument-selection-defects.ShortParametersNames"
 * with its value; kept as a bean so inspection settings can store it.
 */
public class ClangTidyCheckOption {
  @NotNull
  private String myOptionName;
  @NotNull
  private String myOptionValue;

  public ClangTidyCheckOption() {
    this("", "");
  }

  public ClangTidyCheckOption(@NotNull String optionName, @NotNull String optionValue) {
    myOptionName = optionName;
    myOptionValue = optionValue;
  }

  @NotNull
  public String getOptionName() {
    return myOptionName;
  }

  public void setOptionName(@NotNull String optionName) {
    myOptionName = optionName;
  }

  @NotNull
  public String getOptionValue() {
    return myOptionValue;
  }

  public void setOptionValue(@NotNull String optionValue) {
    myOptionValue = optionValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ClangTidyCheckOption)) return false;
    ClangTidyCheckOption option = (ClangTidyCheckOption)o;
    return myOptionName.equals(option.myOptionName) && myOptionValue.equals(option.myOptionValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myOptionName, myOptionValue);
  }
}
