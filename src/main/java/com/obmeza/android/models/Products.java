/*
 * Models a listed product for the app's lists, built either from a raw JSON object or from an API
 * product model. It also stores the category list in shared preferences. createProduct maps JSON
 * keys one by one and substitutes defaults for missing or unparsable values. toProductsModel
 * copies an API product and works out the distance to the signed-in Parse user. Both factories fix
 * the currency to BRL, the distance unit to KM and the thumbnail size to 0 by 0. setCategories and
 * getCategories share one CategoryPreference store and write or read the whole category JSON as
 * one string.
 */
package com.obmeza.android.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.gson.Gson;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.obmeza.android.persistance.LocalPreference;
import com.obmeza.android.utils.JsonTools;
import com.obmeza.android.utils.ParseHandler;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Id, name, date, currency, price, distance type, main image, distance, status and formatted price
 * go to AmbatanaProduct through the constructor; this class adds seller, location, image list,
 * rating, social and shipment details.
 */
public class Products extends AmbatanaProduct implements Serializable {

    /**
     * Key for a product's distance
     */
    public static final String PRODUCT_DISTANCE = "product_distance";

    public static final String DEFAULT_STATUS = "1,3";

    public Date create;
    public int visits;
    public double reviewsUserRating;
    public User user;
    /**
     * The number of times this product was favorited
     */
    public Integer favoriteCount;
    public String createdAt;
    /**
     * like and dislike stay null when the source omits them, so null means unknown rather than
     * false.
     */
    public Boolean like;
    public Boolean dislike;
    public Double likeProportion;
    public Integer priceDouble;
    public boolean shipment;
    public Boolean paymentWithoutShipment;
    public String shareLink;
    public double reviewsSell;
    private String timeAgo;
    private String description;
    private boolean excelent;
    private Double latitude;
    private Double longitude;
    /**
     * Starts as an empty list, so getImages returns non-null unless setImages is given null.
     */
    private List<String> images = new ArrayList<>();
    private String city;
    private String country;
    private String nameUser;
    private String userId;
    private String avatar;
    private String distance;
    private String zipCode;
    /**
     * Both factories pass 0 for these.
     */
    private final int thumbWidth, thumbHeight;
    private Category2 category;

    /**
     * Forwards the shared values to AmbatanaProduct in that class's argument order, which differs
     * from the order here; only category and thumbnail size are kept in this class.
     */
    public Products(String ObjectID, String Name, Category2 category, String Price, String Currency, Date createdAt, String imagen_principal, Double distance, int status, String distanceType, int thumbWidth, int thumbHeight, String formattedPrice) {
        super(ObjectID, Name, createdAt, Currency, Price, distanceType, imagen_principal, distance, status, formattedPrice);
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.category = category;
    }

    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExcelent(boolean excelent) {
        this.excelent = excelent;
    }

