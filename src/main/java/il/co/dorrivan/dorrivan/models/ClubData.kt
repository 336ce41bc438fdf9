/*
 * Holds the club, voucher club and city lists read by Gson, and answers record-id lookups across
 * both club lists.
 */
package il.co.dorrivan.dorrivan.models

import com.google.gson.annotations.SerializedName

class ClubData(
    @SerializedName("ClubList")
    var clubList: List<Club> = arrayListOf(),

    @SerializedName("VoucherClubList")
    var voucherClubList: List<Club> = arrayListOf(),

    @SerializedName("CityList")
    var cityList: List<City> = arrayListOf()
) {
    /**
     * Checks only the first voucher club with this id; the result is false when none matches.
     */
    fun isRecordIdInBothLists(recordId: String): Boolean {
        val voucherClub = voucherClubList.find { it.recordId == recordId }
        return voucherClub != null && clubList.any { it.recordId == voucherClub.recordId }
    }

    fun isClubInClubList(club: Club?): Boolean {
        return clubList.contains(club)
    }

    fun isClubInVoucherClubList(clubId: String): Boolean {
        return voucherClubList.any { it.recordId == clubId }
    }

    fun getClubByRecordId(clubId: String): Club? {
        // The club list is searched first, so an id found in both lists returns the club list
        // entry.
        return clubList.find { it.recordId == clubId } ?: voucherClubList.find { it.recordId == clubId }
    }

}
