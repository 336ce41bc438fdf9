package il.co.dorrivan.dorrivan.fragments.listFragment

internal val ListFragmentOnCategoryClicked22: () -> Unit = {

}
