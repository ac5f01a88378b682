/*
 * Renders a themed text input as a column: an optional label, a bordered container holding a
 * leading icon, the editable text and a trailing slot, then a helper or error line.
 * truncateToMaxLength and resolveFieldBorderColor are plain functions, and ChatTextField calls
 * them on each edit and each recomposition. Focus is read from one MutableInteractionSource handed
 * to BasicTextField, and it drives the container colour, border, outer ring and placeholder. A
 * remembered reveal flag switches password masking. The field is controlled, so it shows only the
 * value passed in, and the caller must store the truncated string it receives and pass it back.
 */
package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Keeps at most maxLength chars (null or negative = unlimited). */
fun truncateToMaxLength(incoming: String, maxLength: Int?): String {
    // Null and negative limits both mean no cap, but zero is a real limit, so maxLength 0 turns
    // any input into an empty string.
    if (maxLength == null) return incoming
    if (maxLength < 0) return incoming
    return if (incoming.length <= maxLength) {
        incoming
    } else {
        // With maxLength 3, "hello" becomes "hel"; the cut counts String chars from the start.
        incoming.substring(0, maxLength)
    }
}

/** Border colour precedence (disabled > error > focused > default). */
fun resolveFieldBorderColor(
    focused: Boolean,
    error: Boolean,
    enabled: Boolean,
    defaultBorder: Color,
    focusBorder: Color,
    errorBorder: Color,
): Color {
    // The disabled check comes first, so a disabled field with an error still gets defaultBorder,
    // for example enabled=false and error=true gives defaultBorder.
    if (!enabled) return defaultBorder
    // Error is checked before focus, so a focused field with an error keeps the error border.
    if (error) return errorBorder
    if (focused) return focusBorder
    return defaultBorder
}

/**
 * Token-styled text field; password mode masks the input and shows an eye toggle
 * that reveals or hides it.
 */
