/*
 * Track actions and the playlist dialogs that follow from them. TrackContextMenu is a dropdown
 * that only renders labels and reports clicks, while the three dialogs draw a dimmed full-screen
 * scrim with a fixed-width card centred on it. Apart from the title typed into
 * CreatePlaylistDialog, these functions keep no state of their own: the caller passes the loading,
 * busy and error flags in and gets user choices back through callbacks. The caller controls each
 * dialog's visibility and must remove it after a dismiss or a finished action, because no dialog
 * closes itself.
 */
package cy.hexor.furumi.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.ui.theme.FurumiBlack
import cy.hexor.furumi.ui.theme.FurumiHotOrange
import cy.hexor.furumi.ui.theme.FurumiLine
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurface
import cy.hexor.furumi.ui.theme.FurumiSurfaceHigh
import cy.hexor.furumi.ui.theme.FurumiTextMuted

/**
 * Each item only forwards its click, and nothing here sets expanded to false, so the caller has to
 * collapse the menu after an action as well as on onDismiss. Otherwise the menu stays open over
 * the track.
 */
@Composable
fun TrackContextMenu(
    expanded: Boolean,
    isLiked: Boolean,
    onDismiss: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    isDownloadedForOffline: Boolean,
    isDownloadingForOffline: Boolean,
    canDownloadForOffline: Boolean,
    onDownloadForOffline: () -> Unit,
) {
    // onDismissRequest fires for outside taps and back presses, not for item clicks, so it is the
    // only route to onDismiss inside this menu.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // One item serves both directions: isLiked only picks the label, and the caller's
        // onToggleLike decides whether to like or unlike.
        DropdownMenuItem(
            text = { Text(if (isLiked) "Unlike" else "Like") },
            onClick = onToggleLike,
        )
        DropdownMenuItem(
            text = { Text("Play next") },
            onClick = onPlayNext,
        )
        DropdownMenuItem(
            text = { Text("Play last") },
            onClick = onPlayLast,
        )
        DropdownMenuItem(
            text = { Text("Share") },
            onClick = onShare,
        )
        DropdownMenuItem(
            text = { Text("Add to playlist") },
            onClick = onAddToPlaylist,
        )
        // The label and the enabled state are computed separately from the same three flags. Their
        // combined effect decides whether the item can be tapped.
        DropdownMenuItem(
            text = {
                Text(
                    when {
                        // The when checks downloaded before downloading, so if both flags are true
                        // the label reads "Downloaded". Either flag still disables the item.
                        isDownloadedForOffline -> "Downloaded"
                        // Example: with canDownloadForOffline true, isDownloadingForOffline true
                        // and isDownloadedForOffline false, the label is "Downloading..." and the
                        // item is disabled, so it cannot start a second download. With
                        // canDownloadForOffline false and both other flags false, the label is
                        // "Download offline" but the item stays disabled.
                        isDownloadingForOffline -> "Downloading..."
                        else -> "Download offline"
                    },
                )
            },
            onClick = onDownloadForOffline,
            enabled = canDownloadForOffline && !isDownloadedForOffline && !isDownloadingForOffline,
        )
    }
}

/**
 * The dialog requests its own data on first show and then renders whatever playlists and isLoading
 * the caller feeds back. Choosing a playlist, creating one or cancelling are all just reported,
 * and the dialog stays on screen until the caller removes it.
 */
