package il.co.dorrivan.dorrivan.fragments.listFragment

internal val ListFragmentOnSubCategoryClicked112: () -> Unit = {

}
