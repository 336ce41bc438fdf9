/*
 * Base class for the app's screen fragments. It inflates the layout a subclass names, switches the
 * host activity's WhatsApp button and keyboard mode on resume, and styles the shared toolbar
 * according to the concrete fragment type. `Comp` opens a fragment by class through the `ACTIVITY`
 * helper. `setToolbar` needs the fragment's view to exist, because each step looks its views up
 * through `requireView()`.
 */
package il.co.dorrivan.dorrivan.fragments

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import il.co.dorrivan.dorrivan.fragments.mapFragment.MapFragment
import unnamed.gone
import unnamed.hide
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.history.HistoryOrderFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import il.co.dorrivan.dorrivan.fragments.prepaidCard.PrepaidCardFragment
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import il.co.dorrivan.dorrivan.models.LoginData
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main
import unnamed.onSafeClickListener
import unnamed.show

abstract class BaseFragment : Fragment() {
    open var withBack = true

    val app: App
        get() = App.instance

    /**
     * Null when the fragment is detached or is hosted by another activity type, so every use below
     * goes through `?.`.
     */
    val mainActivity: MainActivity?
        get() = activity as? MainActivity
    /**
     * The `mainActivity` property getter already takes the JVM name `getMainActivity`, so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("mainActivityOrNull") fun getMainActivity() = mainActivity

    /**
     * Precondition: `UserSingleton.userLoginData` must be set, or the `!!` throws a
     * NullPointerException.
     */
    fun getLoginData(): LoginData {
        return UserSingleton.userLoginData!!
    }

    abstract fun getLayout(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // `attachToRoot` is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Swallows clicks on the root view
        view.onSafeClickListener {}
    }


