/*
 * Suspending extension on the fragment that only runs its location check.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

internal suspend fun SingleClubFragment.addDistanceToClubDataLambda() {
    checkLocation()
}
