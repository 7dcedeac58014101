package com.jetbrains.cidr.lang.settings;

/**
 * How the words of a name are joined: not checked, camelCase, snake_case, SCREAMING_SNAKE_CASE or
 * lisp-case.
 */
public enum NamingConventionStyle {
  NONE,
  CAMEL_CASE,
  SNAKE_CASE,
  SCREAMING_SNAKE_CASE,
  LISP_CASE
}
