/*
 * Keeps registration constants in an interface's companion; they are read as
 * PhoneFieldsHolder.PHONE_NUMBER and the like and inlined at each use.
 */
package il.co.dorrivan.dorrivan.fragments.registerSendCode

/**
 * Holds shared constants only and declares nothing to implement.
 */
interface PhoneFieldsHolder {
    companion object {
        const val PHONE_NUMBER = 3
        const val VALID_DETAILS = true
        const val INVALID_DETAILS = false
    }
}
