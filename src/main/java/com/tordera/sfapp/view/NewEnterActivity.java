/*
 * Shows three pages of products, backed by historyList, todayList and futureList, plus a count of
 * items left and a daily reminder sign-up. onCreate first restores whether a reminder was booked
 * today. It then builds the views and asks NewEnterPresenter to load data. The presenter answers
 * through the ResultView callbacks, and refreshPager builds the pager only once all three static
 * lists are filled. The page fragments read those static lists and the static presenter directly.
 * Booking the reminder sets a daily repeating alarm and saves today's date in preferences.
 */
package com.tordera.sfapp.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.bean.KeyedList;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Progress;
import com.tordera.sfapp.bean.TimeRecord;
import com.tordera.sfapp.presenter.NewEnterPresenter;
import com.tordera.sfapp.tool.AlarmReceiver;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.tool.PrefsHelper;
import com.tordera.sfapp.tool.RoundBackgroundDrawable;
import com.tordera.sfapp.view.adapter.GroupAdapter;
import com.tordera.sfapp.view.adapter.HomeAdapter;
import com.tordera.sfapp.view.adapter.ItemClickListener;
import com.tordera.sfapp.view.contract.ResultView;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewEnterActivity extends BaseActivity implements ResultView {

    /**
     * Static so the static SectionFragment can call openProduct from its click listeners; it is
     * replaced on each onCreate.
     */
    private static NewEnterPresenter presenter;


    /**
     * The {@link android.support.v4.view.PagerAdapter} that provides
     * fragments for each of the sections.
     */
    private SectionsPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RelativeLayout reservationLayer;


    /**
     * Static so SectionFragment can read it directly: section 1 uses todayList, section 2
     * futureList and section 0 historyList. Each list stays null until its set*Data callback
     * stores it.
     */
    private static List<KeyedList<TimeRecord, Product>> todayList;
    private static List<KeyedList<TimeRecord, Product>> futureList;
    private static List<Product> historyList;

    /**
     * Filled by styleTabStrip with the tab views it styled on its latest pass.
     */
    private ArrayList<LinearLayout> tabViews = new ArrayList<>();


    /**
     * Filled by getItem, which empties it whenever page 0 is made and then appends each new
     * fragment.
     */
    private ArrayList<SectionFragment> fragments = new ArrayList<>();
    /**
     * Page selected after each pager rebuild; taken from the setPage extra, 1 by default.
     */
    private int currentPage = 1;
    /**
     * True once a reminder is booked for the current date; while true, tapping the notice area no
     * longer opens the reservation layer.
     */
    private boolean noticed = false;

    /**
     * Digit images indexed by value 0 to 9, used to draw the left count one digit per image.
     */
    private int[] dayImageIds = {R.mipmap.b0, R.mipmap.b1, R.mipmap.b2, R.mipmap.b3, R.mipmap.b4, R.mipmap.b5, R.mipmap.b6, R.mipmap.b7, R.mipmap.b8, R.mipmap.b9};


/********tab样式设置*********/
    private void styleTabStrip(TabLayout tabLayout) {
        // Reaches into the private "mTabStrip" field of the support-library TabLayout by
        // reflection. Only tab views present at this moment get restyled, so it runs again each
        // time the pager's tabs are made.
        Class<? extends TabLayout> c = tabLayout.getClass();
        Field tabStrip = null;
        try {
            tabStrip = c.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            return; // another TabLayout: the tabs keep the default look
        }
        tabStrip.setAccessible(true);
        LinearLayout llTab = null;
        try {
            llTab = (LinearLayout) tabStrip.get(tabLayout);
        } catch (IllegalAccessException e) {
            return;
        }
        // Emptied first so the list holds only the tabs of this pass.
        tabViews.clear();

        for (int i = 0; i < llTab.getChildCount(); i++) {
            LinearLayout tabView = (LinearLayout) llTab.getChildAt(i);
            tabView.setPadding(0, 0, 0, 0);
            tabView.setOrientation(LinearLayout.HORIZONTAL);
            // The tab's text view is taken to be its second child.
            TextView tabTextView = (TextView) tabView.getChildAt(1);
            tabViews.add(tabView);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tabTextView.setLayoutParams(params);

            // Each tab is 83dp wide with an 18dp margin on each side, and weight 1 lets the strip
            // share spare width among the tabs.
            LinearLayout.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(
                    DensityUtil.dip2px(83.0F), LinearLayout.LayoutParams.MATCH_PARENT);
            viewGroupParams.setMargins(DensityUtil.dip2px(18.0F), 0, DensityUtil.dip2px(18.0F), 0);
            viewGroupParams.weight = 1;
            tabView.setLayoutParams(viewGroupParams);
            tabView.invalidate();
        }

    }

    private void scheduleNotification() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // Minute, second and millisecond are zeroed and the hour is set to 10, which gives today
        // at 10:00:00.000 local time.
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 10);//设置10点
        Logger.debug("getTimeInMillis = " + calendar.getTimeInMillis());
        long startTime = calendar.getTimeInMillis();
        if (startTime < System.currentTimeMillis()) {
            // If 10:00 has already passed today, the first trigger moves to 10:00 tomorrow. For
            // example, at 14:30 the start becomes tomorrow at 10:00 (+1 day).
            startTime += AlarmManager.INTERVAL_DAY;
        }

        Logger.debug("current time = " + System.currentTimeMillis());

        Intent alarmIntent = new Intent(NewEnterActivity.this, AlarmReceiver.class);
        alarmIntent.setAction("NOTIFICATION");
        // Request code 0 with the same action and receiver gives a matching PendingIntent each
        // time, and setRepeating replaces any alarm already set for it, so booking again does not
        // add a second daily alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(NewEnterActivity.this, 0, alarmIntent, 0);
        Logger.debug("setRepeating ");
        // On API 19+ setRepeating is inexact, so the system may shift each trigger a little;
        // either way the alarm fires every 24h from startTime.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime,
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    @Override
    protected void initViews() {
        ImageView imBack = (ImageView) findViewById(R.id.im_back);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the notice area opens the reservation layer and sends action 2004, but only
        // while no reminder is booked for today.
        LinearLayout llNotice = (LinearLayout) findViewById(R.id.ll_notice);
        llNotice.setBackgroundDrawable(new RoundBackgroundDrawable(this, 15, R.color.white));
        llNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noticed) {
                    reservationLayer.setVisibility(View.VISIBLE);
                    ActionSender.send("2004");
                }

            }
        });

        viewPager = (ViewPager) findViewById(R.id.container);
        // A limit of 3 covers every page of the three-page adapter, so once built, all pages stay
        // alive instead of being destroyed when swiped away.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // No adapter is set yet at this point; refreshPager styles the tabs again after each
        // adapter is attached.
        styleTabStrip(tabLayout);

        reservationLayer = (RelativeLayout) findViewById(R.id.rl_reservation);
        // Tapping the dimmed layer outside the dialog closes it.
        reservationLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reservationLayer.setVisibility(View.GONE);
            }
        });
        LinearLayout llResView = (LinearLayout) findViewById(R.id.ll_reservation);
        llResView.setBackgroundDrawable(new RoundBackgroundDrawable(this, 7, R.color.white));
        // The empty listener makes the dialog box consume its own taps, so a tap inside it does
        // not reach reservationLayer and close it.
        llResView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TextView tv = (TextView) findViewById(R.id.tv_content1);
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.reservation_content1));
        // Colors the first five characters of the string; the string must have at least five
        // characters or setSpan throws.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orangeWord)),
                0, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(builder);

        final RelativeLayout okLayout = (RelativeLayout) findViewById(R.id.rl_res_ok);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okLayout.setVisibility(View.GONE);
            }
        });

        final ImageView imNotice = (ImageView) findViewById(R.id.im_notice);
        final TextView tvNotice = (TextView) findViewById(R.id.tv_notice);
        // Restores the booked look at start when onCreate found today's date already saved.
        if (noticed) {
            tvNotice.setText(getString(R.string.noticed));
            tvNotice.setTextColor(getResources().getColor(R.color.grayWord2));
            Picasso.with(this).load(R.mipmap.n_ring_dis).into(imNotice);
        }

        TextView tvReserve = (TextView) findViewById(R.id.tv_reservation_now);
        tvReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The steps run in this order: set the daily alarm, swap the reservation layer for
                // the confirmation layer, mark noticed, save today's date so a later onCreate on
                // the same day restores noticed, then switch the notice area to its booked look.
                scheduleNotification();

                okLayout.setVisibility(View.VISIBLE);
                reservationLayer.setVisibility(View.GONE);
                noticed = true;
                int currentDate = AppUtil.getCurrentDate();
                PrefsHelper.saveReservationDate(NewEnterActivity.this, currentDate);
                tvNotice.setText(getString(R.string.noticed));
                tvNotice.setTextColor(getResources().getColor(R.color.grayWord2));
                Picasso.with(NewEnterActivity.this).load(R.mipmap.n_ring_dis).into(imNotice);

            }
        });
    }

    //设置今日上新提示
    @Override
    public void setNewEnterInfo(Progress msg) {
        Logger.debug("setNewEnterInfo getLeftNum = " + msg.getLeft());
        Logger.debug("setNewEnterInfo getTotalNum = " + msg.getTotal());
        // getTotal() is shown as text, while getLeft() is drawn digit by digit below.
        String tmpMsg = getString(R.string.left_num1) + msg.getTotal() + getString(R.string.left_num2);
        TextView tvNum = (TextView) findViewById(R.id.tv_num);
        tvNum.setText(tmpMsg);

        LinearLayout mLayout = (LinearLayout) findViewById(R.id.ll_left);
        mLayout.setVisibility(View.VISIBLE);

        ImageView im = (ImageView) findViewById(R.id.im_1);
        // The five images show getLeft() least significant digit first, using dayImageIds indexed
        // by digit. For example, 1234 gives im_1=b4, im_2=b3, im_3=b2, im_4=b1, im_5=b0. Digits
        // above the fifth are dropped, and a negative value yields a negative index.
        Picasso.with(this).load(dayImageIds[msg.getLeft() % 10]).into(im);

        im = (ImageView) findViewById(R.id.im_2);
        Picasso.with(this).load(dayImageIds[msg.getLeft() / 10 % 10]).into(im);

        im = (ImageView) findViewById(R.id.im_3);
        Picasso.with(this).load(dayImageIds[msg.getLeft() / 100 % 10]).into(im);

        im = (ImageView) findViewById(R.id.im_4);
        Picasso.with(this).load(dayImageIds[msg.getLeft() / 1000 % 10]).into(im);

        im = (ImageView) findViewById(R.id.im_5);
        Picasso.with(this).load(dayImageIds[msg.getLeft() / 10000 % 10]).into(im);
    }

    @Override
    public void setTodayData(Object msg) {
        // The three set*Data callbacks each deliver one of the three lists. Arrival order does not
        // matter, because refreshPager waits until all are present.
        todayList = (List<KeyedList<TimeRecord, Product>>) msg;
        Logger.debug("setNewEnterTodayData size = " + todayList.size());

        refreshPager();
    }

    /**
     * Builds a new adapter whenever all three lists are non-null, so every later set*Data call
     * rebuilds the whole pager. The lists are static, so they may still hold values from an
     * earlier instance of this activity when the first callback arrives.
     */
    void refreshPager() {
        if (todayList != null && historyList != null && futureList != null) {
            pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Setting the adapter recreates the tabs, so they must be restyled after setAdapter.
            styleTabStrip(tabLayout);
            // Each rebuild returns to currentPage, not to the page the user last viewed.
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void setHistoryData(Object msg) {
        historyList = (List<Product>) msg;
        Logger.debug("setNewEnterHisData size = " + historyList.size());

        refreshPager();
    }

    @Override
    public void setFutureData(Object msg) {
        futureList = (List<KeyedList<TimeRecord, Product>>) msg;
        Logger.debug("setNewEnterFutureData size = " + futureList.size());

        refreshPager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages show the static lists, which a new process has lost, so no page fragment is
        // restored: the pager makes them again once the lists are loaded.
        super.onCreate(null);
        setContentView(R.layout.activity_new_enter);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View statusBk = findViewById(R.id.v_status_bk);
            statusBk.setVisibility(View.GONE);
        }

        currentPage = getIntent().getIntExtra("setPage", 1);
        Logger.debug("......NewEnterActivity setCurrentItem = " + currentPage);

        int savedDate = PrefsHelper.getReservationDate(this);
        int currentDate = AppUtil.getCurrentDate();
        Logger.debug("......NewEnterActivity currentDate = " + currentDate);
        // Both values come from AppUtil.getCurrentDate, one saved at booking time, so noticed
        // holds only on the day the reminder was booked and resets on a new day.
        noticed = savedDate == currentDate;

        // initViews reads noticed, so noticed must be set first.
        initViews();

        // Loading starts only after the views exist, because the ResultView callbacks use
        // viewPager and tabLayout.
        presenter = new NewEnterPresenter(this);
        presenter.loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_enter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate's loadData.
        presenter.refresh();
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles in page order; the same position selects the list in SectionFragment: 0 history,
         * 1 today, 2 future.
         */
        String[] titles = {"最近上线","今日上新", "明日预告"};


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Show the 3 total pages.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {

            Logger.debug("SectionsPagerAdapter getItem = " + position);
            // FragmentPagerAdapter calls getItem only for a position whose fragment is not already
            // in the FragmentManager, so the fragments list records only newly made fragments.
            SectionFragment fragment = SectionFragment.newInstance(position);
            if (position == 0) {
                fragments.clear();
            }
            fragments.add(fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    public static class SectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        private int sectionNumber;

        private RecyclerView recyclerView;

        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // sectionNumber comes from the arguments set by newInstance, and onResume reads it
            // later.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            if (sectionNumber != 0) {
                View rootView = inflater.inflate(R.layout.fragment_new_enter, container, false);
                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                // Reads the static list when the view is made; refreshPager attaches an adapter
                // only once all lists are non-null.
                final List<KeyedList<TimeRecord, Product>> items = sectionNumber == 1 ? todayList : futureList;
                GroupAdapter adapter = new GroupAdapter(getActivity(), items);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position1, int position2) {
                        String actionCode = "2008";

                        // position1 picks the group and position2 picks the product within that
                        // group's values.
                        presenter.openProduct(actionCode, getActivity(), items.get(position1).getValues().get(position2));

                    }
                });
                return rootView;
            } else {
                View rootView = inflater.inflate(R.layout.fragment_new_enter, container, false);
                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                HomeAdapter adapter = new HomeAdapter(getActivity(), historyList);
                recyclerView.setAdapter(adapter );
                adapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position1, int position2) {
                        String actionCode = "2007";
                        // History rows are a flat list, so only position1 is used.
                        presenter.openProduct(actionCode, getActivity(), historyList.get(position1));
                    }
                });
                return rootView;
            }
        }

        @Override
        public void onResume(){
            super.onResume();
            String[] actions = null;
            // Sends 2005 for page 0, 2006 for page 2 and nothing for page 1. It fires when the
            // fragment resumes, and since the pager keeps all pages alive, a page that is off
            // screen can send its code too.
            switch (sectionNumber) {
                case 0:
                    actions = new String[]{"2005"};
                    break;
                case 2:
                    actions = new String[]{"2006"};
                    break;
                default:
                    return;
            }
            ActionSender.send(actions);
        }
    }
}
