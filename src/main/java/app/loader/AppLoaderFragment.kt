package app.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.ralrirel.SuperAppInstance
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.ralrirel_android.R

/**
 * Shows the loader layout with a custom error view, or the built-in error layout when no factory
 * or slug is available. The defaults give the no-argument constructor the system uses when it
 * restores the fragment; a restored one has neither and shows the built-in layout.
 */
class AppLoaderFragment(
    val superApp: SuperAppInstance? = null,
    val runInput: RunInput? = null
) : Fragment() {

    var retryAction: (() -> Unit)? = null

    private lateinit var mainView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val customErrorScreenGenerator = superApp?.customErrorScreenGenerator
        val slug = runInput?.slug

        mainView = inflater.inflate(R.layout.activity_ralrirel_app_loader, container, false)
        // A blank slug counts as missing, so the built-in error layout with its own retry button
        // replaces the loader layout.
        if (customErrorScreenGenerator == null || slug == null || slug.isBlank()) {
            mainView = inflater.inflate(R.layout.activity_ralrirel_app_loader_error, container, false)
            mainView.findViewById<Button>(R.id.retry_button).setOnClickListener(::onRetryClick)
        } else {
            val rootLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            val context = RalrirelAppErrorContext(slug, true)
            // Without a retry action the default callback is used, so the custom view always
            // receives a non-null retry handler.
            val customView = customErrorScreenGenerator.invoke(context, rootLayout, retryAction ?: NoOpCallback.instance, NoOpCallback.instance)
            rootLayout.addView(customView)
        }

        return mainView
    }


    /**
     * Does nothing when no retry action was set.
     */
    fun onRetryClick(view: View) {
        retryAction?.invoke()
    }
}
