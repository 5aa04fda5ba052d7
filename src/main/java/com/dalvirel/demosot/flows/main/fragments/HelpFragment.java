/*
 * Builds the help screen of the main flow, which has collapsible sections for device videos, app
 * guides, contacts and helpful links, plus a header video and social media buttons. initView first
 * binds the views and sets every click listener, then fills the shared stimResources with
 * device-specific labels and URLs, then copies those into the text views. Listeners read
 * stimResources when they are clicked, not when they are set, so they use the filled copy. Calls
 * go through a CALL_PHONE permission check, with the number kept in phoneToCall between the
 * request and the result. Most links check network first and otherwise show a no-connection alert.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.dalvirel.demosot.BuildConfig;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.MessagingWebActivity;
import com.dalvirel.demosot.flows.main.PatientEducationVideosFragment;
import com.dalvirel.demosot.models.Notification;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.StimResources;
import com.dalvirel.demosot.utility.SystemManager;

/**
 * Its layout switches between an RC-stim contact block and the standard sections based on the
 * stored device model number, and clinical devices hide the videos and troubleshooting rows.
 */
public class HelpFragment extends BaseMainFragment {

    private View currentView;
    private TextView lblSalesRep, salesRepName, salesRepPhone, lblCustomerCare, customerCarePhone, udi, videoLabel, lblFaq, lblAppGuide, lblBioStimWeb;
    private LinearLayout layoutImageBioStimWebLink, layoutAppGuide, layoutEducationVideos, layoutAppTroubleshooting, layoutFaqLink;
    private LinearLayout emailCustCare, callCustCare, callSalesRep;
    /**
     * Replaced twice during initView: once in initLabelsandViews with an empty instance, then by
     * initializeStimResource with the populated one that populateDataInTheUI and the click
     * listeners read.
     */
    private StimResources stimResources;
    /**
     * Set just before checkPhonePermissions so the number survives the permission dialog and can
     * be dialed from onRequestPermissionsResult.
     */
    private String phoneToCall;
    private LinearLayout yourDeviceBtn, usingAppBtn, contactsBtn, helpfulLinksBtn, contactsLayout;
    private ImageView yourDeviceSign, usingAppSign, contactsSign, helpfulLinksSign;
    private ImageButton facebookBtn, instagramBtn, linkedinBtn, twitterBtn;
    private ConstraintLayout socialMedia;
    private WebView vimeoWebView;
    private ImageView videoCover;
    private ConstraintLayout rcLayout, rcSiteCoordinatorButton, rcFAQ, rcPatientBrochure, rcPhoneButton;
    private TextView rcPhoneNum, rcRepName, rcRepNum;

    /**
     * Static, so it outlives this fragment; it is only overwritten when the stored device has a
     * non-null number, otherwise it keeps the value from an earlier instance or stays null.
     */
    private static String CUSTOMER_CARE_PHONE;
    public static final int REQUEST_PHONE_PERMISSION = 8;
    public static final int RESOURCES_WEB_ACTIVITY_RESULT = 9;
    /**
     * True from onCreateView until the first onResume that follows, so onResume can tell a fresh
     * view from a return to an existing one.
     */
    private boolean justCreated;
    /**
     * Vimeo video id chosen in initView from the device kind and locale, appended to the player
     * URL.
     */
    private String playVideoId;

