package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Google Test test or suite as a path of "key:value" parts joined by
 * {@link CidrTestScopeElement#SEPARATOR}: "prefix:" the instantiation name of a parameterized
 * suite, "suite:", "order:" the index of a typed or parameterized instance, "test:", and a
 * trailing "orderName:" with the printed parameter ("TypeParam = int"), which names the instance.
 * <p>
 * For example "Inst/Suite.Test/2" as the test output names it is "prefix:Inst/suite:Suite/order:2/test:Test".
 */
public final class CidrGoogleTestLinker {
  @NonNls private static final String PREFIX = "prefix";
  @NonNls private static final String SUITE = "suite";
  @NonNls private static final String ORDER = "order";
  @NonNls private static final String ORDER_NAME = "orderName";
  @NonNls private static final String TEST = "test";
  @NonNls private static final String DISABLED_PREFIX = "DISABLED_";
  @NonNls private static final String WHERE = ", where ";

  @Nullable public String prefix;
  public String suite;
  @Nullable public String order;
  @Nullable public String orderName;
  public String test;

  private CidrGoogleTestLinker() {
  }

  /**
   * Reads a path of "key:value" parts; parts of other forms are skipped.
   */
  @NotNull
  public static CidrGoogleTestLinker create(@NotNull String locationPath) {
    CidrGoogleTestLinker linker = new CidrGoogleTestLinker();
    for (String part : StringUtil.split(locationPath.trim(), CidrTestScopeElement.SEPARATOR)) {
      Pair<String, String> keyValue = splitByFirst(part, ":");
      if (keyValue.second == null) continue;
      switch (keyValue.first) {
        case PREFIX -> linker.prefix = keyValue.second;
        case SUITE -> linker.suite = keyValue.second;
        case ORDER -> linker.order = keyValue.second;
        case ORDER_NAME -> linker.orderName = keyValue.second;
        case TEST -> linker.test = keyValue.second;
        default -> {
        }
      }
    }
    return linker;
  }

  /**
   * Reads a name as the test output prints it: "Suite", "Suite.Test", "Inst/Suite.Test/2" (value
   * parameterized), "Suite/0.Test" (typed), each possibly followed by ", where TypeParam = int".
   * Returns null when no suite name is there.
   */
  @Nullable
  public static CidrGoogleTestLinker parseTestOut(@NotNull String nameInOutput) {
    String name = nameInOutput.trim();
    CidrGoogleTestLinker linker = new CidrGoogleTestLinker();
    int where = name.indexOf(WHERE);
    if (where >= 0) {
      linker.orderName = StringUtil.nullize(name.substring(where + WHERE.length()).trim());
      name = name.substring(0, where).trim();
    }

    int dot = name.indexOf('.');
    String suitePart = dot < 0 ? name : name.substring(0, dot);
    String testPart = dot < 0 ? null : name.substring(dot + 1);

    List<String> suiteParts = new ArrayList<>(StringUtil.split(suitePart, "/"));
    if (suiteParts.size() > 1 && isNumber(suiteParts.get(suiteParts.size() - 1))) {
      linker.order = suiteParts.remove(suiteParts.size() - 1);
    }
    if (suiteParts.size() > 1) {
      linker.prefix = suiteParts.get(0);
      linker.suite = suiteParts.get(suiteParts.size() - 1);
    }
    else if (suiteParts.size() == 1) {
      linker.suite = suiteParts.get(0);
    }

    if (testPart != null) {
      int slash = testPart.lastIndexOf('/');
      if (slash >= 0 && isNumber(testPart.substring(slash + 1))) {
        linker.order = testPart.substring(slash + 1);
        testPart = testPart.substring(0, slash);
      }
      linker.test = StringUtil.nullize(testPart);
    }
    if (linker.order == null) linker.orderName = null;
    return StringUtil.isEmpty(linker.suite) ? null : linker;
  }

  @NotNull
  public String getPath() {
    List<String> parts = new ArrayList<>();
    if (prefix != null) parts.add(PREFIX + ":" + prefix);
    if (suite != null) parts.add(SUITE + ":" + suite);
    if (order != null) parts.add(ORDER + ":" + order);
    if (test != null) parts.add(TEST + ":" + test);
    if (order != null && orderName != null) parts.add(ORDER_NAME + ":" + orderName);
    return StringUtil.join(parts, CidrTestScopeElement.SEPARATOR);
  }

  /**
   * The name of a typed or parameterized instance: the printed parameter when known, else its index.
   */
  @Nullable
  public String getOrderName() {
    return orderName != null ? orderName : order;
  }

  /**
   * The suite and test as the source declares them, "Suite/Test", which the test objects are found by.
   */
  @NotNull
  public String getFindPath() {
    String suiteName = StringUtil.notNullize(suite);
    return test == null ? suiteName : suiteName + CidrTestScopeElement.SEPARATOR + test;
  }

  /**
   * The name as the test binary reports it, e.g. "Inst/Suite.Test/2" or "Suite/0.Test". An index
   * follows the test in a parameterized suite (one with an instantiation prefix) and the suite in a
   * typed one.
   */
  @NotNull
  public String getConfigurationName() {
    boolean orderAfterSuite = order != null && (prefix == null || test == null);
    StringBuilder name = new StringBuilder();
    if (prefix != null) name.append(prefix).append('/');
    name.append(StringUtil.notNullize(suite));
    if (orderAfterSuite) name.append('/').append(order);
    if (test != null) {
      name.append('.').append(test);
      if (order != null && !orderAfterSuite) name.append('/').append(order);
    }
    return name.toString();
  }

  /**
   * The --gtest_filter pattern that runs this test or suite: a suite runs all its tests
   * ("Suite.*"), and a parameterized test without an index all its instances ("Inst/Suite.Test/*").
   */
  @NotNull
  public String getPatternForCommandLine() {
    String name = getConfigurationName();
    if (test == null) return name + ".*";
    return prefix != null && order == null ? name + "/*" : name;
  }

  /**
   * A location is a test when its last "key:value" part (the "orderName:" one aside) is the test.
   */
  public static boolean isTest(@Nullable String location) {
    if (location == null) return false;
    List<String> parts = StringUtil.split(location, CidrTestScopeElement.SEPARATOR);
    for (int i = parts.size() - 1; i >= 0; i--) {
      String key = splitByFirst(parts.get(i), ":").first;
      if (ORDER_NAME.equals(key)) continue;
      return TEST.equals(key);
    }
    return false;
  }

  /**
   * Google Test skips suites and tests whose names start with "DISABLED_".
   */
  public static boolean isDisabled(@Nullable String locationUrl) {
    if (locationUrl == null) return false;
    int protocolEnd = locationUrl.indexOf("://");
    CidrGoogleTestLinker linker = create(protocolEnd < 0 ? locationUrl : locationUrl.substring(protocolEnd + 3));
    return linker.suite != null && linker.suite.startsWith(DISABLED_PREFIX) ||
           linker.test != null && linker.test.startsWith(DISABLED_PREFIX);
  }

  /**
   * Splits at the first separator; without one the whole text is the first half and the second is null.
   */
  @NotNull
  @Contract(pure = true)
  public static Pair<String, String> splitByFirst(@NotNull String text, @NotNull String separator) {
    int index = text.indexOf(separator);
    return index < 0 ? Pair.create(text, null) : Pair.create(text.substring(0, index), text.substring(index + separator.length()));
  }

  @NotNull
  public static String getNoName() {
    return "<no name>";
  }

  @NotNull
  public static String getNonNullName(@Nullable String name) {
    return StringUtil.notNullize(name, getNoName());
  }

  private static boolean isNumber(@NotNull String text) {
    if (text.isEmpty()) return false;
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isDigit(text.charAt(i))) return false;
    }
    return true;
  }
}
