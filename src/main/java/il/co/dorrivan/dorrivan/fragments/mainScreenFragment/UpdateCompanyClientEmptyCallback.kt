/*
 * A two-string callback that ignores both arguments and does nothing.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

object UpdateCompanyClientEmptyCallback:(String?,String?)->Unit{
    override fun invoke(city: String?, client: String?) {
    }
}
