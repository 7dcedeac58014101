/*
 * Evaluates calls to Boost preprocessor macros directly in Java, so the preprocessor does not have
 * to expand them step by step. tryFastSubstitution removes the BOOST_PP_ prefix and any trailing
 * digits from the macro name, then looks up an evaluator in a static map. Each evaluator reads the
 * relevant limit macro through pp.preprocess and parses the substituted arguments with the tuple,
 * list, sequence or integer parsers at the bottom. It then returns a SubstitutionResult, or null
 * when the fast path does not apply. The loop evaluators hide the numbered macro definitions while
 * they run the user callbacks, and reveal them again in finally blocks, so every hideDefinition
 * has a matching revealDefinition.
 */
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.preprocessor.OCPreprocessingLexer.PreprocessingMode;
import com.jetbrains.cidr.lang.preprocessor.OCPreprocessingLexer.SubstitutionResult;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fast paths for macros of the Boost preprocessor library. Iteration macros such as BOOST_PP_WHILE,
 * BOOST_PP_FOR or BOOST_PP_REPEAT and arithmetic macros are evaluated directly inside the preprocessor
 * instead of being expanded step by step.
 */
public class OCBoostPPHelper {
  /**
   * Only macros whose names begin with this prefix are considered, and the prefix is cut off
   * before the evaluator lookup.
   */
  public static final String BOOST_PP_PREFIX = "BOOST_PP_";

  /**
   * All evaluators share this shape, so each one can be stored as a method reference in EVALUATORS
   * and called the same way by tryFastSubstitution.
   */
  @FunctionalInterface
  interface FastBoostEvaluator {
    /**
     * Tries to evaluate a Boost preprocessor macro call; returns null if the fast path doesn't apply.
     * @param pp - OCPreprocessingLexer used
     * @param params - the list of parameter names introduced by the substituted macro
     * @param paramIndices - indices of macro parameters
     * @param paramSubst - macro parameter to its substituted value
     * @param substitutionMap - parameter substitutions
     * @param numSuffix - the numerical suffix of the macro. In BOOST_PP_WHILE_123, the numerical suffix is "123"
     */
    OCPreprocessingLexer.SubstitutionResult trySubstitute(@NotNull OCPreprocessingLexer pp,
                                                          @NotNull List<String> params,
                                                          @NotNull Map<String, Integer> paramIndices,
                                                          @NotNull Map<String, String> paramSubst,
                                                          @NotNull Map<String, String> substitutionMap,
                                                          @NotNull String numSuffix);
  }

  /**
   * Keyed by the macro name with the prefix and any trailing digits removed. Keys that end in an
   * underscore serve the numbered families, such as BOOST_PP_WHILE_1 and BOOST_PP_WHILE_2. The map
   * is built once at class initialisation and only read afterwards.
   */
  private static final Map<String, FastBoostEvaluator> EVALUATORS = evaluatorMap();

  private static Map<String, FastBoostEvaluator> evaluatorMap() {
    final THashMap<String, FastBoostEvaluator> r = new THashMap<>();
    r.put("ADD", OCBoostPPHelper::tryFastAdd);
    r.put("ADD_D", OCBoostPPHelper::tryFastAddD);
    r.put("SUB", OCBoostPPHelper::tryFastSub);
    r.put("SUB_D", OCBoostPPHelper::tryFastSubD);
    r.put("TUPLE_ELEM", OCBoostPPHelper::tryFastTupleElem);
    r.put("WHILE_", OCBoostPPHelper::tryFastWhile);
    r.put("FOR_", OCBoostPPHelper::tryFastFor);
    r.put("REPEAT_", OCBoostPPHelper::tryFastRepeat);
    r.put("SEQ_FOLD_LEFT_", OCBoostPPHelper::tryFastSeqFoldLeft);
    r.put("SEQ_FOLD_RIGHT_", OCBoostPPHelper::tryFastSeqFoldRight);
    r.put("LIST_FOLD_LEFT_", OCBoostPPHelper::tryFastListFoldLeft);
    r.put("LIST_FOLD_RIGHT_", OCBoostPPHelper::tryFastListFoldRight);
    // The map is never changed after this point, so its spare capacity is dropped.
    r.compact();
    return r;
  }