@Composable
fun ChatTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    helperText: String? = null,
    errorText: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isPassword: Boolean = false,
    maxLength: Int? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onImeAction: (() -> Unit)? = null,
) {
    val colors = MidavelChat.colors
    val typography = MidavelChat.typography
    // Error state depends only on errorText being non-null; helperText never triggers it.
    val error = errorText != null
    // The same source is passed to BasicTextField below, so its focus events reach
    // collectIsFocusedAsState here.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Starts masked and persists across recompositions while this call stays in composition.
    var passwordRevealed by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(MidavelChat.radius.md)
    // In password mode the caller's visualTransformation is ignored whether the text is masked or
    // revealed.
    val effectiveVisualTransformation = when {
        isPassword && !passwordRevealed -> PasswordVisualTransformation()
        isPassword && passwordRevealed -> VisualTransformation.None
        else -> visualTransformation
    }
    // Only KeyboardType.Text is upgraded to Password; any other type the caller passes is kept as
    // given.
    val effectiveKeyboardType = if (isPassword && keyboardType == KeyboardType.Text) {
        KeyboardType.Password
    } else {
        keyboardType
    }

    // The container colour has no error case; only disabled and focus change it, with disabled
    // taking precedence.
    val containerColor = when {
        !enabled -> colors.surfaceMuted
        focused -> colors.inputBgFocus
        else -> colors.inputBg
    }
    val borderColor = resolveFieldBorderColor(
        focused = focused,
        error = error,
        enabled = enabled,
        defaultBorder = colors.inputBorder,
        focusBorder = colors.primary,
        errorBorder = colors.danger,
    )
    // Same precedence as the border, except the ring is transparent unless the field has an error
    // or is focused.
    val ringColor = when {
        !enabled -> Color.Transparent
        error -> colors.danger.copy(alpha = FIELD_RING_ALPHA)
        focused -> colors.primary.copy(alpha = FIELD_RING_ALPHA)
        else -> Color.Transparent
    }
    val textColor = if (enabled) colors.text else colors.text.copy(alpha = DISABLED_TEXT_ALPHA)
    val textStyle = typography.bodyLarge.copy(color = textColor)

    val ringRadius = MidavelChat.radius.md
    // Keyed on colour and radius, so drawBehind receives the same lambda instance until one of
    // them changes.
    val drawRing: DrawScope.() -> Unit = remember(ringColor, ringRadius) {
        {
            if (ringColor != Color.Transparent) {
                // The rect grows by half the stroke on each side and the stroke is centred on its
                // edge, so the ring lies wholly outside the field; at density 2 the 3dp stroke is
                // 6px, drawn from (-3,-3) with size width+6 by height+6.
                val ringWidth = FIELD_RING_STROKE.dp.toPx()
                // Adding half the stroke to the corner radius keeps the ring's corners concentric
                // with the field's rounded shape.
                val ringOuterRadius = ringRadius.toPx() + ringWidth / 2f
                drawRoundRect(
                    color = ringColor,
                    topLeft = Offset(-ringWidth / 2f, -ringWidth / 2f),
                    size = Size(size.width + ringWidth, size.height + ringWidth),
                    cornerRadius = CornerRadius(ringOuterRadius, ringOuterRadius),
                    style = Stroke(width = ringWidth),
                )
            }
        }
    }

    // Every input passes through truncateToMaxLength before reaching the caller.
    val sinkChange = remember(onValueChange, maxLength) {
        { next: String -> onValueChange(truncateToMaxLength(next, maxLength)) }
    }
    // Done, Go, Next, Search and Send all route to the one onImeAction callback; when it is null,
    // pressing the IME key does nothing here.
    val keyboardActions = remember(onImeAction) {
        KeyboardActions(
            onDone = { onImeAction?.invoke() },
            onGo = { onImeAction?.invoke() },
            onNext = { onImeAction?.invoke() },
            onSearch = { onImeAction?.invoke() },
            onSend = { onImeAction?.invoke() },
        )
    }

    // In password mode the eye toggle replaces the caller's trailingIcon, which is then never
    // shown.
    val secureTrailing: (@Composable () -> Unit)? = if (isPassword) {
        {
            // toggled mirrors the revealed state, so the button looks toggled on while the text is
            // visible.
            ChatIconButton(
                onClick = { passwordRevealed = !passwordRevealed },
                contentDescription = if (passwordRevealed) "Hide password" else "Show password",
                size = ChatIconButtonSize.Sm,
                enabled = enabled,
                toggled = passwordRevealed,
                content = {
                    Icon(
                        imageVector = if (passwordRevealed) ChatIcons.VisibilityOff else ChatIcons.Visibility,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )
        }
    } else {
        trailingIcon
    }

    // The caller's modifier applies to the whole column, label and bottom text included, not just
    // the input box.
    Column(modifier = modifier) {
        if (label != null) {
            Text(
                text = label,
                style = typography.labelMedium,
                color = colors.textSecondary,
                modifier = Modifier.padding(bottom = MidavelChat.spacing.xs),
            )
        }

        // drawBehind sits before clip in the chain, so the ring drawn outside the bounds is not
        // cut off by the rounded clip.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind(drawRing)
                .clip(shape)
                .background(containerColor, shape)
                .border(width = 1.dp, color = borderColor, shape = shape)
                .defaultMinSize(minHeight = MIN_FIELD_HEIGHT.dp)
                .padding(horizontal = MidavelChat.spacing.md),
            contentAlignment = Alignment.CenterStart,
        ) {
            // spacedBy puts a gap only between the slots that are present, so a missing icon
            // leaves no empty gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                if (leadingIcon != null) {
                    // Icons supplied by the caller inherit colors.icon through LocalContentColor
                    // unless they set their own tint.
                    CompositionLocalProvider(LocalContentColor provides colors.icon) {
                        leadingIcon()
                    }
                }
                // weight(1f) gives the text all the width left between the leading and trailing
                // slots.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // onValueChange goes through sinkChange, so the caller only ever receives text
                    // within maxLength.
                    BasicTextField(
                        value = value,
                        onValueChange = sinkChange,
                        enabled = enabled,
                        readOnly = readOnly,
                        singleLine = singleLine,
                        textStyle = textStyle,
                        cursorBrush = SolidColor(colors.primary),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = effectiveKeyboardType,
                            imeAction = imeAction,
                        ),
                        keyboardActions = keyboardActions,
                        visualTransformation = effectiveVisualTransformation,
                        interactionSource = interactionSource,
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { innerTextField ->
                            if (value.isEmpty() && !focused && placeholder != null) {
                                // The placeholder hides as soon as the field gains focus, even
                                // while the value is still empty, and it is drawn in the same box
                                // as the inner text field, overlapping it.
                                Text(
                                    text = placeholder,
                                    style = textStyle.copy(color = colors.textPlaceholder),
                                )
                            }
                            innerTextField()
                        },
                    )
                }
                // The password toggle renders regardless of `enabled`.
                if (secureTrailing != null) {
                    // The trailing slot, whether the eye toggle or the caller's icon, also gets
                    // colors.icon as its content colour.
                    CompositionLocalProvider(LocalContentColor provides colors.icon) {
                        secureTrailing()
                    }
                }
            }
        }

        // errorText takes priority over helperText, so the helper is hidden whenever an error is
        // shown.
        val bottomText = errorText ?: helperText
        if (bottomText != null) {
            // The danger colour is used only when the text shown is the error; helper text uses
            // colors.textMuted.
            Text(
                text = bottomText,
                style = typography.bodySmall,
                color = if (error) colors.danger else colors.textMuted,
                modifier = Modifier.padding(top = MidavelChat.spacing.xs),
            )
        }
    }
}

/** Minimum field height in dp. */
private const val MIN_FIELD_HEIGHT = 44

/** Focus/error outer-ring width in dp. */
private const val FIELD_RING_STROKE = 3

/** Focus/error ring opacity. */
private const val FIELD_RING_ALPHA = 0.12f

/** Disabled text opacity. */
private const val DISABLED_TEXT_ALPHA = 0.6f
