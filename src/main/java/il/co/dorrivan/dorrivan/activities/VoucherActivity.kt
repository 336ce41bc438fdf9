/*
 * Lets the user type a voucher code, checks it with the server, and on success stores the code and
 * company id in the preferences file that StartActivity clears before opening registration. A text
 * watcher restyles the send button after every edit, and an input filter keeps whitespace out of
 * the field. The send button calls Repository.checkVoucher while a progress bar is shown. The
 * response's error code is then mapped to a dialog by handleApiResponse. Only a success code
 * stores data, sets UserSingleton flags and opens RegistrationActivity, and it does so when the
 * success dialog is dismissed.
 */
package il.co.dorrivan.dorrivan.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

class VoucherActivity : AppCompatActivity() {

    /**
     * Like the other view getters, this one looks the view up again on each access and may return
     * null.
     */
    val btnBack get() = findViewById<ImageView?>(R.id.btnBack)

    val etVoucher get() = findViewById<EditText?>(R.id.etVoucher)
    val btnSendVoucher get() = findViewById<Button?>(R.id.btnSendVoucher)

    /**
     * True when the field is non-empty. It only chooses the send button's colors; the click
     * listener does not read it.
     */
    private var isVoucherValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher)

        setVoucherButton()
        setOnClickListeners()
        voucherTextChangedListeners()
    }

    private fun setVoucherButton() {
        isVoucherValid = etVoucher?.text.toString().isNotEmpty()
        with(btnSendVoucher ?: return) {
            // For example, an empty field gives the inactive background with input_border text,
            // while "AB12" gives colorAccent with white text.
            if (isVoucherValid) {
                this?.setBackgroundColor(this.resources.getColor(R.color.colorAccent))
                this?.setTextColor(this.resources.getColor(R.color.white))
            } else {
                this?.setBackgroundColor(this.resources.getColor(R.color.button_not_active_background))
                this?.setTextColor(this.resources.getColor(R.color.input_border))
            }
        }
    }

    private fun setOnClickListeners() {
        btnSendVoucher?.setOnClickListener {
            callCheckVoucherApi()
        }

        btnBack?.setOnClickListener {
            finish()
        }
    }

    /**
     * The progress bar is dismissed in onFailure, and in onSuccess after a map response has been
     * handled. On failure the field is cleared, and the text watcher then returns the button to
     * its inactive colors.
     */
    private fun callCheckVoucherApi() {
        App.instance.showProgressBar(this)
        Repository.checkVoucher(
            listVoucherCode = arrayListOf(etVoucher?.text.toString()),
            onSuccess = { response, error, message ->
                val map = response as? Map<*, *>
                map?.let {
                    // A missing or non-Int companyId becomes -1, and a missing payment flag
                    // becomes false. A null error becomes -1, which falls into handleApiResponse's
                    // else branch.
                    val companyId = it["companyId"] as? Int ?: -1
                    val isPaymentRequired = it["isPaymentRequired"] as? Boolean ?: false
                    handleApiResponse(
                        error?.toInt() ?: -1,
                        companyId,
                        etVoucher?.text.toString(),
                        isPaymentRequired
                    )
                    App.instance.dismissProgressBar()
                }

            },
            onFailure = {
                App.instance.dismissProgressBar()
                Log.e("ERROR", "CheckVoucher API Call Failed in VoucherActivity on callCheckVoucherApi")
                val dialog = OneButtonDialog(this, OneButtonDialog.ERROR_OCCURED)
                etVoucher?.text?.clear()
                dialog.show()
            }
        )
    }

    /**
     * Error 0 is success. Codes 122 and 126 each get their own message, and any other code,
     * including -1, gets the generic invalid-voucher message. Only the success branch changes
     * state.
     */
    private fun handleApiResponse(error: Int, companyId: Int, voucherCode: String, isVoucherPaymentRequired: Boolean) {
        when (error) {
            0 -> {
                val dialog = OneButtonDialog(this, OneButtonDialog.LOAD_CARD_SUCCESS, message = "הזנת שובר בוצעה בהצלחה")
                // All success side effects wait until the dialog is dismissed. The listener clears
                // the field, records the payment flag, saves the code and company id, and sets
                // hasVouchers before launching registration, so those values are in place when
                // RegistrationActivity starts.
                dialog.setOnDismissListener {
                    etVoucher?.text?.clear()
                    UserSingleton.isVoucherPaymentRequired = isVoucherPaymentRequired
                    saveVoucherCodeAndCompanyIdInSP(voucherCode, companyId)
                    UserSingleton.userLoginData?.hasVouchers = true
                    startActivity(
                        Intent(this, RegistrationActivity::class.java)
                    )
                }
                dialog.show()
                // Called after show(), this still takes effect: back press and outside touches no
                // longer close the dialog.
                dialog.setCancelable(false)
            }

            122 -> {
                val dialog = OneButtonDialog(this, OneButtonDialog.ERROR_OCCURED, message = "השובר כבר מומש")
                dialog.show()
                dialog.setCancelable(false)
            }
            126 -> {
                val dialog = OneButtonDialog(this, OneButtonDialog.ERROR_OCCURED, message = "השובר לא בתוקף")
                dialog.show()
                dialog.setCancelable(false)
            }
            else -> {
                val dialog = OneButtonDialog(this, OneButtonDialog.ERROR_OCCURED, message = "השובר אינו תקין")
                dialog.show()
                dialog.setCancelable(false)
            }
        }
    }

    /**
     * Writes the same file and keys that StartActivity removes. companyId is stored as -1 when the
     * response lacked a usable value.
     */
    private fun saveVoucherCodeAndCompanyIdInSP(voucherCode: String, companyId: Int) {
        val sharedPref: SharedPreferences = getSharedPreferences("VoucherAndCompanyIdPreferences", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString("VoucherCode", voucherCode)
            putInt("CompanyId", companyId)
            apply()
        }
        Log.d("VoucherActivity", "Voucher code saved: $voucherCode")
        Log.d("VoucherActivity", "Company ID saved: $companyId")
    }



    private fun voucherTextChangedListeners() {
        etVoucher?.apply {
            // Reject any input chunk that contains whitespace
            filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                for (i in start until end) {
                    if (Character.isWhitespace(source[i])) {
                        return@InputFilter ""
                    }
                }
                null
            })
        }
        etVoucher?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs after every edit, including the clear() calls in the failure and success paths,
            // so the button colors always match the field.
            override fun afterTextChanged(s: Editable?) {
                setVoucherButton()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
