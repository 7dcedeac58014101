// Stand-in for the host database tool's PgBaseDomains: the column type domains of the PostgreSQL family, by name.
package com.intellij.database.dialects.postgresbase;

import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.OperationSupport;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class PgBaseDomains {
  private final List<Domain> myDomains = new ArrayList<>();

  protected PgBaseDomains(@SuppressWarnings("unused") int maxPrecision, @SuppressWarnings("unused") int maxScale,
                          @SuppressWarnings("unused") int maxChar, @SuppressWarnings("unused") int maxVarchar) {
  }

  protected void add(@NotNull Domain domain) {
    myDomains.add(domain);
  }

  /** A time domain with a time zone, also known by a shorter type name. */
  protected static class MyZonedDomain implements Domain {
    private final Domain myDelegate;
    private final String myShortName;

    public MyZonedDomain(@NotNull Domain delegate, @NotNull String shortName) {
      myDelegate = delegate;
      myShortName = shortName;
    }

    @Override
    public @NotNull String getName() {
      return myDelegate.getName();
    }
  }

  /** A type whose values are edited as text. */
  protected static class MyTextLikeDomain extends SimpleDomain {
    public MyTextLikeDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType physicalType, @NotNull OperationSupport support) {
      super(name, point, physicalType, support);
    }
  }
}
