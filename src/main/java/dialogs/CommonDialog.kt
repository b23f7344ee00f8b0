/*
 * Provides the base dialog that the app's dialogs build on: an icon, a title, a message, two
 * buttons, a close icon and a row of fail actions. The views are bound once in init, and the
 * properties and setters then change their content and visibility. A button becomes visible only
 * after bind gives it text and an action. onStart sizes the window every time the dialog is shown.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.itop.vpn.R

/** The app's dialog: icon, title, message, two buttons, close icon, fail actions. */
open class CommonDialog(activity: Activity) : Dialog(activity) {
    private val ivIcon: ImageView
    private val tvTitle: TextView
    private val tvMessage: TextView
    private val btnNegative: Button
    private val btnPositive: Button
    private val ivClose: ImageView
    private val llFailActions: View
    private var closeListener: ((Unit) -> Unit)? = null

    init {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_common)
        ivIcon = findViewById(R.id.ivIcon)
        tvTitle = findViewById(R.id.tvTitle)
        tvMessage = findViewById(R.id.tvMessage)
        btnNegative = findViewById(R.id.btnNegative)
        btnPositive = findViewById(R.id.btnPositive)
        ivClose = findViewById(R.id.ivClose)
        llFailActions = findViewById(R.id.llFailActions)
        // Dismisses first and only then runs the optional close listener, so the listener sees the
        // dialog already gone.
        ivClose.setOnClickListener {
            dismiss()
            closeListener?.invoke(Unit)
        }
    }

    /**
     * Zero hides the icon; any other value shows that resource.
     */
    var iconRes: Int = 0
        set(value) {
            field = value
            ivIcon.setImageResource(value)
            ivIcon.visibility = if (value == 0) View.GONE else View.VISIBLE
        }

    var showCloseIcon: Boolean = false
        set(value) {
            field = value
            ivClose.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * One switch controls both the back-key cancel and the outside-touch cancel.
     */
    var dismissible: Boolean = true
        set(value) {
            field = value
            setCancelable(value)
            setCanceledOnTouchOutside(value)
        }

    var showFailActions: Boolean = false
        set(value) {
            field = value
            llFailActions.visibility = if (value) View.VISIBLE else View.GONE
        }

    var promoteListener: View.OnClickListener? = null
        set(value) {
            field = value
            // Looks the view up on each assignment; a null value clears the click action.
            findViewById<View>(R.id.tvPromote).setOnClickListener(value)
        }

    var feedbackListener: View.OnClickListener? = null
        set(value) {
            field = value
            findViewById<View>(R.id.tvFeedback).setOnClickListener(value)
        }

    fun setMessage(message: String) {
        tvMessage.text = message
    }

    fun setMessageRes(res: Int) = setMessage(context.getString(res))

    /**
     * Showing the title here means a dialog with no title set keeps whatever visibility the layout
     * gives it.
     */
    fun setDialogTitle(title: String) {
        tvTitle.text = title
        tvTitle.visibility = View.VISIBLE
    }

    fun setDialogTitleRes(res: Int) = setDialogTitle(context.getString(res))

    fun setPositiveButton(res: Int, listener: (Dialog) -> Unit) = setPositiveButton(context.getString(res), listener)

    fun setPositiveButton(text: String, listener: (Dialog) -> Unit) = bind(btnPositive, text, listener)

    fun setNegativeButton(res: Int, listener: (Dialog) -> Unit) = bind(btnNegative, context.getString(res), listener)

    /** Shows or hides the close icon; a click on it dismisses, then calls [listener]. */
    fun setCloseButton(show: Boolean, listener: (Unit) -> Unit) {
        closeListener = listener
        showCloseIcon = show
    }

    private fun bind(button: Button, text: String, listener: (Dialog) -> Unit) {
        button.text = text
        button.visibility = View.VISIBLE
        // Passes this dialog to the listener, so callers decide whether to dismiss it.
        button.setOnClickListener { listener(this) }
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog 85% of the screen width with a wrapped height. For example, a 1080 px
        // wide screen gives 918 px.
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