  /**
   * Try fast-evaluate a Boost PP library's macro call.
   */
  public static OCPreprocessingLexer.SubstitutionResult tryFastSubstitution(
    @NotNull OCPreprocessingLexer pp,
    @NotNull OCMacroSymbol macro,
    @NotNull List<String> params,
    @NotNull Map<String, Integer> paramIndices,
    @NotNull Map<String, String> paramSubst,
    @NotNull Map<String, String> substitutionMap)
  {
    String macroName = macro.getName();
    if (!macroName.startsWith(BOOST_PP_PREFIX)) {
      return null;
    }
    // Walks back over trailing digits to split the name. The scan stops at the prefix's final
    // underscore at the latest, so the index never drops below the prefix length. Example:
    // BOOST_PP_WHILE_12 gives the key WHILE_ and the suffix 12, while BOOST_PP_ADD_D gives ADD_D
    // and an empty suffix.
    int evalKeyEnd = macroName.length();
    while(Character.isDigit(macroName.charAt(evalKeyEnd - 1))) {
      evalKeyEnd--;
    }
    String evalKey = macroName.substring(BOOST_PP_PREFIX.length(), evalKeyEnd);
    FastBoostEvaluator evaluator = EVALUATORS.get(evalKey);
    if (evaluator == null) {
      return null;
    }
    // With an empty suffix, the numbered evaluators reject the call, because tryParseAsBoostInt
    // returns -1 for empty text and they require at least 1.
    String numSuffix = evalKeyEnd != macroName.length() ? macroName.substring(evalKeyEnd) : "";
    return evaluator.trySubstitute(pp, params, paramIndices, paramSubst, substitutionMap, numSuffix);
  }

