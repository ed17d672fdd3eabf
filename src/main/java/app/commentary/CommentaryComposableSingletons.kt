/*
 * Holds composable lambdas as fields of a single object, so every caller reuses the same lambda
 * instances instead of creating new ones. The list header draws a padded, header-styled title, and
 * emptyContent draws nothing. Each remaining lambda shows one string resource as a label. The
 * three shared labels show the same string but are separate instances.
 */
package app.commentary

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.R
import theme.AppTextStyles

/**
 * Composable lambdas of the commentary bottom sheet that capture nothing.
 */
internal object CommentaryComposableSingletons {

    /**
     * Has LazyItemScope as receiver, so it can only be called as an item inside a lazy list, where
     * it adds 16 dp above and below the title.
     */
    val listHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.list_header),
            modifier = Modifier.padding(vertical = 16.dp),
            style = AppTextStyles.Header.title
        )
    }

    /**
     * Renders nothing, so it can be passed where a composable slot must be filled but nothing
     * should appear.
     */
    val emptyContent: @Composable () -> Unit = {}

    /**
     * Shows the same string resource as secondPairSharedLabel and thirdPairSharedLabel.
     */
    val firstPairSharedLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.shared_label))
    }

    val firstPairLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.first_pair_label))
    }

    val standaloneLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.standalone_label))
    }

    val secondPairSharedLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.shared_label))
    }

    val secondPairLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.second_pair_label))
    }

    val thirdPairSharedLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.shared_label))
    }

    val thirdPairLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.third_pair_label))
    }
}
