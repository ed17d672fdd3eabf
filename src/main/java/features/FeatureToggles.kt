package features

/** Switches for features that are rolled out gradually; off until a build turns them on. */
object FeatureToggles {
    var isMagazineInfoEnabled: Boolean = false
}