  @Nullable
  private static SubstitutionResult tryFastTupleElem(@NotNull OCPreprocessingLexer pp,
                                                     @NotNull List<String> params,
                                                     @NotNull Map<String, Integer> paramIndices,
                                                     @NotNull Map<String, String> paramSubst,
                                                     @NotNull Map<String, String> substitutionMap,
                                                     @NotNull String numSuffix)
  {
    // either a single variadic parameter or (size, index, tuple)
    int paramSize = params.size();
    if (paramSize != 1 && paramSize != 3) {
      return null;
    }
    // One parameter means the variadic form: the whole argument list arrives as one text and is
    // split here into (index, tuple) or (size, index, tuple). In that form the size is not
    // checked.
    boolean isVariadic = paramSize == 1;
    // The tuple limit is read from the lexer's current macro definitions. If it does not
    // preprocess to a plain number, the fast path is abandoned.
    final String bptLimitTuple = pp.preprocess("BOOST_PP_LIMIT_TUPLE", PreprocessingMode.FIRST_MACRO_ARG);
    final int limitTuple = tryParseAsBoostInt(bptLimitTuple);
    if (limitTuple < 0) return null;
    int size = -1;
    String idxText, tupleText;
    if (isVariadic) {
      // Takes the raw argument text instead of calling substituteMacroParam, splits it on
      // top-level commas, and preprocesses the index and tuple parts separately.
      final String paramText = paramSubst.get(params.get(0));
      List<String> paramTuple = tryParseAsBoostTupleContents(paramText);
      if (paramTuple == null) return null;
      if (paramTuple.size() < 2 || paramTuple.size() > 3) return null;

      boolean hasSize = paramTuple.size() == 3;
      idxText = pp.preprocess(paramTuple.get(hasSize ? 1 : 0), PreprocessingMode.FIRST_MACRO_ARG);
      tupleText = pp.preprocess(paramTuple.get(hasSize ? 2 : 1), PreprocessingMode.FIRST_MACRO_ARG);
    }
    else {
      // Fixed-arity form: the size must lie within 0..limitTuple and must also match the element
      // count of the parsed tuple below.
      String sizeText = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(0));
      size = tryParseAsBoostInt(sizeText);
      if (size < 0 || size > limitTuple) return null;

      idxText = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(1));
      tupleText = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(2));
    }
    int idx = tryParseAsBoostInt(idxText);
    // Example: TUPLE_ELEM(3, 1, (a, b, c)) gives size 3, index 1 and tuple [a, b, c], so the
    // result is b. An index past the end of the tuple returns null instead of failing.
    if (idx < 0 || idx >= limitTuple) return null;

    List<String> tuple = tryParseAsBoostTuple(tupleText);
    if (tuple == null) return null;

    if (tuple.size() <= idx) return null;
    if (!isVariadic && tuple.size() != size) return null;

    OCPreprocessingLexer.SubstitutionResult result = new OCPreprocessingLexer.SubstitutionResult();
    result.append(tuple.get(idx));
    return result;
  }

  /**
   * Both list fold directions go through tryFastListFold; only the order in which elements are
   * visited differs.
   */
  @Nullable
  private static SubstitutionResult tryFastListFoldLeft(@NotNull OCPreprocessingLexer pp,
                                                        @NotNull List<String> params,
                                                        @NotNull Map<String, Integer> paramIndices,
                                                        @NotNull Map<String, String> paramSubst,
                                                        @NotNull Map<String, String> substitutionMap,
                                                        @NotNull String numSuffix)
  {
    return tryFastListFold(pp, params, paramIndices, paramSubst, substitutionMap, numSuffix, true);
  }
  /**
   * The right fold visits the list elements from last to first.
   */
  @Nullable
  private static SubstitutionResult tryFastListFoldRight(@NotNull OCPreprocessingLexer pp,
                                                         @NotNull List<String> params,
                                                         @NotNull Map<String, Integer> paramIndices,
                                                         @NotNull Map<String, String> paramSubst,
                                                         @NotNull Map<String, String> substitutionMap,
                                                         @NotNull String numSuffix)
  {
    return tryFastListFold(pp, params, paramIndices, paramSubst, substitutionMap, numSuffix, false);
  }

  /**
   * Checks a BOOST_PP_LIST_FOLD call and hands it to foldList. The suffix is the starting level
   * and must be within 1..limitMag. The fold uses one more level per element, so a suffix plus
   * list length above limitMag is rejected. Example with a limit of 10: suffix 3 with 7 elements
   * passes, but 8 elements do not.
   */
  @Nullable
  private static SubstitutionResult tryFastListFold(@NotNull OCPreprocessingLexer pp,
                                                    @NotNull List<String> params,
                                                    @NotNull Map<String, Integer> paramIndices,
                                                    @NotNull Map<String, String> paramSubst,
                                                    @NotNull Map<String, String> substitutionMap,
                                                    @NotNull String numSuffix,
                                                    boolean isLeft)
  {
    // parameters: (op, state, list)
    if (params.size() != 3) return null;

    final String bptLimitMag = pp.preprocess("BOOST_PP_LIMIT_MAG", PreprocessingMode.FIRST_MACRO_ARG);
    final int limitMag = tryParseAsBoostInt(bptLimitMag);
    if (limitMag < 0) return null;
    final int s = tryParseAsBoostInt(numSuffix);
    if (s < 1 || s > limitMag) return null;
    String op = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(0));
    String state = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(1));
    String listParam = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(2));
    // The empty list, BOOST_PP_NIL, is accepted; the fold then returns the substituted initial
    // state unchanged.
    List<String> list = tryParseAsBoostList(listParam);
    if (list == null) return null;
    if (s + list.size() > limitMag) return null;
    return foldList(pp, isLeft, s, op, state, list, "BOOST_PP_LIST_FOLD_LEFT_");
  }

  /**
   * Runs a fold by preprocessing one operation call per element and feeding each result back in as
   * the next state. The level is incremented before each call, so a fold from level 1 over [a, b]
   * preprocesses op(2, s0, a) and then op(3, s1, b). With isLeft false, the elements are taken
   * from last to first. Before each call, the definition named macroCheckName plus the current
   * level is hidden.
   */
  @NotNull
  private static SubstitutionResult foldList(@NotNull OCPreprocessingLexer pp,
                                             boolean isLeft,
                                             int step,
                                             @NotNull String operation,
                                             @NotNull String state,
                                             @NotNull List<String> list,
                                             @NotNull String macroCheckName)
  {
    // Every hidden name is recorded so that the finally block can reveal it again even when
    // preprocessing throws; otherwise it would stay hidden after this method returns.
    List<String> undef = new ArrayList<>();
    try {
      String undefM = macroCheckName + step;
      undef.add(undefM);
      pp.hideDefinition(undefM);
      for (int i = 0; i < list.size(); i++) {
        undefM = macroCheckName + step;
        undef.add(undefM);
        pp.hideDefinition(undefM);
        step++;
        String elem = list.get(isLeft ? i : list.size() - i - 1);
        String text = operation + "(" + step + ", " + state + ", " + elem + ")";
        state = pp.preprocess(text, PreprocessingMode.FIRST_MACRO_ARG);
      }
    }
    finally {
      for (String name : undef) {
        pp.revealDefinition(name);
      }
    }
    // The final state is the whole replacement text. It has already been preprocessed unless the
    // list was empty.
    OCPreprocessingLexer.SubstitutionResult result = new OCPreprocessingLexer.SubstitutionResult();
    result.append(state);
    return result;
  }

  /**
   * Both sequence fold directions go through tryFastSeqFold, with the direction passed as a flag.
   */
  @Nullable
  private static SubstitutionResult tryFastSeqFoldLeft(@NotNull OCPreprocessingLexer pp,
                                                       @NotNull List<String> params,
                                                       @NotNull Map<String, Integer> paramIndices,
                                                       @NotNull Map<String, String> paramSubst,
                                                       @NotNull Map<String, String> substitutionMap,
                                                       @NotNull String numSuffix)
  {
    return tryFastSeqFold(pp, params, paramIndices, paramSubst, substitutionMap, numSuffix, true);
  }

  @Nullable
  private static SubstitutionResult tryFastSeqFoldRight(@NotNull OCPreprocessingLexer pp,
                                                        @NotNull List<String> params,
                                                        @NotNull Map<String, Integer> paramIndices,
                                                        @NotNull Map<String, String> paramSubst,
                                                        @NotNull Map<String, String> substitutionMap,
                                                        @NotNull String numSuffix) {
    return tryFastSeqFold(pp, params, paramIndices, paramSubst, substitutionMap, numSuffix, false);
  }

  /**
   * Checks a BOOST_PP_SEQ_FOLD call. The sequence, written (a)(b)(c), must parse and be non-empty,
   * and the suffix must be within 1..limitMag. A left fold may go one level further than a right
   * fold: with a limit of 10 and suffix 3, a left fold accepts up to 8 elements and a right fold
   * up to 7.
   */
  @Nullable
  private static SubstitutionResult tryFastSeqFold(@NotNull OCPreprocessingLexer pp,
                                                   @NotNull List<String> params,
                                                   @NotNull Map<String, Integer> paramIndices,
                                                   @NotNull Map<String, String> paramSubst,
                                                   @NotNull Map<String, String> substitutionMap,
                                                   @NotNull String numSuffix,
                                                   boolean isLeft)
  {
    // parameters: (op, state, seq)
    if (params.size() != 3) return null;

    final String bptLimitMag = pp.preprocess("BOOST_PP_LIMIT_MAG", PreprocessingMode.FIRST_MACRO_ARG);
    final int limitMag = tryParseAsBoostInt(bptLimitMag);
    if (limitMag < 0) return null;
    final int s = tryParseAsBoostInt(numSuffix);
    if (s < 1 || s > limitMag) return null;
    String op = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(0));
    String state = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(1));
    String seqParam = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(2));
    List<String> seq = tryParseAsBoostSequence(seqParam);
    if (seq == null || seq.isEmpty()) return null;
    int iterLimit = isLeft ? limitMag + 1 : limitMag;
    if (s + seq.size() > iterLimit) return null;
    return foldList(pp, isLeft, s, op, state, seq, "BOOST_PP_SEQ_FOLD_LEFT_I_");
  }

  /**
   * Emulates BOOST_PP_FOR: while pred(r, state) preprocesses to a non-zero number, it outputs
   * macro(r, state) and replaces state with op(r, state). The level r starts at the suffix and is
   * incremented before the predicate is called. The outputs are joined, each followed by a space.
   * A predicate that is not a number within 0..limitMag, or a level beyond limitMag + 1, returns
   * null and drops all output gathered so far.
   */
  @Nullable
  private static SubstitutionResult tryFastFor(@NotNull OCPreprocessingLexer pp,
                                               @NotNull List<String> params,
                                               @NotNull Map<String, Integer> paramIndices,
                                               @NotNull Map<String, String> paramSubst,
                                               @NotNull Map<String, String> substitutionMap,
                                               @NotNull String numSuffix)
  {
    // parameters: (state, pred, op, macro)
    if (params.size() != 4) return null;

    int r = tryParseAsBoostInt(numSuffix);
    if (r < 1) return null;
    final String bptLimitMag = pp.preprocess("BOOST_PP_LIMIT_MAG", PreprocessingMode.FIRST_MACRO_ARG);
    final int limitMag = tryParseAsBoostInt(bptLimitMag);
    if (limitMag < 0) return null;
    final int iterLimit = limitMag + 1;
    if (r > iterLimit) return null;

    String state = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(0));
    String pred = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(1));
    String op = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(2));
    String forMacro = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(3));

    OCPreprocessingLexer.SubstitutionResult result = new OCPreprocessingLexer.SubstitutionResult();
    String macroCheckBase = "BOOST_PP_FOR_";
    ArrayList<String> hiddenDefs = new ArrayList<>();
    try {
      // Example with suffix 1: hide BOOST_PP_FOR_1 and set r to 2. pred(2, s0) gives 1, so
      // macro(2, s0) is appended and s1 = op(2, s0). Next, hide BOOST_PP_FOR_2 and set r to 3.
      // pred(3, s1) gives 0, so the text gathered so far is returned.
      while (true) {
        String macroCheck = macroCheckBase + r;
        hiddenDefs.add(macroCheck);
        pp.hideDefinition(macroCheck);
        r++;
        String predCall = pred + "(" + r + "," + state + ")";
        String predPP = pp.preprocess(predCall, PreprocessingMode.FIRST_MACRO_ARG);
        int predR = tryParseAsBoostInt(predPP);
        if (predR < 0 || predR > limitMag) return null;
        // Returning from inside the try still runs the finally block, so each definition hidden in
        // this loop is revealed again.
        if (predR == 0)  return result;
        // This is checked only after a non-zero predicate, so a loop whose predicate reaches zero
        // at level limitMag + 1 still succeeds.
        if (r > iterLimit) return null;

        String forMacroCall = forMacro + "(" + r + ", " + state + ")";
        String forMacroPP = pp.preprocess(forMacroCall, PreprocessingMode.FIRST_MACRO_ARG);
        result.append(forMacroPP);
        result.append(" ");
        String opCall = op + "(" + r + ", " + state + ")";
        state = pp.preprocess(opCall, PreprocessingMode.FIRST_MACRO_ARG);
      }
    }
    finally {
      for (String def : hiddenDefs) {
        pp.revealDefinition(def);
      }
    }
  }

  /**
   * Emulates BOOST_PP_REPEAT_z for z in 1..3. It preprocesses macro(z + 1, i, data) for i from 0
   * to count - 1 and joins the results, each followed by a space. Example: REPEAT_1 with count 3
   * gives macro(2, 0, data) macro(2, 1, data) macro(2, 2, data). A count of 0 yields an empty
   * result rather than null.
   */
  @Nullable
  private static SubstitutionResult tryFastRepeat(@NotNull OCPreprocessingLexer pp,
                                                  @NotNull List<String> params,
                                                  @NotNull Map<String, Integer> paramIndices,
                                                  @NotNull Map<String, String> paramSubst,
                                                  @NotNull Map<String, String> substitutionMap,
                                                  @NotNull String numSuffix)
  {
    // parameters: (count, macro, data); only the suffixes 1..3 are handled
    if (params.size() != 3) return null;

    final int z = tryParseAsBoostInt(numSuffix);
    if (z < 1 || z > 3) return null;
    final String bptLimitRepeat = pp.preprocess("BOOST_PP_LIMIT_REPEAT", PreprocessingMode.FIRST_MACRO_ARG);
    final int limitRepeat = tryParseAsBoostInt(bptLimitRepeat);
    if (limitRepeat < 0) return null;
    final String countText = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(0));
    final int count = tryParseAsBoostInt(countText);
    // The count comes from the substituted argument and must be a plain number no larger than
    // BOOST_PP_LIMIT_REPEAT.
    if (count < 0 || count > limitRepeat) return null;
    String op = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(1));
    String data = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(2));

    SubstitutionResult result = new SubstitutionResult();
    // Only the one definition for this z is hidden, for the whole loop, and the finally block
    // reveals it again.
    String macroCheckName = "BOOST_PP_REPEAT_" + z;
    pp.hideDefinition(macroCheckName);
    try {
      for (int i = 0; i < count; i++) {
        final String callText = op + "(" + (z + 1) + ", " + i + ", " + data +")";
        final String callResult = pp.preprocess(callText, PreprocessingMode.FIRST_MACRO_ARG);
        result.append(callResult);
        result.append(" ");
      }
    }
    finally {
      pp.revealDefinition(macroCheckName);
    }
    return result;
  }

  /**
   * Emulates BOOST_PP_WHILE_d. It repeatedly preprocesses pred(d, state), and while that yields a
   * non-zero number it replaces state with the preprocessed op(d, state). The state at the first
   * zero becomes the result. Each iteration first hides the matching BOOST_PP_WHILE_ definition,
   * then increments d before calling the predicate.
   */
  @Nullable
  private static SubstitutionResult tryFastWhile(@NotNull OCPreprocessingLexer pp,
                                                 @NotNull List<String> params,
                                                 @NotNull Map<String, Integer> paramIndices,
                                                 @NotNull Map<String, String> paramSubst,
                                                 @NotNull Map<String, String> substitutionMap,
                                                 @NotNull String numSuffix)
  {
    // parameters: (pred, op, state)
    if (params.size() != 3) {
      return null;
    }
    final String bptLimitMag = pp.preprocess("BOOST_PP_LIMIT_MAG", PreprocessingMode.FIRST_MACRO_ARG);
    final int limitMag = tryParseAsBoostInt(bptLimitMag);
    if (limitMag < 0) return null;
    int d = tryParseAsBoostInt(numSuffix);
    if (d < 1 || d > limitMag) return null;
    String pred = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(0));
    String op = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, params.get(1));
    final String bptState = params.get(2);
    String state = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, bptState);

    ArrayList<String> undef = new ArrayList<>();
    try {
      // Example with suffix 1: hide BOOST_PP_WHILE_1 and set d to 2. pred(2, s0) gives 1, so s1 =
      // op(2, s0). Then hide BOOST_PP_WHILE_2 and set d to 3. pred(3, s1) gives 0, so s1 is
      // returned.
      while (true) {
        String toHide = "BOOST_PP_WHILE_" + d;
        undef.add(toHide);
        pp.hideDefinition(toHide);

        d++;
        String predExpr = pred + "(" + d + "," + state + ")";
        String predPP = pp.preprocess(predExpr, PreprocessingMode.FIRST_MACRO_ARG);
        int pr = tryParseAsBoostInt(predPP);
        // A predicate that does not reduce to a plain number within 0..limitMag cannot be decided
        // here, so the call is left to ordinary handling by returning null.
        if (pr < 0 || pr > limitMag) {
          return null;
        }
        if (pr == 0) {
          final OCPreprocessingLexer.SubstitutionResult r = new OCPreprocessingLexer.SubstitutionResult();
          r.append(state);
          return r;
        }
        String opExpr = op + "(" + d + ", " + state + ")";
        state = pp.preprocess(opExpr, PreprocessingMode.FIRST_MACRO_ARG);
        // This runs after op, so a predicate at level limitMag + 1 is still evaluated, and its
        // state is returned if it gives zero. A further op at that level makes the call return
        // null.
        if (d > limitMag) {
          return null;
        }
      }
    }
    finally {
      // This runs on every return, including the null ones, so no BOOST_PP_WHILE_ definition
      // hidden above stays hidden.
      for (String def : undef) {
        pp.revealDefinition(def);
      }
    }
  }

  /**
   * Both BOOST_PP_SUB and BOOST_PP_SUB_D go through tryFastSubInt; the suffix is not used.
   */
  @Nullable
  private static SubstitutionResult tryFastSub(@NotNull OCPreprocessingLexer pp,
                                               @NotNull List<String> params,
                                               @NotNull Map<String, Integer> paramIndices,
                                               @NotNull Map<String, String> paramSubst,
                                               @NotNull Map<String, String> substitutionMap,
                                               @NotNull String numSuffix)
  {
    return tryFastSubInt(pp, params, paramIndices, paramSubst, substitutionMap, false);
  }

  @Nullable
  private static SubstitutionResult tryFastSubD(@NotNull OCPreprocessingLexer pp,
                                                @NotNull List<String> params,
                                                @NotNull Map<String, Integer> paramIndices,
                                                @NotNull Map<String, String> paramSubst,
                                                @NotNull Map<String, String> substitutionMap,
                                                @NotNull String numSuffix)
  {
    return tryFastSubInt(pp, params, paramIndices, paramSubst, substitutionMap, true);
  }

  /**
   * Computes a saturating difference: x - y, but never below 0. Example: x 7 and y 2 give 5, while
   * x 3 and y 5 give 0. The non-D form treats d as 1, so the check y + d <= limit allows y up to
   * limitMag - 1. The D form also requires d to be at least 1.
   */
  @Nullable
  private static SubstitutionResult tryFastSubInt(@NotNull OCPreprocessingLexer pp,
                                                  @NotNull List<String> params,
                                                  @NotNull Map<String, Integer> paramIndices,
                                                  @NotNull Map<String, String> paramSubst,
                                                  @NotNull Map<String, String> substitutionMap,
                                                  boolean isDVersion)
  {
    // parameters: (x, y), or (d, x, y) for the D version
    if (params.size() != (isDVersion ? 3 : 2)) return null;
    final String bptLimitMag = pp.preprocess("BOOST_PP_LIMIT_MAG", PreprocessingMode.FIRST_MACRO_ARG);
    final int limit = tryParseAsBoostInt(bptLimitMag);
    if (limit < 0) return null;
    final int d = isDVersion ? trySubstituteParamAsInt(pp, paramIndices, paramSubst, substitutionMap, params.get(0)) : 1;
    if (d < 1) return null;
    int x = trySubstituteParamAsInt(pp, paramIndices, paramSubst, substitutionMap, params.get(isDVersion ? 1 : 0));
    if (x < 0 || x > limit + 1) return null;
    final int y = trySubstituteParamAsInt(pp, paramIndices, paramSubst, substitutionMap, params.get(isDVersion ? 2 : 1));
    if (y < 0 || y + d > limit) return null;
    SubstitutionResult r = new SubstitutionResult();
    r.append(Integer.toString(Math.max(x - y, 0)));
    return r;
  }

  /**
   * Both BOOST_PP_ADD and BOOST_PP_ADD_D go through tryFastAddInt; the suffix is not used.
   */
  @Nullable
  private static SubstitutionResult tryFastAddD(@NotNull OCPreprocessingLexer pp,
                                                @NotNull List<String> params,
                                                @NotNull Map<String, Integer> paramIndices,
                                                @NotNull Map<String, String> paramSubst,
                                                @NotNull Map<String, String> substitutionMap,
                                                @NotNull String numSuffix)
  {
    return tryFastAddInt(pp, params, paramIndices, paramSubst, substitutionMap, true);
  }

  @Nullable
  private static SubstitutionResult tryFastAdd(@NotNull OCPreprocessingLexer pp,
                                               @NotNull List<String> params,
                                               @NotNull Map<String, Integer> paramIndices,
                                               @NotNull Map<String, String> paramSubst,
                                               @NotNull Map<String, String> substitutionMap,
                                               @NotNull String numSuffix)
  {
    return tryFastAddInt(pp, params, paramIndices, paramSubst, substitutionMap, false);
  }

  /**
   * Computes x + y, capped at limitMag. Example with a limit of 10: x 8 and y 1 give 9, while x 8
   * and y 9 give 10. x must be within 0..limitMag, and y + d must not exceed limitMag, where d is
   * 1 unless the D form supplies it.
   */
  @Nullable
  private static SubstitutionResult tryFastAddInt(@NotNull OCPreprocessingLexer pp,
                                                  @NotNull List<String> params,
                                                  @NotNull Map<String, Integer> paramIndices,
                                                  @NotNull Map<String, String> paramSubst,
                                                  @NotNull Map<String, String> substitutionMap,
                                                  boolean isDVersion)
  {
    // parameters: (x, y), or (d, x, y) for the D version
    if (params.size() != (isDVersion ? 3 : 2)) return null;
    final String bptLimitMag = pp.preprocess("BOOST_PP_LIMIT_MAG", PreprocessingMode.FIRST_MACRO_ARG);
    final int limit = tryParseAsBoostInt(bptLimitMag);
    if (limit < 0) return null;
    final int d = isDVersion ? trySubstituteParamAsInt(pp, paramIndices, paramSubst, substitutionMap, params.get(0)) : 1;
    if (d < 1) return null;
    String xParam = params.get(isDVersion ? 1 : 0);
    final int x = trySubstituteParamAsInt(pp, paramIndices, paramSubst, substitutionMap, xParam);
    if (x < 0 || x > limit) return null;
    final String yParam = params.get(isDVersion ? 2 : 1);
    final int y = trySubstituteParamAsInt(pp, paramIndices, paramSubst, substitutionMap, yParam);
    if (y < 0 || y + d > limit) return null;
    final SubstitutionResult r = new SubstitutionResult();
    r.append(Integer.toString(Math.min(x + y, limit)));
    return r;
  }

  /**
   * Requires the trimmed text to start with '(' and end with ')', then splits what lies between
   * them. Text such as (a)(b) passes this check but fails in the splitter on the unmatched ')'.
   */
  private static List<String> tryParseAsBoostTuple(String tupleText) {
    tupleText = tupleText.trim();
    if (!tupleText.startsWith("(") || !tupleText.endsWith(")")) return null;
    return tryParseAsBoostTupleContents(tupleText.substring(1, tupleText.length() - 1));
  }

  /**
   * Splits on commas at parenthesis depth 0 and trims each element, so "a, (b, c), d" gives [a,
   * (b, c), d]. A ')' without a matching '(' returns null. Empty text yields one empty element,
   * not an empty list.
   */
  @Nullable
  private static List<String> tryParseAsBoostTupleContents(String tupleContents) {
    ArrayList<String> result = new ArrayList<>();

    int parenDepth = 0;
    int elemStart = 0;

    for (int i = 0; i < tupleContents.length(); ++i) {
      char c = tupleContents.charAt(i);

      if (c == ',') {
        if (parenDepth == 0) { // comma on same level
          result.add(tupleContents.substring(elemStart, i).trim());
          elemStart = i + 1;
        }
      }
      else if (c == '(') parenDepth++;
      else if (c == ')') {
        if (parenDepth == 0) {
          // too many closing parens
          return null;
        }

        parenDepth--;
      }
    }

    // The text after the last top-level comma is always added as the final element, even when it
    // is empty.
    result.add(tupleContents.substring(elemStart).trim());
    return result;
  }

  /**
   * Parses the nested pairs into their heads and requires the innermost tail to be BOOST_PP_NIL.
   * The parser compares the parenthesis depth with the number of elements collected so far. A
   * depth equal to result.size() means between nodes, result.size() + 1 means inside the current
   * node's head, and anything deeper is nested inside an element.
   */
  @Nullable
  private static List<String> tryParseAsBoostList(@NotNull String str) {
    // a Boost list has the form (a, (b, (c, BOOST_PP_NIL))); BOOST_PP_NIL alone is the empty list

    ArrayList<String> result = new ArrayList<>();
    str = str.trim();
    if ("BOOST_PP_NIL".equals(str)) {
      return Collections.emptyList();
    }

    int parenDepth = 0;
    int subseqStart = 0;
    boolean atElement = false;
    boolean hasNonWs = false;

    for (int i = 0; i < str.length(); ++i) {
      char c = str.charAt(i);

      if (c == '(') {
        // An opening parenthesis at a depth below the element count comes after the list's closing
        // parentheses have begun, as in "(a, BOOST_PP_NIL)(x)", so the text is not a single list.
        if (parenDepth < result.size()) {
          return null;
        }
        // A new node may only begin as the tail of the previous one. Text before its '(', such as
        // the x in "(a, x(b, BOOST_PP_NIL))", makes the list invalid.
        if (parenDepth == result.size()) {
          if (hasNonWs) return null;
          subseqStart = i + 1;
          atElement = true;
        }
        parenDepth++;
      }
      else if (c == ')') {
        if (parenDepth == 0) {
          // more closing parens than opening ones
          return null;
        }
        // At this depth the ')' closes the innermost node, so the text after its comma is the
        // tail; it is collected here and checked after the loop.
        if (parenDepth == result.size()) {
          result.add(str.substring(subseqStart, i));
        }

        parenDepth--;
      }
      else if (c == ',') {
        // Only one comma is allowed at head level in each node, so a second one, as in "(a, b,
        // c)", is rejected.
        if (!atElement) {
          // unexpected comma
          return null;
        }
        // Commas deeper than the head level belong to a nested element and stay in its text.
        // Elements are not trimmed, so "( a, ..." keeps the leading space of a.
        if (parenDepth == result.size() + 1) {
          result.add(str.substring(subseqStart, i));
          subseqStart = i + 1;
          atElement = false;
          hasNonWs = false;
        }
      }
      else if (!Character.isWhitespace(c)) {
        // Non-blank text after the innermost node has closed is rejected.
        if (parenDepth < result.size()) {
          return null;
        }

        hasNonWs = true;
      }
    }

    // Example: "(a, (b, BOOST_PP_NIL))" collects a, b and " BOOST_PP_NIL". The trimmed last entry
    // is removed and must equal BOOST_PP_NIL, which leaves [a, b].
    if (parenDepth != 0 || result.isEmpty()) return null;
    String lastElem = result.remove(result.size() - 1).trim();
    if ("BOOST_PP_NIL".equals(lastElem)) return result;
    return null;
  }

  /**
   * Collects the text inside each top-level parenthesis group without trimming, so "(f(x))(y)"
   * gives [f(x), y]. A non-blank character between groups, or a ')' without an opening one,
   * returns null. Blank text gives an empty list.
   */
  private static List<String> tryParseAsBoostSequence(String seqString) {
    // a Boost sequence has the form (a)(b)(c)

    ArrayList<String> r = new ArrayList<>();
    int inElem = 0;
    int elemStart = 0;
    seqString = seqString.trim();
    for (int i = 0; i < seqString.length(); i++) {
      final char c = seqString.charAt(i);
      if (c == '(') {
        if (inElem == 0) elemStart = i + 1;
        inElem++;
      }
      else if (c == ')') {
        if (inElem == 0) return null;
        if (--inElem == 0) {
          r.add(seqString.substring(elemStart, i));
        }
      }
      else if (inElem == 0 && !Character.isWhitespace(c)) return null; // unexpected character outside of elements
    }
    return r;
  }

  /**
   * Substitutes one macro parameter and reads it as a Boost integer; a negative value means the
   * text was not one.
   */
  private static int trySubstituteParamAsInt(@NotNull OCPreprocessingLexer pp,
                                             @NotNull Map<String, Integer> paramIndices,
                                             @NotNull Map<String, String> paramSubst,
                                             @NotNull Map<String, String> substitutionMap,
                                             @NotNull String param) {
    final String str = pp.substituteMacroParam(paramIndices, paramSubst, substitutionMap, param);
    return tryParseAsBoostInt(str);
  }

  /**
   * Parse a Boost preprocessing integer; returns -1 if the text is not a decimal number without leading zeros.
   */
  private static int tryParseAsBoostInt(String s) {
    final String str = s.trim();
    // reject numbers with a leading 0
    if (str.length() > 1 && str.startsWith("0")) {
      return -1;
    }
    return StringUtil.parseInt(str, -1);
  }
}
