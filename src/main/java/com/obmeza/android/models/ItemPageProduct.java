/*
 * Models the product shown on an item page. createFromParseObject reads a Parse product record,
 * formats its title and description through ParseHandler, and collects image URLs sized for the
 * screen width. It then pulls location, category, country, zip and price, formats the price with
 * the given currency info, and passes it all to the constructor together with the distance and the
 * distance unit saved in shared preferences. The constructor wraps the coordinates in a
 * LatitudeLongitude, and getFormattedDistance renders a distance with one decimal.
 */
package com.obmeza.android.models;

import android.content.Context;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.obmeza.android.R;
import com.obmeza.android.datasource.ParseImagePathBuilder;
import com.obmeza.android.utils.ParseHandler;
import com.obmeza.android.utils.SharedPreferencesHelper;
import com.obmeza.android.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ItemPageProduct extends AmbatanaProduct {

    protected final String product_description;
    private final List<ProductImages> productImages;
    private final String productLink;
    private final LatitudeLongitude location;
    private final String city;
    private int categoryId;
    private String country;
    private String zipCode;

    /**
     * Arguments not stored here go to the parent constructor; latitude and longitude become one
     * LatitudeLongitude kept in a final field.
     */
    public ItemPageProduct(final String object_id, final String product_name,
                           final String product_description, final String image_0_url, final int status,
                           final List<ProductImages> productImages, final String productLink,
                           final double latitude, final double longitude, String currency,
                           String price, String distanceType, Double distance, Date postingTime,
                           String city, int categoryId, String country,
                           String zipCode, String formattedPriceWithCurrency) {
        super(object_id, product_name, postingTime, currency, price, distanceType, image_0_url, distance, status, formattedPriceWithCurrency);
        this.product_description = product_description;
        this.productImages = productImages;
        this.productLink = productLink;
        this.location = new LatitudeLongitude(latitude, longitude);
        this.city = city;
        this.categoryId = categoryId;
        this.country = country;
        this.zipCode = zipCode;
    }

    /**
     * productId, not product.getObjectId(), becomes the item's id and is tagged on every image, so
     * the caller must pass the id of this same record. A missing gpscoords gives 0,0 and a missing
     * category_id gives 0.
     */
    public static ItemPageProduct createFromParseObject(ParseObject product, Context activityContext,
                                                        String productId, Double distance, int screenWidth,
                                                        CountryCurrencyInfo currencyInfo) {
        ParseImagePathBuilder parseImagePathBuilder = new ParseImagePathBuilder(screenWidth);
        // The preposition list is read from the raw resource on each call and handed to the title
        // formatter.
        final List<String> prepositions = Utils.readRawFile(activityContext, R.raw.english_prepositions_all_list);
        String product_name = ParseHandler.acquireAndFormatProductTitle(product, prepositions);
        String product_description = ParseHandler.acquireAndFormatProductDescription(product);
        final ParseFile image_0 = product.getParseFile("image_0");
        final String image_0_url;
        // A missing image_0 leaves the cover URL null and is logged as an error, but the product
        // is still built.
        if (image_0 == null) {
            image_0_url = null;
        } else {
            image_0_url = image_0.getUrl();
        }
        if (image_0 == null) {
            Timber.e("image_0 is null for product_id " + product.getObjectId());
        }
        Date postingTime = product.getCreatedAt();
        final int status = product.getInt("status");
        List<ProductImages> productImages = new ArrayList<>();
        List<String> imagesUrl = parseImagePathBuilder.getAllImagesForProduct(product);
        // Image indices follow the builder's list order, so index 0 is the first URL returned for
        // this product and screen width.
        for (int i = 0; i < imagesUrl.size(); i++) {
            productImages.add(new ProductImages(i, imagesUrl.get(i), productId));
        }
        String productLink = Utils.getProductUrl(product);
        ParseGeoPoint productLocation = product.getParseGeoPoint("gpscoords");
        double latitude = 0;
        double longitude = 0;
        if (productLocation != null) {
            latitude = productLocation.getLatitude();
            longitude = productLocation.getLongitude();
        }
        int categoryId = 0;
        Number catIdNbr = product.getNumber("category_id");
        if (catIdNbr != null) {
            categoryId = catIdNbr.intValue();
        }
        String country = product.getString("country_code");
        String zipCode = product.getString("zip_code");
        // The price is kept as the text of a double, so a stored 25 becomes "25.0" before it
        // reaches the currency formatter.
        String price = String.valueOf(product.getDouble("price"));
        String currency = product.getString("currency");
        String formattedPrice = getFormattedPriceUsingCurrency(currencyInfo, price, currency, activityContext, country);

        return new ItemPageProduct(productId, product_name, product_description, image_0_url, status, productImages, productLink,
                latitude, longitude, currency, price, SharedPreferencesHelper.loadDistanceType(activityContext),
                distance, postingTime, product.getString("city"), categoryId, country, zipCode, formattedPrice);
    }

    public String getProduct_description() {
        return product_description;
    }

    public List<ProductImages> getProductImages() {
        return productImages;
    }

    public String getProductLink() {
        return productLink;
    }

    public LatitudeLongitude getProductLocation() {
        return location;
    }

    /**
     * Delegates with the stored distance; the unit comes from the caller rather than the stored
     * distance type.
     */
    public String getFormattedDistance(final String distanceType) {
        return getFormattedDistance(this.getDistance(), distanceType);
    }

    /**
     * Rounds toward negative infinity to exactly one decimal, with '.' as the decimal mark and ','
     * for grouping whatever the device locale: 3.79 with "km" gives "3.7 km", and 3.0 with "ml"
     * gives "3.0 mi", because only ML, in any letter case, is renamed. A null distance makes
     * format throw IllegalArgumentException.
     */
    public String getFormattedDistance(final Double distance, final String distanceType) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMaximumFractionDigits(1);
        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.getDefault());
        decimalSymbols.setDecimalSeparator('.');
        decimalSymbols.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(decimalSymbols);
        if ("ML".equalsIgnoreCase(distanceType)) {
            return decimalFormat.format(distance) + " mi";
        }
        return decimalFormat.format(distance) + " " + distanceType;
    }

    public String getCity() {
        return city;
    }

    /**
     * Gives "0" when the record had no category_id.
     */
    public String getCategoryIdAsString() {
        return String.valueOf(categoryId);
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    @Override
    public String toString() {
        return "ItemPageProduct{" + super.toString() +
                ", product_description='" + product_description + '\'' +
                ", city='" + city + '\'' +
                ", productImages=" + productImages +
                ", productLink='" + productLink + '\'' +
                ", location=" + location +
                ", categoryId=" + categoryId +
                ", country='" + country + '\'' +
                ", zipCode='" + zipCode + '\'' +
                '}';
    }
}
