/*
 * Static helpers that connect the app to the Parse backend: they format product fields for
 * display, build thumbnail URLs, write location and address data onto the current Parse user, run
 * product, favorite, category, currency and user queries, and link the push installation to the
 * signed-in user. Calls such as save(), find(), getFirst() and fetchIfNeeded() block until the
 * server answers, so most methods here belong on a background thread. The shared state is the
 * Parse current user: location writers mutate ParseUser.getCurrentUser(), reset the processed flag
 * and save it. Query failures are mostly logged and turned into a null result rather than
 * rethrown.
 */
package com.obmeza.android.utils;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obmeza.android.R;
import com.obmeza.android.models.AmbatanaAddress;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.ExtendedAddress;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.LetgoAddress;
import com.obmeza.android.models.ParseQueryBuilder;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.ShortAddress;
import com.obmeza.android.ui.activities.DrawableBase;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

import timber.log.Timber;

public class ParseHandler {
    private static final String TAG = "ParseHandler";
    /**
     * Column names on the Parse user written by the location methods; PRECISELY_LOCATED is set
     * false only on the IP-based location path.
     */
    public static final String GPSCOORDS = "gpscoords";
    public static final String PRECISELY_LOCATED = "precisely_located";
    /**
     * Used both as the split regex and as the join for titles; a single space has no regex
     * meaning, so it matches literally.
     */
    public static final String SPACE_STRING = " ";
    public static final String USERNAME = "username";
    public static final String USER_OBJECT_ID = "user_objectId";
    public static final String CONTACT_TABLE = "Contacts";
    public static final String USER_FAVORITE_PRODUCTS_TABLE = "UserFavoriteProducts";

    /**
     * Builds the display price from the raw price and currency columns, e.g. price 12.5 with "usd"
     * gives "$ 12.5" and with "EUR" gives "12.5 EUR"; a whole price of 10 prints as "10.0" because
     * String.valueOf(double) is used.
     */
    public static String acquireAndFormatProductPrice(ParseObject a_product) {

        String product_price = "";
        if (a_product.getString("currency").equalsIgnoreCase("USD")) {
            product_price = "$ " + String.valueOf(a_product.getDouble("price"));
        } else {
            product_price = String.valueOf(a_product.getDouble("price")) + " " + a_product.getString("currency");
        }

        return product_price;
    }

    public static String acquireAndFormatProductTitle(ParseObject a_product, List<String> english_prepositions) {
        return returnFormattedStrings(a_product, english_prepositions, "name", SPACE_STRING, SPACE_STRING);
    }

    /**
     * Reads the named string column of the product and hands it to getFormattedObjectNameString
     * with the given split regex and join text.
     */
    @NonNull
    public static String returnFormattedStrings(ParseObject a_product, List<String> english_prepositions, String string_to_be_format, String regex, String join) {

        String formatted_object_string = a_product.getString(string_to_be_format).toString();

        return getFormattedObjectNameString(english_prepositions, regex, join, formatted_object_string);
    }


    /**
     * Capitalizes each piece of the string split by regex, skipping pieces found in
     * english_prepositions, and rejoins them with join. Example with " " as regex and join and
     * prepositions containing "for": "red bike for sale" becomes "Red Bike for Sale ". Empty input
     * is returned unchanged.
     */
    public static String getFormattedObjectNameString(List<String> english_prepositions, String regex, String join, String formatted_object_string) {
        String string_to_return;
        if (!StringUtils.isEmpty(formatted_object_string)) {
            // Consecutive separators produce empty pieces, which capitalizeAccountingForSpace
            // leaves empty, so "a  b" keeps its double space.
            String[] name = formatted_object_string.split(regex);
            if ((name != null) && (name.length != 0)) {
                StringBuffer id = new StringBuffer();
                for (String word : name) {
                    // A null preposition list means every piece is capitalized; the description
                    // path passes null.
                    if (english_prepositions != null) {
                        if (!english_prepositions.contains(word)) {
                            word = capitalizeAccountingForSpace(word);
                        }
                    } else {
                        word  = capitalizeAccountingForSpace(word);
                    }
                    id.append(word);
                    // The join is appended after every piece, including the last, so the result
                    // always ends with one extra join string.
                    id.append(join);
                }
                string_to_return = id.toString();
            } else {
                // Reached when the string holds only separators, e.g. " " split on a space gives
                // no pieces; the whole string is then capitalized as one word and comes back as "
                // ".
                String name_of_product = capitalizeAccountingForSpace(formatted_object_string);
                string_to_return = name_of_product;
            }
            formatted_object_string = string_to_return;
        }
        return formatted_object_string;
    }

