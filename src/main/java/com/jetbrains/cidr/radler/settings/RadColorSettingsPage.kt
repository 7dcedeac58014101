/*
 * Builds the C++ page of the editor color settings: the options to list, the highlighter for the
 * preview, the preview text and the markup tags in that text. The COLOR_ATTRS array pairs each
 * display label with an OCHighlightingKeys key, and getAttributeDescriptors returns it as the
 * page's option list. getDemoText takes the shared "Colors" C++ sample and edits it, and the page
 * colors that text in two ways. RadFileHighlighter colors plain tokens, while
 * getAdditionalHighlightingTagToDescriptorMap turns each `<tag>…</tag>` span into a key. A tag
 * written into the demo text needs an entry in that map, or its span gets no semantic color.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.colors.InspectionColorSettingsPage
import com.intellij.codeHighlighting.RainbowHighlighter
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.OptionsBundle
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.psi.codeStyle.DisplayPriority
import com.intellij.psi.codeStyle.DisplayPrioritySortable
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys
import com.jetbrains.cidr.lang.settings.CidrCodeStylePreview
import com.jetbrains.cidr.radler.RadBundle
import com.jetbrains.cidr.radler.fileType.RadFileHighlighter
import com.jetbrains.rider.cpp.fileType.CppLanguage
import javax.swing.Icon

class RadColorSettingsPage : ColorSettingsPage, InspectionColorSettingsPage, DisplayPrioritySortable {

    companion object {
        /**
         * Each label comes from RadBundle or from the platform's OptionsBundle, and the key is the
         * attribute that label edits. The preview only shows semantic keys such as FUNCTION_CALL
         * when the demo text has a tag for them in the tag map. getAttributeDescriptors returns
         * this array itself, not a copy.
         */
        private val COLOR_ATTRS = arrayOf<AttributesDescriptor>(
                AttributesDescriptor(RadBundle.message("color.keyword"), OCHighlightingKeys.OC_KEYWORD),
                AttributesDescriptor(RadBundle.message("color.this.keywords"), OCHighlightingKeys.SELFSUPERTHIS),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.number"), OCHighlightingKeys.OC_NUMBER),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.string"), OCHighlightingKeys.OC_STRING),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.valid.escape.in.string"), OCHighlightingKeys.OC_VALID_STRING_ESCAPE),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.invalid.escape.in.string"), OCHighlightingKeys.OC_INVALID_STRING_ESCAPE),
                AttributesDescriptor(RadBundle.message("color.format.string.token"), OCHighlightingKeys.OC_FORMAT_STRING_TOKEN),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.operator.sign"), OCHighlightingKeys.OC_OPERATION_SIGN),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.parentheses"), OCHighlightingKeys.OC_PARENTHS),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.braces"), OCHighlightingKeys.OC_BRACES),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.brackets"), OCHighlightingKeys.OC_BRACKETS),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.comma"), OCHighlightingKeys.OC_COMMA),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.semicolon"), OCHighlightingKeys.OC_SEMICOLON),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.dot"), OCHighlightingKeys.OC_DOT),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.bad.character"), OCHighlightingKeys.OC_BAD_CHARACTER),
                AttributesDescriptor(RadBundle.message("color.concept"), OCHighlightingKeys.CONCEPT),
                AttributesDescriptor(RadBundle.message("color.dependent_code"), OCHighlightingKeys.DEPENDENT_CODE),
                AttributesDescriptor(RadBundle.message("color.enum.const"), OCHighlightingKeys.ENUM_CONST),
                AttributesDescriptor(RadBundle.message("color.function.call"), OCHighlightingKeys.FUNCTION_CALL),
                AttributesDescriptor(RadBundle.message("color.function.declaration"), OCHighlightingKeys.FUNCTION_DECLARATION),
                AttributesDescriptor(RadBundle.message("color.global.variable"), OCHighlightingKeys.GLOBAL_VARIABLE),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.local.variable"), OCHighlightingKeys.LOCAL_VARIABLE),
                AttributesDescriptor(RadBundle.message("color.macro.name"), OCHighlightingKeys.MACRONAME),
                AttributesDescriptor(RadBundle.message("color.macro.parameter"), OCHighlightingKeys.MACRO_PARAMETER),
                AttributesDescriptor(RadBundle.message("color.namespace"), OCHighlightingKeys.NAMESPACE_LIKE),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.line.comment"), OCHighlightingKeys.OC_LINE_COMMENT),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.block.comment"), OCHighlightingKeys.OC_BLOCK_COMMENT),
                AttributesDescriptor(RadBundle.message("color.doxygen.comment"), OCHighlightingKeys.OC_DOC_COMMENT),
                AttributesDescriptor(RadBundle.message("color.doxygen.tag"), OCHighlightingKeys.OC_DOC_COMMENT_TAG),
                AttributesDescriptor(RadBundle.message("color.doxygen.tag.value"), OCHighlightingKeys.OC_DOC_COMMENT_TAG_VALUE),
                AttributesDescriptor(RadBundle.message("color.preprocessor.directive"), OCHighlightingKeys.OC_DIRECTIVE),
                AttributesDescriptor(RadBundle.message("color.preprocessor.path"), OCHighlightingKeys.OC_HEADER_PATH),
                AttributesDescriptor(RadBundle.message("color.overloaded.operator"), OCHighlightingKeys.OVERLOADED_OPERATOR),
                AttributesDescriptor(OptionsBundle.message("options.java.attribute.descriptor.parameter"), OCHighlightingKeys.PARAMETER),
                AttributesDescriptor(RadBundle.message("color.struct.field"), OCHighlightingKeys.STRUCT_FIELD),
                AttributesDescriptor(RadBundle.message("color.struct.union"), OCHighlightingKeys.STRUCT_LIKE),
                AttributesDescriptor(RadBundle.message("color.template.type"), OCHighlightingKeys.TEMPLATE_TYPE),
                AttributesDescriptor(RadBundle.message("color.typedef"), OCHighlightingKeys.TYPEDEF)
        )
    }

    /**
     * Taken from CppLanguage, so the page title matches the language that
     * RadLangCodeStyleSettingsProvider registers.
     */
    override fun getDisplayName(): String {
        return CppLanguage.getDisplayName()
    }

    /**
     * Returns null, so the page has no icon.
     */
    override fun getIcon(): Icon? {
        return null
    }


    /**
     * Through DisplayPrioritySortable, this priority sorts the page with the main language
     * settings pages.
     */
    override fun getPriority(): DisplayPriority {
        return DisplayPriority.KEY_LANGUAGE_SETTINGS
    }

    override fun getAttributeDescriptors(): Array<AttributesDescriptor> {
        return COLOR_ATTRS
    }

    /**
     * Returns the shared empty array, so the page lists text attributes only and no standalone
     * colors such as backgrounds.
     */
    override fun getColorDescriptors(): Array<ColorDescriptor> {
        return ColorDescriptor.EMPTY_ARRAY
    }

    /**
     * Builds the highlighter for the widest language kind and the newest C++ standard. This lets
     * the lexer read the newest syntax in the demo without marking it as bad characters.
     * maxLanguage() is cast to OCLanguageKind because the highlighter constructor takes that type.
     */
    override fun getHighlighter(): SyntaxHighlighter {
        return RadFileHighlighter( CLanguageKind.maxLanguage() as OCLanguageKind, OCLanguageStandard.latestCpp())
    }

    /**
     * The sample gets three edits. The `{$SEMANTIC_DEMO}` placeholder is removed. Each `A` doc-tag
     * value is wrapped so a macro_par span sits inside a cd_comment_tag_val span. A STRINGIFY
     * macro is inserted before each "using namespace", since replace changes every occurrence. For
     * example, "using namespace std;" becomes a tagged "#define STRINGIFY(x) #x" line, a blank
     * line, then "using namespace std;". This shows the macro and macro_par colors.
     */
    override fun getDemoText(): String {
        return CidrCodeStylePreview
                .getCodeSample("Colors", "cpp")
                .replace("{\$SEMANTIC_DEMO}", "")
                .replace("<cd_comment_tag_val>A</cd_comment_tag_val>", "<cd_comment_tag_val><macro_par><cd_comment_tag_val>A</cd_comment_tag_val></macro_par></cd_comment_tag_val>")
                .replace("using namespace", "#define <macro>STRINGIFY</macro>(<macro_par>x</macro_par>) #<macro_par>x</macro_par>\n\nusing namespace")
    }

    /**
     * Starts from the rainbow map so rainbow tags still work, then adds the C/C++ tags. Each
     * assignment replaces any earlier entry with the same name. The names must match the sample's
     * markup exactly, such as "macro_par" in `<macro_par>x</macro_par>`.
     */
    override fun getAdditionalHighlightingTagToDescriptorMap(): MutableMap<String, TextAttributesKey>? {
        val answer = RainbowHighlighter.createRainbowHLM()
        answer["kw"] = OCHighlightingKeys.SELFSUPERTHIS
        answer["evar"] = OCHighlightingKeys.EXTERN_VARIABLE
        answer["gvar"] = OCHighlightingKeys.GLOBAL_VARIABLE
        answer["lvar"] = OCHighlightingKeys.LOCAL_VARIABLE
        answer["par"] = OCHighlightingKeys.PARAMETER
        answer["fun_call"] = OCHighlightingKeys.FUNCTION_CALL
        answer["fun_decl"] = OCHighlightingKeys.FUNCTION_DECLARATION
        answer["op"] = OCHighlightingKeys.OVERLOADED_OPERATOR
        answer["prop"] = OCHighlightingKeys.PROPERTY
        answer["prop_attr"] = OCHighlightingKeys.PROPERTY_ATTRIBUTE
        answer["sfield"] = OCHighlightingKeys.STRUCT_FIELD
        answer["sel_call"] = OCHighlightingKeys.METHOD_CALL
        answer["sel_decl"] = OCHighlightingKeys.METHOD_DECLARATION
        // Text inside `<ifdef>` spans shows the style for code that a preprocessor condition
        // leaves out.
        answer["ifdef"] = OCHighlightingKeys.CONDITIONALLY_NOT_COMPILED
        answer["macro"] = OCHighlightingKeys.MACRONAME
        // Used by the macro parameter spans that getDemoText inserts, both in STRINGIFY and in the
        // doc-tag value.
        answer["macro_par"] = OCHighlightingKeys.MACRO_PARAMETER
        answer["ivar"] = OCHighlightingKeys.INSTANCE_VARIABLE
        answer["struct"] = OCHighlightingKeys.STRUCT_LIKE
        answer["cls"] = OCHighlightingKeys.CLASS_REFERENCE
        answer["prt"] = OCHighlightingKeys.PROTOCOL_REFERENCE
        answer["enum"] = OCHighlightingKeys.ENUM_CONST
        answer["label"] = OCHighlightingKeys.LABEL
        answer["def"] = OCHighlightingKeys.TYPEDEF
        answer["fmt"] = OCHighlightingKeys.OC_FORMAT_STRING_TOKEN
        answer["templt"] = OCHighlightingKeys.TEMPLATE_TYPE
        answer["templv"] = OCHighlightingKeys.TEMPLATE_VALUE
        answer["ns"] = OCHighlightingKeys.NAMESPACE_LIKE
        answer["generic"] = OCHighlightingKeys.GENERIC_PARAMETER
        answer["concept"] = OCHighlightingKeys.CONCEPT
        answer["deduction_guide"] = OCHighlightingKeys.DEDUCTION_GUIDE
        answer["cd_comment"] = OCHighlightingKeys.OC_DOC_COMMENT
        answer["cd_comment_tag"] = OCHighlightingKeys.OC_DOC_COMMENT_TAG
        // This tag is the outer span around the nested macro_par span that getDemoText builds in
        // doc comments.
        answer["cd_comment_tag_val"] = OCHighlightingKeys.OC_DOC_COMMENT_TAG_VALUE
        answer["std_init_list_braces"] = OCHighlightingKeys.STD_INIT_LIST_BRACES
        answer["dep_code"] = OCHighlightingKeys.DEPENDENT_CODE

        return answer
    }
}
