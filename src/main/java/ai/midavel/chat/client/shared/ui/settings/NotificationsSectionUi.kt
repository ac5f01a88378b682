/*
 * Shows the notification settings card, driven by the component's state: a loading line, an error
 * with an optional Retry, or four switches and a Reset button. On entering composition it asks the
 * component to refresh. Every switch and button launches a suspend helper on a scope tied to this
 * composable. The switches show only what the state holds, so the UI changes once the component
 * publishes a new state. A toast host drawn over the card confirms a reset.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Notifications card: switches for the master toggle, message previews, in-app sound and
 * vibration, and a Reset button that restores the defaults and confirms with a toast.
 */
@Composable
fun NotificationsSectionUi(
    component: NotificationsSettingsComponent,
    modifier: Modifier = Modifier,
) {
    val state by component.state.collectAsState()
    // Coroutines launched from click handlers run in this scope and are cancelled when the section
    // leaves composition, even if a write is still in progress.
    val scope = rememberCoroutineScope()
    // This one host state is shared by every toast in the section, so the reset toast and the host
    // below must use the same instance.
    val toastHostState = rememberChatToastHostState()

    // Keyed on Unit, so the stored toggles are read once each time the section enters composition.
    LaunchedEffect(Unit) { refreshNotificationsSettings(component) }

    // The Box lets the toast host sit on top of the card, anchored to its bottom edge, instead of
    // adding height to the card.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        ChatCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = notificationsSectionTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium,
            )
            Spacer(Modifier.height(MidavelChat.spacing.sm))

            // State is copied into a local so the when branches can smart-cast it; a delegated
            // property cannot be smart-cast.
            when (val s = state) {
                is NotificationsUiState.Loading -> Text(
                    text = notificationsLoadingLabel(),
                    color = MidavelChat.colors.textMuted,
                    style = MidavelChat.typography.bodyMedium,
                )

                is NotificationsUiState.Error -> {
                    // The error message is shown exactly as the component provides it, in the
                    // danger colour.
                    Text(
                        text = s.message,
                        color = MidavelChat.colors.danger,
                        style = MidavelChat.typography.bodyMedium,
                    )
                    // When the error is not retryable, only the message is shown and the card
                    // offers no way to reload it.
                    if (s.isRetryable) {
                        Spacer(Modifier.height(MidavelChat.spacing.sm))
                        // Retry runs the same refresh as the effect above, so failure and recovery
                        // follow the same path as the first load.
                        ChatButton(
                            onClick = { scope.launch { refreshNotificationsSettings(component) } },
                            variant = ChatButtonVariant.Secondary,
                        ) { Text(notificationsRetryButtonLabel()) }
                    }
                }

                is NotificationsUiState.Ready -> {
                    // The switch's checked value comes only from s, with no local copy: a tap
                    // sends the requested value as next, and the switch flips only if the
                    // component then publishes a Ready state that holds it. If the write leaves
                    // the state unchanged, the switch stays where it was.
                    NotificationToggleRow(notificationsMasterLabel(), s.masterEnabled) { next ->
                        scope.launch { setNotificationsMasterEnabled(component, next) }
                    }
                    // Previews, sound and vibration each have their own setter and state field;
                    // none of these rows is disabled when the master switch is off.
                    NotificationToggleRow(notificationsPreviewsLabel(), s.previewsEnabled) { next ->
                        scope.launch { setNotificationPreviewsEnabled(component, next) }
                    }
                    NotificationToggleRow(notificationsInAppSoundLabel(), s.inAppSoundEnabled) { next ->
                        scope.launch { setNotificationInAppSoundEnabled(component, next) }
                    }
                    NotificationToggleRow(notificationsVibrationLabel(), s.vibrationEnabled) { next ->
                        scope.launch { setNotificationVibrationEnabled(component, next) }
                    }
                    // The Reset button shows only in the Ready state, so defaults can't be
                    // restored while the card is loading or showing an error.
                    Spacer(Modifier.height(MidavelChat.spacing.sm))
                    ChatButton(
                        onClick = {
                            scope.launch {
                                // The two calls run in order in one coroutine, so the toast
                                // appears only after the reset returns. Unlike the profile's save
                                // toast, it does not check the resulting state first.
                                resetNotificationsToDefaults(component)
                                showNotificationPreferencesResetToast(toastHostState)
                            }
                        },
                        variant = ChatButtonVariant.Secondary,
                    ) { Text(notificationsResetButtonLabel()) }
                }
            }
        }

        // Declared after the card, so it is drawn on top of it within the Box.
        ChatToastHost(state = toastHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * A row with the label on the left and the switch on the right; Text's weight(1f) takes the
 * remaining width, so the switch keeps its natural size at the end.
 */
@Composable
private fun NotificationToggleRow(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // onCheckedChange passes the requested new value, not the current one; the callers call it
        // next and forward it to the component.
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

/**
 * Toast text for a finished reset; the reset toast helper called above is the one that displays
 * it.
 */
internal fun notificationPreferencesResetToastText(): String = "Notification preferences reset"

internal fun notificationsSectionTitle(): String = "Notifications"

internal fun notificationsLoadingLabel(): String = "Loading notification settings…"

internal fun notificationsRetryButtonLabel(): String = "Retry"

/**
 * Same text as the section title, but a separate function, so either can change without affecting
 * the other.
 */
internal fun notificationsMasterLabel(): String = "Notifications"

internal fun notificationsPreviewsLabel(): String = "Message previews"

internal fun notificationsInAppSoundLabel(): String = "In-app sound"

internal fun notificationsVibrationLabel(): String = "Vibration"

internal fun notificationsResetButtonLabel(): String = "Reset to defaults"
