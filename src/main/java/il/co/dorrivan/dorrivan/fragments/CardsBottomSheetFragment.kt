/*
 * Shows a list of cards in a bottom sheet. Tapping a card hands it to the caller's callback and
 * closes the sheet. Every dismissal, whether from a tap, a swipe or a restore, then runs the
 * optional `onDismiss` callback.
 */
package il.co.dorrivan.dorrivan.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.adapters.CardAdapter
import il.co.dorrivan.dorrivan.models.Card

class CardsBottomSheetFragment(
    private val cardList: List<Card>,
    private val onCardClicked: (Card) -> Unit,
    private val onDismiss: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    /**
     * The framework's way back after a rotation or a restored process. The caller's cards and
     * callbacks are gone then, so the restored sheet closes.
     */
    constructor() : this(emptyList(), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater
            .inflate(
                R.layout.fragment_cards_bottomsheet,
                container, false
            )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The caller's callback runs before `dismiss()`, so it still sees the sheet attached.
        CardAdapter(cardList) {
            onCardClicked.invoke(it)
            dismiss()
        }.apply {
            requireView().findViewById<RecyclerView>(R.id.rv_cards).adapter = this
        }


        // Without a layout manager, the RecyclerView lays out no rows even though the adapter is
        // set.
        requireView().findViewById<RecyclerView>(R.id.rv_cards)
            .layoutManager =
            LinearLayoutManager(context)

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After a restore, the instance was built with the no-argument constructor, so this is
        // null and nothing runs.
        this.onDismiss?.invoke()
    }
}