    /**
     * Capitalizes the first letter while keeping one leading space, e.g. "  used" becomes " Used";
     * this matters for description sentences split on periods, whose pieces begin with a space.
     * Null or empty input is returned as is.
     */
    @Nullable
    public static String capitalizeAccountingForSpace(String word) {
        String string_to_add;
        if (word != null && word.length() != 0) {
            String first_letter = word.substring(0, 1);
            boolean starts_with_space = first_letter.equals(SPACE_STRING);
            if (starts_with_space) {
                // Passing null strips all leading whitespace, not just one space, so several
                // leading spaces collapse to the single space added back below.
                word = StringUtils.stripStart(word, null);
            }

            word = StringUtils.capitalize(word);

            if (starts_with_space) {
                string_to_add = SPACE_STRING + word;
            } else {
                string_to_add = word;
            }

            word = string_to_add;
        }
        return word;
    }

    /**
     * Splits the description into sentences on literal periods and capitalizes each, e.g. "nice
     * bike. barely used" becomes "Nice bike. Barely used.".
     */
    public static String acquireAndFormatProductDescription(ParseObject a_product) {
        return returnFormattedStrings(a_product, null, "description", "\\.", ".");
    }

    /**
     * Returns a thumbnail URL for processed products, the raw image_0 URL for unprocessed ones
     * that have an image, and null otherwise.
     */
    public static String getImageUrl(ParseObject a_product) {

        String url_thumbnail = "http://api.images-host.example/v1/images/";

        ParseFile image_product = a_product.getParseFile("image_0");

        // Check if the product has been processed already or not
        if (a_product.getBoolean("processed")) {
            String image = image_product.getUrl();
            // The object id hash chooses the directory path and the image URL hash chooses the
            // file name, so both must match how the image host stores thumbnails.
            String hash_product = getMD5(a_product.getObjectId());
            String hash_img = getMD5(image);

            List<String> hash_list = new ArrayList<String>();
            // A 32-character hex hash yields sixteen two-character chunks; only the first four are
            // used, e.g. a hash starting "ab12cd34" gives the path "ab/12/cd/34/".
            for (int i = 0; i < hash_product.length(); i += 2) {
                hash_list.add(hash_product.substring(i, Math.min(i + 2, hash_product.length())));
            }

            // Thumbnail path: the first four two-char chunks of the product hash, then the image hash
            url_thumbnail = url_thumbnail + hash_list.get(0) + "/" + hash_list.get(1) + "/" + hash_list.get(2) + "/" + hash_list.get(3) + "/";
            url_thumbnail = url_thumbnail + hash_img + "_thumb.jpg";
        } else if (image_product != null) {
            url_thumbnail = image_product.getUrl();
        } else {
            url_thumbnail = null;
        }
        return url_thumbnail;
    }


    /**
     * Returns the MD5 digest of the input as 32 lowercase hex characters, using the platform
     * default charset for the bytes.
     */
    private static String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String hashtext = number.toString(16);
            // BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0a
            // would give 31 characters; padding restores the fixed width of 32.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores a GPS fix on the signed-in user with a blocking save; does nothing when location is
     * null or no authenticated user exists, and lets ParseException reach the caller.
     */
    public static void saveParseUserLocation(@Nullable Location location) throws ParseException {
        ParseUser parse_user = createParseUserWithLocation(location);
        if (parse_user != null) {
            parse_user.put(ParseUserConstants.PROCESSED, false);
            parse_user.save();
        }
    }

    /**
     * Puts the coordinates and precisely_located=true on the current user without saving; returns
     * null for a null location or a missing or unauthenticated user.
     */
    @Nullable
    private static ParseUser createParseUserWithLocation(@Nullable Location location) {
        ParseUser current_user;
        if (location == null) {
            current_user = null;
        } else {
            current_user = ParseUser.getCurrentUser();
            if (current_user != null && current_user.isAuthenticated()) {
                current_user.put(PRECISELY_LOCATED, true);
                ParseGeoPoint new_coords = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                current_user.put(GPSCOORDS, new_coords);
            } else {
                current_user = null;
            }
        }
        return current_user;
    }

