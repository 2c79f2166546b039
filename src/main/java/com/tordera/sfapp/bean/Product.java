package com.tordera.sfapp.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordera.sfapp.tool.data.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable product. Only some fields cross a Parcel: name through expireTime, then remark, in
 * the order written by writeToParcel. imageUrl, shopName, brand, sales, category, title, selected,
 * tag, sortOrder, detailUrl, stock and the three views fall back to their defaults after
 * unparcelling.
 */
public class Product implements Parcelable {

    private String name;
    private String price;
    private String originalPrice;
    private String unit;
    private String description;
    private String subtitle;
    private String imageUrl;
    private int quantity;
    private int maxQuantity;
    private String address;
    private float rating;
    private int discount;
    private int status;
    private int type;
    /**
     * Both lists start empty and have no setters. After unparcelling, they are whatever lists were
     * written into the Parcel.
     */
    private List<String> images = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private String coverUrl;
    private String videoUrl;
    private long expireTime;
    private String shopName;
    private String brand;
    private int sales;
    private Category category;
    private String title;
    private String remark;
    /**
     * View references held directly on the data object. They are public, are not parcelled, and
     * are null on any copy rebuilt from a Parcel.
     */
    public ProgressBar progressBar;
    public TextView nameView;
    public TextView priceView;
    private boolean selected;
    private String tag;
    private int sortOrder;
    private String detailUrl;
    private int stock;

    public Product() {
    }

    /**
     * Reads must follow exactly the type and order used in writeToParcel. Adding, removing or
     * reordering a field on one side only shifts every later read and corrupts the object.
     */
    protected Product(Parcel in) {
        name = in.readString();
        price = in.readString();
        originalPrice = in.readString();
        unit = in.readString();
        description = in.readString();
        subtitle = in.readString();
        quantity = in.readInt();
        maxQuantity = in.readInt();
        address = in.readString();
        rating = in.readFloat();
        discount = in.readInt();
        status = in.readInt();
        type = in.readInt();
        images = in.createStringArrayList();
        labels = in.createStringArrayList();
        coverUrl = in.readString();
        videoUrl = in.readString();
        expireTime = in.readLong();
        remark = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild Product instances.
     * Renaming it or making it non-static breaks unparcelling.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public String getBrand() {
        return brand;
    }
    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPrice() {
        return price;
    }


    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }


    public void setSales(int sales) {
        this.sales = sales;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUnit() {
        return unit;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public float getRating() {
        return rating;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getDiscount() {
        return discount;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getAddress() {
        return address;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public List<String> getImages() {
        return images;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<String> getLabels() {
        return labels;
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

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTag() {
        return tag;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getShopName() {
        return shopName;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Must mirror the Parcel constructor field for field. A new field that should survive a round
     * trip needs a matching write here and read there, at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(originalPrice);
        dest.writeString(unit);
        dest.writeString(description);
        dest.writeString(subtitle);
        dest.writeInt(quantity);
        dest.writeInt(maxQuantity);
        dest.writeString(address);
        dest.writeFloat(rating);
        dest.writeInt(discount);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeStringList(images);
        dest.writeStringList(labels);
        dest.writeString(coverUrl);
        dest.writeString(videoUrl);
        dest.writeLong(expireTime);
        dest.writeString(remark);
    }

    public int getStock() {
        return stock;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getRemark() {
        return remark;
    }
}
