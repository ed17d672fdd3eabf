/*
 * Holds nine composable content lambdas, and each one renders a single Text whose string comes
 * from a StatusStrings resource. The first five have a RowScope receiver and apply the menu item
 * text style, so they fit slots that expect row content. The last four take no receiver and pass
 * no style. Because they are vals on an object, each lambda is created once and shared by every
 * caller.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import resources.StatusStrings
import theme.AppTextStyles

internal object StatusItemComposables {
    /**
     * stringResource is looked up during composition, so the label follows the current
     * configuration.
     */
    val itemLambda1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StatusStrings.firstMenuOption),
            style = AppTextStyles.Menu.itemTextStyle(),
        )
    }

    val itemLambda2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StatusStrings.secondMenuOption),
            style = AppTextStyles.Menu.itemTextStyle(),
        )
    }

    val itemLambda3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StatusStrings.thirdMenuOption),
            style = AppTextStyles.Menu.itemTextStyle(),
        )
    }

    val itemLambda4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StatusStrings.fourthMenuOption),
            style = AppTextStyles.Menu.itemTextStyle(),
        )
    }

    val itemLambda5: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StatusStrings.fifthMenuOption),
            style = AppTextStyles.Menu.itemTextStyle(),
        )
    }

    /**
     * With no style argument, Text uses the surrounding text style.
     */
    val itemLambda6: @Composable () -> Unit = {
        Text(text = stringResource(StatusStrings.firstSlotLabel))
    }

    val itemLambda7: @Composable () -> Unit = {
        Text(text = stringResource(StatusStrings.secondSlotLabel))
    }

    val itemLambda8: @Composable () -> Unit = {
        Text(text = stringResource(StatusStrings.thirdSlotLabel))
    }

    val itemLambda9: @Composable () -> Unit = {
        Text(text = stringResource(StatusStrings.fourthSlotLabel))
    }
}
