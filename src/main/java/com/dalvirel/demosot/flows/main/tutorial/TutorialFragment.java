/*
 * Runs a four-page image tutorial in a ViewPager2 whose tabs are linked to the pager, so choosing
 * a tab or swiping changes the page. The tab-selected listener is the one place that shows and
 * hides the Back, Next, Skip, More Info and OK buttons for each page. Next and Back move the
 * selection one tab at a time. OK, Skip (after a confirm dialog) and the help link leave through
 * closeTutorial. The help link only leaves when the device is online.
 */
package com.dalvirel.demosot.flows.main.tutorial;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Locale;

public class TutorialFragment extends TreatmentBaseFragment {
    /**
     * View references.
     */
    private Button buttonOk;
    private Button buttonSkip;
    private Button buttonMoreInfo;
    private ImageButton buttonNext;
    private ImageButton buttonBack;
    private ViewPager2 tutorialPager;
    private TabLayout tabLayout;

    /**
     * Drawable resource ids for the pages, in display order. The adapter is built from this list,
     * so its size sets the page count that the listener's hard-coded last position (3) depends on.
     */
    private ArrayList<Integer> arrayList = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // The inflated root is kept in currentView before initView runs, so the base class can use
        // it.
        currentView = view;

        initView(view);
        return view;
    }

    public void initView(View view) {
        super.initView(view);

        buttonOk = view.findViewById(R.id.buttonOk);
        buttonSkip = view.findViewById(R.id.buttonSkip);
        buttonMoreInfo = view.findViewById(R.id.buttonMoreInfo);
        buttonNext = view.findViewById(R.id.buttonNext);
        buttonBack = view.findViewById(R.id.buttonBack);
        tutorialPager = view.findViewById(R.id.tutorialPager);
        tabLayout = view.findViewById(R.id.tutorialTabs);

        // buttons visibility
        buttonBack.setVisibility(View.INVISIBLE);
        buttonOk.setVisibility(View.INVISIBLE);
        buttonMoreInfo.setVisibility(View.INVISIBLE);

        // first item of the viewpager (a recreated view starts the list again)
        arrayList.clear();
        // The first page depends on the stored country code and the device language. Example: "CA"
        // with language "en" gives img_tutorial_placement_en_ca. "CA" with "fr" or "es", or any
        // other country code including an unset one, gives img_tutorial_placement.
        if (!"CA".equals(SystemManager.getPreferenceValue(getContext(), "countryCode")))
            arrayList.add(R.drawable.img_tutorial_placement);
        else {
            if ("fr".equalsIgnoreCase(Locale.getDefault().getLanguage()) ||
                    "es".equalsIgnoreCase(Locale.getDefault().getLanguage()))
                arrayList.add(R.drawable.img_tutorial_placement);
            else
                arrayList.add(R.drawable.img_tutorial_placement_en_ca);
        }
        // second item of the viewpager
        arrayList.add(R.drawable.img_tutorial_power);
        // third item of the viewpager
        arrayList.add(R.drawable.img_tutorial_availability);
        // fourth item of the viewpager
        arrayList.add(R.drawable.img_tutorial_permissions);

        TutorialAdapter tutorialAdapter = new TutorialAdapter(getContext(), arrayList);
        tutorialPager.setAdapter(tutorialAdapter);

        // Each tab is labelled with its one-based page number, so positions 0 to 3 show as "1" to
        // "4".
        new TabLayoutMediator(tabLayout, tutorialPager, (tab, position) -> tab.setText(Integer.toString((position + 1))))
                .attach();

        // add on-tab-selected-listener to tab-layout
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the first page and position 3 the last. Pages in between show
                // Back, Next and Skip. Only the last page offers OK and More Info in place of Next
                // and Skip.
                if (tab.getPosition() == 0) {
                    buttonBack.setVisibility(View.INVISIBLE);
                    buttonNext.setVisibility(View.VISIBLE);
                    buttonSkip.setVisibility(View.VISIBLE);
                    buttonMoreInfo.setVisibility(View.INVISIBLE);
                    buttonOk.setVisibility(View.INVISIBLE);
                } else if (tab.getPosition() == 3) {
                    buttonBack.setVisibility(View.VISIBLE);
                    buttonNext.setVisibility(View.INVISIBLE);
                    buttonSkip.setVisibility(View.INVISIBLE);
                    buttonMoreInfo.setVisibility(View.VISIBLE);
                    buttonOk.setVisibility(View.VISIBLE);
                } else {
                    buttonBack.setVisibility(View.VISIBLE);
                    buttonNext.setVisibility(View.VISIBLE);
                    buttonSkip.setVisibility(View.VISIBLE);
                    buttonMoreInfo.setVisibility(View.INVISIBLE);
                    buttonOk.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // add click functions
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the next tab also moves the pager through the mediator. Next is hidden
                // on the last page, so in normal use the index never goes past the final tab.
                tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition() + 1));
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is hidden on the first page, so in normal use this never asks for position
                // -1.
                tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition() - 1));
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTutorial();
            }
        });
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog offers two ways out. "More help" tries to open the
                // troubleshooting page, and "skip" closes the tutorial at once. Both dismiss the
                // dialog.
                SystemManager.showAlert(getContext(), getString(R.string.skip_tutorial), getString(R.string.skip_tutorial_message), getString(R.string.more_help),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showTroubleshootingLink();
                                dialogInterface.dismiss();
                            }
                        }, getString(R.string.skip),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                closeTutorial();
                                dialogInterface.dismiss();
                            }
                        }
                );
            }
        });
        buttonMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTroubleshootingLink();
            }
        });
    }

    /**
     * Every exit from the tutorial goes through here, to the treatment screen via the base class's
     * navigateTo.
     */
    public void closeTutorial() {
        //closing the tutorial
        navigateTo(Constant.TREATMENT_TREATMENT);
    }

    public void showTroubleshootingLink() {
        //showing a link to go to troubleshooting page
        if (SystemManager.isConnectedToNetwork(requireContext())) {
            // The tutorial is closed before the help URL opens in the app. When offline, the
            // fragment stays on screen and shows an alert with no buttons.
            closeTutorial();
            SystemManager.openLinkInApp(SystemManager.getCalendarHelpUrl(), getActivity(), 1);
        } else {
            SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
        }
    }
}
