/*
 * Binds each product to a row whose state button opens, installs or downloads its app, and whose
 * delete button shows only in edit mode. A download is started either from the row or from
 * setDownloadId. The row's views are stored on the product in getView, so the download callbacks
 * can update the row later. Those callbacks post their work to the main thread and refresh the
 * list on completion. Deleting tells the presenter and removes the product from the caller's own
 * list, since the adapter keeps that list rather than a copy.
 */
package com.tordera.sfapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.presenter.ProductPresenter;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.download.Category;
import com.tordera.sfapp.tool.download.DownloadListener2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * 申请记录: each lender's app is downloaded, installed and opened from its row. downloadState holds the
 * state: 0 or 1 applied, 2 downloaded, 3 installed. In edit mode each row can be deleted.
 */
public class LinkResolver extends BaseAdapter {
    /**
     * The list passed in, not a copy, so removals in getView also change the caller's list.
     */
    private Context context;
    private List<Product> products;
    private ProductPresenter presenter;
    /**
     * Set only by setEditButton; exitEditMode depends on it being set first.
     */
    private TextView editButton;
    /**
     * Read in getView to show or hide every row's delete button.
     */
    private boolean editMode = false;
    /**
     * Bound to the main looper so download callbacks can touch views whatever thread calls them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LinkResolver(Context context, List<Product> products, ProductPresenter presenter) {
        this.context = context;
        this.products = products;
        this.presenter = presenter;
    }

    /**
     * Each product's package gets its own file named after its id, for example id "p101" gives the
     * app directory followed by "p101.apk".
     */
    public static String getDownloadPath(Context context, String id) {
        return AppUtil.getAppDir(context) + id + ".apk";
    }

    // 已安装, the downloaded package is no longer needed
    public static void markInstalled(Context context, String id) {
        new File(getDownloadPath(context, id)).delete();
    }

    /**
     * Puts the button in its non-edit label and makes each tap flip editMode, relabel the button
     * and redraw the rows so delete buttons appear or vanish.
     */
    public void setEditButton(final TextView button) {
        editButton = button;
        button.setText("编辑");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = !editMode;
                button.setText(editMode ? "完成" : "编辑");
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Must follow setEditButton, since editButton is null until then.
     */
    public void exitEditMode() {
        editMode = false;
        editButton.setText("编辑");
        notifyDataSetChanged();
    }

    /**
     * The product just opened starts downloading its app, unless it is already there.
     */
    public void setDownloadId(String id) {
        // Matching is by id and every product with that id is checked; a null or empty id starts
        // nothing.
        for (Product product : products) {
            // States 0 and 1 download; 2 and 3 already have the package and are skipped.
            if (!TextUtils.isEmpty(id) && id.equals(product.getId()) && product.getDownloadState() < 2) {
                download(product);
            }
        }
    }

    /**
     * Writes to the same path that installApk later reads, so install finds the file.
     */
    private void download(final Product product) {
        final String path = getDownloadPath(context, product.getId());
        new Category(context, product.getId(), product.getLink(), path, new DownloadListener2() {
            @Override
            public void onProgressUpdate(String size, String speed, final int progress, int state, String extra) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The views exist only once getView has bound this product's row; until
                        // then progress is dropped.
                        if (product.progressBar != null) {
                            product.progressBar.setVisibility(View.VISIBLE);
                            product.progressBar.setProgress(progress);
                            // The state text shows a tenth of the progress value, so a progress of
                            // 500 shows "50%".
                            product.stateView.setText(progress / 10 + "%");
                        }
                    }
                });
            }

            @Override
            public void onDownloadComplete(String size, String filePath) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // State 2 turns the row's button into install on the redraw that follows.
                        product.setDownloadState(2);
                        notifyDataSetChanged();
                    }
                });
            }
        }, true).execute();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by position only; ids change when a row is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every view below is reset for the new product.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_register, null);
        }
        final Product product = products.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.im_icon);
        if (!TextUtils.isEmpty(product.getIcon())) {
            Picasso.with(context).load(product.getIcon()).resize(DensityUtil.dip2px(40), DensityUtil.dip2px(40)).into(icon);
        } else {
            // a recycled row drops the image, or the late load, of its earlier product
            Picasso.with(context).cancelRequest(icon);
            icon.setImageDrawable(null);
        }
        // the row's views are kept on the product, so the download can show its progress there
        product.nameView = (TextView) convertView.findViewById(R.id.tv_name);
        product.stateView = (TextView) convertView.findViewById(R.id.tv_state);
        product.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        product.nameView.setText(product.getName());
        // Hidden on each bind so a reused row does not keep another product's bar; progress
        // updates make it visible again.
        product.progressBar.setVisibility(View.GONE);
        // State 3 shows open, 2 install, and anything else (0 or 1) download; the click below
        // follows the same three cases.
        product.stateView.setText(product.getDownloadState() == 3 ? "打开" : product.getDownloadState() == 2 ? "安装" : "下载");
        product.stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product.getDownloadState() == 3) {
                    // Null when the package is not installed, in which case the tap does nothing.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(product.getPackageName());
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                } else if (product.getDownloadState() == 2) {
                    AppUtil.installApk(context, getDownloadPath(context, product.getId()));
                } else {
                    download(product);
                }
            }
        });

        View delete = convertView.findViewById(R.id.tv_delete);
        // Redrawn whenever editMode flips, because each toggle calls notifyDataSetChanged.
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server is told first; the row then disappears locally regardless of that
                // request's outcome.
                presenter.deleteApply(product.getId());
                products.remove(product);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
