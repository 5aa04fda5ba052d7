/*
 * Runs a tutorial: a swipeable pager of four images with numbered tabs, Back and Next buttons that
 * step between tabs, and a Continue button on the last page that is handed to the presenter. The
 * tab selection listener is the one place that shows or hides the buttons, and the buttons move
 * the pager only by selecting tabs, which the mediator keeps in sync with the pager. The presenter
 * comes from a lazily created static instance, so every instance of this activity shares one
 * TutorialPresenter.
 */
package com.dalvirel.demosot.flows.main.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Locale;

public class TutorialActivity extends BaseActivity {

    private ViewPager2  tutorialPager;
    private TabLayout tabLayout;
    private Button buttonContinue;
    private ImageButton buttonBack,buttonNext;
    /**
     * Drawable ids for the pages in order; onTabSelected treats index 3 as the last page, so the
     * list must keep four entries.
     */
    private ArrayList<Integer> arrayList = new ArrayList<>();
    /**
     * Static, so one presenter outlives any single activity and is reused by later instances.
     */
    public static TutorialPresenter tutorialPresenter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_tutorial);

        tutorialPager = findViewById(R.id.tutorialPager);
        tabLayout = findViewById(R.id.tutorialTabs);
        buttonContinue = findViewById(R.id.buttonTutorial);
        buttonNext = findViewById(R.id.buttonNext);
        buttonBack = findViewById(R.id.buttonBack);

        // Starts in the page-0 state, with only Next showing.
        buttonContinue.setVisibility(View.INVISIBLE);
        buttonBack.setVisibility(View.INVISIBLE);

        // A Canada country code with a language other than French or Spanish gets the Canadian
        // English placement image; all other cases get the default one.
        if ("CA".equals(SystemManager.getPreferenceValue(this, "countryCode")) && !"fr".equalsIgnoreCase(Locale.getDefault().getLanguage()) && !"es".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            arrayList.add(R.drawable.img_tutorial_placement_en_ca);
        }else {
            arrayList.add(R.drawable.img_tutorial_placement);
        }

        arrayList.add(R.drawable.img_tutorial_power);
        arrayList.add(R.drawable.img_tutorial_availability);
        arrayList.add(R.drawable.img_tutorial_permissions);


        TutorialAdapter tutorialAdapter = new TutorialAdapter(this,arrayList);
        tutorialPager.setAdapter(tutorialAdapter);

        // Labels tabs 1 to 4 from the 0-based position.
        new TabLayoutMediator(tabLayout, tutorialPager,
                (tab, position) -> tab.setText(Integer.toString(position+1))
        ).attach();
        //set listener to show or hide buttons depending on the selected page
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 3 is fixed as the last page, where Next is replaced by Continue; adding
                // or removing a page means changing this check.
                if(tab.getPosition()==0){
                    buttonNext.setVisibility(View.VISIBLE);
                    buttonBack.setVisibility(View.INVISIBLE);
                    buttonContinue.setVisibility(View.INVISIBLE);
                }else if(tab.getPosition()==3) {
                    buttonBack.setVisibility(View.VISIBLE);
                    buttonNext.setVisibility(View.INVISIBLE);
                    buttonContinue.setVisibility(View.VISIBLE);
                }else{
                    buttonNext.setVisibility(View.VISIBLE);
                    buttonBack.setVisibility(View.VISIBLE);
                    buttonContinue.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        //set button listeners
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward by selecting the next tab, and the mediator scrolls the pager.
                // Next is hidden on the last page, so it is not pressed there.
                tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()+1));
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is hidden on the first page, so stepping back from a visible button never
                // goes below tab 0.
                tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()-1));
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue is only visible on the last page, so the presenter gets this click only
                // there.
                getPresenter().onClickContinue(v);
            }
        });
    }

    @Override
    public BasePresenter initPresenter() {
        // Returns the same shared presenter as getPresenter.
        return getPresenter();
    }

    @Override
    public TutorialPresenter getPresenter() {
        // Caches the shared static presenter in the inherited field on first use.
        if(presenter == null) {
            presenter = getTutorialPresenter();
        }
        return (TutorialPresenter) presenter;
    }

    /**
     * Creates the presenter on the first call and returns that same instance on every later call.
     */
    public static TutorialPresenter getTutorialPresenter() {
        if(tutorialPresenter == null) {
            tutorialPresenter = new TutorialPresenter();
        }
        return tutorialPresenter;
    }
}
