package util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.Flow

/** [flow], collected only while the composition's lifecycle is at least started. */
@Composable
fun <T> rememberFlowWithLifecycle(flow: Flow<T>): Flow<T> {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    return remember(flow, lifecycle) { flow.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED) }
}
