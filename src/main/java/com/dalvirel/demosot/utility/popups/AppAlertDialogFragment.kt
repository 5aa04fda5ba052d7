/*
 * Builds six kinds of non-cancelable AlertDialog (one, two and three buttons, image, input,
 * countdown) inside a DialogFragment. A companion factory writes the variant number and the texts
 * into the arguments Bundle. onCreateDialog reads that Bundle back and hands off to one build
 * method per variant. Button listeners, the input callback and the countdown action are held only
 * in instance fields set through the chaining setters, not in the Bundle. show takes a key from
 * tagFor and posts through FragmentTransactionSafe.runWhenIdle, which on the main thread dismisses
 * any fragment under that key and then adds the new one.
 */
package com.dalvirel.demosot.utility.popups

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dalvirel.demosot.R
import com.dalvirel.demosot.utility.SystemManager
import kotlin.jvm.JvmStatic

/**
 * In-app dialog implemented as a [DialogFragment].
 *
 * Six variants are provided (one, two and three buttons, image,
 * input and countdown). Each is shown under a tag from [tagFor] so
 * that a previously visible dialog with the same tag is dismissed
 * before the new one is shown.
 */
class AppAlertDialogFragment : DialogFragment() {

    // Button callbacks; a missing one falls back to dismissing the dialog.
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null
    private var neutralListener: DialogInterface.OnClickListener? = null

    // EditText used by VARIANT_INPUT. Held as a field so the
    // action button can read its text back.
    private var inputField: EditText? = null
    /**
     * Read when the submit button is clicked, not when the dialog is built, so it can be set any
     * time before that click; null makes that button only dismiss.
     */
    private var inputCallback: SystemManager.InputCallback? = null

    // Countdown state for VARIANT_COUNTDOWN. The timer is torn
    // down in onDestroyView.
    private var countDownTimer: android.os.CountDownTimer? = null
    /**
     * Run from the timer's onFinish just before the dialog dismisses itself; null means the dialog
     * only dismisses.
     */
    private var countdownOnFinish: Runnable? = null

    /**
     * The three button setters must be called before onCreateDialog: each build method passes the
     * field through orDismiss once, so a later change never reaches the buttons. Every setter
     * returns this to allow chaining.
     */
    fun setPositiveListener(listener: DialogInterface.OnClickListener?): AppAlertDialogFragment {
        positiveListener = listener; return this
    }
    fun setNegativeListener(listener: DialogInterface.OnClickListener?): AppAlertDialogFragment {
        negativeListener = listener; return this
    }
    fun setNeutralListener(listener: DialogInterface.OnClickListener?): AppAlertDialogFragment {
        neutralListener = listener; return this
    }
    fun setInputCallback(callback: SystemManager.InputCallback?): AppAlertDialogFragment {
        inputCallback = callback; return this
    }
    fun setCountdownOnFinish(onFinish: Runnable?): AppAlertDialogFragment {
        countdownOnFinish = onFinish; return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with setCancelable(false) on the builder and setCanceledOnTouchOutside(false)
        // in each build method, this stops back and outside touches from cancelling; each variant
        // instead decides for itself what the back key does.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // With no arguments at all, an empty Bundle yields the one-button variant with an empty
        // title and no message.
        val args = arguments ?: Bundle()
        val variant = args.getInt(ARG_VARIANT, VARIANT_ONE_BUTTON)
        // The default applies both when the key is absent and when a null title was stored, which
        // the factories do for a null title.
        val title = args.getString(ARG_TITLE, "")
        val message = args.getString(ARG_MESSAGE)

        val builder = AlertDialog.Builder(context)
            .setTitle(AlertDialogStyler.boldTitle(title))
            .setCancelable(false)

        // Any variant number outside two to six, including a missing one, falls to the one-button
        // dialog.
        return when (variant) {
            VARIANT_TWO_BUTTON -> buildTwoButtonDialog(builder, context, message, args)
            VARIANT_THREE_BUTTON -> buildThreeButtonDialog(builder, context, message, args)
            VARIANT_IMAGE -> buildImageDialog(builder, context, args, message)
            VARIANT_INPUT -> buildInputDialog(builder, context, args)
            VARIANT_COUNTDOWN -> buildCountdownDialog(
                builder, context, message, args.getInt(ARG_SECONDS, 5)
            )
            else -> buildOneButtonDialog(builder, context, message, args)
        }
    }

