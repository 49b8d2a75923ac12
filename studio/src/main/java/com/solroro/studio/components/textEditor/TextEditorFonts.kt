/*
 * Holds the fixed, ordered catalogue of 23 fonts offered by the text editor, so valid indices run
 * from 0 to 22. Each TextEditorState.FontModel pairs a font resource with two drawable resources,
 * one whose name ends in on and one whose name ends in off. A font's place in this list is its
 * identity elsewhere: FontItemContent reads fonts[index] and compares that same index with
 * uiState.fontIdx. Reordering, inserting or removing entries therefore changes which font any
 * stored index points to. Some entries pass a fourth float argument, with values from 0.8 to 0.95.
 * The others leave it out and take whatever default FontModel declares for it.
 */
package com.solroro.studio.components.textEditor

import com.solroro.studio.R

/**
 * As a Kotlin object, the list is built once, on first access, and then shared by every caller.
 */
object TextEditorFonts {
    /**
     * listOf yields a read-only List, so the set of fonts can change only by editing these
     * entries. The list has no link to the lazy list's items, so it must be kept the same length
     * and order as those items.
     */
    val fonts = listOf(
        TextEditorState.FontModel(R.font.souses, R.drawable.text_editor_font_souses_on, R.drawable.text_editor_font_souses_off),
        TextEditorState.FontModel(R.font.ponter, R.drawable.text_editor_font_ponter_on, R.drawable.text_editor_font_ponter_off, 0.8f),
        TextEditorState.FontModel(R.font.komika_axis, R.drawable.text_editor_font_komika_axis_on, R.drawable.text_editor_font_komika_axis_off),
        TextEditorState.FontModel(R.font.attrac_type_reborn, R.drawable.text_editor_font_attrac_type_reborn_on, R.drawable.text_editor_font_attrac_type_reborn_off, 0.95f),
        TextEditorState.FontModel(R.font.kestoy_selfie, R.drawable.text_editor_font_kestoy_selfie_on, R.drawable.text_editor_font_kestoy_selfie_off, 0.93f),
        TextEditorState.FontModel(R.font.arizonia, R.drawable.text_editor_font_arizonia_on, R.drawable.text_editor_font_arizonia_off, 0.90f),
        TextEditorState.FontModel(R.font.black_chancery, R.drawable.text_editor_font_black_chancery_on, R.drawable.text_editor_font_black_chancery_off),
        TextEditorState.FontModel(R.font.great_vibes, R.drawable.text_editor_font_great_vibes_on, R.drawable.text_editor_font_great_vibes_off, 0.88f),
        TextEditorState.FontModel(R.font.lovers_quarrel, R.drawable.text_editor_font_lovers_quarrel_on, R.drawable.text_editor_font_lovers_quarrel_off, 0.85f),
        TextEditorState.FontModel(R.font.playfair, R.drawable.text_editor_font_playfair_on, R.drawable.text_editor_font_playfair_off),
        TextEditorState.FontModel(R.font.yeseva_one, R.drawable.text_editor_font_yeseva_one_on, R.drawable.text_editor_font_yeseva_one_off, 0.95f),
        TextEditorState.FontModel(R.font.neothic, R.drawable.text_editor_font_neothic_on, R.drawable.text_editor_font_neothic_off, 0.95f),
        TextEditorState.FontModel(R.font.migrator, R.drawable.text_editor_font_migrator_on, R.drawable.text_editor_font_migrator_off),
        TextEditorState.FontModel(R.font.laconica, R.drawable.text_editor_font_laconica_on, R.drawable.text_editor_font_laconica_off),
        TextEditorState.FontModel(R.font.indigo_outline, R.drawable.text_editor_font_indigo_outline_on, R.drawable.text_editor_font_indigo_outline_off, 0.85f),
        TextEditorState.FontModel(R.font.action_man_shaded, R.drawable.text_editor_font_action_man_shaded_on, R.drawable.text_editor_font_action_man_shaded_off, 0.8f),
        TextEditorState.FontModel(R.font.dubtronic_inline, R.drawable.text_editor_font_dubtronic_inline_on, R.drawable.text_editor_font_dubtronic_inline_off, 0.8f),
        TextEditorState.FontModel(R.font.the_jacarta, R.drawable.text_editor_font_the_jacarta_on, R.drawable.text_editor_font_the_jacarta_off, 0.9f),
        TextEditorState.FontModel(R.font.sport, R.drawable.text_editor_font_sport_on, R.drawable.text_editor_font_sport_off, 0.95f),
        TextEditorState.FontModel(R.font.foo, R.drawable.text_editor_font_foo_on, R.drawable.text_editor_font_foo_off, 0.95f),
        TextEditorState.FontModel(R.font.quantum_lemon_bold, R.drawable.text_editor_font_quantum_lemon_bold_on, R.drawable.text_editor_font_quantum_lemon_bold_off, 0.95f),
        TextEditorState.FontModel(R.font.modernia_regular, R.drawable.text_editor_font_modernia_regular_on, R.drawable.text_editor_font_modernia_regular_off, 0.95f),
        TextEditorState.FontModel(R.font.zephyr_regular, R.drawable.text_editor_font_zephyr_regular_on, R.drawable.text_editor_font_zephyr_regular_off, 0.95f)
    )
}
