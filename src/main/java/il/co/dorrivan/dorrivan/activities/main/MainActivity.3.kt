package il.co.dorrivan.dorrivan.activities.main

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import unnamed.ExtensionsUtils

class MainActivity : BaseActivity() {

    private var locationManager: LocationManager? = null

    private var progressDialog: CustomProgressDialog? = null

    private var onProviderEnabled: () -> Unit = { }

    private var onProviderDisabled: () -> Unit = { }

    fun locationListener(onProviderEnabled: () -> Unit, onProviderDisabled: () -> Unit) {

        this.onProviderEnabled = onProviderEnabled

        this.onProviderDisabled = onProviderDisabled

        // Updates are requested only with fine location permission; without it the callbacks are
        // stored but nothing is registered.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Each provider is registered only if the device reports it; 0 ms and 0 m ask for
            // every update.
            if (locationManager?.allProviders?.contains(LocationManager.NETWORK_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            }

            if (locationManager?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
            }
        }

    }

    fun updateUserAmountListener(){

        // Acts only while the back stack holds an entry named "MainScreenFragment".
        if (backstack.map { it.name }.contains("MainScreenFragment")) {

            supportFragmentManager.fragments.forEach {

                if (it is MainScreenFragment) {

                    it.updateUserPrePaidAmount()

                    ExtensionsUtils.delay(2000) { }

                }

            }
        }
    }

    /**
     * True only when both GPS and network providers are on, and false when locationManager is
     * null, so null is never returned.
     */
    fun isProviderEnabled(): Boolean? {
        return if (locationManager == null) {
            false
        } else
            locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun showProgressBar() {
        try {
            // A null dialog gives null here, not false, so nothing is shown; failures are printed,
            // not rethrown.
            if (progressDialog?.isShowing == false) {
                progressDialog?.show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    internal fun dismissProgressBar() {
        try {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

}
