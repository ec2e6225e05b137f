package app.loader

import androidx.fragment.app.Fragment
import tech.pritafen.ralrirel.android.publicModels.RalrirelTabViewItemCustomFragment
import tech.pritafen.ralrirel.android.publicModels.TabViewItemCustomAction

/**
 * Content of one tab: the app's fragment, a host fragment or a custom action.
 */
data class AppFrame(
    var fragment: Fragment? = null,
    val customFragment: RalrirelTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null,
    val isLoaded: Boolean
)
