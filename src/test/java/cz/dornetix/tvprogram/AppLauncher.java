/*
 * Runs the app under Robolectric against the local listing server. It prints the server address,
 * the texts of the main screen and the state of the tab bar to standard output. It asserts nothing
 * and serves only to start the app and look at what it shows.
 */
package cz.dornetix.tvprogram;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the listing server's stand-in, then App and MainActivity
 * from the launcher intent, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.goOnline();
        MainActivity activity = TestSupport.launchLoaded();
        System.out.println("Listing server: " + TestSupport.server.baseUrl());
        System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
        print(activity.findViewById(R.id.rootContent), "  ");
        ViewGroup bar = activity.findViewById(R.id.pagerControlBar);
        // The count of the bar's children is taken as the number of tabs, and the pager's current
        // item is the page on screen.
        System.out.println("Tab bar: " + bar.getChildCount() + " tabs, page " + ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pagerTabs)).getCurrentItem() + " shown");
    }

    /**
     * Walks the view tree depth first and prints each TextView that has text on its own line.
     * Every line gets the same indent, so nesting is not shown; empty TextViews and other leaf
     * views print nothing.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
