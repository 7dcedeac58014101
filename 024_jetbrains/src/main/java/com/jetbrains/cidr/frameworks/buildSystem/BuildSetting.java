/*
 * Wraps one named build setting and reads it through a BuildSettingsProviderImpl in two forms: the
 * raw unresolved value (a String, a List of tokens or some other object) and the resolved string.
 * The typed getters build on the resolved string and turn it into a boolean, an absolute file, a
 * token list, a list of PathListEntry objects or an Apple SDK lookup. A value stored through
 * setUnresolvedValue or the append methods replaces the provider's raw value for this instance.
 * Each append first reads the current value, so appends build on each other. splitString and
 * convertToString convert between space-separated strings and token lists.
 */
package com.jetbrains.cidr.frameworks.buildSystem;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.jetbrains.cidr.frameworks.AppleSdk;
import com.jetbrains.cidr.frameworks.AppleSdkManager;

import gnu.trove.THashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildSetting {

  /**
   * Matches $(NAME), ${NAME}, $[NAME] or a bare $NAME, and each form captures the name in its own
   * group (1 to 4); the paired function takes the name out of a match.
   */
  public static final Pair<Pattern, NullableFunction<Matcher, String>> VARIABLE_PATTERN =
    new Pair<Pattern, NullableFunction<Matcher, String>>(Pattern.compile("\\$\\((\\w+)\\)|\\$\\{(\\w+)\\}|\\$\\[(\\w+)\\]|\\$(\\w+)"), new NullableFunction<Matcher, String>() {
      @Override
      public String fun(Matcher m) {
        // the variable name is the first group that matched
        String name = null;
        // Stops at the first non-null group: for "${SRCROOT}" group 1 is null, group 2 gives
        // SRCROOT, and the loop ends with i at 3.
        for (int i = 1; i <= m.groupCount() && name == null; name = m.group(i++)) ;
        return name;
      }
    });

  /**
   * Added after a path-list token to mark it recursive; getPathList strips it from the end of a
   * token again.
   */
  public static final String RECURSIVE_PREFIX = "/**";

  /**
   * Setting names whose appended values stay one space-joined string even when the current value
   * is a single token; see doAppendStringList.
   */
  private static final Set<String> STRING_BASED_LISTS = new THashSet<String> (Arrays.asList(BuildSettingNames.USER_HEADER_SEARCH_PATHS));

  @NotNull private final String myName;
  @NotNull private final BuildSettingsProviderImpl myProvider;

  @Nullable private final String myBaseDir;
  /**
   * Wrapped in a Ref so an explicit null override can be told apart from no override (field null);
   * once set, the provider's raw value is no longer read.
   */
  @Nullable private Ref<Object> mySetUnresolvedValue = null;

  public BuildSetting(@NotNull String name, @NotNull BuildSettingsProviderImpl provider, @Nullable String baseDir) {
    myName = name;
    myProvider = provider;
    myBaseDir = baseDir;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getString() {
    return getString(new ResolvingContext());
  }

  @Nullable
  String getString(@NotNull ResolvingContext context) {
    // The same context goes to the raw-value lookup and to the provider's resolution, so nested
    // lookups share it; start and finish bracket the whole resolution of this name.
    context.startResolving(myName);
    String result = myProvider.resolvedValue(myName, getUnresolvedString(context), context);
    context.finishResolving(myName);
    return result;
  }

  @Nullable
  public Boolean getBoolean() {
    // Only the exact, case-sensitive "YES" gives true; "yes", "NO" or an absent value give false.
    return "YES".equals(getString());
  }

  @Nullable
  public String getAbsolutePath() {
    return getAbsolutePath(myBaseDir);
  }

  @Nullable
  public String getAbsolutePath(@Nullable String baseDir) {
    final File result = getAbsoluteFile(baseDir);
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getAbsoluteFile() {
    return getAbsoluteFile(myBaseDir);
  }
  
  @Nullable
  public File getAbsoluteFile(@Nullable String baseDir) {
    // Double quotes are removed before resolving, so a stored "My Dir" with its quotes becomes the
    // path My Dir.
    return pathToFile(normalizePath(getString()), baseDir);
  }

  @Nullable
  private static File pathToFile(@Nullable String path, @Nullable String baseDir) {
    // A blank path gives null and an absolute path is kept as it is. A relative path needs
    // baseDir: "include" with "/proj" gives "/proj/include", and with no base dir the result is
    // null.
    if (StringUtil.isEmptyOrSpaces(path)) return null;
    final File f = new File(path);
    if (f.isAbsolute()) return f;
    return baseDir == null ? null : new File(baseDir, path).getAbsoluteFile();
  }

  @Nullable
  private static String normalizePath(@Nullable String path) {
    return path == null ? null : path.replaceAll("\"", "");
  }

  @NotNull
  public List<String> getStringList() {
    final String string = getString();
    // An absent value gives an empty list; otherwise the value is split into tokens by
    // splitString.
    final List<String> list = string == null ? Collections.<String>emptyList() : splitString(string);
    return list;
  }

  @NotNull
  public List<PathListEntry> getPathList() {
    final List<String> stringList = getStringList();
    final List<PathListEntry> result = new ArrayList<PathListEntry>(stringList.size());
    for (String each : stringList) {
      String path = normalizePath(each);
      if (path == null) {
        continue;
      }

      final boolean recursive = path.endsWith(RECURSIVE_PREFIX);
      if (recursive) {
        path = path.substring(0, path.length() - RECURSIVE_PREFIX.length());
      }

      final File file = BuildSetting.pathToFile(path, myBaseDir);
      if (file == null) {
        continue;
      }

      result.add(new PathListEntry(each, file, recursive));
    }
    final List list = Collections.unmodifiableList(result);
    return list;
  }

  @Nullable
  public AppleSdk getSdk() {
    // The resolved value, which may be null, goes to the SDK manager, and the manager decides the
    // match.
    return AppleSdkManager.getInstance().findSdkBySettingValue(getString());
  }

  @Nullable
  public Object getUnresolvedValue() {
    return getUnresolvedValue(new ResolvingContext());
  }

  @Nullable
  private Object getUnresolvedValue(ResolvingContext context) {
    context.startGettingValue(myName);
    // An override set on this instance wins, even when it holds null.
    Object result = mySetUnresolvedValue != null ? mySetUnresolvedValue.get() : myProvider.getUnresolvedValue(myName, context);
    context.finishGettingValue(myName);
    return result;
  }

  @Nullable
  public String getUnresolvedString() {
    return getUnresolvedString(new ResolvingContext());
  }

  @Nullable
  private String getUnresolvedString(@NotNull ResolvingContext context) {
    return convertToString(getUnresolvedValue(context));
  }

  @NotNull
  public List<String> getUnresolvedStringList() {
    // Raw lists come back as a read-only view, raw strings are split into tokens, and other
    // objects become one toString token.
    final List list = convertToList(getUnresolvedValue(new ResolvingContext()));
    return list;
  }

  public void setUnresolvedValue(@Nullable Object value) {
    // Replaces any earlier override; only this instance's field changes, and the provider is not
    // updated.
    mySetUnresolvedValue = new Ref<Object>(value);
  }

  public void setUnresolvedString(@Nullable String value) {
    setUnresolvedValue(value);
  }

  public void appendUnresolvedStringList(@Nullable String value) {
    doAppendStringList(escapeListValue(value));
  }

  public void appendUnresolvedPathList(@Nullable String value, boolean recursive) {
    value = escapeListValue(value);
    if (value != null && recursive) {
      value += RECURSIVE_PREFIX;
    }
    doAppendStringList(value);
  }

  @Nullable
  private static String escapeListValue(@Nullable String value) {
    if (value == null) return null;
    // Values with whitespace are quoted so that splitString keeps them as one token; other values
    // are stored unchanged.
    if (StringUtil.containsWhitespaces(value)) {
      value = "\"" + StringUtil.escapeQuotes(value) + "\"";
    }
    return value;
  }

  private void doAppendStringList(@Nullable String value) {
    if (value == null) return;
    // Reads the current raw value, including an earlier override, so repeated appends build on
    // each other.
    final Object object = getUnresolvedValue();
    if (object == null) {
      setUnresolvedValue(value);
    }
    else if (object instanceof List) {
      // The existing list is copied rather than changed in place, and then the new token is added.
      final List<String> copy = new ArrayList<String>((List)object);
      copy.add(value);
      setUnresolvedValue(copy);
    }
    else if (object instanceof String) {
      List<String> list = splitString((String)object);
      // A single-token string becomes a two-token list: "a" plus "b" gives [a, b]. Longer strings,
      // and names in STRING_BASED_LISTS, get a space-joined string instead: "a b" plus "c" gives
      // "a b c". An empty string splits to no tokens and ends as just the new value after the
      // trim.
      if (list.size() == 1 && !isStringBasedList()) {
        list = new ArrayList<String>(list);
        list.add(value);
        setUnresolvedValue(list);
      }
      else {
        setUnresolvedValue((object + " " + value).trim());
      }
    }
    else {
      setUnresolvedValue((object + " " + value).trim());
    }
  }

  private boolean isStringBasedList() {
    return STRING_BASED_LISTS.contains(myName);
  }

  private static List<String> convertToList(Object result) {
    if (result == null) {
      return Collections.emptyList();
    }
    else if (result instanceof List) {
      return Collections.unmodifiableList((List<String>)result);
    }
    else if (result instanceof String) {
      return Collections.unmodifiableList(splitString((String)result));
    }
    else {
      return Collections.singletonList(result.toString());
    }
  }

  // Splits on spaces outside quotes; a backslash makes the next character literal.
  private static List<String> splitString(String paths) {
    // Quote characters stay in the tokens, and only the kind of quote that opened a section closes
    // it. Only the space character separates tokens, so tabs stay inside them. For example, a "b
    // c" d\ e gives the tokens a, "b c" and d e, and blank input gives an empty list.
    ArrayList<String> answer = new ArrayList<String>();
    StringBuilder builder = new StringBuilder();
    boolean inQuotes = false;
    char quoteChar = 0;
    boolean escaped = false;
    for (int i = 0; i < paths.length(); i++) {
      char c = paths.charAt(i);
      // An escaped character is appended whatever it is; the backslash itself was dropped.
      if (escaped) {
        escaped = false;
      }
      else if (c == ' ' && !inQuotes) {
        // Runs of spaces produce no empty tokens.
        if (builder.length() > 0) {
          answer.add(builder.toString());
          builder.setLength(0);
        }
        continue;
      }
      else if (c == '\\') {
        escaped = true;
        continue;
      }
      else if ((c == '"' || c == '\'') && (!inQuotes || c == quoteChar)) {
        inQuotes = !inQuotes;
        quoteChar = c;
      }
      builder.append(c);
    }
    if (builder.length() > 0) {
      answer.add(builder.toString());
    }
    return answer;
  }

  private static String convertToString(@Nullable Object o) {
    // Collections are flattened recursively into one space-joined string, so [a, b] reads back as
    // "a b"; null stays null.
    if (o instanceof Collection) {
      return StringUtil.join((Collection<?>)o, new Function<Object, String>() {
        @Override
        public String fun(Object o) {
          return convertToString(o);
        }
      }, " ");
    }
    else {
      return o == null ? null : o.toString();
    }
  }

  @Override
  public String toString() {
    // Shows the raw value, not the resolved one; this still queries the provider when no override
    // is set.
    return myName + "=" + getUnresolvedString();
  }
}
