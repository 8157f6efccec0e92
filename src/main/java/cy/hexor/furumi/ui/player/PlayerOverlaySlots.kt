/*
 * Holds ready-made composable lambdas for player overlay buttons, labels and a search field, kept
 * as top-level values so each is built once and handed to slot parameters. Icon slots take a
 * BoxScope receiver, so they must be invoked inside a Box-based container, while the label and
 * placeholder slots have no receiver. The glyphs take the theme's onBackground colour, read when
 * they compose, except the search icon, which uses the fixed FurumiBlack.
 */
package cy.hexor.furumi.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.ui.theme.FurumiBlack

internal val shareButtonContent: @Composable BoxScope.() -> Unit = {
    ShareGlyph(
        modifier = Modifier.size(20.dp),
        color = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * Sized 22dp, two more than the other glyph slots here.
 */
internal val moreButtonContent: @Composable BoxScope.() -> Unit = {
    MoreDotsGlyph(
        modifier = Modifier.size(22.dp),
        color = MaterialTheme.colorScheme.onBackground,
    )
}

internal val previousButtonContent: @Composable BoxScope.() -> Unit = {
    PreviousGlyph(
        modifier = Modifier.size(20.dp),
        color = MaterialTheme.colorScheme.onBackground,
    )
}

internal val nextButtonContent: @Composable BoxScope.() -> Unit = {
    NextGlyph(
        modifier = Modifier.size(20.dp),
        color = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * The Box adds 14dp on each side and centres the text, so the label keeps its inset inside wider
 * containers.
 */
internal val showPreviousLabel: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(
            text = "Show previous",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

internal val searchUserPlaceholder: @Composable () -> Unit = {
    Text(text = "Search user", style = MaterialTheme.typography.bodyLarge)
}

internal val searchIconContent: @Composable () -> Unit = {
    SearchGlyph(
        modifier = Modifier.size(20.dp),
        color = FurumiBlack,
    )
}
