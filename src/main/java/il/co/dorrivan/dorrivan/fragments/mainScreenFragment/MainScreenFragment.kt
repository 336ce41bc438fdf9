package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

/**
 * The value equals the name, so the plain literal matches it.
 */
const val WITH_BACK = "WITH_BACK"
