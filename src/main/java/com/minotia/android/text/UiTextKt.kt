package com.minotia.android.text

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** `uiText(R.string.x, arg)` — shorthand for building a [UiText.Res]. */
fun uiText(@StringRes id: Int, vararg args: Any): UiText = UiText.Res(id, args.toList())

/** Resolves this [UiText] with the live composition `LocalContext` — call from `@Composable`. */
@Composable
fun UiText.resolve(): String = when (val t = this) {
    is UiText.Res -> stringResource(t.id, *t.args.toTypedArray())
    is UiText.Raw -> t.value
}

/** Resolves this [UiText] with [context]'s current `Configuration`. For ViewModels / non-composable code. */
fun UiText.resolve(context: Context): String = when (val t = this) {
    is UiText.Res -> context.getString(t.id, *t.args.toTypedArray())
    is UiText.Raw -> t.value
}
