/*
 * Builds the gift tab: a sliding banner of sections, four fixed category slots and a product list.
 * GiftPresenter fills them through the ListDataView callbacks showBanners, showCategories and
 * showLists. onCreateView inflates the layout, wires views and click handlers in initView, then
 * creates and initializes the presenter. The products list is one instance shared with
 * GiftListAdapter, so showLists refreshes the rows by changing that list in place and notifying
 * the adapter. Every tap goes back to the presenter with a string action code, and openGroup picks
 * the code and whether to open one product or a group.
 */
package com.tordera.sfapp.view.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.customView.SlideBanner;
import com.tordera.sfapp.presenter.GiftPresenter;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.tool.ScreenUtil;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.ProductDetailActivity;
import com.tordera.sfapp.view.adapter.GiftListAdapter;
import com.tordera.sfapp.view.contract.ListDataView;
import com.squareup.picasso.Picasso;
import com.youth.banner.b_2;

import java.util.ArrayList;
import java.util.List;

public class GiftFragment extends BaseFragment<GiftPresenter> implements ListDataView {

    private ListView listView;
    /**
     * Shared with the adapter from initView onward, so it must be changed in place and never
     * replaced, or the adapter would keep showing the old list.
     */
    private List<Product> products = new ArrayList<>();
    private GiftListAdapter adapter;

    /**
     * Gives every row a fixed 72dp and sizes the list to show all rows at once. For example, 5
     * rows become 5 * dip2px(72) pixels, and a count of 0 gives a height of 0.
     */
    private void setListHeight(int count) {
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = count * DensityUtil.dip2px(72);
        listView.setLayoutParams(layoutParams);
    }

    private void openGroup(HomeData item, int index) {
        final String flag;
        // Each of the four slot indexes has its own pair of codes, one for a single product and
        // one for a group. For index 1, one product gives "4005" and three products give "4004".
        // Any other index gets an empty flag.
        switch (index) {
            case 0:
                flag = item.products.size() == 1 ? "4003" : "4002";
                break;
            case 1:
                flag = item.products.size() == 1 ? "4005" : "4004";
                break;
            case 2:
                flag = item.products.size() == 1 ? "4007" : "4006";
                break;
            case 3:
                flag = item.products.size() == 1 ? "4009" : "4008";
                break;
            default:
                flag = "";
        }

        // One product opens directly. More than one opens as a group, starting at position 0 and
        // titled with item.getTitle(). An empty list does nothing.
        if (item.products.size() == 1) {
            presenter.openProduct(flag, getActivity(), item.products.get(0));
        } else if (item.products.size() > 1) {
            presenter.openProductGroup(flag, getActivity(), 0, item.getTitle(), item.products);
        }
    }

    @Override
    public void showBanners(final List<Section> sections) {
        SlideBanner banner = (SlideBanner) rootView.findViewById(R.id.banner);

        // Width -1 is MATCH_PARENT. The height keeps a 750:160 ratio to the screen width, so a
        // 1080px-wide screen gives 1080 * 160 / 750 = 230px after integer division.
        banner.setLayoutParams(new LinearLayout.LayoutParams(-1, ScreenUtil.getScreenWidth() * 160 / 750));

        ArrayList<String> titles = new ArrayList<>();
        List<String> images = new ArrayList<>();
        // One title and one image slot per section, kept index-aligned with sections so a clicked
        // banner position maps back to its section.
        for (int i = 0; i < sections.size(); i++) {
            titles.add(" ");
            images.add(sections.get(i).getImage());
        }

        //配置轮播图
        banner.setIndicatorStyle(1);
        banner.setImageLoader(new BannerImageLoader());

        banner.setImages(images);
        banner.setPageTransformer(b_2.a);
        banner.setTitles(titles);

        // Slides advance every 5000 ms while autoplay is on.
        banner.setDelayTime(5000);
        banner.setAutoPlay(true);
        // The click position indexes straight into sections, which works because of the one-to-one
        // lists built above. start is called last, after the images, titles and listener are set.
        banner.setIndicatorGravity(6).setOnPageClickListener(new com.youth.banner.a.b() {
            @Override
            public void a(int position) {
                Logger.log("4001 id = " + sections.get(position).getProduct().getId());
                presenter.openProduct("4001", getActivity(), sections.get(position).getProduct());
            }
        }).start();
    }

