/*
 * Shared constants: boolean detail-validity flags and numeric codes for first name, last name,
 * email and card number.
 */
package il.co.dorrivan.dorrivan.fragments.notRegistered

interface FieldsHolder {

    companion object{
        const val VALID_DETAILS = true
        const val INVALID_DETAILS = false
        const val FIRST_NAME = 1
        const val LAST_NAME = 2
        const val EMAIL = 3
        const val CARD_NUMBER = 4
    }

}
