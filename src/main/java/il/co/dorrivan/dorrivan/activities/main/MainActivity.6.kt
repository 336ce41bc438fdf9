package il.co.dorrivan.dorrivan.activities.main

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Build
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import androidx.core.view.GravityCompat
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog.TwoButtonDialogType.NEED_LOCATION_PERMISSION
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.UserSingleton
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import unnamed.gone
import unnamed.show
import unnamed.toDate

class MainActivity : BaseActivity() {

    var mainActivityViewModel: MainActivityViewModel? = null
    private val app = App.getInstance()

    fun showNeedLocationServiceDialog() {
        // isProviderEnabled is nullable. Null skips this branch, so the dialog is shown only on an
        // explicit false.
        if (isProviderEnabled() == false) {
            val dialog = TwoButtonDialog(
                this@MainActivity,
                NEED_LOCATION_PERMISSION,
                null,
                { it.dismiss() },
                {
                    startActivity(
                        Intent(ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            )
            dialog.show()
        } else if (Build.VERSION.SDK_INT > 28) {//android Q
            val dialog = TwoButtonDialog(
                this@MainActivity,
                NEED_LOCATION_PERMISSION,
                null,
                { it.dismiss() },
                {
                    startActivity(
                        Intent(ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            )
            dialog.show()
        } else {
            PermissionActivity.startPermissionsForResult(
                this@MainActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                locationListener()
            }
        }
    }

    private fun showErrorLocationDialog() {
        OneButtonDialog(this, 13).show()
    }

    /**
     * A null provider state counts as unavailable.
     */
    fun getIsLocationAvailable(): Boolean =
        PermissionActivity.hasPermission(
            this@MainActivity,
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        ) && isProviderEnabled() == true

    /**
     * Either the club's flag or the user-wide setting is enough.
     */
    fun ignoreDistance(club: Club) =
        (club.isIgnoreDistanceToClub == true) || (UserSingleton.getIgnoreDistanceToClub())

    /**
     * Returns true without a location when distance is ignored. Returns false, with no dialog,
     * when the club has no maxDistanceFromClub or no location is known yet.
     */
    fun isClubInDistance(club: Club, withErrorDialog: Boolean = true): Boolean {
        val ignore = ignoreDistance(club)
        if (ignore) return true
        club.maxDistanceFromClub?.toInt()?.also { required ->
            val dest = Location("mine")
            mainActivityViewModel?.latLong?.value?.also { appLatLng ->
                dest.latitude = appLatLng.latitude
                dest.longitude = appLatLng.longitude

                // The single latitude and longitude are used only when clubCoordinates is empty.
                val flag = if (club.clubCoordinates.isNotEmpty()) {
                    (club.clubCoordinates.firstOrNull { clubCoordinate ->
                        val loc = Location("club")
                        // A missing coordinate becomes 0.0, so such a point is measured from 0,0
                        // rather than skipped.
                        loc.latitude = clubCoordinate.latitude ?: 0.0
                        loc.longitude = clubCoordinate.longitude ?: 0.0
                        // distanceTo gives metres. One coordinate within range is enough: with
                        // required 200, points 350 m and 150 m away give true.
                        dest.distanceTo(loc) <= required
                    } != null)
                } else {
                    val loc = Location("club")
                    loc.latitude = club.latitude?.toDouble() ?: 0.0
                    loc.longitude = club.longitude?.toDouble() ?: 0.0
                    dest.distanceTo(loc) <= required
                }
                if (!flag && withErrorDialog) {
                    showErrorLocationDialog()
                }
                return flag

            }
            return false
        }
        return false
    }

    fun initDrawerView() {
        // Without login data the drawer fields are left as they are.
        UserSingleton.getUserLoginData()?.also { data ->
            hello_user_tv.text = getString(R.string.hello, getGreetingMessage(), data.firstName)
            card_number_tv.text = "${getString(R.string.card_number)} ${data.cardNumber}"
            // Any one matching condition hides the card.
            when {
                isUserDemo() -> creditCard.gone()
                UserSingleton.getUserLoginData()?.isGoodiClient == true -> creditCard.gone()
                UserSingleton.getUserLoginData()?.isRetainer == true -> creditCard.gone()
                UserSingleton.getUserLoginData()?.hasSubscriptions == true -> creditCard.gone()
                else -> creditCard.show()
            }

            if (UserSingleton.getUserPhone() == "0500000000") {
                demo_user_logout.show()
            } else {
                demo_user_logout.gone()
            }

            // A null isClientCanChoiceWay still allows the switch, and a null
            // isSpecificSubscription does not block it.
            if (data.isSpecificSubscription != true && data.isClientCanChoiceWay != false && !data.isPrepaid && data.isIgnoreLongWayChoice != true && !isUserDemo()) {
                menu_switch_way.show()
            } else {
                menu_switch_way.gone()
            }
            load_card.show()
            subscirption_time.show()
            subscirption_date_time.show()
            subscirption_time.text = "(${getString(
                R.string.subscription_until,
                data.chargeEndDate?.toDate()
            )})"
        }

    }

    /**
     * Hours 0–11 give the first greeting, 12–15 the second, and 16–23 the third.
     */
    fun getGreetingMessage() = when (Calendar.getInstance()[Calendar.HOUR_OF_DAY]) {
        in 0..11 -> "בוקר טוב"
        in 12..15 -> "אחר צהריים טובים"
        else -> "ערב טוב"
    }

    fun checkDrawer() {
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            drawer_layout.closeDrawer(GravityCompat.END)
        }
        if (!drawer_layout.isDrawerOpen(GravityCompat.END)) {
            app.hideKeyboard(this)
            drawer_layout.openDrawer(GravityCompat.END)
        }
    }

    private fun checkDrawerState() {
        drawer_layout.addDrawerListener(drawerListener)
    }

}
