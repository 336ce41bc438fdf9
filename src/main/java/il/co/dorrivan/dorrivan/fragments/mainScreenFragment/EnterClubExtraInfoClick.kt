/*
 * Posts the club's record id, name, terminal id and bin type to extraInfoClicked; if any of the
 * four is null, invoke returns and nothing is posted.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.models.Club

internal class EnterClubExtraInfoClick(private val fragment: MainScreenFragment, private val chosenClub: Club): (() -> Unit) {

    override fun invoke() {
        fragment.mainActivity?.mainActivityViewModel?.extraInfoClicked?.postValue(arrayOf(
            chosenClub.recordId?:return,
            chosenClub.name?:return,
            chosenClub.terminalId?:return,
            chosenClub.binType?:return))

    }

}
