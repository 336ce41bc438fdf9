package il.co.dorrivan.dorrivan.fragments.mapFragment

internal object VoucherCardStringAction : (String, String) -> Unit {
    /**
     * Both string arguments are ignored, so this callback has no effect.
     */
    override fun invoke(p1: String, p2: String) {}
}
