/*
 * Shows a show's gallery as swipeable pages, one GalleryFragment per image position. The show is
 * passed in through the static field show before the activity starts, and the page to open first
 * comes from the "ed" intent extra. Each page gets its position under the same "ed" key, and the
 * adapter puts the current show into GalleryFragment's static currentShow.
 */
package cz.dornetix.tvprogram;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.tvprogram.model.ShowDetail;

import org.json.JSONArray;

public class ActivityGallery extends BaseActivity {
    /**
     * Set by the caller before this activity is started; onCreate copies it into currentShow.
     */
    public static ShowDetail show;
    private ShowDetail currentShow;
    ActivityGallery.DemoCollectionPagerAdapter pagerAdapter;
    ViewPager pager;

    private void trackScreen() {
        App.logDebug("Gallery");
        App.getAnalytics().setCurrentScreen(this, "Gallery", null);
    }

    public void onClickBack(View view) {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        this.setContentView(R.layout.tab_gallery);

        try {
            this.currentShow = show;
            if (this.currentShow.gallery == null) {
                // An empty array gives the show a gallery object even when it came without one.
                this.currentShow.gallery = new JSONArray();
            }
        } catch (Throwable e) {
        }

        this.pagerAdapter = this.new DemoCollectionPagerAdapter(this.getSupportFragmentManager());
        this.pager = (ViewPager)this.findViewById(R.id.pager);
        this.pager.setAdapter(this.pagerAdapter);
        // Keeps one page on each side alive for smooth swiping.
        this.pager.setOffscreenPageLimit(1);
        // The page to open first, 0 when the extra is missing.
        int startPosition = this.getIntent().getIntExtra("ed", 0);
        this.pager.setCurrentItem(startPosition, false);
        cz.dornetix.tools.Tools.setLightStatusBar(this, false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.trackScreen();
    }

    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public DemoCollectionPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return ActivityGallery.this.currentShow == null ? 0 : ActivityGallery.this.currentShow.getGalleryCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new GalleryFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("ed", position);
            fragment.setArguments(arguments);
            // Each created page receives the show through this static field, not through its
            // arguments.
            GalleryFragment.currentShow = ActivityGallery.this.currentShow;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is just the position as text, e.g. 3 gives "3".
            StringBuilder title = new StringBuilder();
            title.append("");
            title.append(position);
            return title.toString();
        }
    }
}
