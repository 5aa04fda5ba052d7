/*
 * Robolectric tests for the tutorial screens. One walks from the Disclaimer with Canada chosen,
 * through the privacy policy, into TutorialActivity, pages through its four tabs checking the
 * shown image and buttons, and continues to pairing. The other mounts TutorialFragment in
 * MainActivity's Treatment container and checks its buttons and its rebuilt view. The helpers fold
 * three button visibilities into one short string, so one assertion checks a whole page state.
 * Each click is followed by idling the main looper, so page changes posted by the pager land
 * before the next assertion.
 */
package com.dalvirel.demosot.flows.main.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.Screens;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.fragments.TreatmentContainerFragment;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.utility.SystemManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From Canada on the Disclaimer, through the privacy policy, the four tutorial pages to pairing. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The visible states of Back, Continue and Next, e.g. "-C>" on the last page ('.' hidden). */
    private static String buttons(Activity tutorial) {
        return (tutorial.findViewById(R.id.buttonBack).getVisibility() == View.VISIBLE ? "<" : ".")
                + (tutorial.findViewById(R.id.buttonTutorial).getVisibility() == View.VISIBLE ? "C" : ".")
                + (tutorial.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE ? ">" : ".");
    }

    /** The visible states of the troubleshooting tutorial's Skip, OK and More info, e.g. ".OM" on its last page. */
    private static String fragmentButtons(View tutorial) {
        return (tutorial.findViewById(R.id.buttonSkip).getVisibility() == View.VISIBLE ? "S" : ".")
                + (tutorial.findViewById(R.id.buttonOk).getVisibility() == View.VISIBLE ? "O" : ".")
                + (tutorial.findViewById(R.id.buttonMoreInfo).getVisibility() == View.VISIBLE ? "M" : ".");
    }

    /**
     * ViewPager2's first child is its internal RecyclerView. The view holder bound at the current
     * position has an ImageView as its item view, and Robolectric's drawable shadow records the
     * resource id it was created from. The call throws if that page has no bound view holder yet.
     */
    private static int shownImage(ViewPager2 pager) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        ImageView image = (ImageView) pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void canadaTutorialPagesThenContinueOpensPairing() {
        Activity policy = Screens.fromDisclaimer("Canada");
        Screens.tap(policy, "I have read");
        Screens.tap(policy, "Next");
        Activity tutorial = Screens.follow(Screens.next(policy));
        assertTrue(tutorial instanceof TutorialActivity);

        ViewPager2 pager = tutorial.findViewById(R.id.tutorialPager);
        TabLayout tabs = tutorial.findViewById(R.id.tutorialTabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("4", tabs.getTabAt(3).getText().toString());
        // Page 0 shows the en_ca placement image, which matches the Canada choice made on the
        // Disclaimer.
        assertEquals(R.drawable.img_tutorial_placement_en_ca, shownImage(pager));
        assertEquals("..>", buttons(tutorial));

        int[] images = {R.drawable.img_tutorial_power, R.drawable.img_tutorial_availability,
                R.drawable.img_tutorial_permissions};
        // Each Next moves the tabs and the pager together. images[page - 1] is used because the
        // array starts at page 1's image; for example, page 2 expects img_tutorial_availability.
        for (int page = 1; page <= 3; page++) {
            tutorial.findViewById(R.id.buttonNext).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, tabs.getSelectedTabPosition());
            assertEquals(page, pager.getCurrentItem());
            assertEquals(images[page - 1], shownImage(pager));
        }
        // On the last page Next hides and Continue shows beside Back.
        assertEquals("<C.", buttons(tutorial));
        // A tap on a tab jumps straight to that page. Going back to page 0 must hide Back and
        // Continue again.
        tabs.getTabAt(0).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("..>", buttons(tutorial));
        tabs.getTabAt(3).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From page 3, Back lands on page 2, which shows Back and Next but not Continue.
        tutorial.findViewById(R.id.buttonBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("<.>", buttons(tutorial));
        // Returns to the last page so that Continue is visible for the tap below.
        tutorial.findViewById(R.id.buttonNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Continue starts PairDeviceActivity, finishes the tutorial and leaves the
        // first-time-connect value equal to the first_time_connect string.
        Screens.tap(tutorial, "Continue");
        Intent pairing = Screens.next(tutorial);
        assertEquals(PairDeviceActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertEquals(tutorial.getString(R.string.first_time_connect), SystemManager.getFirstTimeConnect(tutorial));
    }

    /** The troubleshooting tutorial the Treatment tab opens ("More help" on the not-connected alert). */
    @Test
    public void troubleshootingTutorialFirstTabAgainAndViewRecreated() {
        // Stored state is set before MainActivity is built, because setup() runs its whole
        // create-to-resume lifecycle straight away.
        SystemManager.setFirstTimeConnect(RuntimeEnvironment.getApplication());
        Fixtures.storePairedDevice("0A1B2C3D4E", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finds the Treatment container among MainActivity's top-level fragments; get() throws if
        // none is present.
        TreatmentContainerFragment container = (TreatmentContainerFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof TreatmentContainerFragment).findFirst().get();
        TutorialFragment tutorial = new TutorialFragment();
        container.replaceChildFragment(tutorial);
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = tutorial.requireView().findViewById(R.id.tutorialTabs);
        // The last tab shows OK and More info but hides Skip. Going back to the first tab shows
        // only Skip.
        tabs.getTabAt(3).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".OM", fragmentButtons(tutorial.requireView()));
        tabs.getTabAt(0).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("S..", fragmentButtons(tutorial.requireView()));

        // Detach then attach, each committed at once, tear down and rebuild the fragment's view.
        // The new pager must still get an adapter with four pages.
        container.getChildFragmentManager().beginTransaction().detach(tutorial).commitNow();
        container.getChildFragmentManager().beginTransaction().attach(tutorial).commitNow();
        assertEquals(4, ((ViewPager2) tutorial.requireView().findViewById(R.id.tutorialPager)).getAdapter().getItemCount());
    }
}
