/*
 * Fetches one product by id from Parse on a worker thread, together with what an item page needs.
 * That means the posting user, the current user's relation to the product (favorite, flagged,
 * own), and an ItemPageProduct built with distance, screen width and currency info.
 * getParseProductResult runs the product query and then looks up the user and the relation before
 * building the result. A ParseException from that query is logged and yields null. The favorite
 * and flagged lookups catch their own exceptions, so a failure there only turns the flag false and
 * doesn't lose the product.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.ItemPageProduct;
import com.obmeza.android.models.ParseItemPageGetProductResult;
import com.obmeza.android.models.ParseQueryBuilder;
import com.obmeza.android.models.ProductUserRelation;
import com.obmeza.android.utils.UserHelper;

import timber.log.Timber;

public class ParseGetProductDelegate extends GetProductDelegate {

    protected final Double distanceFromUser;
    protected final CountryCurrencyInfo countryCurrencyInfo;
    /**
     * Compared with the posting user's object id to decide ownership; when null, no product counts
     * as the user's own.
     */
    private final String appCurrentUserObjectId;
    protected final int screenWidth;
    protected final ParseUser currentAppUser;
    protected final String productId;

    public ParseGetProductDelegate(String productId, ParseUser currentAppUser, Double distanceFromUser,
                                   int screenWidth, CountryCurrencyInfo countryCurrencyInfo,
                                   String appCurrentUserObjectId) {
        this.distanceFromUser = distanceFromUser;
        this.countryCurrencyInfo = countryCurrencyInfo;
        this.screenWidth = screenWidth;
        this.currentAppUser = currentAppUser;
        this.productId = productId;
        this.appCurrentUserObjectId = appCurrentUserObjectId;
    }

    @Override
    @WorkerThread
    public ParseItemPageGetProductResult getParseProductResult(Context activity) {

        ParseItemPageGetProductResult result = null;

        ParseQuery<ParseObject> query = ParseQueryBuilder.getProductParseQuery(productId);
        try {
            ParseObject parseProduct = query.getFirst();
            ParseUser postingUser = getProductUser(parseProduct);
            // The false arguments are the defaults returned unchanged for unregistered users.
            ProductUserRelation productUserRelation = getProductUserRelation(query, parseProduct, false, false, false, postingUser, currentAppUser);
            ItemPageProduct product = ItemPageProduct.createFromParseObject(parseProduct, activity, productId,
                    distanceFromUser, screenWidth, countryCurrencyInfo);
            result = new ParseItemPageGetProductResult(product, postingUser, parseProduct, productUserRelation);
        } catch (ParseException e) {
            Timber.e(e, "Error trying to find product with id %s", productId);
        }
        return result;
    }

    @WorkerThread
    ParseUser getProductUser(ParseObject parseProduct) {
        return parseProduct.getParseUser("user");
    }

    @WorkerThread
    ProductUserRelation getProductUserRelation(ParseQuery<ParseObject> query, ParseObject parseProduct,
                                               boolean isFav, boolean postedByCurrentUser, boolean isFlagged,
                                               ParseUser postingUser, ParseUser currentAppUser) {
        // Unregistered users skip both lookups and get the passed-in flags back as they are.
        if (!(UserHelper.isRegistered(currentAppUser))) {
            return new ProductUserRelation(isFav, isFlagged, postedByCurrentUser);
        }

        // A null posting user gives a null id, and equals(null) is false, so the product is not
        // counted as own.
        String postingUserObjectId = (postingUser == null) ? null : postingUser.getObjectId();
        postedByCurrentUser = (appCurrentUserObjectId != null && appCurrentUserObjectId.equals(postingUserObjectId));

        if (postedByCurrentUser) {
            // The product query's cached result is cleared only when the viewer posted the
            // product.
            query.clearCachedResult();
        }

        try {
            // The favorite lookup is keyed on the product and the session's current Parse user.
            ParseQuery<ParseObject> isFavQuery = ParseQueryBuilder.getProductFavoriteQuery(parseProduct, ParseUser.getCurrentUser());
            isFavQuery.getFirst();
            // Reached only when getFirst finds a row, since it throws when none matches.
            isFav = true;
        } catch (ParseException ex) {
            isFav = false;
            // OBJECT_NOT_FOUND is the ordinary "not a favorite" case and is not logged; any error
            // leaves isFav false.
            if (ex.getCode() != com.parse.ParseException.OBJECT_NOT_FOUND) {
                Timber.e(ex, "Favorite query");
            }
        }

        try {
            // The flagged lookup is built from the product's object id alone.
            ParseQuery<ParseObject> isFlaggedQuery = ParseQueryBuilder.getReportedProductQuery(parseProduct.getObjectId());
            isFlaggedQuery.getFirst();
            isFlagged = true;
        } catch (ParseException ex) {
            // As with favorites, OBJECT_NOT_FOUND just means not flagged, and only other error
            // codes are logged.
            isFlagged = false;
            if (ex.getCode() != com.parse.ParseException.OBJECT_NOT_FOUND) {
                Timber.e(ex, "Favorite query");
            }
        }

        return new ProductUserRelation(isFav, isFlagged, postedByCurrentUser);
    }
}
