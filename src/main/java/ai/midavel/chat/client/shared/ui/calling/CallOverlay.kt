/*
 * Draws a full-screen call screen chosen from a CallState value. CallOverlay picks a background
 * gradient from the call kind and hands the state to one of four private content composables; Idle
 * shows only the background. Taps become calls to the lambdas passed in, so any change to the call
 * happens elsewhere and comes back as a new CallState. The connected view ticks a timer once a
 * second from the call's start time, and the ended view calls onDismiss by itself after two
 * seconds. Every button on the screen is drawn by OverlayActionButton.
 */
package ai.midavel.chat.client.shared.ui.calling

import ai.midavel.chat.client.shared.calling.CallKind
import ai.midavel.chat.client.shared.calling.CallState
import ai.midavel.chat.client.shared.calling.EndReason
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

/**
 * Full-screen call overlay.
 * Renders ringing, connecting, connected, and ended states
 * with appropriate controls.
 */
@Composable
fun CallOverlay(
    callState: CallState,
    onHangUp: () -> Unit,
    onConnect: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleVideo: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Idle and Ended carry no kind read here, so they fall back to VOICE and get the voice
    // gradient.
    val kind = when (callState) {
        is CallState.OutgoingRinging -> callState.kind
        is CallState.IncomingRinging -> callState.kind
        is CallState.Connecting -> callState.kind
        is CallState.Connected -> callState.kind
        else -> CallKind.VOICE
    }
    // Each list gives three colour stops that Brush.verticalGradient spreads from top to bottom.
    val gradientColors = if (kind == CallKind.VIDEO) {
        listOf(Color(0xFF1A1A2E), Color(0xFF16213E), Color(0xFF0F3460))
    } else {
        listOf(Color(0xFF0D1B2A), Color(0xFF1B2838), Color(0xFF1A535C))
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(gradientColors)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Incoming and outgoing ringing share one layout and differ only in the isIncoming flag.
        // Idle adds no content, so the gradient Box still fills the screen.
        when (callState) {
            is CallState.Idle -> {}
            is CallState.OutgoingRinging ->
                OverlayRingingContent(false, callState.kind, onHangUp, onConnect)
            is CallState.IncomingRinging ->
                OverlayRingingContent(true, callState.kind, onHangUp, onConnect)
            is CallState.Connecting ->
                OverlayConnectingContent(callState.kind, onHangUp)
            is CallState.Connected ->
                OverlayConnectedContent(callState, onHangUp, onToggleMute, onToggleSpeaker, onToggleVideo)
            is CallState.Ended ->
                OverlayEndedContent(callState.durationMs, callState.reason, onDismiss)
        }
    }
}

/**
 * Ringing screen: a pulsing circle with the call kind's icon, a title, a subtitle and two buttons.
 * The order of the buttons is the same for both directions.
 */
@Composable
private fun OverlayRingingContent(
    isIncoming: Boolean,
    kind: CallKind,
    onHangUp: () -> Unit,
    onConnect: () -> Unit,
) {
    val transition = rememberInfiniteTransition(label = "ringing_pulse")
    // Alpha runs from 0.3 to 1.0 over 1000 ms and then back, because of Reverse, so one full pulse
    // takes 2 seconds.
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse_alpha",
    )

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one below the subtitle share the leftover height equally. That
        // centres the icon and text between the top padding and the button row, so
        // Arrangement.Center has no free space to place.
        Spacer(Modifier.weight(1f))

        // alpha comes before clip and background, so the whole circle and its icon fade together.
        Box(
            modifier = Modifier
                .size(120.dp)
                .alpha(pulseAlpha)
                .clip(CircleShape)
                .background(Color(0xFF4ECDC4)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (kind == CallKind.VIDEO) Icons.Filled.Videocam else Icons.Filled.Call,
                null, Modifier.size(48.dp), tint = Color.White,
            )
        }

        Spacer(Modifier.height(24.dp))

        Text(
            if (isIncoming) "Incoming call" else "Calling\u2026",
            color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (kind == CallKind.VIDEO) "Video call" else "Voice call",
            color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp,
        )

        Spacer(Modifier.weight(1f))

        // Action buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Decline and Cancel both go to onHangUp, so the caller must use its own state to tell
            // them apart.
            OverlayActionButton(
                icon = Icons.Filled.CallEnd,
                label = if (isIncoming) "Decline" else "Cancel",
                backgroundColor = Color(0xFFE63946),
                onClick = onHangUp,
            )
            // Accept on an incoming call and Connect on an outgoing one both fire onConnect.
            OverlayActionButton(
                icon = Icons.Filled.Call,
                label = if (isIncoming) "Accept" else "Connect",
                backgroundColor = Color(0xFF2A9D8F),
                onClick = onConnect,
            )
        }

        Spacer(Modifier.height(48.dp))
    }
}