    public HelpFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_help, container, false);
        justCreated = true;
        currentView = root;
        initView(root);
        return root;
    }

    @Override
    public void initView(View root) {
        super.initView(root);
        // Order matters: views and listeners first, then the resource data, then the text that
        // depends on both; populateDataInTheUI would fail on null views if run earlier.
        initLabelsandViews(root);
        initializeStimResource();
        populateDataInTheUI();

        udi = root.findViewById(R.id.udi);
        videoLabel = root.findViewById(R.id.video_label);
        videoCover = root.findViewById(R.id.video_cover);
        vimeoWebView = root.findViewById(R.id.vimeo_webview);

        // TextUtils.concat adds no separator, so the label string must carry its own spacing
        // before the version name.
        udi.setText(TextUtils.concat(getString(R.string.udi), BuildConfig.VERSION_NAME));

        //video cover
        if (SystemManager.isAccelStimDevice(getContext())) {
            // lipus
            Glide.with(this)
                    .load(R.drawable.img_help_lipus)
                    .centerCrop()
                    .into(videoCover);
            // isoCode must be non-null here because equals is called on it; "fr-CA" and "es-US"
            // get their own video, and every other code, including "en-CA", falls to the default.
            if (SystemManager.isoCode.equals("fr-CA")) {
                playVideoId = SystemManager.getHelpHeaderVideoAccel_fr();
            } else if (SystemManager.isoCode.equals("es-US")) {
                playVideoId = SystemManager.getHelpHeaderVideoAccel_es();
            } else {
                playVideoId = SystemManager.getHelpHeaderVideoAccel();
            }
        } else {
            // pemf

            Glide.with(this)
                    .load(R.drawable.img_help_pemf)
                    .centerCrop()
                    .into(videoCover);


            if (SystemManager.isoCode.equals("fr-CA")) {
                playVideoId = SystemManager.getHelpHeaderVideo_fr();
            } else if (SystemManager.isoCode.equals("es-US")) {
                playVideoId = SystemManager.getHelpHeaderVideo_es();
            } else {
                playVideoId = SystemManager.getHelpHeaderVideo();
            }
        }

        // vimeo player
        WebSettings webSettings = vimeoWebView.getSettings();
        // The Vimeo player page needs JavaScript; overview mode and wide viewport scale the
        // embedded player to the view width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // LOAD_NO_CACHE makes the player page load from the network each time, so this screen
        // needs a connection to show the video.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing URLs to an
        // external browser.
        vimeoWebView.setWebViewClient(new WebViewClient());
        // WebView needs a chrome client for features such as fullscreen video and JavaScript
        // dialogs.
        vimeoWebView.setWebChromeClient(new WebChromeClient());
        // The player loads in the background while the cover image is still shown, so it is
        // usually ready by the time the cover is tapped.
        vimeoWebView.loadUrl("https://player.vimeo.com/video/" + playVideoId);

        // Tapping the cover only swaps visibility; it does not start playback, so the user presses
        // play in the player itself.
        videoCover.setOnClickListener(v -> {
            videoCover.setVisibility(View.GONE);
            vimeoWebView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Does nothing if the fragment is not attached, and stimResources then keeps the empty
     * instance made in initLabelsandViews.
     */
    public void initializeStimResource() {

        if (getActivity() != null && isAdded()) {
            stimResources = new StimResources();
            stimResources.setLblFaq(getActivity().getString(R.string.faqs));
            // Guarded so a device without a stored number does not overwrite a number set earlier.
            if (SystemManager.getStimDevice(getActivity()).getCustomerCarePhoneNumber() != null)
                CUSTOMER_CARE_PHONE = SystemManager.getStimDevice(getActivity()).getCustomerCarePhoneNumber();
            // RC devices get clinical manual and FAQ links and no website label; other devices
            // also set the website and email URLs, so getUrlEmail and getUrlBioStimWeb stay unset
            // on RC devices.
            if (checkDeviceModelNumber() != null && checkDeviceModelNumber().equals(TreatmentFragment.RC_STIM_MODEL)) {
                stimResources.setLblSalesRep(getActivity().getString(R.string.lbl_rcstim_site_coordinator));
                stimResources.setLblCustomerCare(getActivity().getString(R.string.lbl_rcstim_helpline));
                stimResources.setCustomerCarePhone(CUSTOMER_CARE_PHONE);
                stimResources.setLblAppGuide(getActivity().getString(R.string.lbl_rcstim_patient_brochure));
                // The PDF link is wrapped in the Google Docs viewer URL so it renders inside an
                // in-app web view.
                stimResources.setUrlAppGuide("https://docs.google.com/gview?embedded=true&url=" + (SystemManager.getClinicalManualWebLink()));
                stimResources.setUrlFaq("https://docs.google.com/gview?embedded=true&url=" + (SystemManager.getClinicalFaqWebLink()));
            } else {
                stimResources.setLblSalesRep(getActivity().getString(R.string.lblcommericialstim_sales_rep_phone));
                stimResources.setLblCustomerCare(getActivity().getString(R.string.lbl_commericalStim_customer_care));
                stimResources.setCustomerCarePhone(CUSTOMER_CARE_PHONE);
                stimResources.setLblAppGuide(getActivity().getString(R.string.lbl_commercial_app_guide));
                stimResources.setLblBioStimWeb(getActivity().getString(R.string.bonestim_website));
                stimResources.setUrlBioStimWeb(SystemManager.getBioStimWebLink());
                stimResources.setUrlFaq(SystemManager.getFaqWebLink());
                stimResources.setUrlAppGuide("https://docs.google.com/gview?embedded=true&url=" + (SystemManager.getPatientGuideWebLink()));
                stimResources.setUrlEmail(SystemManager.getEmailWebLink());
            }

        }
    }

    /**
     * Requires initLabelsandViews to have bound the views and initializeStimResource to have
     * filled stimResources.
     */
    public void populateDataInTheUI() {
        if (getActivity() != null && isAdded()) {

            // The sales rep row shows if either the name or the phone is non-empty; for example,
            // name "A" with an empty phone still shows it, while the RC site coordinator button
            // needs both.
            if ((stimResources.getSalesRepName(getActivity()) != null && !stimResources.getSalesRepName(getActivity()).equals("")) ||  (stimResources.getSalesRepPhone(getActivity()) != null && !stimResources.getSalesRepPhone(getActivity()).equals(""))) {
                showSalesRepInfo();
            } else{
                hideSalesRepInfo();
            }

            lblCustomerCare.setText(stimResources.getLblCustomerCare());
            customerCarePhone.setText(stimResources.getCustomerCarePhone());
            lblBioStimWeb.setText(stimResources.getLblBioStimWeb());
            lblAppGuide.setText(stimResources.getLblAppGuide());
            lblFaq.setText(stimResources.getLblFaq());

            // A null website label only happens on RC devices, so this hides the website row
            // there.
            if (stimResources.getLblBioStimWeb() == null) {
                layoutImageBioStimWebLink.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds views and wires every click handler; the handlers read fields such as stimResources
     * when clicked, so they see values set later in initView.
     */
    private void initLabelsandViews(View root) {
        lblSalesRep = root.findViewById(R.id.lblSalesRep);
        salesRepName = root.findViewById(R.id.salesRepName);
        salesRepPhone = root.findViewById(R.id.salesRepPhone);
        lblCustomerCare = root.findViewById(R.id.lblCustomerCare);
        customerCarePhone = root.findViewById(R.id.customerCarePhone);
        layoutImageBioStimWebLink = root.findViewById(R.id.layoutImageBioStimWeb);
        layoutFaqLink = root.findViewById(R.id.layoutFaq);
        layoutAppGuide = root.findViewById(R.id.layoutAppGuide);
        layoutEducationVideos = root.findViewById(R.id.layoutEducationVideos);
        layoutAppTroubleshooting = root.findViewById(R.id.layoutAppTroubleshooting);
        emailCustCare = root.findViewById(R.id.emailCustCare);
        callSalesRep = root.findViewById(R.id.callSalesRep);
        callCustCare = root.findViewById(R.id.callCustCare);

        // The website, app guide and FAQ rows reuse one layout, so each label is looked up inside
        // its own row by the same id.
        lblBioStimWeb = layoutImageBioStimWebLink.findViewById(R.id.textViewLink);
        lblAppGuide = layoutAppGuide.findViewById(R.id.textViewLink);
        lblFaq = layoutFaqLink.findViewById(R.id.textViewLink);

        //rcstim. layout initialization to be used to switch between rc stim and blt stim
        rcLayout = root.findViewById(R.id.rc_stim_layout);
        rcPhoneButton = root.findViewById(R.id.rc_phone_link);
        rcFAQ = root.findViewById(R.id.rc_FAQ_link);
        rcPatientBrochure = root.findViewById(R.id.rc_patient_brochure_link);
        rcPhoneNum = root.findViewById(R.id.rc_number);
        rcSiteCoordinatorButton = root.findViewById(R.id.rc_site_coordinator);
        rcRepName = root.findViewById(R.id.rc_coordinator_name);
        rcRepNum = root.findViewById(R.id.rc_coordinator_number);

        StimDevice stimDevice = SystemManager.getStimDevice(getContext());

        // Only RC devices make the RC block visible; it is otherwise left as the layout defines
        // it.
        if (stimDevice.getModelNumber() != null && stimDevice.getModelNumber().equals(TreatmentFragment.RC_STIM_MODEL)) {
            rcLayout.setVisibility(View.VISIBLE);
        }

        // Dials whatever number the RC phone text view shows when tapped.
        rcPhoneButton.setOnClickListener(v -> {
            phoneToCall = rcPhoneNum.getText().toString();
            checkPhonePermissions();
        });

        rcFAQ.setOnClickListener(v -> {
            if (SystemManager.isConnectedToNetwork(getContext())) {
                openLinkInApp(stimResources.getUrlFaq());
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);

            }
        });

        rcPatientBrochure.setOnClickListener(v -> {

            if (SystemManager.isConnectedToNetwork(getContext())) {
                openLinkInApp(stimResources.getUrlAppGuide());
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);

            }
        });

        // An empty StimResources is enough here because the sales rep name and phone getters take
        // a Context and do not depend on values set in initializeStimResource.
        stimResources = new StimResources();
        // Both name and phone must be non-empty; otherwise the coordinator button stays as the
        // layout defines it and gets no click listener.
        if (stimResources.getSalesRepName(getContext()) != null && stimResources.getSalesRepPhone(getContext()) != null && !stimResources.getSalesRepName(getContext()).equals("") && !stimResources.getSalesRepPhone(getContext()).equals("")) {
            rcSiteCoordinatorButton.setVisibility(View.VISIBLE);
            rcRepName.setText(stimResources.getSalesRepName(getContext()));
            rcRepNum.setText(stimResources.getSalesRepPhone(getContext()));

            rcSiteCoordinatorButton.setOnClickListener(v -> {
                phoneToCall = rcRepNum.getText().toString();
                checkPhonePermissions();
            });

        }

        //help page viewing
        yourDeviceBtn = root.findViewById(R.id.using_the_device_button);
        usingAppBtn = root.findViewById(R.id.using_the_app_button);
        contactsBtn = root.findViewById(R.id.contacts_button);
        helpfulLinksBtn = root.findViewById(R.id.helpful_links_button);
        contactsLayout = root.findViewById(R.id.contacts_layout);
        yourDeviceSign = root.findViewById(R.id.using_the_device_sign);
        usingAppSign = root.findViewById(R.id.using_the_app_sign);
        contactsSign = root.findViewById(R.id.contacts_sign);
        helpfulLinksSign = root.findViewById(R.id.helpful_links_sign);
        socialMedia = root.findViewById(R.id.social_media);
        facebookBtn = root.findViewById(R.id.buttonFacebook);
        instagramBtn = root.findViewById(R.id.buttonInstagram);
        linkedinBtn = root.findViewById(R.id.buttonLinkedin);
        twitterBtn = root.findViewById(R.id.buttonTwitter);

        // Each section button flips its rows, updates the plus or minus sign and shows socialMedia
        // only while the section is closed.
        yourDeviceBtn.setOnClickListener(v -> {
            if (layoutEducationVideos.getVisibility() == View.VISIBLE) {
                yourDeviceSign.setImageResource(R.drawable.button_plus);
                layoutEducationVideos.setVisibility(View.GONE);
                socialMedia.setVisibility(View.VISIBLE);
            } else if (!SystemManager.isClinicalDevice(getActivity())) {
                // Clinical devices keep the videos row hidden, so the section does not open.
                yourDeviceSign.setImageResource(R.drawable.button_minus);
                layoutEducationVideos.setVisibility(View.VISIBLE);
                socialMedia.setVisibility(View.GONE);
            }
        });
        // The two layouts flip independently. If they start in the same state they stay together.
        // socialMedia ends up following the troubleshooting layout, because its block runs second,
        // except on clinical devices, whose troubleshooting row stays hidden.
        usingAppBtn.setOnClickListener(v -> {
            if (layoutAppGuide.getVisibility() == View.VISIBLE) {
                usingAppSign.setImageResource(R.drawable.button_plus);
                layoutAppGuide.setVisibility(View.GONE);
                socialMedia.setVisibility(View.VISIBLE);
            } else {
                usingAppSign.setImageResource(R.drawable.button_minus);
                layoutAppGuide.setVisibility(View.VISIBLE);
                socialMedia.setVisibility(View.GONE);
            }
            if (layoutAppTroubleshooting.getVisibility() == View.VISIBLE) {
                layoutAppTroubleshooting.setVisibility(View.GONE);
                socialMedia.setVisibility(View.VISIBLE);
            } else if (!SystemManager.isClinicalDevice(getActivity())) {
                layoutAppTroubleshooting.setVisibility(View.VISIBLE);
                socialMedia.setVisibility(View.GONE);
            }
        });
        // Contacts is a single-row toggle, so the sign and socialMedia always match
        // contactsLayout.
        contactsBtn.setOnClickListener(v -> {
            if (contactsLayout.getVisibility() == View.VISIBLE) {
                contactsSign.setImageResource(R.drawable.button_plus);
                contactsLayout.setVisibility(View.GONE);
                socialMedia.setVisibility(View.VISIBLE);
            } else {
                contactsSign.setImageResource(R.drawable.button_minus);
                contactsLayout.setVisibility(View.VISIBLE);
                socialMedia.setVisibility(View.GONE);
            }
        });
        // The website row decides the sign; when the FAQ row closes, socialMedia is left as the
        // first block set it.
        helpfulLinksBtn.setOnClickListener(v -> {
            if (layoutImageBioStimWebLink.getVisibility() == View.VISIBLE) {
                helpfulLinksSign.setImageResource(R.drawable.button_plus);
                layoutImageBioStimWebLink.setVisibility(View.GONE);
                socialMedia.setVisibility(View.VISIBLE);
            } else {
                helpfulLinksSign.setImageResource(R.drawable.button_minus);
                layoutImageBioStimWebLink.setVisibility(View.VISIBLE);
                socialMedia.setVisibility(View.GONE);
            }
            // Example: if populateDataInTheUI hid the website row while the FAQ row is visible,
            // one click shows the website row and hides the FAQ row, so the two stay out of step.
            if (layoutFaqLink.getVisibility() == View.VISIBLE) {
                layoutFaqLink.setVisibility(View.GONE);
            } else {
                layoutFaqLink.setVisibility(View.VISIBLE);
                socialMedia.setVisibility(View.GONE);
            }
        });

        // Opens the email form in MessagingWebActivity with a locale-specific query parameter.
        emailCustCare.setOnClickListener(v -> {
            if (SystemManager.isConnectedToNetwork(getContext())) {
                SystemManager.getEncryptedSN(getContext());
                // The default parameter applies to any isoCode not matched below.
                String emailUrl = stimResources.getUrlEmail() + "?ep=BAQEBAQEBAR3dzlqajkGBAQCCzlqajkGCQMVCA4DOWpqOXc5amo5IilqEhQ=";
                // A switch on a String throws on null, so isoCode must be set before this runs.
                switch (SystemManager.isoCode) {
                    case "en-CA":
                        emailUrl = stimResources.getUrlEmail() + "?ep=BAQEBAQEBAR3dzlqajkGBAQCCzlqajkGCQMVCA4DOWpqOXc5amo5IilqBAY=";
                        break;
                    case "fr-CA":
                        emailUrl = stimResources.getUrlEmail() + "?ep=BAQEBAQEBAR3dzlqajkGBAQCCzlqajkGCQMVCA4DOWpqOXc5amo5ITVqBAY=";
                        break;
                    case "es-US":
                        emailUrl = stimResources.getUrlEmail() + "?ep=BAQEBAQEBAR3dzlqajkGBAQCCzlqajkGCQMVCA4DOWpqOXc5amo5IjRqEhQ=";
                        break;
                }
                Intent intent = new Intent(getActivity(), MessagingWebActivity.class);
                intent.putExtra("INTENT_EXTRA_WEB", emailUrl);
                // Started from the activity with RESOURCES_WEB_ACTIVITY_RESULT as the request
                // code, the same code the in-app link helper uses.
                getActivity().startActivityForResult(intent, RESOURCES_WEB_ACTIVITY_RESULT);
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);

            }
        });
        // Reads the number from the text view, so it dials what showSalesRepInfo last displayed.
        callSalesRep.setOnClickListener(v -> {
            phoneToCall = salesRepPhone.getText().toString();
            checkPhonePermissions();
        });
        callCustCare.setOnClickListener(v -> {
            phoneToCall = customerCarePhone.getText().toString();
            checkPhonePermissions();
        });
        // The website and FAQ rows open in an outside app through openLinkOutside, while the app
        // guide and troubleshooting rows stay in the app.
        layoutImageBioStimWebLink.setOnClickListener(v -> {

            if (SystemManager.isConnectedToNetwork(getContext())) {
                SystemManager.openLinkOutside(stimResources.getUrlBioStimWeb(), getActivity());
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);

            }
        });
        layoutFaqLink.setOnClickListener(v -> {

            if (SystemManager.isConnectedToNetwork(getContext())) {
                SystemManager.openLinkOutside(stimResources.getUrlFaq(), getActivity());
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);
            }
        });

        layoutAppGuide.setOnClickListener(v -> {

            if (SystemManager.isConnectedToNetwork(getContext())) {
                openLinkInApp(stimResources.getUrlAppGuide());
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);
            }
        });
        // Opens the videos screen as an added fragment, not a web page.
        layoutEducationVideos.setOnClickListener(v -> {

            if (SystemManager.isConnectedToNetwork(getContext())) {
                openPatientEducationVideosFragment();
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);
            }
        });
        layoutAppTroubleshooting.setOnClickListener(v -> {

            if (SystemManager.isConnectedToNetwork(getContext())) {
                openLinkInApp(SystemManager.getAndroidHelpResourceUrl());
            } else {
                SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet),
                    null, null);
            }
        });
        // Each social button first targets the named app package; if that app is not installed,
        // startActivity throws ActivityNotFoundException and the catch opens the web address with
        // no package set.
        facebookBtn.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://facebook.com/_u/ExampleMedStim");
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
            facebookIntent.setPackage("com.facebook.android");

            try {
                startActivity(facebookIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/ExampleMedStim")));
            }
        });
        instagramBtn.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://instagram.com/_u/examplemedical");
            Intent instaIntent = new Intent(Intent.ACTION_VIEW, uri);
            instaIntent.setPackage("com.instagram.android");

            try {
                startActivity(instaIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/examplemedical")));
            }
        });
        linkedinBtn.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://linkedin.com/_u/company/examplemed");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.linkedin.android");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://linkedin.com/company/examplemed")));
            }
        });
        twitterBtn.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://twitter.com/ExampleMedical");
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW, uri);
            twitterIntent.setPackage("com.twitter.android");

            try {
                startActivity(twitterIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleMedical")));
            }
        });

        // hide in case of clinical device
        if (SystemManager.isClinicalDevice(getActivity())) {
            // This runs after the section listeners are set, and those listeners also check
            // isClinicalDevice, so these rows are never reopened by a toggle.
            layoutEducationVideos.setVisibility(View.GONE);
            layoutAppTroubleshooting.setVisibility(View.GONE);
        }
    }

    /**
     * Uses add, not replace, so the videos fragment sits on top of this one in
     * resource_fragment_container; it is not added to the back stack.
     */
    public void openPatientEducationVideosFragment() {
        getActivity().getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.resource_fragment_container, new PatientEducationVideosFragment())
            .commit();
    }
    /**
     * Passes RESOURCES_WEB_ACTIVITY_RESULT so a failed load reaches the handling in
     * onActivityResult.
     */
    private void openLinkInApp(String url) {
        SystemManager.openLinkInApp(url, getActivity(), RESOURCES_WEB_ACTIVITY_RESULT);
    }
    private void hideSalesRepInfo() {
        callSalesRep.setVisibility(View.GONE);
    }

    /**
     * Also called from onResume when the rep info has changed, to refresh the row text.
     */
    public void showSalesRepInfo() {
        callSalesRep.setVisibility(View.VISIBLE);
        lblSalesRep.setText(stimResources.getLblSalesRep());
        salesRepName.setText(stimResources.getSalesRepName(getActivity()));
        salesRepPhone.setText(stimResources.getSalesRepPhone(getActivity()));
    }

    /**
     * ACTION_CALL needs CALL_PHONE at runtime; without it the request goes out and the call is
     * placed from onRequestPermissionsResult instead.
     */
    private void checkPhonePermissions() {
        String[] permissionArray = new String[]{Manifest.permission.CALL_PHONE};
        if (!SystemManager.hasPermission(getActivity(), permissionArray[0])) {
            requestPermissions(permissionArray, REQUEST_PHONE_PERMISSION);
        } else {
            initPhoneCall(phoneToCall);
        }
    }

    /**
     * An empty phoneNumber still builds "tel:" and starts the call intent.
     */
    private void initPhoneCall(String phoneNumber) {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String tel = "tel:" + phoneNumber;
        // devices without telephony cannot place the call
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return;
        }
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
    }

    /**
     * Reads the stored device each call; a null model number makes the caller use the non-RC
     * branch.
     */
    private String checkDeviceModelNumber() {
        return SystemManager.getStimDevice(getActivity()).getModelNumber();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The -1 argument is passed as given to SystemManager.updateLogo.
        SystemManager.updateLogo(-1);

        // On a return to this screen, detach and attach rebuild the view so data changed elsewhere
        // is reloaded.
        if (!justCreated) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (SystemManager.isRepInfoChanged()) {
                showSalesRepInfo();
            }
            // The commit runs after this method, and the rebuilt view sets justCreated to true
            // again, so the onResume after the reattach skips this block instead of looping.
            ft.detach(this).attach(this).commit();
        }
        justCreated = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant check runs first for any request code, but its result is used only for the
        // phone request.
        boolean permissionGranted = SystemManager.checkUserPermissions(grantResults);
        if (requestCode == REQUEST_PHONE_PERMISSION) {
            // A denial shows a notification that hides on its own through MainActivity, which the
            // cast assumes is the host.
            if (!permissionGranted) {
                Notification notification = new Notification();
                notification.setType(1);
                notification.setTitle(getString(R.string.permission_denied));
                notification.setMessage(getString(R.string.phone_permission_denied));
                notification.setAutoHide(true);

                if (getActivity() != null)
                    ((MainActivity) getActivity()).onReceiveNotification(notification);
            } else {
                // phoneToCall still holds the number set before the permission request.
                initPhoneCall(phoneToCall);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from the web screen is reported as a page-load error notification;
        // this one is not set to hide on its own, unlike the permission one.
        if (requestCode == RESOURCES_WEB_ACTIVITY_RESULT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Notification notification = new Notification();
                notification.setType(1);
                notification.setTitle(getString(R.string.error));
                notification.setMessage(getString(R.string.error_loading_webpage));
                if (getActivity() != null)
                    ((MainActivity) getActivity()).onReceiveNotification(notification);
            }
        }
    }
}
