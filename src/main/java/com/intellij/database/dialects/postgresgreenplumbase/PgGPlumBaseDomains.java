/*
 * Registers the column data types of the PostgreSQL/Greenplum base dialect by calling the
 * inherited add once per type in the constructor, so the set is fixed when the object is built.
 * Each domain ties a type name to a conversion point, usually a physical type, size or precision
 * limits, and the operations it supports. Types that need no special handling are still registered
 * under their names as UnknownDomain entries.
 */
package com.intellij.database.dialects.postgresgreenplumbase;

import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.domain.BinaryDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.Number2Domain;
import com.intellij.database.data.types.domain.OperationSupport;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;
import com.intellij.database.data.types.domain.UnknownDomain;
import com.intellij.database.dialects.postgresbase.PgBaseDomains;

public class PgGPlumBaseDomains extends PgBaseDomains {
  private static final int MAX_BIT = 83886080;
  /**
   * Fixed number of fractional digits for money, passed as the scale next to MAX_PRECISION.
   */
  private static final int MONEY_SCALE = 2;
  /**
   * Used for both precision arguments of the base constructor and as the precision of money.
   */
  private static final int MAX_PRECISION = 1000;
  private static final int MAX_CHAR = 10485760;

  public PgGPlumBaseDomains() {
    // The same value is passed for each pair of base-constructor limits, so the two precision
    // limits match and so do the two character limits.
    super(MAX_PRECISION, MAX_PRECISION, MAX_CHAR, MAX_CHAR);

    // The long "with time zone" names are wrapped in MyZonedDomain with an extra name string,
    // while the short aliases timestamptz and timetz below are plain FractionDomain entries that
    // share the same conversion point, so both spellings resolve.
    add(new MyZonedDomain(new FractionDomain("time with time zone", ConversionPoint.TIME_WITH_TIMEZONE, PhysicalDomainType.TIME, 6, 6, true), "TIME"));
    add(new MyZonedDomain(new FractionDomain("timestamp with time zone", ConversionPoint.TIMESTAMP_WITH_TIMEZONE, PhysicalDomainType.TIMESTAMP, 6, 6, true), "timestamp"));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, 6, 6, true));
    add(new FractionDomain("timestamptz", ConversionPoint.TIMESTAMP_WITH_TIMEZONE, PhysicalDomainType.TIMESTAMP, 6, 6, true));
    // Money gets the shared precision with a scale of two and allows no operations.
    add(new Number2Domain("money", ConversionPoint.MONEY, MAX_PRECISION, MONEY_SCALE, false, OperationSupport.SUPPORTS_NOTHING));
    // The serial bounds are the full int range and the bigserial bounds the full long range, with
    // the lower bound passed as a double; Long.MIN_VALUE is a power of two, so the cast keeps it
    // exact.
    add(new IntegerDomain("serial", ConversionPoint.SERIAL_NUMBER, (double)Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("bigserial", ConversionPoint.SERIAL_NUMBER, (double)Long.MIN_VALUE, Long.MAX_VALUE));
    add(new SimpleDomain("json", ConversionPoint.JSON, PhysicalDomainType.UNKNOWN, OperationSupport.SUPPORTS_NOTHING));
    // Point allows equality comparison only, and interval allows no operations.
    add(new MyTextLikeDomain("point", ConversionPoint.POINT, PhysicalDomainType.UNKNOWN, OperationSupport.SUPPORTS_EQUALS));
    add(new MyTextLikeDomain("interval", ConversionPoint.INTERVAL, PhysicalDomainType.UNKNOWN, OperationSupport.SUPPORTS_NOTHING));
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 6, 6, true));
    add(new FractionDomain("timetz", ConversionPoint.TIME_WITH_TIMEZONE, PhysicalDomainType.TIME, 6, 6, true));
    // bytea is capped only by the largest int length.
    add(new BinaryDomain("bytea", ConversionPoint.BLOB, Integer.MAX_VALUE));
    // Both bit types share the MAX_BIT length and the same -1L argument.
    add(new TextDomain("bit", ConversionPoint.BINARY_STRING, MAX_BIT, -1L, true, OperationSupport.SUPPORTS_NOTHING));
    add(new TextDomain("bit varying", ConversionPoint.BINARY_STRING, MAX_BIT, -1L, true, OperationSupport.SUPPORTS_NOTHING));
    add(new TextDomain("xml", ConversionPoint.XML, Integer.MAX_VALUE, OperationSupport.SUPPORTS_NOTHING));
    add(new TextDomain("tid", ConversionPoint.TEXT_ID, Integer.MAX_VALUE, OperationSupport.SUPPORTS_NOTHING));
    add(new SimpleDomain("uuid", ConversionPoint.UUID, PhysicalDomainType.UNKNOWN));
    // tsvector is the only domain here with full-text search support.
    add(new SimpleDomain("tsvector", ConversionPoint.TSVECTOR, PhysicalDomainType.UNKNOWN, OperationSupport.SUPPORTS_FTS));

    // types without dedicated support
    add(new UnknownDomain("box"));
    add(new UnknownDomain("gtsvector"));
    add(new UnknownDomain("line"));
    add(new UnknownDomain("lseg"));
    add(new UnknownDomain("regconfig"));
    add(new UnknownDomain("regdictionary"));
    add(new UnknownDomain("tsquery"));
    add(new UnknownDomain("txid_snapshot"));
  }
}
