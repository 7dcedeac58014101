/*
 * Turns clangd completion responses into IntelliJ lookup elements for C-family editors.
 * addCompletions works out the caret, prefix and line/column, asks the clang language service for
 * completions, and consumes the answer on another thread while the calling thread runs extra OC
 * contributors and then waits for it. Each returned item carries its fields packed into the label:
 * decodeCompletion unpacks them into the item, turns snippet placeholders into a live template,
 * and shifts ranges for code fragments using two Position objects that addCompletions creates and
 * clangdCompletionFuture fills. Items are then filtered by accessibility and header validity,
 * given icons and insert handlers, and ranked by a dedicated sorter; incomplete lists are
 * requested again until complete or cancelled.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.StatisticsWeigher;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.completion.impl.LiftShorterItemsClassifier;
import com.intellij.codeInsight.completion.impl.LiveTemplateWeigher;
import com.intellij.codeInsight.completion.impl.RealPrefixMatchingWeigher;
import com.intellij.codeInsight.completion.ml.MLWeigherUtil;
import com.intellij.codeInsight.lookup.Classifier;
import com.intellij.codeInsight.lookup.ClassifierFactory;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.Variable;
import com.intellij.codeInsight.template.postfix.templates.LanguagePostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplatesUtils;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixChangedBuiltinTemplate;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWrapper;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IconUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.intellij.util.indexing.DumbModeAccessType;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.OCIcons;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultFuture;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangFileFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.editor.completion.ExternalCompletionProvider;
import com.jetbrains.cidr.lang.editor.completion.OCNameSuggestionContributor;
import com.jetbrains.cidr.lang.editor.completion.OCNonImportedReferenceCompletionContributor;
import com.jetbrains.cidr.lang.editor.completion.QualifiedSelectorCompletionContributor;
import com.jetbrains.cidr.lang.parser.OCQualifiedIdCodeFragmentType;
import com.jetbrains.cidr.lang.parser.OCTypeCodeFragmentType;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCFragmentVirtualFile;
import com.jetbrains.cidr.lang.psi.impl.OCCodeFragmentImpl;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import icons.CidrLangIcons;
import icons.CidrProjectModelIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//
//  ClangdCodeCompletionProvider.java
//
//  Exposes Clangd completions to the CLion code-completion infrastructure.
//
//  All completion data is transmitted over LSP as one string encoded in the item
//  label. On the client side this string is decoded and fitted into the CLion
//  lookup elements, insert handlers and live templates.
//

public class ClangdCodeCompletionProvider implements ExternalCompletionProvider, DumbAware {

	public ClangdCodeCompletionProvider() {}

	/**
	 * Group name given to every live template that decodeCompletion builds from a clangd snippet.
	 */
	@NonNls
	private static final String CPP_GROUP = "C/C++";

	/**
	 * Passed to String.split, so it is read as a regular expression rather than plain text; the
	 * fields of each packed label are cut wherever this pattern matches.
	 */
	@NonNls
	private static final String COMPLETION_SEPARATOR = "\\\\u2029";

	/**
	 * Static, so it is shared by every provider instance and every completion thread; maps a base
	 * icon to its greyed-out copy so repeat requests for the same icon reuse the desaturated
	 * result instead of computing it again.
	 */
	private static final ConcurrentHashMap<Icon, Icon> myDesaturatedIconsCache = new ConcurrentHashMap<>();

	/**
	 * Keywords and snippets share one path: PP directives get a '#' filter prefix in
	 * decodeCompletion, createClangdItem adds '@' after an '@' and uses prefix length 0, and the
	 * sorter orders only these items by name.
	 */
	private static boolean isKeyword(@NotNull CLionCompletionItem completion) {
		return completion.getKind() == CompletionItemKind.Keyword ||
		       completion.getKind() == CompletionItemKind.Snippet;
	}

	private static boolean isHeaderFile(@NotNull CLionCompletionItem completion) {
		return completion.getKind() == CompletionItemKind.File;
	}

	private static boolean isFolder(@NotNull CLionCompletionItem completion) {
		return completion.getKind() == CompletionItemKind.Folder;
	}

	/**
	 * The directive bit comes from field 5 of the packed label; for keyword items it makes
	 * decodeCompletion prepend '#' to the filter text.
	 */
	private static boolean isPPDirective(@NotNull CLionCompletionItem completion) {
		return CLionCompletionFlags.isDirective(completion.getCLionFlags());
	}

	/**
	 * Picks a base icon from the LSP kind and refines it with CLion flag bits (class, union or
	 * struct; static and const overlays; local or global variable; framework folder; macro text).
	 * Kinds without a case, and Text items without the macro bit, give null, so the lookup shows
	 * no icon. Only class/struct, field and function-like kinds get the visibility overlay,
	 * applied last so it wraps any desaturated icon.
	 */
	@Nullable
	private static Icon iconFromCompletionKind(@NotNull CLionCompletionItem item, @NotNull OCVisibility visibility) {

		Icon baseIcon = null;
		boolean applyVisibility = false;

		CompletionItemKind itemKind = item.getKind();
		int clionFlags = item.getCLionFlags();

		//
		//  Set base icon types (before accessibility/visibility)

		switch (itemKind) {
			// Struct and Class share a case; the class bit is tested first, then the union bit,
			// and struct is the fallback.
			case Class:
			case Struct:
				applyVisibility = true;
				if (CLionCompletionFlags.isClass(clionFlags))
					baseIcon = CidrLangIcons.CodeAssistantClass;
				else if(CLionCompletionFlags.isUnion(clionFlags))
					baseIcon = CidrLangIcons.CodeAssistantUnion;
				else
					baseIcon = CidrLangIcons.CodeAssistantStruct;
				break;
			case Enum:
				baseIcon = CidrLangIcons.CodeAssistantEnum;
				break;
			case Field:
				applyVisibility = true;
				baseIcon = CidrLangIcons.CodeAssistantField;
				// Static is applied before const, so a static const field wraps the static icon in
				// the const overlay.
				if(CLionCompletionFlags.isStatic(clionFlags))
					baseIcon = OCIcons.getStaticIcon(baseIcon);
				if(CLionCompletionFlags.isConstant(clionFlags))
					baseIcon = OCIcons.getConstIcon(baseIcon);
				break;
			case Function:
			case Method:
			case Constructor:
				applyVisibility = true;
				baseIcon = OCIcons.getFunctionIcon(
						CLionCompletionFlags.isStatic(clionFlags),
						false,
						!CLionCompletionFlags.isVirtualMethod(clionFlags),
						null
				);
				// Const methods get the const overlay on top of the function icon built from the
				// static and virtual bits.
				baseIcon = CLionCompletionFlags.isConstant(clionFlags) ? OCIcons.getConstIcon(baseIcon) : baseIcon;
				break;
			case Variable:
				// The local bit chooses between local and global variable icons; constness is
				// layered on top afterwards.
				baseIcon = CLionCompletionFlags.isLocal(clionFlags) ?
						           CidrLangIcons.CodeAssistantLocal :
						           CidrLangIcons.CodeAssistantGlobal;
				if (CLionCompletionFlags.isConstant(clionFlags))
					baseIcon = OCIcons.getConstIcon(baseIcon);
				break;
			case Property:
				baseIcon = CidrLangIcons.CodeAssistantParameter;
				break;
			case Module:
				baseIcon = CidrLangIcons.CodeAssistantNamespace;
				break;
			case TypeParameter:
			case Reference:
			case Interface:
				baseIcon = CidrLangIcons.CodeAssistantType;
				break;
			case File:
				baseIcon = CidrLangIcons.FileTypes.H;
				break;
			case Folder:
				// Folders flagged as frameworks get the framework icon; all other folders get the
				// platform folder icon.
				baseIcon = CLionCompletionFlags.isFramework(clionFlags) ?
						               CidrProjectModelIcons.Framework :
						               PlatformIcons.FOLDER_ICON;
				break;
			case Text:
				// Plain text items only get an icon when flagged as macros; otherwise baseIcon
				// stays null and no desaturation or overlay is applied.
				if(CLionCompletionFlags.isMacro(clionFlags))
					baseIcon = CidrLangIcons.CodeAssistantMacro;
				break;
			case EnumMember:
			case Value:
				baseIcon = CidrLangIcons.CodeAssistantEnumConst;
				break;
		}

		//
		//  Apply desaturation to the icons, when we are not having available or accessible results

		if (baseIcon != null && ((CLionCompletionFlags.isNotAvailable(clionFlags)) || (CLionCompletionFlags.isNotAccessible(clionFlags)))) {
			if (myDesaturatedIconsCache.containsKey(baseIcon)) {
				baseIcon = myDesaturatedIconsCache.get(baseIcon);
			}
			else {
				Icon desaturatedIcon = IconUtil.desaturate(baseIcon);
				myDesaturatedIconsCache.put(baseIcon, desaturatedIcon);
				baseIcon = desaturatedIcon;
			}
		}

		// Visibility comes from the private/protected flag mapping in consumeResult and defaults
		// to public.
		return applyVisibility ? OCIcons.getVisibilityIcon(visibility, baseIcon) : baseIcon;

	}

	private static Range subtractFromRange(Range range, Position shift) {
		Position start = range.getStart(), end = range.getEnd();
		start.setLine(start.getLine() - shift.getLine());
		if (start.getLine() == 0) start.setCharacter(start.getCharacter() - shift.getCharacter());
		end.setLine(end.getLine() - shift.getLine());
		if (end.getLine() == 0) end.setCharacter(end.getCharacter() - shift.getCharacter());
		range.setStart(start);
		range.setEnd(end);
		return range;
	}
	private static Range addToRange(Range range, Position shift) {
		Position start = range.getStart(), end = range.getEnd();
		if (start.getLine() == 0) start.setCharacter(start.getCharacter() + shift.getCharacter());
		start.setLine(start.getLine() + shift.getLine());
		if (end.getLine() == 0) end.setCharacter(end.getCharacter() + shift.getCharacter());
		end.setLine(end.getLine() + shift.getLine());
		range.setStart(start);
		range.setEnd(end);
		return range;
	}

	//
	//  The Core decode

	private static ClangdLiveTemplate decodeCompletion(@NotNull CLionCompletionItem completion, Position extraPositionOffset, Position fakeEditorOffset) {
		//
		//  This method decodes the string containing all the key fields which is returning thru
		//  the protocol, hidden inside the “label”, using the separator symbol to then set all
		//  our special configuration within the completion item.
		//
		//  @return the live template for snippet completions that insert placeholders, otherwise null
		//

		String wholeCompletion = completion.getLabel();

		// Fields by index: 0 label, 1 kind, 2 detail, 3 filter text, 4 sort text, 5 CLion flags, 6
		// snippet flags, 7 source file, 8 source offset, 9 insert text, 10 to 13 main edit range,
		// then optional groups of extra edits. A missing or non-numeric fixed field throws, and
		// the exception leaves consumeResult, ending processing of that response.
		String[] lines = wholeCompletion.split(COMPLETION_SEPARATOR);

		// The label is overwritten with the bare signature, so an item can be decoded only once; a
		// second decode would split an unpacked label into a single field and fail on field 1.
		String signature = lines[0];                                        completion.setLabel(signature);
		completion.setKind(CompletionItemKind.forValue(Integer.parseInt(lines[1])));
		completion.setDetail(lines[2]);
		completion.setFilterText(lines[3]);
		completion.setSortText(lines[4]);
		completion.setCLionFlags(Integer.parseInt(lines[5]));
		completion.setCLionSnippetFlags(Integer.parseInt(lines[6]));
		completion.setFromFile(lines[7]);
		// Parsed as unsigned, so text values above Integer.MAX_VALUE wrap into negative ints
		// instead of failing.
		completion.setFromFileOffset(Integer.parseUnsignedInt(lines[8]));


		String insertText = lines[9];
		int rangeStartLine = Integer.parseInt(lines[10]);
		int rangeStartChar = Integer.parseInt(lines[11]);
		int rangeEndLine = Integer.parseInt(lines[12]);
		int rangeEndChar = Integer.parseInt(lines[13]);

		// Kept in clangd's line/character coordinates here; the fragment shifts are applied only
		// at the end of this method, after the insert text has been rewritten.
		Range range = new Range(new Position(rangeStartLine, rangeStartChar),
		                        new Position(rangeEndLine, rangeEndChar));
		completion.setTextEdit(Either.forLeft(new TextEdit(range, insertText)));

		// A Ref so the nextReplacement lambda can read an index that the loop advances.
		Ref<Integer> nextReplacementIndex = new Ref<>(14);

		Supplier<Boolean> nextReplacement = () -> lines.length > nextReplacementIndex.get();

		// each additional edit takes five fields: text, start line, start char, end line, end char
		while (nextReplacement.get()) {
			// Example: with 24 fields, extra edits are read at indexes 14 and 19; the index then
			// becomes 24, equal to the length, and the loop stops. A trailing group shorter than
			// five fields throws ArrayIndexOutOfBoundsException.
			int index = nextReplacementIndex.get();
			int startLine = Integer.parseInt(lines[index + 1]);
			int startChar = Integer.parseInt(lines[index + 2]);
			int endLine = Integer.parseInt(lines[index + 3]);
			int endChar = Integer.parseInt(lines[index + 4]);
			// When the item has no list yet, a mutable ArrayList is created so that later groups
			// can append to it.
			if (completion.getAdditionalTextEdits() == null)
				completion.setAdditionalTextEdits(new ArrayList<>(Collections.singletonList(new TextEdit(new Range(
						new Position(startLine, startChar),
						new Position(endLine, endChar)),
						lines[index]))));
			else completion.getAdditionalTextEdits().add(new TextEdit(new Range(
					new Position(startLine, startChar),
					new Position(endLine, endChar)),
					lines[index]));
			nextReplacementIndex.set(index + 5);
		}

		// Stays null for everything except Snippet items whose snippet flags ask for placeholders;
		// lookup() then falls back to SnippetInsertHandler for snippets without a template.
		ClangdLiveTemplate snippet = null;

		if (isKeyword(completion)) {
			if (isPPDirective(completion)) {
				// Directive keywords get '#' in front, so filter text include becomes #include.
				completion.setFilterText("#" + completion.getFilterText());
			}
			if (completion.getKind() == CompletionItemKind.Snippet) {
				// Matches placeholders of the form ${1:name} and captures the name. Matcher
				// positions always refer to the original insertText, so two running shifts
				// translate them into the two strings being rewritten.
				Matcher snippetMatcher = Pattern.compile("\\$\\{[0-9]+:([^}]+)}").matcher(insertText);
				String snippetText = insertText;
				List<Variable> variables = new ArrayList<>();
				int shift = 0;
				int insertTextShift = 0;
				boolean insertPlaceholders = CLionCompletionSnippetFlags.needInsertPlaceholders(completion.getCLionSnippetFlags());
				// Worked example for insertText foo(${1:a}, ${2:b}): the first match at 4..10
				// becomes <caret>, giving foo(<caret>, ${2:b}) and insertTextShift 1 (seven
				// characters in place of six); the second match at 12..18 is found at 13..19 in
				// the new string and removed, leaving foo(<caret>, ) and insertTextShift -5.
				while (snippetMatcher.find()) {
					// Hyphens become underscores; the length does not change, so the shift
					// arithmetic stays valid. The name serves as the variable's name and its
					// default text.
					String matched = snippetMatcher.group(1).replaceAll("-", "_");
					if (variables.isEmpty()) {
						// Only the first placeholder becomes the caret position in the plain
						// insert text; every later placeholder is dropped from it.
						insertText = insertText.substring(0, snippetMatcher.start()) + "<caret>" + insertText.substring(snippetMatcher.end());
						insertTextShift += 7 - (snippetMatcher.end() - snippetMatcher.start());
					} else {
						insertText = insertText.substring(0, snippetMatcher.start() + insertTextShift) + insertText.substring(snippetMatcher.end() + insertTextShift);
						insertTextShift += snippetMatcher.start() - snippetMatcher.end();
					}
					// Builds the template text by turning ${n:name} into $name$. In the example
					// each six-character match shrinks to three, so shift goes to -3 and then -6,
					// and snippetText ends as foo($a$, $b$).
					snippetText = snippetText.substring(0, snippetMatcher.start() + shift) + '$' + matched + '$' + snippetText.substring(snippetMatcher.end() + shift);
					shift += matched.length() + 2 - (snippetMatcher.end() - snippetMatcher.start());
					// Each variable defaults to its own name and always stops; its index in this
					// list is what setEndSegmentNumber receives below.
					variables.add(new Variable(matched, null, new TextExpression(matched), true, false));
				}

				// Without the placeholder flag the collected variables are discarded and only the
				// rewritten insertText is used.
				if(insertPlaceholders) {
					snippet = new ClangdLiveTemplate(completion.getFilterText(), snippetText, CPP_GROUP);
					// Stripping the $ signs gives readable text, foo(a, b) in the example, used
					// both as the description and to find where each variable name sits.
					String description = snippetText.replaceAll("\\$", "");
					snippet.setDescription(description);
					if (CLionCompletionSnippetFlags.dontCompleteName(completion.getCLionSnippetFlags()))
						snippet.setDontCompleteName(true);
					// Templates whose text does not end with a closing parenthesis are reformatted
					// after expansion.
					if(!snippetText.endsWith(")"))
						snippet.setToReformat(true);
					for (Variable variable : variables) {
						// Looks at the text before the first occurrence of the variable's name; if
						// it ends with an opening brace, that variable becomes the end segment and
						// neither it nor any later variable is added. Example: for if (cond)
						// {body}, body at index 1 becomes the end segment and only cond is a stop.
						if (description.substring(0, description.indexOf(variable.getName())).trim().endsWith("{")) {
							snippet.setEndSegmentNumber(variables.indexOf(variable));
							break;
						}
						snippet.addVariable(variable.getName(), variable.getDefaultValueExpression(), variable.isAlwaysStopAt());
					}
				}
			}
			// Continuing the example, foo(<caret>, ) contains (<caret>, so every ", " and "," is
			// removed, giving foo(<caret>). This runs for all keyword items, with or without a
			// template.
			if (insertText.contains("(<caret>,")) {
				insertText = insertText.replaceAll(", |,", "");
			}
		}
		else if (isHeaderFile(completion)) {
			// Header items end with the closing quote or angle bracket; the filter text becomes
			// the name without it, so vector> gives vector.
			if(insertText.endsWith("\"") || insertText.endsWith(">")){
				completion.setFilterText(insertText.substring(0, insertText.length() - 1));
			}
		}
		else if (isFolder(completion)) {
			// Folder items drop their trailing slash from the filter text, so sys/ gives sys.
			if (insertText.endsWith("/")) {
				completion.setFilterText(insertText.substring(0, insertText.length() - 1));
			}
		}
		// Writes back the caret-marked insert text, which lookup() and the insert handlers later
		// read from the text edit.
		completion.getTextEdit().getLeft().setNewText(insertText);
		if (extraPositionOffset.getLine() != 0 || extraPositionOffset.getCharacter() != 0) {
			// For code fragments clangd answered in parent-file coordinates; subtracting the
			// fragment's start position, filled by clangdCompletionFuture, makes the range
			// fragment-relative. Both adjustments mutate the range in place.
			completion.getTextEdit().getLeft().setRange(subtractFromRange(completion.getTextEdit().getLeft().getRange(), extraPositionOffset));
		}
		if (fakeEditorOffset.getLine() != 0 || fakeEditorOffset.getCharacter() != 0) {
			// Then adds the caret displacement computed in addCompletions for fragments. Each
			// adjustment is skipped when its offset is (0,0).
			completion.getTextEdit().getLeft().setRange(addToRange(completion.getTextEdit().getLeft().getRange(), fakeEditorOffset));
		}

		return snippet;
	}

	@NotNull
	private static String getActionShortcut() {
		// Text of the first keyboard shortcut bound to basic completion, shown in the
		// advertisement that invites a second invocation for non-public members.
		String shortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("CodeCompletion"));
		return shortcut;
	}

	//
	//  Clangd Sorter

	private static CompletionSorterImpl createClangdSorter(@NotNull CompletionParameters parameters) {
		// Ranks lookups in this order: live templates, exact text matches, lookup strings starting
		// with the pattern, clangd score, real prefix match, keyword names, non-snippets before
		// snippets, usage statistics, then every lookup string alphabetically; shorter items are
		// lifted under the prefix classifier, and an ML weigher is appended when one exists. Each
		// weigher puts smaller weights first, which is why the booleans and the score are negated.
		CompletionLocation location = new CompletionLocation(parameters);
		CompletionSorterImpl sorter = ((CompletionSorterImpl)CompletionService.getCompletionService().emptySorter())
				.weigh(new LiveTemplateWeigher())
				.weigh(new LookupElementWeigher("exactMatch") {
					@NotNull
					@Override
					public Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
						// Renders the element to compare its displayed text with the typed
						// pattern; false, an exact match, sorts ahead of true. Elements with no
						// item text count as non-exact.
						LookupElementPresentation presentation = new LookupElementPresentation();
						element.renderElement(presentation);
						if (presentation.getItemText() == null) return true;
						return !presentation.getItemText().equals(context.itemPattern(element));
					}
					@Override
					public boolean isPrefixDependent() {
						return true;
					}
				})
				.weigh(new LookupElementWeigher("exactPrefixMatch") {
					@NotNull
					@Override
					public Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
						// Prefix-dependent, so it is recomputed as the user types; with pattern
						// vec, vector weighs false and sorts before any string not starting with
						// vec.
						return !element.getLookupString().startsWith(context.itemPattern(element));
					}
					@Override
					public boolean isPrefixDependent() {
						return true;
					}
				})
				.weigh(new LookupElementWeigher("priority") {
					@NotNull
					@Override
					public Double weigh(@NotNull LookupElement element) {
						ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
						// Negating the score puts 0.9 (weight -0.9) ahead of 0.2 (-0.2). Elements
						// from other contributors weigh 0, so they follow every clangd element
						// with a positive score.
						if (clangdElement != null) return -clangdElement.getScore();
						return 0d;
					}
				})
				.weigh(new RealPrefixMatchingWeigher())
				.weigh(new LookupElementWeigher("alphabetic") {
					@NotNull
					@Override
					public String weigh(@NotNull LookupElement element) {
						ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
						// Non-keywords all weigh the empty string, which sorts before any
						// non-empty name, so here keywords fall behind other items and are ordered
						// by name without a leading # or surrounding spaces.
						if (clangdElement != null && isKeyword(clangdElement.getCompletionItem())) {
							return StringUtil.trimStart(element.getLookupString(), "#").trim();
						}
						return "";
					}
				})
				.weigh(new LookupElementWeigher("kind") {
					@NotNull
					@Override
					public Boolean weigh(@NotNull LookupElement element) {
						ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
						// Snippets weigh true, so they follow plain keywords and other items that
						// are still tied.
						if (clangdElement != null) return clangdElement.getKind() == CompletionItemKind.Snippet;
						return false;
					}
				})
				.withClassifier(new ClassifierFactory<LookupElement>("stats") {
					public Classifier<LookupElement> createClassifier(final Classifier<LookupElement> next) {
						// Statistics come after all clangd-specific criteria, so earlier choices
						// only break ties those criteria leave.
						return new StatisticsWeigher.LookupStatisticsWeigher(location, next);
					}
				})
				.weigh(new LookupElementWeigher("alphabetic") {
					@NotNull
					@Override
					public String weigh(@NotNull LookupElement element) {
						// Final name tie-break for every element, ignoring a leading #.
						return StringUtil.trimStart(element.getLookupString(), "#").trim();
					}
				})
				.withClassifier("prefix", true, new ClassifierFactory<LookupElement>("liftShorter") {
					public Classifier<LookupElement> createClassifier(final Classifier<LookupElement> next) {
						return new LiftShorterItemsClassifier("liftShorter", next, new LiftShorterItemsClassifier.LiftingCondition(), false);
					}
				});

		// Added last, so a model found for this location ranks only among items every earlier
		// criterion left tied.
		LookupElementWeigher mlWeigher = MLWeigherUtil.findMLWeigher(location);
		if (mlWeigher != null) {
			sorter = sorter.weigh(mlWeigher);
		}

		return sorter;
	}

	//
	//  Building a LookupElement

	protected LookupElement lookup(@NotNull CLionCompletionItem completion,
	                               @Nullable Icon icon,
	                               int prefixLength,
	                               String charBeforePrefix,
	                               Position completionCaretPosition,
	                               @Nullable ClangdLiveTemplate snippet) {

		// Builds one of four lookup shapes from the decoded item: a live template for snippets
		// with placeholders, a snippet element for other snippets, a bold keyword element for
		// keywords, and for everything else an element whose insertion is done by
		// ClangdInsertHandler.
		if (completion.getKind() == CompletionItemKind.Snippet) {
			if (snippet != null) {
				return new LiveTemplateLookupElementImpl(snippet, false) {
					@Override
					public void handleInsert(@NotNull InsertionContext context) {
						// Move the start offset back to where the clangd text edit begins
						Document document = context.getDocument();
						// Example: if clangd's edit starts at offset 40 but the platform's start
						// offset is 43, the three characters between are deleted and START_OFFSET
						// is reset to 40 before the template is inserted.
						final int completionStart = ClangLanguageServiceUtils.lspPos2Offset(document, completion.getTextEdit().getLeft().getRange().getStart());
						if (completionStart != context.getStartOffset()) {
							document.deleteString(completionStart, context.getStartOffset());
							context.getOffsetMap().addOffset(CompletionInitializationContext.START_OFFSET, completionStart);
						}
						super.handleInsert(context);
					}
				};
			}
			else {
				String type = completion.getDetail();
				// With a non-empty detail, the tail text is the label and the type text the
				// detail; with an empty detail the name, unless the flags forbid it, is joined
				// with the label and shown as type text instead.
				String description = (!CLionCompletionSnippetFlags.dontInsertName(completion.getCLionSnippetFlags()) && type.isEmpty()) ?
						completion.getFilterText() + completion.getLabel() :
						completion.getLabel();
				return SnippetInsertHandler
						.snippetLookup(completion)
						.withBoldness(true)
						.withPresentableText(completion.getFilterText())
						.withTailText(type.isEmpty() ? "" : description)
						.withTypeText(type.isEmpty() ? description : type)
						.withIcon(icon);
			}
		}
		else if (completion.getKind() == CompletionItemKind.Keyword) {
			// The lookup string is the decoded insert text while the list shows the filter text,
			// with the label as tail text and the detail as type text.
			return LookupElementBuilder
					.create(completion, completion.getTextEdit().getLeft().getNewText())
					.withPresentableText(completion.getFilterText())
					.withTypeText(completion.getDetail())
					.withTailText(completion.getLabel())
					.withBoldness(true)
					.withInsertHandler(new InsertHandler<LookupElement>() {
						@Override
						public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
							// In files whose extension ends with m, the typed completion character
							// is not inserted after the keyword.
							if (FileUtilRt.getExtension(context.getFile().getName()).endsWith("m")) {
								context.setAddCompletionChar(false);
							}
							Document document = context.getDocument();
							// The tail offset lies just after the inserted keyword; the space
							// check runs only when adjustCompletionInLiveTemplateIfNeeded returns
							// false, and the replaced span is the last inserted character plus the
							// one after it.
							int endOffset = context.getTailOffset();
							// Collapse a doubled space after the inserted keyword
							if (!ClangdCompletionUtils.adjustCompletionInLiveTemplateIfNeeded(context.getProject(),
							                                                                  context.getEditor(),
							                                                                  document,
							                                                                  item.getLookupString(),
							                                                                  endOffset) &&
							    ClangdCompletionUtils.hasMatchingSpaceAfterInsertion(item.getLookupString(), document, endOffset)) {
								document.replaceString(endOffset - 1, endOffset + 1, " ");
							}
						}
					});
		} else {
			String presentation = completion.getFilterText();
			String insertedText = completion.getTextEdit().getLeft().getNewText();
			// Anything in the insert text before the first occurrence of the name counts as
			// qualifier. Example: insert text Base::foo with filter text foo gives qualifier
			// Base::, shown as Base::foo and stored as the required qualifier. If the name is
			// absent, the qualifier is empty.
			int presentationStringStart = insertedText.indexOf(presentation);
			String qualifier = presentationStringStart >= 0 ? insertedText.substring(0, presentationStringStart) : "";
			// Override-call items always take the qualifier, even one without ::; other items take
			// it only when it ends with ::.
			if (CLionCompletionFlags.isOverrideCall(completion.getCLionFlags()) || qualifier.endsWith("::")) {
				completion.setRequiredQualifier(qualifier);
				presentation = qualifier + presentation;
			}
			// A leading ~ is trimmed from the lookup string, so ~Widget matches typing Widget
			// while the presentable text keeps the tilde. The insert handler gets the prefix
			// length, the character before the prefix and the caret position.
			return LookupElementBuilder.create(completion,
			                                   StringUtil.trimStart(completion.getFilterText(), "~")
			                                  )
					.withPresentableText(presentation)
					.withTypeText(completion.getDetail())
					.withTailText(completion.getLabel())
					.withIcon(icon)
					.withStrikeoutness(CLionCompletionFlags.isDeprecated(completion.getCLionFlags()))
					.withInsertHandler(new ClangdInsertHandler(completion,
					                                           prefixLength,
					                                           charBeforePrefix,
					                                           completionCaretPosition
					));
		}
	}

	private static boolean isCppFile(@NotNull VirtualFile file, FileTypeManager fileTypeManager) {
		// True only when the platform maps the file to the base OC file type, so an extensionless
		// match of another file type rejects the suggestion.
		@NotNull FileType type = fileTypeManager.getFileTypeByFile(file);
		return type.equals(OCLanguageUtils.getBaseFileType());
	}

	/**
	 * Checks an extensionless header suggestion against the disk: first the including file's
	 * directory, then each header search path of the active configuration, each joined with the
	 * directory part already typed in the include. The first existing file decides through
	 * isCppFile; when nothing is found, or no configuration or language kind is known, the item is
	 * kept.
	 */
	private static boolean isValidHeaderFile(@NotNull String fileName,
	                                         @NotNull VirtualFile origFile,
	                                         @NotNull String textSoFar,
	                                         @Nullable OCResolveConfiguration resolveConfiguration) {
		if (resolveConfiguration == null) return true;
		OCLanguageKind languageKind = resolveConfiguration.getDeclaredLanguageKind(origFile);
		if (languageKind == null) return true;
		OCCompilerSettings compilerSettings = resolveConfiguration.getCompilerSettings(languageKind);
		// Start of the include text after the last quote or angle bracket; with neither present
		// lastIndexOfAny gives -1 and the whole text is used.
		int includeStartIndex = StringUtil.lastIndexOfAny(textSoFar, "\"<") + 1;
		String additionalPath = textSoFar.substring(includeStartIndex);
		int lastSlashIndex = StringUtil.lastIndexOfAny(additionalPath, "/");
		// Only the directory part up to and including the last slash is kept. Example: text ending
		// in "sys/ty gives sys/ty, then sys/. A slash at index 0, or no slash, gives an empty
		// path.
		additionalPath = lastSlashIndex > 0 ? additionalPath.substring(0, lastSlashIndex + 1) : "";
		LocalFileSystem localFS = LocalFileSystem.getInstance();
		FileTypeManager fileTypeManager = FileTypeManager.getInstance();
		// A hit relative to the including file's own directory is decided before any search path
		// is tried.
		@Nullable VirtualFile foundFile = localFS.findFileByPath(origFile.getParent().getPath() + '/' + additionalPath + fileName);
		if (foundFile != null) return isCppFile(foundFile, fileTypeManager);
		for (HeadersSearchPath path : compilerSettings.getHeadersSearchPaths()) {
			foundFile = localFS.findFileByPath(path.getPath() + '/' + additionalPath + fileName);
			if (foundFile != null) return isCppFile(foundFile, fileTypeManager);
		}
		return true;
	}

	//
	//  Create a Clangd Item: this creates the lookup from a CompletionItem, which entails a lookup and finally the
	//  creation of a *ClangdLookupElement*.

	@NotNull
	private LookupElement createClangdItem(@NotNull CompletionResultSet result,
	                                       CLionCompletionItem completion,
	                                       String charBeforePrefix,
	                                       Position completionCaretPosition,
	                                       OCVisibility visibility,
	                                       ClangdLiveTemplate snippet) {
		// Keyword items are built with prefix length 0 and no kind icon, except snippet functions,
		// which get a plain function icon; all other items use iconFromCompletionKind and the
		// current prefix length. Either way the result is wrapped so the sorter can read the
		// item's score and kind.
		if (isKeyword(completion)) {
			// After an @, the filter text gets the same @, so interface becomes @interface.
			if (charBeforePrefix.equals("@")) {
				completion.setFilterText("@" + completion.getFilterText());
			}
			Icon icon = null;
			if (CLionCompletionFlags.isSnippetFunction(completion.getCLionFlags())) {
				icon = OCIcons.getFunctionIcon(false, false, false, null);
			}

			return ClangdLookupElement.withCompletionItem(lookup(completion,
			                                                     icon,
			                                                     0,
			                                                     charBeforePrefix,
			                                                     completionCaretPosition,
			                                                     snippet), completion);
		}
		else {
			Icon icon = iconFromCompletionKind(completion, visibility);
			return ClangdLookupElement.withCompletionItem(lookup(completion,
			                                                     icon,
			                                                     result.getPrefixMatcher().getPrefix().length(),
			                                                     charBeforePrefix,
			                                                     completionCaretPosition,
			                                                     snippet), completion);
		}
	}

	//
	//  Fill completion variants

	private boolean consumeResult(@NotNull  CompletionParameters parameters,
	                              @NotNull  VirtualFile virtualFile,
	                              @Nullable OCResolveConfiguration resolveConfiguration,
	                              @NotNull  CompletionResultSet result,
	                              @NotNull  Either <List<CLionCompletionItem>, CLionCompletionList> completionResult,
	                                        String charBeforePrefix,
	                                        Position completionCaretPosition,
	                                        Position extraPositionOffset,
	                                        Position fakeEditorOffset) {


		// Processes one clangd response: each item is decoded, filtered, turned into a lookup and
		// added if the prefix matcher accepts it. Returns whether any element matched, or true
		// when adding is cancelled.
		List<CLionCompletionItem> completions =
				completionResult.isLeft() ? completionResult.getLeft()
				                          : completionResult.getRight().getItems();

		int invocationCount = parameters.getInvocationCount();
		// Autopopup adds one to the count, so a fresh autopopup behaves like a first explicit
		// invocation for the non-public filter below.
		if (parameters.getProcess().isAutopopupCompletion()) invocationCount++;

		boolean atLeastOneElementAdded          = false;

		// Document text up to the caret is read at most once per response, and only when an
		// extensionless file item appears.
		@Nullable String textSoFar              = null;
		             boolean fileCompletion     = false;
		for (CLionCompletionItem completion : completions) {

			ClangdLiveTemplate snippet = decodeCompletion(completion, extraPositionOffset, fakeEditorOffset);

			// The first file item seen while the prefix contains / narrows the matcher to the part
			// after the last slash, so sys/ty becomes ty. The flag stops this from repeating, and
			// every later item uses the narrowed result.
			if (!fileCompletion && completion.getKind() == CompletionItemKind.File && result.getPrefixMatcher().getPrefix().contains("/")) {
				fileCompletion = true;
				String prefix = result.getPrefixMatcher().getPrefix();
				prefix = prefix.substring(prefix.lastIndexOf("/") + 1);
				result = result.withPrefixMatcher(prefix);
			}

			// Non-public or unavailable items are skipped only while the response has some
			// accessible result and the count is at most 1. At count 1 the first skipped item adds
			// a shortcut advertisement and drops the count to 0, so the advertisement is added
			// once per response and later such items are still skipped.
			if (completionResult.getRight().anyAvailableOrAccessibleResults() &&
			    ((CLionCompletionFlags.isNotAccessible(completion.getCLionFlags()) ||
			      CLionCompletionFlags.isNotAvailable( completion.getCLionFlags())
			     ) && (invocationCount <= 1)
			    )
			   ) {
				if (invocationCount == 1) {
					result.addLookupAdvertisement(ClangdBundle.message("completion.press.shortcut.for.non.public.members", getActionShortcut()));
					invocationCount--;
				}
				continue;
			}

			// Only file items without an extension are checked against the disk.
			if (completion.getKind() == CompletionItemKind.File &&
			    FileUtilRt.getExtension(completion.getFilterText()).isEmpty()) {
				if (textSoFar == null)
					textSoFar = ClangdCompletionUtils.getText(parameters.getEditor(), 0, parameters.getOffset());
				if (!isValidHeaderFile(completion.getFilterText(), virtualFile, textSoFar, resolveConfiguration))
					continue;
			}

			OCVisibility visibility;
			// Private wins over protected; items with neither flag are public.
			if (CLionCompletionFlags.isPrivate(completion.getCLionFlags()))
				visibility = OCVisibility.PRIVATE;
			else if(CLionCompletionFlags.isProtected(completion.getCLionFlags()))
				visibility = OCVisibility.PROTECTED;
			else
				visibility = OCVisibility.PUBLIC;

			@NotNull LookupElement element = createClangdItem(result, completion, charBeforePrefix, completionCaretPosition, visibility, snippet);

			// Uses the prefix matcher as possibly narrowed for paths above; elements it rejects
			// are built but dropped.
			boolean prefixMatches = result.getPrefixMatcher().prefixMatches(element);
			if (prefixMatches) {
				atLeastOneElementAdded = true;
				try {
					result.addElement(element);
				}
				catch (ProcessCanceledException ex) {
					// Cancellation while adding ends this response early but still reports true.
					return true;
				}
			}

		}

		return atLeastOneElementAdded;
	}

	private boolean consume(@NotNull  CompletionParameters parameters,
	                        @NotNull  VirtualFile virtualFile,
	                        @Nullable OCResolveConfiguration resolveConfiguration,
	                        @NotNull  CompletionResultSet result,
	                        @NotNull  Either<List<CLionCompletionItem>, CLionCompletionList> completionResult,
	                                  int line,
	                                  int column,
	                        @NotNull  String fileText,
	                                  String charBeforePrefix,
	                                  Position completionCaretPosition,
	                                  Position extraPositionOffset,
	                                  Position fakeEditorOffset,
	                                  Pair<Integer, ArrayList<String>> postfixTemplates,
	                                  IElementType fragmentElementType) throws ExecutionException, TimeoutException {

		// Feeds the first response, then keeps asking again with TriggerForIncompleteCompletions
		// at the same line, column and text while clangd marks the list incomplete; returns true
		// if any batch added an element.
		boolean atLeastOneElementAdded = consumeResult(parameters, virtualFile, resolveConfiguration, result, completionResult, charBeforePrefix, completionCaretPosition, extraPositionOffset, fakeEditorOffset);

		ProgressManager progressManager = ProgressManager.getInstance();

		// A plain list response, the left side, has no incomplete marker and ends the loop at
		// once.
		while (completionResult.isRight() && completionResult.getRight().isIncomplete()) {
			ProgressIndicator completionIndicator = progressManager.getProgressIndicator();
			// Stops when the progress indicator is missing or cancelled; the wrapped indicator
			// from addCompletions lets a cancelled completion stop this loop.
			if (completionIndicator == null || completionIndicator.isCanceled())
				return atLeastOneElementAdded;

			ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future =
					clangdCompletionFuture(parameters,
					                       virtualFile,
					                       CompletionTriggerKind.TriggerForIncompleteCompletions,
					                       line,
					                       column,
					                       fileText,
					                       extraPositionOffset,
					                       postfixTemplates,
					                       fragmentElementType);
			try {
				// The wait bound is Long.MAX_VALUE; the future is released in finally whether the
				// wait returns or throws.
				completionResult = CidrConcurrentUtilsKt.waitCancelAware(future.asFuture(), Long.MAX_VALUE, "complete");
			}
			finally { future.release(); }

			// A null response ends the loop with what was added so far.
			if (completionResult == null)
				break;

			atLeastOneElementAdded |= consumeResult(parameters, virtualFile, resolveConfiguration, result, completionResult, charBeforePrefix, completionCaretPosition, extraPositionOffset, fakeEditorOffset);
		}

		return atLeastOneElementAdded;
	}

	/**
	 * Called by clangdCompletionFuture just before each request, with the started service and the
	 * file that will be sent; this implementation does nothing.
	 */
	protected void waitForCompletionCache(ClangLanguageService service, VirtualFile virtualFile) {
	}

	/**
	 * Sends one completion request and returns its future. For fragment files it first records the
	 * fragment's start line and column in the caller-owned extraPositionOffset, which
	 * decodeCompletion later subtracts from each range, picks a completion kind from the
	 * fragment's element type, and sends the request for the fragment's parent instead.
	 */
	private ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clangdCompletionFuture(@NotNull CompletionParameters parameters,
	                                                                                                          @NotNull VirtualFile virtualFile,
	                                                                                                          @NotNull CompletionTriggerKind kind,
	                                                                                                                   int line,
	                                                                                                                   int column,
	                                                                                                          @NotNull String fileText,
	                                                                                                                   Position extraPositionOffset,
	                                                                                                                   Pair<Integer, ArrayList<String>> postfixTemplates,
	                                                                                                                   IElementType fragmentElementType
	) {
		Project project = parameters.getPosition().getProject();

		ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);

		CLionCompletionKind completionKind = CLionCompletionKind.Default;

		if (virtualFile instanceof OCFragmentVirtualFile) {
			int parentOffset = ((OCFragmentVirtualFile)virtualFile).getParentOffset();
			LineColumn lineColumn = StringUtil.offsetToLineColumn(((OCFragmentVirtualFile)virtualFile).getParentFileContent(), parentOffset);
			if (lineColumn != null) {
				// Mutates the Position passed in by addCompletions; consume passes the same object
				// on repeated requests, so it is simply set again to the same values.
				extraPositionOffset.setLine(lineColumn.line);
				extraPositionOffset.setCharacter(lineColumn.column);
			}
			// Qualified-id fragments ask for namespaces, type fragments for types, any other
			// fragment for ordinary names; real files keep Default.
			if (fragmentElementType instanceof OCQualifiedIdCodeFragmentType)
				completionKind = CLionCompletionKind.Namespace;
			else if (fragmentElementType instanceof OCTypeCodeFragmentType)
				completionKind = CLionCompletionKind.Type;
			else
				completionKind = CLionCompletionKind.OrdinaryName;
			virtualFile = virtualFile.getParent();
		}

		waitForCompletionCache(service, virtualFile);

		Ref<ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>>> resultRef = Ref.create();

		// The callback stores the future in resultRef, and the value is read right after complete
		// returns, so the callback must have run by then or this method returns null.
		service.complete(virtualFile,
		                 line,
		                 column,
		                 fileText,
		                 kind,
		                 completionKind,
		                 postfixTemplates,
		                 result -> resultRef.set(result.iWillNotForgetToCancelTheFuture()));

		return resultRef.get();

	}

	/**
	 * Blocks until the async consumer from addCompletions finishes, so atLeastOneElementAdded is
	 * settled when read. Timeout and execution failures are logged as warnings; any other
	 * exception is ignored and the method just returns.
	 */
	private static void waitForConsumerFinished(@NotNull CompletableFuture<Void> accepted) {
		try {
			CidrConcurrentUtilsKt.waitCancelAware(accepted, Long.MAX_VALUE, "clangd all completions");
		} catch (TimeoutException | ExecutionException exception) {
			CidrLogService.LOG.warn(exception);
		}
		catch (Exception ignored) {
		}
	}

	protected boolean isEnabled(@NotNull Project project) {
		// Clangd completion applies only when settings exist, clangd is on and the completion type
		// is not Builtin.
		ClangdSettings settings = ClangdSettings.getInstance(project);
		return settings != null && settings.isClangdOn() && settings.getCompletionType() != ClangdSettings.CompletionType.Builtin;
	}

	private static void runNameSuggestionContributor(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
		// Runs only the first OCNameSuggestionContributor found, with dumb mode ignored for
		// reliable data only, and stops after it.
		DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(() -> {
			List<CompletionContributor> contributors = CompletionContributor.forParameters(parameters);
			for (CompletionContributor contributor : contributors) {
				if (contributor instanceof OCNameSuggestionContributor) {
					contributor.fillCompletionVariants(parameters, result);
					return;
				}
			}
		});
	}

	/**
	 * Runs OC contributors next to clangd. Nothing happens when name suggestions are off and the
	 * count is at most 1. Above count 1 the non-imported and qualified-selector contributors run
	 * in not-imported-only mode; the name suggestion contributor runs only when allowed. The loop
	 * ends once the result is stopped.
	 */
	private static void runExtraCompletionContributors(@NotNull CompletionParameters parameters,
	                                                   @NotNull CompletionResultSet result,
	                                                            int invocationCount,
	                                                            boolean allowNameSuggestions) {
		if (!allowNameSuggestions && invocationCount <= 1) return;
		DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(() -> {
			List<CompletionContributor> contributors = CompletionContributor.forParameters(parameters);
			for (CompletionContributor contributor : contributors) {
				if (invocationCount > 1 && (contributor instanceof OCNonImportedReferenceCompletionContributor ||
				                            contributor instanceof QualifiedSelectorCompletionContributor)) {
					parameters.setCompleteOnlyNotImported(true);
					contributor.fillCompletionVariants(parameters, result);
				}
				if (contributor instanceof OCNameSuggestionContributor && allowNameSuggestions) {
					contributor.fillCompletionVariants(parameters, result);
				}
				if (result.isStopped()) break;
			}
		});
	}

	/**
	 * Collects enabled clangd postfix templates as a bitmask plus a 30-slot name table indexed by
	 * bit position. Templates the user edited are matched by their built-in name but stored under
	 * their own presentable name.
	 */
	private static Pair<Integer, ArrayList<String>> getEnabledPostfixTemplates() {
		int enabledPostfixTemplates = 0;
		ArrayList<String> postfixKeys = new ArrayList<String>(Collections.nCopies(30, ""));
		for (
				PostfixTemplateProvider provider :
				LanguagePostfixTemplate.LANG_EP.allForLanguage(OCLanguage
				                                               .getInstance())) {
			if (!(provider instanceof ClangdPostfixTemplateProvider)) continue;
			@NotNull Set<PostfixTemplate> templates = PostfixTemplatesUtils.getAvailableTemplates(provider);
			for (PostfixTemplate template : templates) {
				if (template.isEnabled(provider)) {
					String name = template.getPresentableName();
					if (template instanceof PostfixChangedBuiltinTemplate) {
						name = ((PostfixChangedBuiltinTemplate)template).getBuiltinTemplate().getPresentableName();
					}
					ClangPostfixTemplateFlags flag = ClangPostfixTemplateFlags.fromString(name);
					if (flag != ClangPostfixTemplateFlags.None) {
						long value = flag.getValue();
						// For a power-of-two value the base-2 logarithm gives the slot: value 8
						// lands in slot 3 and sets bit 3 of the mask.
						int index = (int)(Math.log(value) / Math.log(2));
						postfixKeys.set(index, template.getPresentableName());
						// The compound assignment narrows the long flag value to int.
						enabledPostfixTemplates |= value;
					}
				}
			}
		}
		return new Pair<>(enabledPostfixTemplates, postfixKeys);
	}

	//
	//  Main completion entry point

	public void addCompletions(@NotNull CompletionParameters parameters,
	                           @NotNull ProcessingContext context,
	                           @NotNull CompletionResultSet originalResult) {

		// Checks that clangd completion applies, resolves code fragments to a real fragment file,
		// builds the sorted result, locates caret and prefix, starts the clangd request, consumes
		// it on another thread while extra contributors run here, waits, and finally stops later
		// contributors from adding to the result.
		Project project = parameters.getPosition().getProject();

		if (!isEnabled(project)) return;

		PsiFile psiFile           = parameters.getOriginalFile();
		VirtualFile virtualFile   = psiFile.getViewProvider().getVirtualFile();
		ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);

		// A service that has not started, or a banned file, leaves completion to other
		// contributors.
		if (service == null || service.isFileBanned(virtualFile.getUrl())) return;

		ClangLanguageService clangdService = ClangLanguageServiceProvider.getIfStarted(project);
		VirtualFile mainVirtualFile = virtualFile;
		IElementType fragmentElementType = null;
		int parentFileOffset = 0;

		// Code fragments are sent through their fragment virtual file; when the PSI has none, a
		// new fragment with the same text, element type and context is made to obtain one.
		// Positions then include the fragment's parent offset, and the configuration is looked up
		// on the parent file.
		if(psiFile instanceof OCCodeFragmentImpl) {
			fragmentElementType = ((OCCodeFragmentImpl)psiFile).getContentElementType();
			if (!(virtualFile instanceof OCFragmentVirtualFile)) {
				PsiElement psiContext = psiFile.getContext();
				// Without a context there is no file to complete against, so clangd completion is
				// skipped.
				if (psiContext == null) return;
				OCCodeFragmentImpl newFragment = new OCCodeFragmentImpl(project,
				                                                        OCElementFactory.getLanguageKindFromContext(psiContext),
				                                                        psiFile.getText(),
				                                                        true,
				                                                        fragmentElementType
				);
				newFragment.setContext(psiContext);
				virtualFile = newFragment.getVirtualFile();
			}
			if (virtualFile instanceof OCFragmentVirtualFile)
				parentFileOffset = ((OCFragmentVirtualFile)virtualFile).getParentOffset();
			mainVirtualFile = virtualFile.getParent();
		}

		CompletionSorter sorter = createClangdSorter(parameters);
		// Every element added through result is ranked by the clangd sorter; originalResult is not
		// used after this.
		CompletionResultSet result = originalResult.withRelevanceSorter(sorter);

		int        offset = parameters.getOffset();
		Editor     editor = parameters.getEditor();

		// Inside a live template name segment only name suggestions are offered, and the result is
		// stopped.
		if (ClangdCompletionUtils.isLiveTemplateNameSegmentCompletion(project, editor)) {
			runNameSuggestionContributor(parameters, result);
			result.stopHere();
			return;
		}

		List<Caret> allCarets = editor.getCaretModel().getAllCarets();
		// Defaults to the first caret; the search below may pick another.
		Caret completionCaret = allCarets.get(0);

		String prefix = result.getPrefixMatcher().getPrefix();

		// Only the part after the last dot is used as prefix. Example: prefix a.b.fo has its last
		// dot at 3, so offset moves back by 2 and the prefix becomes fo.
		if (prefix.contains(".")) {
			int dotPos = prefix.lastIndexOf(".");
			offset -= prefix.length() - dotPos - 1;
			prefix = prefix.substring(dotPos+1);
			result = result.withPrefixMatcher(prefix);
		}

		//
		//  Find the caret completion was invoked at. For code fragments, remember the caret
		//  position relative to the completion offset so returned ranges can be shifted.

		Position fakeEditorOffset = new Position(0, 0);

		// For fragments, fakeEditorOffset receives what offset2LspPos gives for the distance
		// between the first caret and the completion offset. For files, the first caret at the
		// completion offset wins, otherwise the first caret preceded by the prefix text, which
		// also moves offset there; with no match the first caret is kept.
		caretSearch: {
			if(fragmentElementType != null) {
				completionCaret = allCarets.get(0);
				Position caretOffset = ClangLanguageServiceUtils.offset2LspPos(editor.getDocument(), completionCaret.getOffset() - offset);
				fakeEditorOffset.setLine(caretOffset.getLine());
				fakeEditorOffset.setCharacter(caretOffset.getCharacter());
			} else {
				for (Caret caret : allCarets) {
					if (offset == caret.getOffset()) {
						completionCaret = caret;
						break caretSearch;
					}
					if (ClangdCompletionUtils.getText(editor, caret.getOffset() - prefix.length(), caret.getOffset()).equals(prefix)) {
						offset = caret.getOffset();
						completionCaret = caret;
						break caretSearch;
					}
				}
			}
		}

		// Example: offset 50 with prefix fo gives prefixOffset 48, and charBeforePrefix is the
		// single character at 47.
		int prefixOffset = offset - prefix.length();

		String charBeforePrefix = ClangdCompletionUtils.getText(editor, prefixOffset - 1, prefixOffset);

		// Multiple carets get no postfix templates: mask 0 and an empty name list.
		Pair<Integer, ArrayList<String>> postfixTemplates = allCarets.size() > 1 ?
		                                                    new Pair<>(0, new ArrayList<>())
		                                                                         :
		                                                    getEnabledPostfixTemplates();

		// The facade is looked up for the file actually sent, which for fragments is the fragment
		// file.
		ClangFileFacade helper = clangdService.getClangIdeFacade().getFileFacade(virtualFile);

		// Only code fragments send their text along; ordinary files send an empty string.
		String fileText =
				psiFile instanceof OCCodeFragmentImpl ?
				(helper != null ? helper.getText().toString() : "") : "";

		@Nullable LineColumn lineColumn = helper != null ?
		                                  helper.getLineColumn(offset + parentFileOffset) : null;

		int line = lineColumn != null ? lineColumn.line : 0;
		int column = lineColumn != null ? lineColumn.column : 0;

		// Filled by clangdCompletionFuture for fragment files and read by decodeCompletion through
		// consume; stays (0,0) otherwise.
		Position extraPositionOffset = new Position(0, 0);

		ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future
				=
				clangdCompletionFuture(parameters,
				                       virtualFile,
				                       CompletionTriggerKind.Invoked,
				                       line,
				                       column,
				                       fileText,
				                       extraPositionOffset,
				                       postfixTemplates,
				                       fragmentElementType);

		OCResolveConfiguration resolveConfiguration = OCInclusionContextUtil.getActiveConfiguration(mainVirtualFile,
		                                                                                            parameters.getPosition().getProject());

		try {

			// LSP position of the chosen caret, handed to each ClangdInsertHandler.
			Position completionCaretPosition =
					completionCaret != null
					? ClangLanguageServiceUtils.offset2LspPos(
							editor.getDocument(),
							completionCaret.getOffset())
					: new Position(0, 0);

			// Written by the consumer thread and read here only after waitForConsumerFinished
			// returns.
			Ref<Boolean> atLeastOneElementAdded = Ref.create(false);
			ProgressManager progressManager     = ProgressManager.getInstance();
			// Captured on the calling thread so the consumer can run under a wrapper of it and
			// observe cancellation.
			ProgressIndicator completionProgressIndicator = progressManager.getProgressIndicator();
			CompletionResultSet finalResult = result;
			IElementType finalFragmentElementType = fragmentElementType;
			VirtualFile finalVirtualFile = virtualFile;


			// thenAcceptAsync runs the consumer on another thread once clangd answers; the
			// assertion checks that thread has no indicator of its own before runProcess installs
			// the wrapper.
			CompletableFuture<Void> accepted = future.asFuture().thenAcceptAsync(completionResult -> {
				assert progressManager.getProgressIndicator() == null : "Freshly created Java Thread has progress indicator?!";
				progressManager.runProcess(() -> {
					// A null response adds nothing and leaves the flag false.
					if (completionResult != null) {
						try {
							atLeastOneElementAdded.set(consume(parameters,
							                                   finalVirtualFile,
							                                   resolveConfiguration,
							                                   finalResult,
							                                   completionResult,
							                                   line,
							                                   column,
							                                   fileText,
							                                   charBeforePrefix,
							                                   completionCaretPosition,
							                                   extraPositionOffset,
							                                   fakeEditorOffset,
							                                   postfixTemplates,
							                                   finalFragmentElementType));
						}
						catch (TimeoutException | ExecutionException exception) {
							CidrLogService.LOG.warn(exception);
						}
					}
				}, ProgressWrapper.wrap(completionProgressIndicator));
			});

			// Runs while clangd may still be answering; name suggestions are allowed only with a
			// single caret.
			runExtraCompletionContributors(parameters, result, parameters.getInvocationCount(), allCarets.size() == 1);

			waitForConsumerFinished(accepted);

			// An explicit first invocation that got nothing from clangd reruns the extra
			// contributors as a second invocation, so not-imported symbols are offered without
			// name suggestions.
			if (!atLeastOneElementAdded.get() && parameters.getInvocationCount() <= 1 && !parameters.isAutoPopup()) {
				runExtraCompletionContributors(parameters, result, 2, false);
			}

			// Keeps contributors after this one from adding to the result.
			result.stopHere();

		}
		finally { future.release(); }
	}

}
