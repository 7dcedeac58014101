// Stand-in for the host database tool's Dbms: a database product known by its name.
package com.intellij.database;

import org.jetbrains.annotations.NotNull;

public final class Dbms {
  public static final Dbms UNKNOWN = new Dbms("UNKNOWN");
  public static final Dbms INFORMIX = new Dbms("INFORMIX");
  public static final Dbms PRESTO = new Dbms("PRESTO");
  public static final Dbms IMPALA = new Dbms("IMPALA");
  public static final Dbms NETEZZA = new Dbms("NETEZZA");
  public static final Dbms PHOENIX = new Dbms("PHOENIX");
  public static final Dbms EXASOL = new Dbms("EXASOL");
  public static final Dbms H2 = new Dbms("H2");
  public static final Dbms HIVE = new Dbms("HIVE");
  public static final Dbms HSQL = new Dbms("HSQL");
  public static final Dbms MARIA = new Dbms("MARIA");
  public static final Dbms MYSQL = new Dbms("MYSQL");
  public static final Dbms REDSHIFT = new Dbms("REDSHIFT");
  public static final Dbms SNOWFLAKE = new Dbms("SNOWFLAKE");
  public static final Dbms SPARK = new Dbms("SPARK");
  public static final Dbms VERTICA = new Dbms("VERTICA");
  public static final Dbms COCKROACH = new Dbms("COCKROACH");
  public static final Dbms BIGQUERY = new Dbms("BIGQUERY");
  public static final Dbms TERADATA = new Dbms("TERADATA");
  public static final Dbms OPENEDGE = new Dbms("OPENEDGE");
  public static final Dbms FRONTBASE = new Dbms("FRONTBASE");
  public static final Dbms INGRES = new Dbms("INGRES");
  public static final Dbms TIBERO = new Dbms("TIBERO");
  public static final Dbms FILEMAKER = new Dbms("FILEMAKER");
  public static final Dbms MSSQL = new Dbms("MSSQL");

  private final String myName;

  public Dbms(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
