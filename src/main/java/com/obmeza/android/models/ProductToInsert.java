/*
 * Holds a product listing's data for saving to Parse and passes it between Android components as a
 * Parcelable. The core values are set once through one of two constructors. The shipment flags and
 * the public property, type, size, sex, color and price-related fields stay mutable. writeToParcel
 * and the Parcel constructor must write and read the same fields in the same order. Only the
 * private fields are written, so property and the other public fields are left at their defaults
 * on the receiving side.
 */
package com.obmeza.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Product to be inserted in Parse, containing newest updated data
 */
public class ProductToInsert implements Parcelable {

    private final String title, description, price;
    private final LatitudeLongitude latitudeLongitude;
    private final List<AmbatanaImage> imagesUris;
    private final String selectedCurrency, languageCode, parseObjectId;
    private final int selectedCategoryId;
    private final boolean shareProduct;
    /**
     * Neither constructor sets this, so it is false until setShipment is called; unlike the public
     * fields, it is carried through the parcel.
     */
    private boolean shipment;
    private boolean paymentWithoutShipment;

    /**
     * Set only by the eleven-argument constructor or by direct assignment, and not written to the
     * parcel, so it is null after the object is rebuilt from one.
     */
    public ParseObject property;
    public String type;
    public String subcategory;
    public String size;
    public String sex;
    public String color;
    public String propertyOriginalPrice;
    public String propertyType;

    /**
     * Leaves property and both shipment flags at their defaults; imagesUris is stored as given, so
     * a null list stays null here.
     */
    public ProductToInsert(String parseObjectId, @NonNull String title, @NonNull String description, @NonNull String price, @NonNull LatitudeLongitude latitudeLongitude, @Nullable List<AmbatanaImage> imagesUris, @NonNull String selectedCurrency, @NonNull String languageCode, int selectedCategoryId, boolean shareProduct) {
        this.parseObjectId = parseObjectId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.latitudeLongitude = latitudeLongitude;
        this.imagesUris = imagesUris;
        this.selectedCurrency = selectedCurrency;
        this.languageCode = languageCode;
        this.selectedCategoryId = selectedCategoryId;
        this.shareProduct = shareProduct;
    }

    /**
     * Same as the other constructor, but also keeps the given Parse object as property.
     */
    public ProductToInsert(String parseObjectId, @NonNull String title, @NonNull String description, @NonNull String price, @NonNull LatitudeLongitude latitudeLongitude, @Nullable List<AmbatanaImage> imagesUris, @NonNull String selectedCurrency, @NonNull String languageCode, int selectedCategoryId, boolean shareProduct, ParseObject property) {
        this.parseObjectId = parseObjectId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.latitudeLongitude = latitudeLongitude;
        this.imagesUris = imagesUris;
        this.selectedCurrency = selectedCurrency;
        this.languageCode = languageCode;
        this.selectedCategoryId = selectedCategoryId;
        this.shareProduct = shareProduct;
        this.property = property;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later read and corrupts the rest of the object.
     */
    public ProductToInsert(Parcel in) {
        title = in.readString();
        description = in.readString();
        selectedCategoryId = in.readInt();
        // shareProduct travels as a byte while the two shipment flags travel as ints, so each read
        // must use the same type as its write.
        shareProduct = in.readByte() != 0;
        price = in.readString();
        latitudeLongitude = in.readParcelable(LatitudeLongitude.class.getClassLoader());
        // A fresh list is filled here, so the rebuilt object never shares the sender's list
        // instance.
        imagesUris = new ArrayList<>();
        in.readTypedList(imagesUris, AmbatanaImage.CREATOR);
        selectedCurrency = in.readString();
        languageCode = in.readString();
        parseObjectId = in.readString();
        shipment = in.readInt() == 1;
        paymentWithoutShipment = in.readInt() == 1;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public LatitudeLongitude getLatitudeLongitude() {
        return latitudeLongitude;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are seen by this object.
     */
    public List<AmbatanaImage> getImagesUris() {
        return imagesUris;
    }

    public String getSelectedCurrency() {
        return selectedCurrency;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public int getSelectedCategoryId() {
        return selectedCategoryId;
    }

    public boolean isShareProduct() {
        return shareProduct;
    }

    public String getParseObjectId() {
        return parseObjectId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(selectedCategoryId);
        dest.writeByte((byte) (shareProduct ? 1 : 0));
        dest.writeString(price);
        // Written with flags 0 and read back with LatitudeLongitude's own class loader.
        dest.writeParcelable(latitudeLongitude, 0);
        dest.writeTypedList(imagesUris);
        dest.writeString(selectedCurrency);
        dest.writeString(languageCode);
        dest.writeString(parseObjectId);
        dest.writeInt(shipment ? 1 : 0);
        dest.writeInt(paymentWithoutShipment ? 1 : 0);
    }

    /**
     * Parcelable needs this; the Android framework calls it to rebuild instances through the
     * Parcel constructor.
     */
    public static final Creator<ProductToInsert> CREATOR = new Creator<ProductToInsert>() {
        @Override
        public ProductToInsert createFromParcel(Parcel in) {
            return new ProductToInsert(in);
        }

        @Override
        public ProductToInsert[] newArray(int size) {
            return new ProductToInsert[size];
        }
    };

    public void setShipment(boolean value) {
        shipment = value;
    }

    public boolean isShipmentEnabled() {
        return shipment;
    }

    public boolean isPaymentWithoutShipmentEnabled() {
        return paymentWithoutShipment;
    }

    public void setPaymentWithoutShipment(boolean value) {
        this.paymentWithoutShipment = value;
    }


}