    public boolean isExcelent() {
        return excelent;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCountry(String country) {
        this.country = country;
    }


    public String getCountry() {
        return country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setNameUser(String nameUser) {
        this.nameUser = nameUser;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getImages() {
        return images;
    }

    public String getCity() {
        return city;
    }

    public String getNameUser() {
        return nameUser;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Builds a product from one JSON result and is marked for worker threads. Fallbacks are: a
     * price that is null or the text null becomes 0; an unparsable createdAt leaves both date
     * fields null; a missing seller rating becomes 0. If product_images is not a JSON array, the
     * image list is left empty, or holds only the entries read before the failure.
     */
    @WorkerThread
    public static Products createProduct(JSONObject obj, List<String> prepositions, CountryCurrencyInfo currencyInfo, Context context) {

        String description = JsonTools.getStringForJsonObj(obj, "description");

        Double lat = JsonTools.getJsonDouble(obj, "latitude");

        Double lon = JsonTools.getJsonDouble(obj, "longitude");

        List<String> listImages = new ArrayList<>();

        try {
            // product_images is first read as a string and then parsed again as a JSON array.
            JSONArray ja = new JSONArray(JsonTools.getStringForJsonObj(obj, "product_images"));
            int len = ja.length();

            for (int i = 0; i < len; i++) {
                listImages.add(ja.getString(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Double distance = JsonTools.getJsonDouble(obj, "distance");

        String distanceType = "KM";

        String name = ParseHandler.getFormattedObjectNameString(prepositions, " ", " ", JsonTools.getStringForJsonObj(obj, "name"));

        String price = JsonTools.getStringForJsonObj(obj, "price");
        if (price == null || ("null".equals(price))) {
            price = "0";
        }

        String currency = "BRL";

        boolean excelent = false;

        String objectID = JsonTools.getStringForJsonObj(obj, "objectId");

        String created_at1 = JsonTools.getStringForJsonObj(obj, "createdAt");

        // Expects day, month and year separated by slashes, then hour and minute; an ISO-style
        // string fails to parse and leaves createdAt null.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Date createdAt = null;
        try {
            createdAt = sdf.parse(created_at1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int status = JsonTools.getJsonInt(obj, "status");
        int favoriteCount = JsonTools.getJsonInt(obj, "favoriteCount");
        String city = JsonTools.getStringForJsonObj(obj, "city");
        // The user entry is read twice: here as an object for the seller fields, and further down
        // as a string that is parsed for a facebook key.
        JSONObject user = JsonTools.getJsonObject(obj, "user");
        String zipp = JsonTools.getStringForJsonObj(user, "zipcode");
        String nameUser = JsonTools.getStringForJsonObj(user, "public_username");
        String avatar = JsonTools.getStringForJsonObj(user, "avatar");
        String userObjectIdOwnerProduct = JsonTools.getStringForJsonObj(user, "objectId");

        Double ratingSeller = JsonTools.getJsonDouble(user, "reviewsRatingSeller");

        int visits = JsonTools.getJsonInt(obj,"visits");

        String country = "BR";
        int thumbWidth = 0;
        int thumbHeight = 0;
        int radius = JsonTools.getJsonInt(obj, "radius");
        int bucket = JsonTools.getJsonInt(obj, "bucket");
        String timeAgo = JsonTools.getStringForJsonObj(obj, "timeAgo");
        String auth_data_string = JsonTools.getStringForJsonObj(obj, "user");
        String productCountryCode = "BR";
        // The formatted price uses the fixed BRL currency and BR country code, not values from the
        // JSON.
        String formattedPrice = getFormattedPriceUsingCurrency(currencyInfo, price, currency, context, productCountryCode);

        Category2 category = new Category2(JsonTools.getJsonInt(obj, "categoryId"));
        category.setName(JsonTools.getStringForJsonObj(obj, "categoryName"));

        // The main image is passed as null; the image list is set through setImages below instead.
        Products products = new Products(objectID, name, category, price, currency, createdAt, null, distance, status, distanceType, thumbWidth, thumbHeight, formattedPrice);
        products.setRadius(radius);
        products.setBucket(bucket);
        products.favoriteCount = favoriteCount;
        // The Facebook id is set only when the user entry parses as JSON with a facebook member
        // holding an id; any failure is printed and skipped, and the id stays unset.
        if (auth_data_string != null) {
            try {
                JSONObject authData = new JSONObject(auth_data_string);
                if (authData.has("facebook")) {
                    String facebookId = authData.getJSONObject("facebook").getString("id");
                    products.setFacebookId(facebookId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        products.create = createdAt;
        products.setAvatar(avatar);
        products.setNameUser(nameUser);
        products.setDescription(description);
        products.setLatitude(lat);
        products.setLongitude(lon);
        products.visits = visits;
        // reviewsUserRating is a primitive double, so a missing seller rating is stored as 0.
        if (ratingSeller != null) {
            products.reviewsUserRating = ratingSeller;
        } else {
            products.reviewsUserRating = 0;
        }

        products.setImages(listImages);
        products.setUserId(userObjectIdOwnerProduct);
        products.setCountry(country);
        products.setCity(city);
        products.setZipCode(zipp);
        products.setExcelent(excelent);
        products.shipment = JsonTools.getBooleanFromJsonObj(obj, "shipment");
        products.paymentWithoutShipment = JsonTools.getBooleanFromJsonObj(obj, "paymentWithoutShipment");
        // Assigned only when the key exists, so an absent key leaves null instead of the JsonTools
        // fallback.
        if (obj.has("like"))
            products.like = JsonTools.getBooleanFromJsonObj(obj, "like");
        if (obj.has("dislike"))
            products.dislike = JsonTools.getBooleanFromJsonObj(obj, "dislike");
        products.likeProportion = JsonTools.getJsonDouble(obj, "likeProportion");
        products.setTimeAgo(timeAgo);

        products.shareLink = JsonTools.getStringForJsonObj(obj, "shareLink");

        return products;
    }

    public double getReviewsUserRating() {
        return reviewsUserRating;
    }

    public void setReviewsUserRating(double reviewsUserRating) {
        this.reviewsUserRating = reviewsUserRating;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public Category2 getCategory() {
        return category;
    }

    /**
     * Returns an empty string when the product or its distance is null. Otherwise it returns the
     * value from round, a space and the distance type, which both factories set to KM.
     */
    public static String getDistanceString(Products p, int decimalPlaces) {
        if (p == null) return "";
        Double distance = p.getDistance();
        if (distance == null) return "";
        return round(distance, decimalPlaces) + " " + p.getDistanceType();
    }

    /**
     * Same null handling as getDistanceString, but returns 0 instead of an empty string.
     */
    public static double getDistanceDouble(Products p, int decimalPlaces) {
        if (p == null) return 0;
        Double distance = p.getDistance();
        if (distance == null) return 0;
        return round(distance, decimalPlaces);
    }

    /**
     * Converts an API product model. The creation date is the moment of conversion, not the
     * product's own date, and formattedPrice is empty. When the API user is null, the seller name,
     * id and avatar stay null.
     */
    @NonNull
    public static Products toProductsModel(com.obmeza.android.models.api.Product product) {
        double distance = 0;

        // distance to the current user only applies to products without shipment
        if (!product.shipment) {
            // Any failure here leaves distance at 0, for example a null latitude, no signed-in
            // user or no stored gpscoords. Coordinates pass through float, so they keep only about
            // seven significant digits.
            try {
                ParseGeoPoint pgt = new ParseGeoPoint(product.latitude.floatValue(), product.longitude.floatValue());
                // fetchIfNeeded is a synchronous Parse call that loads the user from the server
                // when its data is not yet available, so this method blocks its calling thread.
                ParseUser.getCurrentUser().fetchIfNeeded();
                ParseGeoPoint pgc = ParseUser.getCurrentUser().getParseGeoPoint("gpscoords");
                distance = pgc.distanceInKilometersTo(pgt);
            } catch (Exception ignored) {
            }
        }

        Category2 category2 = new Category2(product.getCategoryId());
        category2.setName(product.categoryName);

        // A null API status maps to 0.
        int status = 0;

        if (product.getStatus() != null) {
            status = product.getStatus();
        }

        Products products = new Products(product.getObjectId(), product.getName(), category2, String.valueOf(product.getPrice()),
                "BRL", new Date(), product.getImage(), distance,
                status, "KM", 0, 0, "");



        products.price = String.valueOf(product.getPrice());

        products.setCity(product.getCity());
        // A null coordinate becomes 0 here; in that case the distance above was already left at 0
        // by the caught exception.
        products.setLatitude(product.latitude != null ? Double.valueOf(product.latitude.floatValue()) : 0);
        products.setLongitude(product.longitude != null ? Double.valueOf(product.longitude.floatValue()) : 0);

        products.setDescription(product.getDescription());

        com.obmeza.android.models.api.User user = product.getUser();
        if (user != null) {
            products.setNameUser(user.getPublicUsername());
            products.setUserId(user.getObjectId());
            products.setAvatar(String.format("http://backend.example/fenix/api/user/%s/avatar", user.getObjectId()));
        }

        products.shipment = product.shipment;
        products.paymentWithoutShipment = product.paymentWithoutShipment;

        // A new list replaces the default one, and the API image entries are then copied in order;
        // a null or empty source leaves the list empty.
        products.setImages(new ArrayList<String>());
        if (product.productImages != null && !product.productImages.isEmpty()) {
            for (String it : product.productImages) {
                products.getImages().add(it);
            }
        }

        products.timeAgo = product.getTimeAgo();

        // A null seller rating becomes 0.
        products.reviewsUserRating = product.reviewsRatingSeller != null ? product.reviewsRatingSeller.doubleValue() : 0;

        products.like = product.like;
        products.dislike = product.dislike;
        products.likeProportion = product.likeProportion;
        products.shareLink = product.shareLink;

        return products;
    }

    /**
     * Replaces the whole stored category JSON; SharedPreferences.apply writes it asynchronously.
     */
    public static void setCategories(Context context, JSONObject jsonObject) {
        CategoryPreference categoryPreference = new CategoryPreference(context);
        categoryPreference.setCategories(jsonObject);
    }

    /**
     * Parses each element of the stored data array into a Category2 with Gson. Returns an empty
     * list when nothing is stored, the text is not valid JSON or data is missing. If a later
     * element is not an object, the categories read before it are kept.
     */
    @NonNull
    public static ArrayList<Category2> getCategories(Context context) {
        ArrayList<Category2> categories = new ArrayList<>();
        CategoryPreference categoryPreference = new CategoryPreference(context);
        JSONObject jsonObject = categoryPreference.getCategories();
        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String data = jsonArray.getJSONObject(i).toString();
                    Category2 category2 = new Gson().fromJson(data, Category2.class);
                    categories.add(category2);
                }
            } catch (JSONException e) {
                Log.w(Category2.TAG, "Ocorreu um erro inesperado: " + e.getMessage());
            }
        }
        return categories;
    }

    /**
     * Points to category.json inside the app-private model directory, which getDir creates when
     * absent; this method neither creates nor reads the file.
     */
    @NonNull
    public static File getCategoryFile(Context context) {
        File dir = context.getDir("model", Context.MODE_PRIVATE);
        return new File(dir.getPath(), "category.json");
    }

    /**
     * Keeps the categories in the preference store named categories, under a single string key,
     * through the sharedPreferences field inherited from LocalPreference.
     */
    private static final class CategoryPreference extends LocalPreference {
        private static final String PREF_CATEGORIES = "categories-string";

        private CategoryPreference(Context context) {
            super("categories", context);
        }

        /**
         * Only the categories key is written; any other name applies an edit with no changes.
         */
        @Override
        protected void persist(String name, Object object) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            switch (name) {
                case PREF_CATEGORIES:
                    editor.putString(name, object.toString());
                    break;
                default:
                    break;
            }
            editor.apply();
        }

        @Nullable
        public JSONObject getCategories() {
            JSONObject jsonObject = null;
            // Returns null both when nothing is stored and when the stored text is not valid JSON.
            String data = sharedPreferences.getString(PREF_CATEGORIES, null);
            if (data != null) {
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    Log.w(Category2.TAG, "Ocorreu um erro inesperado: " + e.getMessage());
                }
            }
            return jsonObject;
        }

        /**
         * jsonObject must be non-null; its text form is what getCategories later parses back.
         */
        public void setCategories(JSONObject jsonObject) {
            persist(PREF_CATEGORIES, jsonObject.toString());
        }
    }
}
