/*
 * Carries one product's data, from amounts, rate and tags to media links and display state, and
 * moves it between Android components as a Parcelable. writeToParcel flattens the fields into a
 * Parcel, and CREATOR rebuilds an object through the protected Parcel constructor, which must read
 * the values back in exactly the order they were written. Everything else is plain getters and
 * setters, with tags and tagColors starting as empty lists and the three view fields assigned
 * directly.
 */
package com.tordera.sfapp.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordera.sfapp.tool.data.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable product. Only some fields cross a Parcel: id through regTime, then packageName, in
 * the order written by writeToParcel. imageUrl, shopName, brand, sales, category, title, selected,
 * tag, downloadState, detailUrl, stock and the three views fall back to their defaults after
 * unparcelling.
 */
public class Product implements Parcelable {

    private String id;
    private String name;
    private String icon;
    private String desc;
    private String link;
    private String subtitle;
    private String imageUrl;
    private int maxAmount;
    private int minAmount;
    private String days;
    private float rate;
    private int applyNum;
    private int status;
    private int type;
    /**
     * Both lists start empty and have no setter, so getTags and getTagColors return a non-null
     * list on a product built with the no-arg constructor. After unparcelling they are new lists
     * built from the Parcel.
     */
    private List<String> tags = new ArrayList<>();
    private List<String> tagColors = new ArrayList<>();
    private String coverUrl;
    private String videoUrl;
    private long regTime;
    private String shopName;
    private String brand;
    private int sales;
    private Category category;
    private String title;
    private String packageName;
    /**
     * Public with no setters, so other code assigns these views straight to the fields and reads
     * them the same way.
     */
    public ProgressBar progressBar;
    public TextView nameView;
    public TextView stateView;
    private boolean selected;
    private String tag;
    private int downloadState;
    private String detailUrl;
    private int stock;

    /**
     * Leaves every field at its default apart from the two tag lists; the setters fill it
     * afterwards.
     */
    public Product() {
    }

    /**
     * Reads the values in the same order writeToParcel writes them, with matching types. A
     * mismatch is silent when the types agree. For example, if a product with maxAmount 5000 and
     * minAmount 500 were read with these two lines swapped, the copy would hold maxAmount 500 and
     * minAmount 5000.
     */
    protected Product(Parcel in) {
        id = in.readString();
        name = in.readString();
        icon = in.readString();
        desc = in.readString();
        link = in.readString();
        subtitle = in.readString();
        maxAmount = in.readInt();
        minAmount = in.readInt();
        days = in.readString();
        rate = in.readFloat();
        applyNum = in.readInt();
        status = in.readInt();
        type = in.readInt();
        // createStringArrayList builds a new list from what writeStringList wrote, so the copy
        // does not share its tag lists with the original.
        tags = in.createStringArrayList();
        tagColors = in.createStringArrayList();
        coverUrl = in.readString();
        videoUrl = in.readString();
        regTime = in.readLong();
        packageName = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild Product objects from a Parcel,
     * for example when one is read from an Intent extra.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            // Returns an array of the given size whose slots are all null.
            return new Product[size];
        }
    };

    public String getBrand() {
        return brand;
    }
    public String getImageUrl() {
        return imageUrl;
    }

    public String getId() {
        return id;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setRegTime(long regTime) {
        this.regTime = regTime;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }


    public void setMinAmount(int minAmount) {
        this.minAmount = minAmount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMaxAmount() {
        return maxAmount;
    }

    public void setApplyNum(int applyNum) {
        this.applyNum = applyNum;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * 0 marks the contents as holding no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getMinAmount() {
        return minAmount;
    }


    public void setSales(int sales) {
        this.sales = sales;
    }


    public void setDays(String days) {
        this.days = days;
    }

    public int getStatus() {
        return status;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public float getRate() {
        return rate;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getApplyNum() {
        return applyNum;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLink() {
        return link;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getDays() {
        return days;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<String> getTagColors() {
        return tagColors;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getSales() {
        return sales;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public long getRegTime() {
        return regTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTag() {
        return tag;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public String getShopName() {
        return shopName;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Writes the same nineteen values the Parcel constructor reads, in the same order; flags is
     * not consulted. Adding a field to the Parcel means adding a write here and a read at the same
     * position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(desc);
        dest.writeString(link);
        dest.writeString(subtitle);
        dest.writeInt(maxAmount);
        dest.writeInt(minAmount);
        dest.writeString(days);
        dest.writeFloat(rate);
        dest.writeInt(applyNum);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeStringList(tags);
        dest.writeStringList(tagColors);
        dest.writeString(coverUrl);
        dest.writeString(videoUrl);
        // regTime is written as a long and must be read with readLong; reading it as an int would
        // shift packageName.
        dest.writeLong(regTime);
        dest.writeString(packageName);
    }

    public int getStock() {
        return stock;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getPackageName() {
        return packageName;
    }
}
