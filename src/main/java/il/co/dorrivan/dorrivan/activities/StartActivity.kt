/*
 * Entry screen that offers two routes: registration by phone, and voucher entry through
 * VoucherActivity. On create it inflates the layout, shows a fixed version label, wires the two
 * buttons, and then asks for fine location permission if it has not been granted yet. The
 * permission answer is only logged, so either outcome leaves the navigation unchanged. Before the
 * phone route opens RegistrationActivity, it removes the voucher code and company id that
 * VoucherActivity stores in the same preferences file.
 */
package il.co.dorrivan.dorrivan.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import org.jetbrains.anko.startActivity

class StartActivity : AppCompatActivity() {

    /**
     * These getters call findViewById on every access and return null if the id is missing from
     * the layout, so every use goes through a safe call and does nothing in that case.
     */
    private val btnWithPhone get() = findViewById<LinearLayout?>(R.id.btnWithPhone)
    private val btnHaveVoucher get() = findViewById<LinearLayout?>(R.id.btnHaveVoucher)
    private val versionNumberTV get() = findViewById<TextView?>(R.id.version_number_start_activity)

    companion object {
        // This code links the request made in checkLocationPermission to the check in
        // onRequestPermissionsResult.
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        versionNumberTV?.text = "ver. 3.3.12 (351)"

        setClickListeners()

        // Check and request location permission
        checkLocationPermission()
    }
    /**
     * Requests the permission only when it is not yet granted. The system dialog runs
     * asynchronously, and the user's answer arrives later in onRequestPermissionsResult, not here.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            // Permission already granted
            Log.d("StartActivity", "Location permission granted")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array counts as denied. Only index 0 is read, because exactly
            // one permission is requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("DEBUG", "Location permission granted in StartActivity")
            } else {
                Log.d("DEBUG", "Location permission denied in StartActivity")
            }
        }
    }


    private fun setClickListeners() {
        btnWithPhone?.setOnClickListener {
            // Drops any voucher code and company id saved by an earlier voucher success, so the
            // phone route starts without them.
            clearVoucherCodeAndCompanyIdFromSP()
            startActivity<RegistrationActivity>()
        }

        btnHaveVoucher?.setOnClickListener {
            // The voucher route keeps whatever is stored; VoucherActivity overwrites both keys
            // only after a successful check.
            startActivity<VoucherActivity>()

        }
    }
    private fun clearVoucherCodeAndCompanyIdFromSP() {
        val sharedPref: SharedPreferences = getSharedPreferences("VoucherAndCompanyIdPreferences", Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            remove("VoucherCode")
            remove("CompanyId")
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }

        Log.d("VoucherActivity", "Voucher code and Company ID cleared from SharedPreferences")
    }

}