    override fun onResume() {
        super.onResume()
        // The type checks decide the button's state. The four penalty-flow and single-club screens
        // hide it, search and map leave it as the last screen set it, and every other screen shows
        // it.
        when (this) {
            is WayDescriptionFragment,
            is QuestionChooseWay, is WaySignatureFragment, is SingleClubFragment -> {
                mainActivity?.whatsappFab?.gone()
            }
            is SearchFragmentNew, is MapFragment -> {
            }
            else -> {
                mainActivity?.whatsappFab?.show()
            }
        }
        // This runs on every resume, so a mode that another screen set is overwritten.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }


    /**
     * The default `toolbar` argument is evaluated at call time with `requireView()`, so calling
     * this before `onCreateView` has returned, or after the view is destroyed, throws.
     */
    fun setToolbar(
        withCloseIcon: Boolean = false,
        withBackButton: Boolean = true,
        toolbar: View = requireView().findViewById(R.id.my_toolbar)
    ) {
        main {
            toolbar.apply {
                if (withBackButton) {
                    mainActivity?.closeWebView()
                    // The branch chosen gives the toolbar background tint and also sets the title
                    // and icon tints. For example, `SearchFragmentNew` gets the `search_club`
                    // title, untinted icons and a transparent background.
                    this.backgroundTintList = when (this@BaseFragment) {
                        is MapFragment, is SingleClubFragment -> {
                            requireView().findViewById<TextView>(R.id.toolbar_tv).text = ""
                            requireView().findViewById<ImageView>(R.id.navigation_btn).imageTintList =
                                null
                            requireView().findViewById<ImageView>(R.id.back_btn).imageTintList =
                                null
                            ColorStateList.valueOf(Color.TRANSPARENT)
                        }

                        is SearchFragmentNew -> {
                            requireView().findViewById<TextView>(R.id.toolbar_tv).text =
                                getString(R.string.search_club)
                            requireView().findViewById<ImageView>(R.id.navigation_btn).imageTintList =
                                null
                            requireView().findViewById<ImageView>(R.id.back_btn).imageTintList =
                                null
                            ColorStateList.valueOf(Color.TRANSPARENT)
                        }

                        is HistoryOrderFragment -> {
                            requireView().findViewById<TextView>(R.id.toolbar_tv).text =
                                "פרטי כניסות והזמנות"
                            // These two screens turn the navigation button into a drawer toggle
                            // through `checkDrawer`.
                            requireView().findViewById<ImageView>(R.id.navigation_btn).apply {
                                onSafeClickListener {
                                    mainActivity?.checkDrawer()
                                }
                            }
                            primaryColor
                        }

                        is PrepaidCardFragment -> {
                            requireView().findViewById<TextView>(R.id.toolbar_tv).text =
                                "פירוט מוצרים"
                            requireView().findViewById<ImageView>(R.id.navigation_btn).apply {
                                onSafeClickListener {
                                    mainActivity?.checkDrawer()
                                }
                            }
                            primaryColor
                        }

                        else -> {
                            // In this branch `withBackButton` is always true, so the back icon is
                            // always tinted, while the navigation icon is tinted only when a close
                            // icon is requested.
                            if (withBackButton) requireView().findViewById<ImageView>(R.id.back_btn).imageTintList =
                                primaryColor
                            if (withCloseIcon) requireView().findViewById<ImageView>(R.id.navigation_btn).imageTintList =
                                primaryColor
                            ColorStateList.valueOf(Color.WHITE)
                        }
                    }

                    // Both branches call `onBackPressed`.
                    requireView().findViewById<ImageView>(R.id.back_btn).onSafeClickListener {
                        if (this@BaseFragment is QuestionChooseWay)
                            mainActivity?.onBackPressed()
                        else
                            mainActivity?.onBackPressed()
                    }
                } else {

                    // `navigation_btn` is hidden here, but the close-icon step below shows it
                    // again when `withCloseIcon` is true, because that step runs afterwards.
                    if (this@BaseFragment is WayDescriptionFragment) {
                        requireView().findViewById<TextView>(R.id.toolbar_tv).text = ""
                        requireView().findViewById<ImageView>(R.id.navigation_btn).imageTintList =
                            null
                        requireView().findViewById<ImageView>(R.id.navigation_btn).hide()
                        requireView().findViewById<ImageView>(R.id.back_btn).imageTintList = null
                        this.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                    }
                    requireView().findViewById<ImageView>(R.id.back_btn).gone()
                }
            }
            // The close-icon setup runs after the styling above, so it replaces the navigation
            // button's image and click handling set there. This includes the drawer toggle on the
            // history and prepaid screens.
            if (!withCloseIcon) return@main
            requireView().findViewById<ImageView>(R.id.navigation_btn)
                ?.apply {
                    this.setImageResource(R.drawable.xx)
                    // The icon is shrunk unevenly, to 70% of its width and 60% of its height.
                    scaleX = 0.7f
                    scaleY = 0.6f
                    requireView().findViewById<ImageView>(R.id.navigation_btn)?.show()
                    onSafeClickListener {
                        if (this@BaseFragment is QuestionChooseWay)
                            // `QuestionChooseWay` pops the back stack directly, while other
                            // screens go through `onBackPressed`.
                            mainActivity?.popBackStack()
                        else
                            mainActivity?.onBackPressed()
                    }
                }
        }

    }

    /**
     * Does nothing by default; subclasses override it to read their arguments.
     */
    open fun onArguments(bundle: Bundle) {

    }

    /**
     * This is resolved once, when the fragment object is created. The fragment is not yet attached
     * then, so `context` is null and the application context supplies the color.
     */
    val primaryColor: ColorStateList = ColorStateList.valueOf(
        ContextCompat.getColor(
            context ?: app,
            R.color.colorPrimary
        )
    )

    /**
     * `clazz` must be a `BaseFragment` subclass with a public no-argument constructor. Any other
     * class is ignored, and instantiation errors are printed and swallowed, so nothing opens in
     * either case.
     */
    open class Comp(private val clazz: Class<*>) {
        fun open(bundle: Bundle? = null) {
            if (!BaseFragment::class.java.isAssignableFrom(clazz)) return

            try {
                // When `ACTIVITY` is null, nothing opens, and the instance is created only if it
                // is not null.
                ACTIVITY?.open(clazz.newInstance() as BaseFragment, bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
