/*
 * Shows the user's orders in five tabs: a TabLayout bound to a ViewPager whose adapter makes one
 * OrderListPage per tab, each given its own code. Tab titles come from string resources in
 * initSettings, and the tab to open on comes from the launching intent, so callers can open the
 * screen straight onto a particular list.
 */
package com.tornero.idogpotty.activities.storepages;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.fragments.OrderListPage;
import com.dratelor.base.BaseActivity;

public class OrdersMainPage extends BaseActivity {

    /**
     * Intent extra naming the tab to open on; when missing, tab 0 is used.
     */
    public static final String INTENT_SELECTED_TAB_KEY = "selectedTab";

    /**
     * The adapter reads its count and titles from this array, so it must be filled before initUi
     * sets the adapter.
     */
    public String[] tabTitles;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private int selectedTab;

    @Override
    protected void initSettings() {
        tabTitles = new String[]{getResources().getString(R.string.order_all),
                getResources().getString(R.string.me_to_pay),
                getResources().getString(R.string.me_to_post),
                getResources().getString(R.string.me_to_revceive),
                getResources().getString(R.string.me_to_comment)};
        selectedTab = getIntent().getIntExtra(INTENT_SELECTED_TAB_KEY, 0);
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);
        ViewPageAdapter myAdapter = new ViewPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for an index outside the tabs, hence the check; setCurrentItem
        // then moves the pager to the same position.
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        if (tab != null)
            tab.select();
        viewPager.setCurrentItem(selectedTab);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    class ViewPageAdapter extends FragmentPagerAdapter {
        ViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Five titles, so five pages.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Each position passes its own code to OrderListPage.newInstance, e.g. position 3 gets
            // "19003"; position 0 and any unmatched position get "19000". FragmentPagerAdapter
            // calls this only when no fragment exists yet for that position.
            OrderListPage page;
            switch (position) {
                case 1:
                    page = OrderListPage.newInstance("19001");
                    break;
                case 2:
                    page = OrderListPage.newInstance("19002");
                    break;
                case 3:
                    page = OrderListPage.newInstance("19003");
                    break;
                case 4:
                    page = OrderListPage.newInstance("19004");
                    break;
                case 0:
                default:
                    page = OrderListPage.newInstance("19000");
                    break;
            }
            return page;
        }
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

}
