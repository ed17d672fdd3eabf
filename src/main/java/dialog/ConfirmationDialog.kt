package dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * A two-button dialog. The dismiss button calls [onDismissButtonClick], or [onDismissRequest] when
 * that is null; a tap outside or the back key calls only [onDismissRequest].
 */
@Composable
fun ConfirmationDialog(
    onConfirm: () -> Unit,
    confirmText: String,
    dismissText: String,
    onDismissButtonClick: (() -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { onDismissRequest?.invoke() },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = {
            TextButton(onClick = { (onDismissButtonClick ?: onDismissRequest)?.invoke() }) { Text(dismissText) }
        },
        title = title,
        text = text,
    )
}
