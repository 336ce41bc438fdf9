/*
 * Shows thirteen yes/no health questions, collects the answers, and sends them as a health
 * statement once every question is answered and the declaration is ticked. onViewCreated gathers
 * the thirteen question layouts and writes their titles, and onResume then attaches the click
 * handlers, so the layout list must be filled before the handlers index into it. Each answer is
 * written into chosenAnswersMap, and the send button is enabled only when that map holds 13
 * entries and the declaration flag is set. The server reply goes to onSendHealthFormSuccess, which
 * either moves on to the terms form or the main activity, or shows an error.
 */
package il.co.dorrivan.dorrivan.fragments.healthFormPartA

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.termsForm.TermsFragment
import il.co.dorrivan.dorrivan.models.Question
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import java.util.ArrayList
import java.util.TreeMap

import org.jetbrains.anko.internals.AnkoInternals

import unnamed.onSafeClickListener

/**
 * The question models, the answers map and the declaration flag belong to the fragment instance,
 * so they outlive a rebuilt view. Only questionsLayoutArray is rebuilt with each view.
 */
class HealthFormPartAFragment : BaseFragment() {

    /**
     * Evaluated on every access, and null when the host is not a HealthActivity, in which case the
     * progress-bar calls do nothing.
     */
    private val healthActivity get() =
        activity as? HealthActivity

    /**
     * Looked up on every access through requireView, which throws when the fragment has no view,
     * so it can only be used while the view exists.
     */
    private val editDetailsButton get() =
        requireView().findViewById<TextView?>(R.id.r_edit_details_btn)

    private val agreeToDeclarationCheckBox get() =
        requireView().findViewById<ImageView>(R.id.checkbox_i_agree_to_declaration)

    /**
     * Becomes true only while all 13 answers are present, because the declaration click handler
     * ignores a tick before that.
     */
    private var isIAgreeButtonClicked = false

    // the questions shown in the form
    private var questions: ArrayList<Question> = generateQuestions()

    /**
     * layout views arrays
     **/
    private val questionsLayoutArray = ArrayList<View>()

    /**
     * Keys are 1-based question numbers (index + 1), and each value is true for yes. A changed
     * answer overwrites its key, so size counts distinct answered questions; for example,
     * answering question 3 yes and then no leaves one entry, 3 -> false. TreeMap keeps the keys in
     * ascending order when the map is sent.
     */
    internal var chosenAnswersMap = TreeMap<Int, Boolean>()

