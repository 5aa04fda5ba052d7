package com.dalvirel.demosot.utility.popups

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.R
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.dalvirel.demosot.utility.SystemManager

import kotlin.jvm.JvmStatic

/**
 * Utility class for styling AlertDialog buttons consistently throughout the application
 */
object AlertDialogStyler {
    
    /**
     * Returns an SpannableString with bold text for dialog titles
     * @param title The title text to be made bold
     * @return SpannableString with bold text
     */
    @JvmStatic
    fun boldTitle(title: String?): CharSequence {
        // A null title yields an empty CharSequence instead of throwing.
        if (title == null) return ""
        val spannableString = SpannableString(title)
        // The span covers the whole title. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // from becoming bold.
        spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                title.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }
    @JvmStatic
    fun applyMessageTypeface(dialog: AlertDialog, context: Context) {
        // findViewById and getButton return null until the dialog has been shown, so these stylers
        // only have an effect when called after show().
        val messageView = dialog.findViewById<TextView>(android.R.id.message)
        val medium = SystemManager.getFontMedium(context)
        if (messageView != null && medium != null) {
            messageView.typeface = medium
        }
    }

    /**
     * Hides the spacer line in dialogs
     * @param dialog The AlertDialog
     * @param context The context
     */
    @JvmStatic
    fun hideSpacer(dialog: AlertDialog, context: Context) {
        // The AppCompat spacer id is tried first. getIdentifier returns 0 when the platform has no
        // such id, and then nothing is hidden.
        val spacerViewId = R.id.spacer
        val spacer = dialog.findViewById<View>(spacerViewId)
            ?: run {
                // Fall back to the platform spacer id
                val fallbackId = context.resources.getIdentifier(
                    "spacer",
                    "id",
                    "android"
                )
                if (fallbackId != 0) dialog.findViewById<View>(fallbackId) else null
            }
        spacer?.visibility = View.GONE
    }

    /**
     * Styles an alert dialog with a single centered neutral button.
     * 
     * @param dialog The AlertDialog to style
     * @param context The context to get resources from
     */
    @JvmStatic
    fun styleOneButton(dialog: AlertDialog, context: Context) {
        hideSpacer(dialog, context)
        // Get the neutral button
        val okButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        if (okButton != null) {
            // Apply text color
            okButton.setTextColor(ContextCompat.getColor(context, com.dalvirel.demosot.R.color.green_text))

            // Center the button if it's in a LinearLayout
            val parent = okButton.parent
            // The gravity and weight are only applied when the button bar is a LinearLayout, since
            // other parents ignore these params.
            if (parent is LinearLayout) {
                parent.gravity = Gravity.CENTER_HORIZONTAL
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                okButton.layoutParams = params
            }
        }
    }
    @JvmStatic
    fun styleOneButtonBold(dialog: AlertDialog, context: Context) {
        // The base styling runs first, so the bold typeface is layered on top of the colour and
        // centring.
        styleOneButton(dialog, context)
        val okButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        val bold = SystemManager.getFontBold(context)
        if (okButton != null && bold != null) {
            okButton.typeface = bold
        }
    }
    /**
     * Styles an alert dialog with a positive and a negative button.
     * Ensures both buttons have consistent styling.
     * 
     * @param dialog The AlertDialog to style
     * @param context The context to get resources from
     */
    @JvmStatic
    fun styleTwoButtons(dialog: AlertDialog, context: Context) {
        hideSpacer(dialog, context)
        // Get buttons
        val yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        
        // Apply text color with null safety
        val buttonColor = ContextCompat.getColor(context, com.dalvirel.demosot.R.color.green_text)
        yesButton?.setTextColor(buttonColor)
        noButton?.setTextColor(buttonColor)
        
        // Format button layout with null safety
        val parent = yesButton?.parent ?: noButton?.parent
        if (parent is LinearLayout) {
            // Equal weight for each button
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            
            // Copies keep the two buttons from sharing one LayoutParams object.
            yesButton?.layoutParams = LinearLayout.LayoutParams(params)
            noButton?.layoutParams = LinearLayout.LayoutParams(params)
            
            // Fill the bar horizontally
            parent.gravity = Gravity.FILL_HORIZONTAL
        }
    }
    
    /**
     * Styles an alert dialog with positive, negative and neutral buttons.
     * Gives all three buttons equal weight and consistent styling.
     * 
     * @param dialog The AlertDialog to style
     * @param context The context to get resources from
     */
    @JvmStatic
    fun styleThreeButtons(dialog: AlertDialog, context: Context) {
        hideSpacer(dialog, context)
        // Get buttons with null safety
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE) ?: return
        val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL) ?: return
        
        // Apply consistent text color
        val buttonColor = ContextCompat.getColor(context, com.dalvirel.demosot.R.color.green_text)
        positiveButton.setTextColor(buttonColor)
        negativeButton.setTextColor(buttonColor)
        neutralButton.setTextColor(buttonColor)
        
        // Layout with 3-way even distribution
        val parent = positiveButton.parent
        if (parent is LinearLayout) {
            // Three buttons of weight 1 with weightSum 3 each get a third of the bar, e.g. 300px
            // becomes 100px each.
            parent.weightSum = 3f
            parent.gravity = Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL
            
            // Each button gets an equal weight
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            
            // Clear the minimum width
            positiveButton.minWidth = 0
            // A theme minimum width larger than a button's third would override the even split, so
            // it is set to zero.
            negativeButton.minWidth = 0
            neutralButton.minWidth = 0
            
            // Each button gets its own copy of the params, so no LayoutParams instance is shared
            // between views.
            positiveButton.layoutParams = LinearLayout.LayoutParams(params)
            negativeButton.layoutParams = LinearLayout.LayoutParams(params)
            neutralButton.layoutParams = LinearLayout.LayoutParams(params)
            
            // Center text for each button
            positiveButton.gravity = Gravity.CENTER
            negativeButton.gravity = Gravity.CENTER
            neutralButton.gravity = Gravity.CENTER
        }
    }
}
