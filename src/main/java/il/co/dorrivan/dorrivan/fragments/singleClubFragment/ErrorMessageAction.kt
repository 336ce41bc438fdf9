package il.co.dorrivan.dorrivan.fragments.singleClubFragment

internal class ErrorMessageAction(val message: String, val owner: SingleClubFragment) : () -> Unit {
    override fun invoke() {
        // Reload the club data when the subscription is temporarily blocked
        if (message.contains("המנוי בחסימה זמנית")) {
            owner.clubId?.let { owner.singleClubViewModel.getSingleClubData(it) }
        }
        // Clears the message on every call, with or without a reload. Does nothing if errorMessage
        // is null.
        owner.singleClubViewModel.errorMessage?.postValue("")
    }
}
