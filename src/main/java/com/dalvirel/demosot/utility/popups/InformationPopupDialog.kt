/*
 * A full-screen dialog that cannot be cancelled and shows an image from a URL, with a close
 * button. newInstance stores the name and URL in the arguments, and initView reads the URL back to
 * load it with Glide. The close button only reports to SystemManager, and tagFor builds a
 * FragmentManager tag for each popup.
 */
package com.dalvirel.demosot.utility.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.dalvirel.demosot.R
import com.dalvirel.demosot.databinding.DialogInformationPopupBinding
import com.dalvirel.demosot.utility.SystemManager

import kotlin.jvm.JvmStatic

class InformationPopupDialog : DialogFragment() {

    private var binding: DialogInformationPopupBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not close this dialog, so the close button is the
        // only way out.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept until onDestroyView, and initView reaches the views through it.
        binding = DialogInformationPopupBinding.inflate(layoutInflater, null, false)
        initView()
        // The binding was assigned two lines above, so the !! holds here.
        return binding!!.root
    }

    private fun initView() {
        val imageUrl = arguments?.getString(ARG_IMAGE_URL)
        binding?.let { b ->

            if (imageUrl != null) {
                // Bound to the fragment so the request follows this view's lifecycle.
                Glide.with(this).load(imageUrl).into(b.popupImage)
            }
            b.popupClose.setOnClickListener {
                // The dialog does not dismiss itself here; it only calls
                // SystemManager.onInformationDialogDismissed.
                SystemManager.onInformationDialogDismissed()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The layout is set in onStart because the window exists by then; it makes the dialog fill
        // the screen as the full-screen theme intends.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun getTheme(): Int = R.style.DialogThemeFullScreen

    override fun onDestroyView() {
        // Cleared so the fragment keeps no views after its view is destroyed, which is why
        // initView goes through binding?.let.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG_PREFIX = "info_popup_"

        private const val ARG_IMAGE_URL = "imageUrl"
        private const val ARG_NAME = "name"

        @JvmStatic
        fun newInstance(name: String?, imageUrl: String?): InformationPopupDialog =
            InformationPopupDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_NAME, name)
                    putString(ARG_IMAGE_URL, imageUrl)
                }
            }

        /** FragmentManager tag per popup, derived from the name, else the image URL, else a unique object hash. */
        @JvmStatic
        fun tagFor(name: String?, imageUrl: String?): String =
            TAG_PREFIX + Integer.toHexString((name?.ifEmpty { null } ?: imageUrl ?: System.identityHashCode(Any()).toString()).hashCode())
    }
}