    /**
     * Same user update as getParseUserWithLocation, but saved asynchronously; saveCallBack is not
     * invoked when no current user or address exists.
     */
    public static void saveUserLocationToParseInTheBackground(ExtendedAddress extendedAddress, SaveCallback saveCallBack) {
        ParseUser parse_user = getParseUserWithLocation(extendedAddress);
        if (parse_user != null) {
            parse_user.put(ParseUserConstants.PROCESSED, false);
            parse_user.saveInBackground(saveCallBack);
        }
    }


    /**
     * Writes the given address onto the current user and saves it with blocking calls;
     * ParseException and IllegalArgumentException are logged, not thrown.
     */
    public static void setUserLocation(@NonNull LetgoAddress letgoAddress) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        try {
            currentUser.put(ParseUserConstants.PROCESSED, false);
            // This first save sends only the reset processed flag; the address fields follow in
            // the second save below.
            currentUser.save();

            String streetName = letgoAddress.getStreetName();
            // Empty fields are skipped, so any value already stored on the user stays in place.
            if (!TextUtils.isEmpty(streetName))
                currentUser.put("address", streetName);

            String city = letgoAddress.getCity();
            if (!TextUtils.isEmpty(city))
                currentUser.put("city", city);

            String countryCode = letgoAddress.getCountryCode();
            if (!TextUtils.isEmpty(countryCode))
                currentUser.put("country_code", countryCode);

            String zipCode = letgoAddress.getZipCode();
            if (!TextUtils.isEmpty(zipCode))
                currentUser.put("zipcode", zipCode);

            // Matches the provider name given by acquireUserLocationIpAndSave, so only IP-derived
            // addresses are marked as not precisely located; the check ignores case.
            boolean preciselyLocated = !"UserLocationByIp".equalsIgnoreCase(letgoAddress.getProvider());
            currentUser.put(PRECISELY_LOCATED, preciselyLocated);
            LatitudeLongitude point = letgoAddress.getPoint();
            currentUser.put(GPSCOORDS, new ParseGeoPoint(point.getLatitude(), point.getLongitude()));
            currentUser.put(ParseUserConstants.PROCESSED, false);
            currentUser.save();

        } catch (ParseException e) {
            Timber.e(e, "Error saving the current user");
        } catch (IllegalArgumentException e) {
            Timber.e(e,"setUserLocation");
        }
    }

    /**
     * Fills the current user from an extended address with precisely_located=true and adds the
     * formatted address, leaving the save to the caller; returns null when there is no address or
     * current user.
     */
    public static ParseUser getParseUserWithLocation(ExtendedAddress extendedAddress) {
        ParseUser parse_user = createParseUserWithAddress(extendedAddress, true);
        if (parse_user == null) {
            parse_user = null;
        } else {
            // A missing formatted address stores an empty string, clearing any earlier address.
            if (extendedAddress.getFormatted_address() != null) {
                parse_user.put("address", extendedAddress.getFormatted_address());
            } else {
                parse_user.put("address", "");
            }
        }
        return parse_user;
    }

    /**
     * Copies city, country code, zip code, coordinates and the given precision flag onto the
     * current user and returns it unsaved; both extended and short addresses pass through here.
     * Returns null if the address or the current user is null.
     */
    @Nullable
    public static ParseUser createParseUserWithAddress(AmbatanaAddress extendedAddress, boolean preciselyLocated) {
        ParseUser parse_user;
        if (extendedAddress == null) {
            parse_user = null;
        } else {
            parse_user = ParseUser.getCurrentUser();
            if (parse_user == null) {
                parse_user = null;
            } else {
                try {
                    // A blocking save that resets processed before the new fields are set; a
                    // failure is logged and the fields are still written.
                    parse_user.put(ParseUserConstants.PROCESSED, false);
                    parse_user.save();
                } catch (ParseException e) {
                    Timber.e(e, "Error trying to save parse user");
                }

                // Null fields become empty strings, so, unlike setUserLocation, missing values
                // overwrite what was stored.
                if (extendedAddress.getLocality() != null) {
                    parse_user.put("city", extendedAddress.getLocality());
                } else {
                    parse_user.put("city", "");
                }

                if (extendedAddress.getCountry() != null) {
                    parse_user.put("country_code", extendedAddress.getCountry());
                } else {
                    parse_user.put("country_code", "");
                }

                if (extendedAddress.getPostal_code() != null) {
                    parse_user.put("zipcode", extendedAddress.getPostal_code());
                } else {
                    parse_user.put("zipcode", "");
                }

                parse_user.put(PRECISELY_LOCATED, preciselyLocated);

                ParseGeoPoint new_coords = new ParseGeoPoint();
                new_coords.setLatitude(extendedAddress.getLatitude());
                new_coords.setLongitude(extendedAddress.getLongitude());
                parse_user.put(GPSCOORDS, new_coords);
            }
        }
        return parse_user;
    }

    /**
     * Runs the favorites query and collects each entry's "product" pointer; returns null when
     * nothing is found or the query fails.
     */
    public static List<ParseObject> acquireFavoriteProducts(ParseUser current_user) {
        ParseQuery<ParseObject> queryFavorites = ParseQueryBuilder.getFavoriteProductsParseQuery(current_user);
        List<ParseObject> products_collection = null;

        try {
            List<ParseObject> results = queryFavorites.find();
            if ((results != null) && (results.size() != 0)) {
                products_collection = new ArrayList<ParseObject>();
                for (ParseObject result : results) {

                    ParseObject parseObject = result.getParseObject("product");
                    // Entries without a product pointer are skipped, so a non-null result can
                    // still be empty.
                    if (parseObject != null) {
                        products_collection.add(parseObject);
                    }
                }
            } else {
                products_collection = null;
            }
        }catch (ParseException parseException){
            Timber.e(parseException, "acquireFavoriteProducts");
        }
        return products_collection;
    }

    /**
     * Runs the product query for one status value; returns null for no matches or a failure
     * reported to firstActivity.
     */
    private static List<ParseObject> acquireProducts(int state, ParseUser current_user, DrawableBase firstActivity) {
        ParseQuery<ParseObject> query_state_0 = ParseQueryBuilder.getProductsParseQuery(state, current_user);
        List<ParseObject> prod_collection = getParseObjectsFromQuery(query_state_0, firstActivity);
        return prod_collection;
    }


    /**
     * Combines status 0 products, listed first, with status 1 products; errors from each query go
     * to its own activity, and the result is never null.
     */
    private static List<ParseObject> acquireValidatedAndCreated(ParseUser current_user, DrawableBase firstActivity, DrawableBase secondActivity) {
        ParseQuery<ParseObject> query_state_0 = ParseQueryBuilder.getProductsParseQuery(0, current_user);
        ParseQuery<ParseObject> query_state_1 = ParseQueryBuilder.getProductsParseQuery(1, current_user);
        List<ParseObject>products_collection = getParseObjectsFromQuery(query_state_0, firstActivity);
        // A failed or empty first query is turned into an empty list so the status 1 results can
        // still be appended.
        if (products_collection == null){
            products_collection = new ArrayList<>();
        }
        Timber.d("Found %d in state 0",products_collection.size() );

        List<ParseObject> productsListState1 = getParseObjectsFromQuery(query_state_1, secondActivity);
        if (productsListState1 != null && productsListState1.size() > 0) {
            products_collection.addAll(productsListState1);
        }
        Timber.d("Found %d in state 1",productsListState1 == null ? 0: productsListState1.size() );
        Timber.d("Total products: %d ", products_collection.size());
        return products_collection;
    }

    /**
     * Executes the query synchronously; returns null both for no results and for a ParseException,
     * which is handed to activity.onParseException with a fixed tag.
     */
    @Nullable
    private static List<ParseObject> getParseObjectsFromQuery(ParseQuery<ParseObject> query, DrawableBase activity) {
        List<ParseObject> products_collection = null;
        try {
            List<ParseObject> resultados = query.find();
            if (resultados.size() > 0) {
                products_collection = resultados;
            } else {
                products_collection = null;
            }
        } catch (ParseException e) {
            activity.onParseException(e,"ParseHandleracquireProducts");
        }
        return products_collection;
    }


    /**
     * Converts raw Parse products into Products models, skipping records that miss required
     * fields; it blocks on file reads and on fetching each seller, as the annotation requires.
     */
    @WorkerThread
    public static ArrayList<Products> extractProducts(List<ParseObject> product_to_display, final String distance_type, final Context applicationContext, final CountryCurrencyInfo countryCurrencyInfo) {
        final ArrayList<Products> products = new ArrayList<Products>();
        if (product_to_display != null) {
            for (ParseObject a_product : product_to_display) {
                // The prepositions file is read again for every product, inside the loop.
                final List<String> english_prepositions = Utils.readRawFile(applicationContext, R.raw.english_prepositions_all_list);
                final String title = acquireAndFormatProductTitle(a_product, english_prepositions);
                final String id = a_product.getObjectId();
                Object price = a_product.get("price");
                Object currency_code = a_product.get("currency");
                Date creationDate = a_product.getCreatedAt();

                ParseFile image0 = a_product.getParseFile("image_0");


                // Lowering the probability for an exception here.
                if ((id != null) && (price != null) && (currency_code != null) && (creationDate != null) && (image0 != null)) {
                    Object product_country_code = a_product.get("country_code");
                    // The product country code is optional and passed as null when absent.
                    String productCountryCode = product_country_code == null ? null : product_country_code.toString();
                    final String priceFormatted = Products.getFormattedPriceUsingCurrency(countryCurrencyInfo, price.toString(), currency_code.toString(), applicationContext, productCountryCode);
                    Category2 category = new Category2(a_product.getInt("category_id"));
                    final Products product_obj = new Products(id, title, category, price.toString(), currency_code.toString(), creationDate, image0.getUrl(), null, a_product.getInt("status"), distance_type, 0, 0, priceFormatted);
                    // A failure while reading the seller, or a missing gpscoords, is logged. The
                    // product is still added with whatever fields were set before the failure.
                    try {
                        // fetchIfNeeded loads the seller record over the network when only a
                        // pointer is present; the following reads use the fetched data.
                        a_product.getParseUser("user").fetchIfNeeded();


                        if (a_product.getParseUser("user").get("username_public") != null) {
                            product_obj.setNameUser(a_product.getParseUser("user").get("username_public").toString());
                        }

                        ParseFile avatar = a_product.getParseUser("user").getParseFile("avatar");
                        if (avatar != null) {
                            product_obj.setAvatar(avatar.getUrl());
                        }
                    } catch (Exception e) {
                        Timber.e(e, "extractProducts: user of product %s", id);
                    }
                    // Kept apart from the seller block, so a failure there does not keep city,
                    // description or location from being set.
                    try {
                        product_obj.setCity(a_product.getString("city"));
                        product_obj.setDescription(a_product.getString("description"));
                        product_obj.setLatitude(a_product.getParseGeoPoint("gpscoords")
                                .getLatitude());
                        product_obj.setLongitude(a_product.getParseGeoPoint("gpscoords")
                                .getLongitude());
                        product_obj.setUserId(a_product.getString("user_id"));
                        // The create field is assigned directly and duplicates the creation date
                        // passed to the constructor.
                        product_obj.create = a_product.getCreatedAt();
                    } catch (Exception e) {
                        Timber.e(e, "extractProducts: product %s", id);
                    }
                    final List<String> images = new ArrayList<>();

                    product_obj.setImages(images);
                    // Checks the six slots image_0 to image_5 in order and skips empty ones, so
                    // the list holds between one and six URLs, since image_0 is always present
                    // here.
                    for (int i = 0; i < 6; i++) {
                        ParseFile image = a_product.getParseFile("image_" + i);
                        if (image != null) {
                            product_obj.getImages().add(image.getUrl());
                        }
                    }
                    products.add(product_obj);
                }
            }
        }
        return products;
    }


    /**
     * Parses an IP geolocation response, stores it on the current user as not precisely located
     * and returns it as a Location; returns null when parsing fails or yields no address.
     */
    @Nullable
    public static Location acquireUserLocationIpAndSave(@Nullable String response) {
        Location location;
        try {
            ShortAddress shortAddress = ShortAddress.obtainShortAddress(response);
            if (shortAddress == null) {
                location = null;
            } else {
                ParseUser parse_user = createParseUserWithAddress(shortAddress, false);
                if (parse_user != null) {
                    try {
                        parse_user.put(ParseUserConstants.PROCESSED, false);
                        // The user returned by createParseUserWithAddress carries the new fields
                        // but has not been saved yet; this blocking save persists them, and a
                        // failure only logs.
                        parse_user.save();
                    } catch (ParseException e) {
                        Timber.e(e, "acquireUserLocationIpAndSave : userId %s ", parse_user.getObjectId());
                    }
                }
                // The Location is returned even when the user save failed; its provider name is
                // the one setUserLocation tests for.
                location = new Location("UserLocationByIp");
                location.setLatitude(shortAddress.getLatitude());
                location.setLongitude(shortAddress.getLongitude());
                location.setTime((new Date()).getTime());
            }
        } catch (MalformedURLException | JSONException e) {
            Timber.e(e, "Error trying to parse ip location %s", response);
            location = null;
        }
        return location;
    }


    /**
     * Links the installation to a registered user only when the installation's stored username
     * differs from the user's, so repeat calls with the same user write nothing.
     */
    public static void setUserInstallationDetails(ParseUser parseUser, final ParseInstallation installation) {
        if (UserHelper.isRegistered(parseUser)) {
            String username_session = parseUser.getUsername();
            String username_installation = null;
            if (installation.has(ParseHandler.USERNAME)) {
                username_installation = installation.getString(ParseHandler.USERNAME);
            }
            // If the username stored in the installation differs from the session's, update the installation
            if ((username_session != null) && (!username_session.equals(username_installation))) {
                installation.put(ParseHandler.USERNAME, ParseUser.getCurrentUser().getUsername());
                final String objectId = ParseUser.getCurrentUser().getObjectId();
                // An empty object id means the current user has not been saved yet, so it is saved
                // first and the installation is linked in the callback once an id exists; a save
                // error in this branch leaves the installation untouched and unlogged.
                if (TextUtils.isEmpty(objectId)) {
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    currentUser.put(ParseUserConstants.PROCESSED,false);
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                String objectId = ParseUser.getCurrentUser().getObjectId();
                                installation.put(ParseHandler.USER_OBJECT_ID, objectId);
                                installation.put("user", ParseUser.getCurrentUser());
                                installation.saveInBackground();
                            }
                        }
                    });
                } else {
                    // With an id available the installation is linked right away and saved
                    // asynchronously; failures are only logged.
                    installation.put("user", ParseUser.getCurrentUser());
                    installation.put(ParseHandler.USER_OBJECT_ID, objectId);
                    installation.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Timber.e(e, "Error saving installation details userId : %s ", objectId);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks up a user by object id with a blocking getFirst; returns null whenever that call
     * throws, which includes no matching user.
     */
    public static ParseUser getParseUserById(String id) {
        ParseUser parseUser = null;
        ParseQuery<ParseUser> phantomQueryForUser = ParseUser.getQuery();
        phantomQueryForUser.whereEqualTo("objectId", id);
        try {
            parseUser = phantomQueryForUser.getFirst();
        } catch (ParseException e) {
            Timber.e(e, "getParseUserById");
        }
        return parseUser;
    }

    /**
     * Returns 2 when a user with this email exists and has a login type other than 1, and 1
     * otherwise. Example: a stored loginType of 2 gives 2; a missing loginType, a loginType of 1,
     * or no user at all (getFirst throws and is caught) gives 1.
     */
    public static int getFacebookAccountType(@NonNull String email) {
        int accountTypeEmailReturned = 1;
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("email", email);
        boolean emailAlreadyRegistered = false;
        boolean isFbLogin = false;
        try {
            ParseUser parseUser = query.getFirst();
            emailAlreadyRegistered = (parseUser != null);
            boolean hasNoLoginType = !parseUser.has(ParseUserConstants.LOGIN_TYPE);
            Number loginType = parseUser.getNumber(ParseUserConstants.LOGIN_TYPE);
            boolean isLoginTypeFacebook = loginType != null && loginType.intValue() == 1;
            isFbLogin = (parseUser != null) && (hasNoLoginType||isLoginTypeFacebook);
        } catch (ParseException e) {
            Timber.e("updateParseUserData");
        }
        if (emailAlreadyRegistered && !isFbLogin ){
            accountTypeEmailReturned = 2;
        }
        return accountTypeEmailReturned;
    }

    /**
     * Builds, but does not run, a query for the categories of one language sorted by category_id.
     */
    public static ParseQuery<ParseObject> getParseQueryForCategoriesByLanguage(String language_code) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Categories");
        query.whereEqualTo("language_code", language_code);
        query.orderByAscending("category_id");
        return query;
    }

    @Nullable
    public static List<ParseObject> getCurrencies(){
        List<ParseObject> currency = null;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Currencies");
        query.orderByAscending("currency_iso4217");
        try {
            currency = query.find();
        } catch (ParseException e) {
            Timber.e(e, "getCurrencies");
        }
        return currency;
    }

    /**
     * Returns the categories for language_code, falling back to English ("en") when that language
     * has none; null on a query failure and an empty list if English also has none.
     */
    @Nullable
    public static List<ParseObject> getActiveCategories(String language_code) {
        List<ParseObject> activeCategories = null;
        ParseQuery<ParseObject> query = getParseQueryForCategoriesByLanguage(language_code);
        try {
            activeCategories = query.find();
            if (activeCategories.size() == 0) {
                ParseQuery<ParseObject> query_english = getParseQueryForCategoriesByLanguage("en");
                activeCategories = query_english.find();

            }
        } catch (ParseException e) {
            Timber.e(e, "getActiveCategories");

        }
        return activeCategories;
    }

}