    // --- One-button -------------------------------------------------

    private fun buildOneButtonDialog(
        builder: AlertDialog.Builder,
        context: Context,
        message: String?,
        args: Bundle
    ): AlertDialog {
        message?.let { builder.setMessage(it) }
        // Kept in a local so the button and the back-key handler below share the same listener
        // object.
        val listener = orDismiss(neutralListener)
        builder.setNeutralButton(
            args.getString(ARG_NEUTRAL) ?: context.getString(R.string.ok),
            listener
        )
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // message typeface/size must be applied after the views
        // are created - hence setOnShowListener
        dialog.setOnShowListener {
            AlertDialogStyler.applyMessageTypeface(dialog, context)
            AlertDialogStyler.styleOneButton(dialog, context)
        }
        // back key acts like the neutral button, once a press (on its release)
        dialog.setOnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                listener.onClick(di, DialogInterface.BUTTON_NEUTRAL)
            }
            // Returning false leaves the key to the dialog's own handling, which cannot cancel it
            // because the dialog is non-cancelable.
            false
        }
        return dialog
    }

    // --- Two-button -------------------------------------------------

    private fun buildTwoButtonDialog(
        builder: AlertDialog.Builder,
        context: Context,
        message: String?,
        args: Bundle
    ): AlertDialog {
        message?.let { builder.setMessage(it) }
        val positive = orDismiss(positiveListener)
        val negative = orDismiss(negativeListener)
        builder.setPositiveButton(args.getString(ARG_POSITIVE), positive)
        builder.setNegativeButton(args.getString(ARG_NEGATIVE), negative)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            AlertDialogStyler.applyMessageTypeface(dialog, context)
            AlertDialogStyler.styleTwoButtons(dialog, context)
        }
        dialog.setOnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // In the two- and three-button dialogs, the back key's release runs the negative
                // listener.
                negative.onClick(di, DialogInterface.BUTTON_NEGATIVE)
            }
            false
        }
        return dialog
    }

    // --- Three-button -----------------------------------------------

    private fun buildThreeButtonDialog(
        builder: AlertDialog.Builder,
        context: Context,
        message: String?,
        args: Bundle
    ): AlertDialog {
        message?.let { builder.setMessage(it) }
        val positive = orDismiss(positiveListener)
        val negative = orDismiss(negativeListener)
        val neutral = orDismiss(neutralListener)
        builder.setPositiveButton(args.getString(ARG_POSITIVE), positive)
        builder.setNegativeButton(args.getString(ARG_NEGATIVE), negative)
        builder.setNeutralButton(args.getString(ARG_NEUTRAL), neutral)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            AlertDialogStyler.applyMessageTypeface(dialog, context)
            AlertDialogStyler.styleThreeButtons(dialog, context)
        }
        dialog.setOnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                negative.onClick(di, DialogInterface.BUTTON_NEGATIVE)
            }
            false
        }
        return dialog
    }

    // --- Image + text -----------------------------------------------

    private fun buildImageDialog(
        builder: AlertDialog.Builder,
        context: Context,
        args: Bundle,
        message: String?
    ): AlertDialog {
        // Layout built programmatically: an image above a text.
        val image = ImageView(context)
        // Resource id 0 is read when the key is absent; only newImage stores one.
        image.setImageResource(args.getInt(ARG_IMAGE_RES))
        // Padding and margins in this builder are raw pixel values, so their on-screen size varies
        // with screen density.
        image.setPadding(30, 20, 30, 0)

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.addView(image)

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        params.setMargins(50, 20, 50, 0)

        val textView = TextView(context)
        textView.gravity = Gravity.START
        textView.text = message
        textView.layoutParams = params
        root.addView(textView)

        builder.setView(root)
        // Unlike the one-button variant, the label here is always R.string.ok, and no key listener
        // is set, so the back key runs no button listener.
        builder.setNeutralButton(R.string.ok, orDismiss(neutralListener))

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            // No message typeface call here, since the text sits in a custom TextView rather than
            // in the builder's message.
            AlertDialogStyler.styleOneButtonBold(dialog, context)
        }
        return dialog
    }

    // --- Input -----------------------------------------------------

    private fun buildInputDialog(
        builder: AlertDialog.Builder,
        context: Context,
        args: Bundle
    ): AlertDialog {
        val input = EditText(context)
        input.maxLines = 1
        input.hint = args.getString(ARG_HINT)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(80, 25, 80, 0)
        input.layoutParams = lp
        // Kept so the submit listener reads the text at click time from the field instead of
        // capturing this local.
        inputField = input

        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        container.addView(input)
        builder.setView(container)

        // The negative-slot button submits the input; the positive-slot one dismisses.
        builder.setNegativeButton(
            args.getString(ARG_NEGATIVE) ?: context.getString(android.R.string.ok)
        ) { dialog, _ ->
            val field = inputField
            val callback = inputCallback
            // When either the callback or the field is missing, the click only dismisses;
            // otherwise the callback receives the typed text, possibly empty, and the dialog
            // interface.
            if (callback != null && field != null) callback.onResult(field.text.toString(), dialog)
            else dialog.dismiss()
        }
        // Defaults come from the platform strings, so an input dialog built with null names shows
        // the platform OK on the submitting button and Cancel on the dismissing one.
        builder.setPositiveButton(
            args.getString(ARG_POSITIVE) ?: context.getString(android.R.string.cancel)
        ) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Only button styling; this variant has no builder message to restyle.
        dialog.setOnShowListener { AlertDialogStyler.styleTwoButtons(dialog, context) }
        return dialog
    }

    // --- Countdown -------------------------------------------------

    private fun buildCountdownDialog(
        builder: AlertDialog.Builder,
        context: Context,
        message: String?,
        seconds: Int
    ): AlertDialog {
        // A null message becomes an empty base for the dot buffer.
        val baseText = message ?: ""
        builder.setMessage(baseText)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The listener stays for the whole life of the dialog; the timer's onFinish is this
        // variant's own way of closing it.
        dialog.setOnKeyListener { _, keyCode, event ->
            // swallow back while the countdown is running
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        }
        dialog.setOnShowListener {
            AlertDialogStyler.applyMessageTypeface(dialog, context)
            // Each tick first shows the buffer and then adds a dot, so the displayed text trails
            // the buffer by one dot: with message "Wait", the first tick shows "Wait", the next
            // "Wait.", then "Wait..".
            val dotsBuffer = StringBuilder(baseText)
            // The Long multiplication keeps large second counts from overflowing Int. The timer is
            // created inside the show listener, so counting starts when the dialog appears, and
            // the reference is kept for onDestroyView to cancel.
            countDownTimer = object : android.os.CountDownTimer(seconds * 1000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // dots accumulate on the shown dialog's message
                    (this@AppAlertDialogFragment.dialog as? AlertDialog)?.setMessage(dotsBuffer)
                    dotsBuffer.append(".")
                }

                override fun onFinish() {
                    // The finally block dismisses even when the finish action throws; the
                    // exception still propagates after that.
                    try {
                        countdownOnFinish?.run()
                    } finally {
                        // the state may already be saved when the timer fires
                        if (isAdded) dismissAllowingStateLoss()
                    }
                }
            }.also { it.start() }
        }
        return dialog
    }

    override fun onDestroyView() {
        // Cancelling here stops pending ticks and keeps onFinish from running the finish action
        // and dismissing after the view is gone.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }

    /**
     * Builds a fresh dismiss-only listener for each null argument, so a button with no listener
     * set just closes the dialog.
     */
    private fun orDismiss(listener: DialogInterface.OnClickListener?): DialogInterface.OnClickListener =
        listener ?: DialogInterface.OnClickListener { d, _ -> d.dismiss() }

    // --- Factory companion ----------------------------------------

    companion object {
        // Bundle keys
        private const val ARG_VARIANT = "variant"
        /**
         * The keys are private, so arguments can only be filled through the factory methods below
         * and read back in onCreateDialog and tagFor.
         */
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_NEUTRAL = "neutral"
        private const val ARG_IMAGE_RES = "imageRes"
        private const val ARG_HINT = "hint"
        private const val ARG_SECONDS = "seconds"

        // Variant identifiers
        const val VARIANT_ONE_BUTTON = 1
        /**
         * Stored under ARG_VARIANT; 1 is also the fallback in onCreateDialog and tagFor when no
         * variant is stored.
         */
        const val VARIANT_TWO_BUTTON = 2
        const val VARIANT_THREE_BUTTON = 3
        const val VARIANT_IMAGE = 4
        const val VARIANT_INPUT = 5
        const val VARIANT_COUNTDOWN = 6

        // Tags used so that only one dialog of a kind is shown at a time
        const val TAG_STANDARD = "app_alert_standard"
        /**
         * tagFor returns this tag for every image dialog, so a new image dialog always replaces a
         * shown one.
         */
        const val TAG_BATTERY = "app_alert_battery"
        const val TAG_INPUT = "app_alert_input"
        const val TAG_COUNTDOWN = "app_alert_countdown"

        @JvmStatic
        fun newOneButton(
            title: String?,
            message: String?,
            buttonName: String?
        ): AppAlertDialogFragment {
            val f = AppAlertDialogFragment()
            val args = baseArgs(VARIANT_ONE_BUTTON, title, message)
            args.putString(ARG_NEUTRAL, buttonName)
            f.arguments = args
            return f
        }

        @JvmStatic
        fun newTwoButton(
            title: String?,
            message: String?,
            positiveName: String?,
            negativeName: String?
        ): AppAlertDialogFragment {
            val f = AppAlertDialogFragment()
            // Unlike the one-button and input variants, no fallback labels are applied to these
            // names when building.
            val args = baseArgs(VARIANT_TWO_BUTTON, title, message)
            args.putString(ARG_POSITIVE, positiveName)
            args.putString(ARG_NEGATIVE, negativeName)
            f.arguments = args
            return f
        }

        @JvmStatic
        fun newThreeButton(
            title: String?,
            message: String?,
            positiveName: String?,
            negativeName: String?,
            neutralName: String?
        ): AppAlertDialogFragment {
            val f = AppAlertDialogFragment()
            val args = baseArgs(VARIANT_THREE_BUTTON, title, message)
            args.putString(ARG_POSITIVE, positiveName)
            args.putString(ARG_NEGATIVE, negativeName)
            args.putString(ARG_NEUTRAL, neutralName)
            f.arguments = args
            return f
        }

        @JvmStatic
        fun newImage(
            title: String?,
            message: String?,
            imageRes: Int
        ): AppAlertDialogFragment {
            val f = AppAlertDialogFragment()
            val args = baseArgs(VARIANT_IMAGE, title, message)
            args.putInt(ARG_IMAGE_RES, imageRes)
            f.arguments = args
            return f
        }

        @JvmStatic
        fun newInput(
            title: String?,
            hint: String?,
            positiveName: String?,
            negativeName: String?
        ): AppAlertDialogFragment {
            val f = AppAlertDialogFragment()
            // No message is stored, so the input dialog has only a title, a hint and two buttons.
            val args = baseArgs(VARIANT_INPUT, title, null)
            args.putString(ARG_HINT, hint)
            args.putString(ARG_POSITIVE, positiveName)
            args.putString(ARG_NEGATIVE, negativeName)
            f.arguments = args
            return f
        }

        @JvmStatic
        fun newCountdown(
            title: String?,
            message: String?,
            seconds: Int
        ): AppAlertDialogFragment {
            val f = AppAlertDialogFragment()
            val args = baseArgs(VARIANT_COUNTDOWN, title, message)
            // The seconds value is stored as given; the countdown builder multiplies it by 1000
            // for the timer length.
            args.putInt(ARG_SECONDS, seconds)
            f.arguments = args
            return f
        }

        private fun baseArgs(variant: Int, title: String?, message: String?): Bundle {
            // Null title and message are stored as null values; onCreateDialog turns a null title
            // into an empty one, and most builders skip a null message.
            return Bundle().apply {
                putInt(ARG_VARIANT, variant)
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            }
        }

        /**
         * Returns the FragmentManager tag that should be used when
         * the fragment is added. A dialog already shown under the
         * same tag is dismissed by [show] before the new one appears.
         */
        @JvmStatic
        fun tagFor(fragment: AppAlertDialogFragment): String {
            val args = fragment.arguments
            // A fragment without arguments is treated as the one-button variant.
            val variant = args?.getInt(ARG_VARIANT, VARIANT_ONE_BUTTON)
                ?: VARIANT_ONE_BUTTON
            // Image, input and countdown dialogs share one fixed tag
            // each; the button variants get a per-content tag so that
            // popups with different title/message do not replace
            // each other.
            return when (variant) {
                VARIANT_IMAGE -> TAG_BATTERY
                VARIANT_INPUT -> TAG_INPUT
                VARIANT_COUNTDOWN -> TAG_COUNTDOWN
                else -> {
                    // Example: a two-button dialog titled "Quit" with message "Sure?" gets
                    // TAG_STANDARD plus "_" plus the hex of the hash of "2|Quit|Sure?". An
                    // identical request later maps to the same tag and replaces it, and button
                    // names play no part in the key. A null title and an empty one give the same
                    // tag.
                    val title = args?.getString(ARG_TITLE) ?: ""
                    val message = args?.getString(ARG_MESSAGE) ?: ""
                    TAG_STANDARD + "_" + Integer.toHexString(
                        "$variant|$title|$message".hashCode()
                    )
                }
            }
        }

        /**
         * Shows the given fragment, replacing any same-tag
         * instance. The show is posted to the main thread.
         */
        @JvmStatic
        fun show(activity: FragmentActivity?, fragment: AppAlertDialogFragment) {
            // Without a usable activity the fragment is dropped, and none of its listeners are
            // called.
            if (activity == null || activity.isFinishing || activity.isDestroyed) return
            val fm = activity.supportFragmentManager
            // Checked here, again by runWhenIdle and once more inside the posted runnable, because
            // the state can be saved between this call and the posted run.
            if (fm.isStateSaved) {
                // state already saved - silently drop
                return
            }
            val tag = tagFor(fragment)
            // The work runs on a later pass of the main looper, so show returns before the dialog
            // is added.
            FragmentTransactionSafe.runWhenIdle(fm, Runnable {
                if (activity.isFinishing || activity.isDestroyed
                    || fm.isStateSaved
                ) return@Runnable
                // Remove any stale instance first so the new
                // DialogFragment replaces the previous one.
                val existing = fm.findFragmentByTag(tag)
                // The stale dialog is removed by a state-loss-tolerant commit queued ahead of the
                // new show, which uses the same tag.
                if (existing is DialogFragment) {
                    existing.dismissAllowingStateLoss()
                }
                fragment.show(fm, tag)
            })
        }
    }
}