@Composable
fun AddToPlaylistDialog(
    playlists: List<PlaylistCard>,
    isLoading: Boolean,
    onLoadPlaylists: () -> Unit,
    onCreatePlaylist: () -> Unit,
    onPlaylistSelected: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on Unit, the effect runs once each time the dialog enters composition and not on
    // recomposition. Reopening the dialog reloads the list, but a new onLoadPlaylists lambda
    // passed while it is open is not called.
    LaunchedEffect(Unit) {
        onLoadPlaylists()
    }

    // The outer Surface is the scrim. Any tap on it that the card does not handle calls onDismiss.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onDismiss() },
        color = Color.Black.copy(alpha = 0.6f),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The card has a fixed 300 dp width, and its height follows its content. The scroll
            // handling for the list below depends on that height limit.
            Surface(
                modifier = Modifier
                    .width(300.dp)
                    .clickable(enabled = false) { },
                shape = RoundedCornerShape(16.dp),
                color = FurumiSurfaceHigh,
                border = BorderStroke(1.dp, FurumiLine),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Add to playlist",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Spacer(Modifier.height(16.dp))

                    // Creating a playlist is only reported here. Showing CreatePlaylistDialog and
                    // refreshing this list afterwards are up to the caller.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onCreatePlaylist() },
                        shape = RoundedCornerShape(8.dp),
                        color = FurumiNeonPink,
                    ) {
                        Text(
                            text = "Create playlist",
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = FurumiBlack,
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // isLoading is checked first, so a reload hides any playlists that are already
                    // shown behind the spinner rather than showing stale rows.
                    if (isLoading) {
                        // The fixed 100 dp box keeps the card from collapsing while loading, so it
                        // does not jump in size when the list arrives.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = FurumiNeonPink,
                                strokeWidth = 2.dp,
                            )
                        }
                    } else if (playlists.isEmpty()) {
                        // The empty text only shows once loading has finished, so an empty list
                        // during a load shows the spinner instead.
                        Text(
                            text = "No playlists found",
                            color = FurumiTextMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // The list takes the height left over and scrolls, so Cancel stays in view.
                        Column(
                            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rows are built in the order given, with no sorting or
                            // de-duplication. A list with the same playlist twice shows two rows
                            // with the same id.
                            playlists.forEach { playlist ->
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { onPlaylistSelected(playlist.id) },
                                    shape = RoundedCornerShape(8.dp),
                                    color = FurumiSurface,
                                    border = BorderStroke(1.dp, FurumiLine),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(12.dp),
                                    ) {
                                        Text(
                                            text = playlist.title,
                                            color = MaterialTheme.colorScheme.onBackground,
                                            style = MaterialTheme.typography.labelLarge,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // The count is printed as given with a fixed suffix.
                                        Text(
                                            text = "${playlist.trackCount} tracks",
                                            color = FurumiTextMuted,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))

                    // Cancel does the same as a scrim tap. align(Alignment.End) pushes it right
                    // within a Column that otherwise starts its children at the left edge.
                    Text(
                        text = "Cancel",
                        modifier = Modifier
                            .align(Alignment.End)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onDismiss() }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = FurumiTextMuted,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * The only state the dialog owns is the typed title. Whether a create is in flight and any error
 * text come from the caller, which also decides when to close the dialog after onSubmit.
 */
@Composable
fun CreatePlaylistDialog(
    isCreating: Boolean,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation. The raw
    // text is stored untrimmed so the field never changes what the user is typing.
    var title by rememberSaveable { mutableStateOf("") }
    val trimmedTitle = title.trim()
    // Leading and trailing spaces are dropped before submit. Example: "  Road trip " is submitted
    // as "Road trip", and "   " trims to empty, so canSubmit is false and nothing is sent.
    val canSubmit = trimmedTitle.isNotBlank() && !isCreating
    // Both the Create button and the keyboard Done action go through this lambda. The canSubmit
    // check here is what stops Done from sending a blank title or a second request, because the
    // keyboard action does not follow the button's enabled state.
    val submit = {
        if (canSubmit) {
            onSubmit(trimmedTitle)
        }
    }

    // While isCreating is true the scrim tap is disabled, together with the text field and Cancel
    // button, so the dialog cannot be dismissed halfway through a create.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = !isCreating) {
                onDismiss()
            },
        color = Color.Black.copy(alpha = 0.6f),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier
                    .width(320.dp)
                    .clickable(enabled = false) { },
                shape = RoundedCornerShape(16.dp),
                color = FurumiSurfaceHigh,
                border = BorderStroke(1.dp, FurumiLine),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Create playlist",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Spacer(Modifier.height(14.dp))

                    // singleLine keeps Enter from inserting a newline, so the IME shows Done and
                    // the title stays on one line.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        label = { Text("Playlist title") },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { submit() },
                        ),
                        singleLine = true,
                    )

                    // The error is shown only while the caller passes a non-null message. Clearing
                    // it, for example when the user retries, is up to the caller, because editing
                    // the title does not reset it.
                    if (errorMessage != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = errorMessage,
                            color = FurumiHotOrange,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Spacer(Modifier.height(18.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedButton(
                            onClick = onDismiss,
                            enabled = !isCreating,
                            shape = CircleShape,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.onBackground,
                                disabledContentColor = FurumiTextMuted,
                            ),
                            border = BorderStroke(1.dp, FurumiLine),
                        ) {
                            Text("Cancel")
                        }
                        // onClick uses the same guarded submit as the keyboard, and enabled =
                        // canSubmit greys the button for a blank title or a create in flight.
                        Button(
                            onClick = submit,
                            enabled = canSubmit,
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = FurumiNeonPink,
                                contentColor = FurumiBlack,
                                disabledContainerColor = FurumiSurface,
                                disabledContentColor = FurumiTextMuted,
                            ),
                        ) {
                            // During a create the spinner replaces the label inside the button, so
                            // the button and its row keep the same place instead of shifting the
                            // layout.
                            if (isCreating) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = FurumiBlack,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("Create")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The confirm callback takes no argument. The caller must remember which playlist it opened the
 * dialog for, and the playlist passed here is only used to show its title.
 */
@Composable
fun DeletePlaylistDialog(
    playlist: PlaylistCard,
    isDeleting: Boolean,
    errorMessage: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // As in CreatePlaylistDialog, the scrim only dismisses when no delete is in flight. That stops
    // the dialog from closing while the caller is still waiting for the result.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = !isDeleting) {
                onDismiss()
            },
        color = Color.Black.copy(alpha = 0.6f),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier
                    .width(320.dp)
                    .clickable(enabled = false) { },
                shape = RoundedCornerShape(16.dp),
                color = FurumiSurfaceHigh,
                border = BorderStroke(1.dp, FurumiLine),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Delete playlist?",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Long titles are cut to one line with an ellipsis, so the card keeps a steady
                    // height whatever the playlist is called.
                    Text(
                        text = playlist.title,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "This cannot be undone.",
                        color = FurumiTextMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    // A non-null errorMessage appears between the warning and the buttons, and the
                    // buttons are enabled again once isDeleting turns false. The user can then
                    // retry with Delete or back out with Cancel.
                    if (errorMessage != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = errorMessage,
                            color = FurumiHotOrange,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Spacer(Modifier.height(18.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel and Delete are both disabled only through isDeleting. Unlike
                        // CreatePlaylistDialog, there is no input to check, so Delete is available
                        // as soon as the dialog appears.
                        OutlinedButton(
                            onClick = onDismiss,
                            enabled = !isDeleting,
                            shape = CircleShape,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.onBackground,
                                disabledContentColor = FurumiTextMuted,
                            ),
                            border = BorderStroke(1.dp, FurumiLine),
                        ) {
                            Text("Cancel")
                        }
                        // The confirm button uses the orange colour that also marks error
                        // messages, which sets it apart from the pink used for creating.
                        Button(
                            onClick = onConfirm,
                            enabled = !isDeleting,
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = FurumiHotOrange,
                                contentColor = FurumiBlack,
                                disabledContainerColor = FurumiSurface,
                                disabledContentColor = FurumiTextMuted,
                            ),
                        ) {
                            // The spinner takes the place of the "Delete" label for as long as
                            // isDeleting is true. The dialog stays open after the request, so the
                            // caller must remove it on success or pass an error on failure.
                            if (isDeleting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = FurumiBlack,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("Delete")
                            }
                        }
                    }
                }
            }
        }
    }
}
