// Stand-in for the host database tool's DasForeignKey: a foreign key and its deferrability and referential actions.
package com.intellij.database.model;

public interface DasForeignKey extends DasObject {
  enum Deferrability { NOT_DEFERRABLE, INITIALLY_IMMEDIATE, INITIALLY_DEFERRED }

  enum RuleAction { NO_ACTION, RESTRICT, CASCADE, SET_NULL, SET_DEFAULT }
}
