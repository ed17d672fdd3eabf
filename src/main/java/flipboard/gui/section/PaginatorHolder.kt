package flipboard.gui.section

import flipboard.util.LayoutConfig

/**
 * Layout config key named "paginator", created once at file level and shared.
 */
val paginatorKey: LayoutConfig = LayoutConfig.create("paginator")