    override fun getLayout(): Int = R.layout.fragment_health_form

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layouts of an earlier view (kept on the back stack) are detached: drop them.
        questionsLayoutArray.clear()
        // Must run before addDataToViews and before onResume, since both walk this list by index.
        addQuestionViewToList()
        addDataToViews()
    }

    override fun onResume() {
        super.onResume()

        // Handlers are attached here, after the view exists, and again on every resume.
        setClickListeners()

        // Restores the button state when the fragment comes back with answers and the tick already
        // kept in the instance fields.
        editDetailsButton?.isEnabled =
            if ((chosenAnswersMap.size == 13) && isIAgreeButtonClicked)
                true
            else
                false
    }

    internal fun checkClickedButton() {
        // 13 is the number of questions and layouts. A smaller map means at least one question is
        // still unanswered.
        if (chosenAnswersMap.size == 13) {

            // The declaration can only be ticked once all 13 answers exist, and answers are never
            // removed, so this branch runs when an answer changes after ticking. It re-applies the
            // ticked image and the enabled button.
            if (isIAgreeButtonClicked) {
                agreeToDeclarationCheckBox?.setBackgroundResource(R.drawable.checkbox2)
                editDetailsButton?.isEnabled = true
            }

            Log.i("", ":::map size is 13 and the map is : $chosenAnswersMap")
        }
    }

    private fun setClickListeners() {
        // Each handler captures its own i, which serves as the position both in
        // questionsLayoutArray and in questions.
        questionsLayoutArray.indices.forEach { i ->
            // checkbox no
            questionsLayoutArray[i].findViewById<ImageView>(R.id.checkbox_no)
                .onSafeClickListener {
                    questionsLayoutArray[i].findViewById<ImageView>(R.id.checkbox_yes)
                        .setImageResource(R.drawable.checkbox1)

                    questionsLayoutArray[i].findViewById<ImageView>(R.id.checkbox_no)
                        .setImageResource(R.drawable.checkbox2)

                    // A no answer sets the model to false and stores it under key i + 1; for
                    // example, the layout at index 0 writes key 1.
                    questions[i].isClicked = false
                    chosenAnswersMap[i + 1] = questions[i].isClicked

                    checkClickedButton()
                }

            // checkbox yes
            questionsLayoutArray[i].findViewById<ImageView>(R.id.checkbox_yes)
                .onSafeClickListener {
                    questionsLayoutArray[i].findViewById<ImageView>(R.id.checkbox_yes)
                        .setImageResource(R.drawable.checkbox2)

                    questionsLayoutArray[i].findViewById<ImageView>(R.id.checkbox_no)
                        .setImageResource(R.drawable.checkbox1)

                    questions[i].isClicked = true
                    chosenAnswersMap[i + 1] = questions[i].isClicked

                    checkClickedButton()
                }
        }

        // Acts as a toggle. A tick while fewer than 13 answers exist changes nothing. An untick is
        // always allowed and disables the send button again.
        agreeToDeclarationCheckBox?.onSafeClickListener {
            if (!isIAgreeButtonClicked) {
                if (chosenAnswersMap.size == 13) {
                    agreeToDeclarationCheckBox?.setBackgroundResource(R.drawable.checkbox2)
                    isIAgreeButtonClicked = true
                    editDetailsButton?.isEnabled = true;
                }
            } else if (isIAgreeButtonClicked) {
                agreeToDeclarationCheckBox?.setBackgroundResource(R.drawable.checkbox1)
                isIAgreeButtonClicked = false;
                editDetailsButton?.isEnabled = false;
            }
        }

        // The progress bar is shown before the network check, so each exit path has to dismiss it.
        editDetailsButton?.onSafeClickListener {
            try {
                healthActivity?.showProgressBar()

                // The statement is sent only when a network is available; otherwise closing the
                // no-network message hides the progress bar. The callback then receives the
                // server's error number and message.
                if (app.isNetworkAvailable(activity) { healthActivity?.dismissProgressBar() })
                    Repository.sendHealthStatement(chosenAnswersMap) { errorNumber, error -> onSendHealthFormSuccess(errorNumber, error) }


            } catch (e: Exception) {
                // Exceptions thrown inside this handler are printed and swallowed rather than
                // reaching the user.
                e.printStackTrace()
            }
        }
    }

    /**
     * Receives every server reply, successful or not. An error number of "0" counts as success,
     * and any other value, including null, takes the error branch.
     */
    internal fun onSendHealthFormSuccess(errorNumber: String?, error: String?) {
        if (errorNumber == "0") {
            UserSingleton.userLoginData?.let {
                // Marks the health statement as done in the in-memory login data before choosing
                // where to go next.
                it.showHealthConditionStatementForm = false

                if (it.showTermOfUseConditionStatementForm == true) {
                    // When the terms form is still due it opens next. Otherwise the main activity
                    // starts and this activity is finished, so Back does not return to the form.
                    ACTIVITY?.open(TermsFragment::class.java.newInstance(), null, null)
                } else {
                    AnkoInternals.internalStartActivity(requireActivity(), MainActivity::class.java, emptyArray())
                    activity?.finish()
                }
            }
        } else {
            // On failure the server's message is shown, or a fixed fallback message when it is
            // null. The answers and the tick stay in place for another attempt.
            OneButtonDialog(
                activity,
                message = error ?: "אירעה שגיאה"
            ).show()

            // Hiding the progress bar here re-enables interaction with the form.
            healthActivity?.dismissProgressBar()
        }
    }

    /**
     * Builds the 13 questions with ids 0 to 12, in the same order as the layouts gathered in
     * addQuestionViewToList. Each title carries its own 1-based number, while the list position is
     * 0-based.
     */
    private fun generateQuestions(): ArrayList<Question> {
        val listArray = ArrayList<Question>()

        listArray.add(
            Question(
                0,
                "1. האם הרופא שלך אמר לך שאת/ה סובל/ת ממחלות לב? כן/לא"
            )
        )
        listArray.add(
            Question(
                1,
                "2. האם את/ה חש כאבים בחזה בזמן מנוחה? כן/לא"
            )
        )
        listArray.add(
            Question(
                2,
                "3. האם את/ה חש כאבים בחזה במהלך פעילויות שיגרה ביום-יום? כן/לא"
            )
        )
        listArray.add(
            Question(
                3,
                "4. האם את/ה חש כאבים בחזה בזמן שאת/ה מבצע פעילות גופנית? כן/לא"
            )
        )
        listArray.add(
            Question(
                4,
                "5. האם במהלך השנה החולפת איבדת שיווי משקל עקב סחרחורת? כן/לא"
            )
        )
        listArray.add(
            Question(
                5,
                "6.  האם במהלך השנה החולפת איבדת את הכרתך? כן/לא"
            )
        )
        listArray.add(
            Question(
                6,
                "7.  האם רופא אבחן שאתה סובל ממחלת האסתמה ולכן בשלושת החודשים האחרונים נזקקת לטיפול תרופתי? כן/לא"
            )
        )
        listArray.add(
            Question(
                7,
                "8. האם רופא אבחן שאת/ה סובל/ת ממחלת האסתמה ולכן בשלושת החודשים האחרונים סבלת מקוצר נשימה או ציפצופים? כן/לא"
            )
        )
        listArray.add(
            Question(
                8,
                "9. האם אחד מבני משפחתך מדרגת קרבה ראשונה נפטר ממחלת לב? כן/לא"
            )
        )
        listArray.add(
            Question(
                9,
                "10. האם אחד מבני משפחתך מדרגת קרבה ראשונה נפטר ממוות פתאומי בגיל מוקדם? (לפני גיל 55 אם מדובר בגבר, ולפני גיל 65 אם זו אישה) כן/לא"
            )
        )
        listArray.add(
            Question(
                10,
                "11. האם הרופא שלך אמר לך ב-5 השנים האחרונות לבצע פעילות גופנית רק תחת השגחה רפואית? כן/לא"
            )
        )
        listArray.add(
            Question(
                11,
                "12. האם הינך סובל ממחלה קבועה (כרונית) שאינה נזכרת בשאלות לעיל ועשויה למנוע או להגביל אותך בביצוע פעילות גופנית? כן/לא"
            )
        )
        listArray.add(
            Question(
                12,
                "13. לנשים בהריון: האם ההריון הזה או כל הריון קודם הוגדר כהריון בסיכון? כן/לא"
            )
        )

        return listArray
    }

    private fun addQuestionViewToList() {
        // The guard stops the 13 layouts from being appended a second time. onViewCreated empties
        // the list first, so a view rebuilt for a kept instance gets its own layouts.
        if (questionsLayoutArray.isEmpty()) {
            // Each `?: return` stops at the first layout that is missing, which leaves a shorter
            // list. Positions 0 to 12 match the indices of questions.
            questionsLayoutArray.add(
                0,
                view?.findViewById<View>(R.id.question_1) ?: return
            )

            questionsLayoutArray.add(
                1,
                view?.findViewById<View>(R.id.question_2) ?: return
            )

            questionsLayoutArray.add(
                2,
                view?.findViewById<View>(R.id.question_3) ?: return
            )

            questionsLayoutArray.add(
                3,
                view?.findViewById<View>(R.id.question_4) ?: return
            )

            questionsLayoutArray.add(
                4,
                view?.findViewById<View>(R.id.question_5) ?: return
            )

            questionsLayoutArray.add(
                5,
                view?.findViewById<View>(R.id.question_6) ?: return
            )

            questionsLayoutArray.add(
                6,
                view?.findViewById<View>(R.id.question_7) ?: return
            )

            questionsLayoutArray.add(
                7,
                view?.findViewById<View>(R.id.question_8) ?: return
            )

            questionsLayoutArray.add(
                8,
                view?.findViewById<View>(R.id.question_9) ?: return
            )

            questionsLayoutArray.add(
                9,
                view?.findViewById<View>(R.id.question_10) ?: return
            )

            questionsLayoutArray.add(
                10,
                view?.findViewById<View>(R.id.question_11) ?: return
            )

            questionsLayoutArray.add(
                11,
                view?.findViewById<View>(R.id.question_12) ?: return
            )

            questionsLayoutArray.add(
                12,
                view?.findViewById<View>(R.id.question_13) ?: return
            )
        }
    }

    private fun addDataToViews() {
        for (i in questionsLayoutArray.indices) {
            // Keeps the index inside questions in case the two lists differ in length.
            if (i < questions.size) {

                // add the title
                val questionText = questionsLayoutArray[i].findViewById<TextView>(R.id.question_text)
                // Only the title is written here. The yes/no images start as the layout defines
                // them.
                questionText.text = this.questions[i].title
            }
        }
    }
}