/**
 * Connecting screen: a dim 100 dp ring with a pulsing 60 dp core inside it, a label and a single
 * cancel button.
 */
@Composable
private fun OverlayConnectingContent(kind: CallKind, onHangUp: () -> Unit) {
    val transition = rememberInfiniteTransition(label = "connecting_pulse")
    // Each leg takes 600 ms, against 1000 ms on the ringing pulse, so this screen pulses faster.
    val dotAlpha by transition.animateFloat(
        initialValue = 0.3f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "dot_alpha",
    )

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))

        // The outer ring stays at a fixed 30% alpha. Only the inner circle takes dotAlpha.
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(CircleShape)
                .background(Color(0xFF2A9D8F).copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .alpha(dotAlpha)
                    .clip(CircleShape)
                    .background(Color(0xFF2A9D8F)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (kind == CallKind.VIDEO) Icons.Filled.Videocam else Icons.Filled.Call,
                    null, Modifier.size(28.dp), tint = Color.White,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Connecting\u2026", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Medium)

        Spacer(Modifier.weight(1f))

        // Connecting offers no other action. Cancelling here fires the same onHangUp as ending a
        // call.
        OverlayActionButton(
            icon = Icons.Filled.CallEnd,
            label = "Cancel",
            backgroundColor = Color(0xFFE63946),
            onClick = onHangUp,
        )

        Spacer(Modifier.height(48.dp))
    }
}

/**
 * Connected screen: a running duration, the call kind and toggle buttons whose icon, label and
 * colour come from the flags in the state.
 */