    @Override
    public void showLists(List<Product> products) {
        // A null list is ignored, and the current rows and height stay as they are.
        if (products == null)
            return;
        // The height comes from the incoming size before sorting. The sorted result is then copied
        // into the shared list so the adapter sees it.
        setListHeight(products.size());

        products = ProductDetailActivity.sortByRegisterTime(products);

        this.products.clear();
        this.products.addAll(products);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initView() {

        ((TextView) rootView.findViewById(R.id.tv_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ((LinearLayout) rootView.findViewById(R.id.ll_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectTab(1);
                ActionSender.send("4011");
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);

        adapter = new GiftListAdapter(getActivity(), this.products);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setFocusable(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the products field at click time, so the position maps onto the latest
                // contents copied in by showLists.
                presenter.openProduct("4010", getActivity(), products.get(position));
            }
        });
    }

    @Override
    public void showCategories(final List<HomeData> products) {
        // Fills at most four fixed slots from the first four entries. Extra entries are ignored,
        // and slots past the list size keep their old text and click handler. Each slot shows
        // getLink as its description and loads getImage as a 50dp image URL, skipping the load
        // when it is empty.
        RelativeLayout item1Layout = rootView.findViewById(R.id.rl_item1);
        TextView item1Title = (TextView) rootView.findViewById(R.id.tv_item1);
        TextView title1Desc = (TextView) rootView.findViewById(R.id.tv_desc1);
        ImageView item1Image = (ImageView) rootView.findViewById(R.id.im_item1);
        // Each size check guards the get calls for its slot, so an empty list leaves all four
        // slots unchanged.
        if (products.size() > 0) {
            item1Title.setText(products.get(0).getTitle());
            title1Desc.setText(products.get(0).getLink());
            if (!TextUtils.isEmpty(products.get(0).getImage()))
                Picasso.with(getActivity()).load(products.get(0).getImage())
                        .resize(DensityUtil.dip2px(50), DensityUtil.dip2px(50)).into(item1Image);
            item1Title.setText(products.get(0).getTitle());
            item1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads from the captured list only when clicked. It passes the
                    // slot index so openGroup picks that slot's codes; the later slots follow the
                    // same pattern with indexes 1 to 3.
                    openGroup(products.get(0), 0);
                }
            });
        }

        RelativeLayout item2Layout = rootView.findViewById(R.id.rl_item2);
        TextView item2Title = (TextView) rootView.findViewById(R.id.tv_item2);
        TextView title2Desc = (TextView) rootView.findViewById(R.id.tv_desc2);
        ImageView item2Image = (ImageView) rootView.findViewById(R.id.im_item2);
        if (products.size() > 1) {
            item2Title.setText(products.get(1).getTitle());
            title2Desc.setText(products.get(1).getLink());
            if (!TextUtils.isEmpty(products.get(1).getImage()))
                Picasso.with(getActivity()).load(products.get(1).getImage())
                        .resize(DensityUtil.dip2px(50), DensityUtil.dip2px(50)).into(item2Image);
            item2Title.setText(products.get(1).getTitle());
            item2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup(products.get(1), 1);
                }
            });
        }

        RelativeLayout item3Layout = rootView.findViewById(R.id.rl_item3);
        TextView item3Title = (TextView) rootView.findViewById(R.id.tv_item3);
        TextView title3Desc = (TextView) rootView.findViewById(R.id.tv_desc3);
        ImageView item3Image = (ImageView) rootView.findViewById(R.id.im_item3);
        if (products.size() > 2) {
            item3Title.setText(products.get(2).getTitle());
            title3Desc.setText(products.get(2).getLink());
            if (!TextUtils.isEmpty(products.get(2).getImage()))
                Picasso.with(getActivity()).load(products.get(2).getImage())
                        .resize(DensityUtil.dip2px(50), DensityUtil.dip2px(50)).into(item3Image);
            item3Title.setText(products.get(2).getTitle());
            item3Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup(products.get(2), 2);
                }
            });
        }

        RelativeLayout item4Layout = rootView.findViewById(R.id.rl_item4);
        TextView item4Title = (TextView) rootView.findViewById(R.id.tv_item4);
        TextView title4Desc = (TextView) rootView.findViewById(R.id.tv_desc4);
        ImageView item4Image = (ImageView) rootView.findViewById(R.id.im_item4);
        if (products.size() > 3) {
            item4Title.setText(products.get(3).getTitle());
            title4Desc.setText(products.get(3).getLink());
            if (!TextUtils.isEmpty(products.get(3).getImage()))
                Picasso.with(getActivity()).load(products.get(3).getImage())
                        .resize(DensityUtil.dip2px(50), DensityUtil.dip2px(50)).into(item4Image);
            item4Title.setText(products.get(3).getTitle());
            item4Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup(products.get(3), 3);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home_gift, container, false);

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            rootView.findViewById(R.id.v_status_bk).setVisibility(View.GONE);

        // initView runs before the presenter exists. Its click handlers read presenter only when
        // tapped, which can happen only after this method has assigned it.
        initView();

        presenter = new GiftPresenter(this);
        // init is called once the presenter holds this fragment as its view.
        presenter.init();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy arriving before onCreateView has created the presenter.
        if (null != presenter)
            presenter.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Has no null check and relies on the lifecycle running onCreateView first. The current
        // list is then passed back through showLists, which sets the list height from its size
        // again.
        presenter.resume();
        showLists(products);
    }

    /**
     * Puts each banner image into its ImageView when the banner asks for it through method a.
     */
    private class BannerImageLoader extends com.youth.banner.b.a {
        @Override
        public void a(Context context, Object path, ImageView imageView) {
            Logger.log("displayImage path = " + path);

            // The paths come from setImages in showBanners, which holds only strings, so the cast
            // matches. An empty path skips the load; any other path is resized to 750 by 160 dp.
            String url = (String) path;
            if (!TextUtils.isEmpty(url))
                Picasso.with(context).load(url)
                        .resize(DensityUtil.dip2px(750), DensityUtil.dip2px(160))
                        .into(imageView);
        }
    }
}
