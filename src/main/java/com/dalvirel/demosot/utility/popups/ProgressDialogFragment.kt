/*
 * A spinner progress dialog whose message, cancelable flag and cancel-on-back flag are stored in
 * its arguments. The cancel listener is held only in a field, so setCancelListener must be called
 * before onCreateDialog runs for it to be attached. The companion keeps at most one instance under
 * TAG: show dismisses any earlier dialog with that tag before adding the new one, and find and
 * isShowing look it up the same way.
 */
package com.dalvirel.demosot.utility.popups

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import kotlin.jvm.JvmStatic

class ProgressDialogFragment : DialogFragment() {

    private var cancelListener: DialogInterface.OnCancelListener? = null

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setCancelListener(listener: DialogInterface.OnCancelListener?): ProgressDialogFragment {
        this.cancelListener = listener
        return this
    }

    fun updateMessage(message: String?) {
        // Kept in the arguments as well, so a recreated dialog shows the latest message.
        arguments?.putString(ARG_MESSAGE, message)
        (dialog as? ProgressDialog)?.setMessage(message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments this falls back to false, so the dialog is not cancelable.
        isCancelable = arguments?.getBoolean(ARG_CANCELABLE, false) ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments give an empty bundle, so the message is null and both flags are false.
        val args = arguments ?: Bundle()
        val message = args.getString(ARG_MESSAGE)
        val cancelable = args.getBoolean(ARG_CANCELABLE, false)
        val cancelOnBack = args.getBoolean(ARG_CANCEL_ON_BACK, false)

        val dialog = ProgressDialog(requireContext()).apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            isIndeterminate = true
            message?.let { setMessage(it) }
            setCanceledOnTouchOutside(false)
            setCancelable(cancelable)
            // The cancel listener is attached only when cancelable is true; otherwise only the
            // back-key path below can reach it.
            if (cancelable) {
                cancelListener?.let { setOnCancelListener(it) }
            }
            if (cancelOnBack && cancelListener != null) {
                // Back reaches the listener even when the dialog is not cancelable. Only the key's
                // release calls it, so one press calls it once.
                setOnKeyListener { d, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                        cancelListener?.onCancel(d)
                    }
                    // Returning false lets normal back handling go on, so a cancelable dialog
                    // still closes.
                    false
                }
            }
        }
        return dialog
    }

    companion object {
        /**
         * Shared by find, isShowing and show, so each one sees the same single instance.
         */
        const val TAG = "app_progress_dialog"

        private const val ARG_MESSAGE = "message"
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_CANCEL_ON_BACK = "cancelOnBack"

        @JvmStatic
        fun newInstance(
            message: String?,
            cancelable: Boolean,
            cancelOnBack: Boolean
        ): ProgressDialogFragment = ProgressDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MESSAGE, message)
                putBoolean(ARG_CANCELABLE, cancelable)
                putBoolean(ARG_CANCEL_ON_BACK, cancelOnBack)
            }
        }

        @JvmStatic
        fun find(activity: FragmentActivity?): ProgressDialogFragment? {
            val a = activity ?: return null
            return a.supportFragmentManager.findFragmentByTag(TAG) as? ProgressDialogFragment
        }

        @JvmStatic
        fun isShowing(activity: FragmentActivity?): Boolean {
            val dialog = find(activity) ?: return false
            // A fragment that is being removed or is not attached counts as not showing.
            if (!dialog.isAdded || dialog.isRemoving) return false
            val d = dialog.dialog
            // A null dialog means the fragment is added but its dialog is not created yet, and
            // this still counts as showing.
            return d == null || d.isShowing
        }

        @JvmStatic
        fun show(activity: FragmentActivity?, fragment: ProgressDialogFragment) {
            if (activity == null || activity.isFinishing || activity.isDestroyed) return
            val fm = activity.supportFragmentManager
            // Showing a dialog after the state is saved would commit a transaction that
            // FragmentManager rejects, so the call is dropped.
            if (fm.isStateSaved) return
            FragmentTransactionSafe.runWhenIdle(fm) {
                // These checks run again inside the block, in case it runs after the activity or
                // its state has changed.
                if (activity.isFinishing || activity.isDestroyed || fm.isStateSaved) return@runWhenIdle
                (fm.findFragmentByTag(TAG) as? DialogFragment)?.dismissAllowingStateLoss()
                fragment.show(fm, TAG)
            }
        }
    }
}