@Composable
private fun OverlayConnectedContent(
    state: CallState.Connected,
    onHangUp: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleVideo: () -> Unit,
) {
    // Duration timer
    var elapsedMs by remember { mutableStateOf(0L) }
    // Keyed on startedAtMs, so the loop restarts if the start time changes. It is cancelled when
    // this content leaves composition. Each tick reads the wall clock instead of adding 1000, so
    // late delays do not build up error in the shown time. elapsedMs starts at 0, so 00:00 shows
    // until the first tick.
    LaunchedEffect(state.startedAtMs) {
        while (true) {
            elapsedMs = Clock.System.now().toEpochMilliseconds() - state.startedAtMs
            delay(1000)
        }
    }
    // Example: elapsedMs 125400 gives 125 s, then minutes 2 and seconds 5, shown as "02:05". There
    // is no hours field, so an hour-long call shows "60:00".
    val elapsedSeconds = (elapsedMs / 1000).toInt()
    val minutes = elapsedSeconds / 60
    val seconds = elapsedSeconds % 60
    // Both fields are padded to two digits by hand. Minutes of 100 or more print in full.
    val durationText = "${if (minutes < 10) "0$minutes" else "$minutes"}:" +
        "${if (seconds < 10) "0$seconds" else "$seconds"}"

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))

        // Call kind icon
        Box(
            modifier = Modifier.size(120.dp).clip(CircleShape).background(Color(0xFF2A9D8F)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (state.kind == CallKind.VIDEO) Icons.Filled.Videocam else Icons.Filled.Call,
                null, Modifier.size(48.dp), tint = Color.White,
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(durationText, color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            if (state.kind == CallKind.VIDEO) "Video call" else "Voice call",
            color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp,
        )

        Spacer(Modifier.weight(1f))

        // Controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The mute label names the action a tap will take, while the speaker and camera labels
            // name the current mode. An active mute turns the button orange.
            OverlayActionButton(
                icon = if (state.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                label = if (state.isMuted) "Unmute" else "Mute",
                backgroundColor = if (state.isMuted) Color(0xFFF4A261) else Color.White.copy(alpha = 0.15f),
                onClick = onToggleMute,
            )
            OverlayActionButton(
                icon = if (state.isSpeakerOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                label = if (state.isSpeakerOn) "Speaker" else "Earpiece",
                backgroundColor = if (state.isSpeakerOn) Color(0xFF264653) else Color.White.copy(alpha = 0.15f),
                onClick = onToggleSpeaker,
            )
            // The camera toggle only appears for video calls, so the row holds three buttons for
            // voice and four for video.
            if (state.kind == CallKind.VIDEO) {
                OverlayActionButton(
                    icon = if (state.isVideoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    label = if (state.isVideoEnabled) "Camera On" else "Camera Off",
                    backgroundColor = if (state.isVideoEnabled) Color(0xFF264653) else Color.White.copy(alpha = 0.15f),
                    onClick = onToggleVideo,
                )
            }
            // End stays last in the row whether or not the camera button is shown.
            OverlayActionButton(
                icon = Icons.Filled.CallEnd,
                label = "End",
                backgroundColor = Color(0xFFE63946),
                onClick = onHangUp,
            )
        }

        Spacer(Modifier.height(48.dp))
    }
}

/**
 * Ended screen: shows why the call ended and, if any, how long it lasted, then closes itself.
 */
@Composable
private fun OverlayEndedContent(durationMs: Long, reason: EndReason, onDismiss: () -> Unit) {
    // Keyed on Unit, so the effect runs once each time this content enters composition. If the
    // content leaves before 2000 ms, the coroutine is cancelled and onDismiss is not called.
    LaunchedEffect(Unit) {
        delay(2000)
        onDismiss()
    }

    // Same split as the live timer. Example: 61999 ms truncates to 61 s and shows "01:01".
    val durationSeconds = (durationMs / 1000).toInt()
    val minutes = durationSeconds / 60
    val seconds = durationSeconds % 60

    // A when used as a value over an enum must cover every constant. Adding an EndReason therefore
    // fails to compile until it gets a message here.
    val reasonText = when (reason) {
        EndReason.LOCAL_HANGUP -> "You ended the call"
        EndReason.REMOTE_HANGUP -> "Call ended"
        EndReason.ROOM_EXPIRED -> "Call time expired"
        EndReason.ERROR -> "Call failed"
        EndReason.DECLINED -> "Call declined"
        EndReason.CANCELLED -> "Call cancelled"
    }

    AnimatedVisibility(visible = true, enter = fadeIn(), exit = fadeOut()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.CallEnd, null, Modifier.size(64.dp), tint = Color(0xFFE63946))
            Spacer(Modifier.height(16.dp))
            Text(reasonText, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Medium)

            // A duration of 0 or less hides the time line, so a call with no recorded duration
            // shows only the reason.
            if (durationMs > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "${if (minutes < 10) "0$minutes" else "$minutes"}:" +
                        "${if (seconds < 10) "0$seconds" else "$seconds"}",
                    color = Color.White.copy(alpha = 0.6f), fontSize = 18.sp,
                )
            }
        }
    }
}

/**
 * Round 64 dp tap target with a caption below it. The label also serves as the icon's content
 * description.
 */
@Composable
private fun OverlayActionButton(
    icon: ImageVector,
    label: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    iconTint: Color = Color.White,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // clickable comes after clip, so the press ripple is drawn inside the circle.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(backgroundColor)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Passing the label as content description lets a screen reader announce the button's
            // action or mode, even though the icon is decorative elsewhere.
            Icon(icon, label, Modifier.size(28.dp), tint = iconTint)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}
