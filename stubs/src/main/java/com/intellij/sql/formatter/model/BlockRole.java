// Stand-in for the host SQL formatter's BlockRole: the part a block plays inside its parent.
package com.intellij.sql.formatter.model;

public enum BlockRole { NONE, PREFIX, BODY, SUFFIX, ELEMENT }
