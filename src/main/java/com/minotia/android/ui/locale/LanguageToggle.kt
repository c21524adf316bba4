package com.minotia.android.ui.locale

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.minotia.android.R
import com.minotia.android.data.locale.AppLanguage
import com.minotia.android.data.locale.appLanguageFromTags

/**
 * Compose language toggle. Shows the NAME of the language the app will switch to:
 * while in Arabic the button reads "English" (and a tap switches to English);
 * in English it reads "عربي" (and a tap switches to Arabic). The a11y label says
 * the same action in words. Switching sets the AppCompatDelegate per-app locale,
 * so the app re-renders in the target language and direction.
 *
 * Text-labelled (no flag icon), minimum 56dp height, full a11y label.
 */
@Composable
fun LanguageToggleRow(modifier: Modifier = Modifier) {
    // End-aligned, so in RTL it sits at the logical end.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        LanguageToggleButton()
    }
}

@Composable
fun LanguageToggleButton(modifier: Modifier = Modifier) {
    val current = currentAppLanguage()
    val target = current.other
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val a11y = stringResource(switchDescriptionRes(target))
    // A tap replaces the per-app locale list with only the target's tag, so the next read returns
    // the target.
    TextButton(
        onClick = {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(target.tag),
            )
        },
        modifier = modifier
            .defaultMinSize(minHeight = 56.dp)
            .semantics { contentDescription = a11y },
    ) {
        Text(
            text = stringResource(nameRes(target)),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Derive the CURRENT app language. Prefer the per-app locale from
 * AppCompatDelegate; if it is blank, fall back to the resolved Compose
 * configuration locale.
 */
@Composable
fun currentAppLanguage(): AppLanguage {
    // Read before the branch so this composable recomposes on every configuration change, even
    // when the per-app locale decides the result.
    val configuration = LocalConfiguration.current
    // An empty list, meaning no per-app locale is set and the app follows the system, yields a
    // blank string.
    val perApp = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    // May hold several comma-separated tags, e.g. "ar-EG,en-US"; the whole list is handed on.
    val tags = if (perApp.isNotBlank()) perApp else configuration.locales.toLanguageTags()
    return appLanguageFromTags(tags)
}

/**
 * No else branch, so a new AppLanguage value fails to compile until it gets a string here.
 */
@StringRes
private fun nameRes(language: AppLanguage): Int = when (language) {
    AppLanguage.ARABIC -> R.string.language_name_arabic
    AppLanguage.ENGLISH -> R.string.language_name_english
}

@StringRes
private fun switchDescriptionRes(language: AppLanguage): Int = when (language) {
    AppLanguage.ARABIC -> R.string.language_switch_to_arabic_description
    AppLanguage.ENGLISH -> R.string.language_switch_to_english_description
}
