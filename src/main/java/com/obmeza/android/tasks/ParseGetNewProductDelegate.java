/*
 * Loads one product by id from Parse on a worker thread and turns it into a ProductToInsert. It
 * reads the title, description, images, category, price, currency, location, language and shipping
 * flags. Null comes back in three cases: the id is null or empty, the query throws (logged with
 * the id), or the name or description is missing. Other missing fields fall back to defaults, such
 * as category 0.
 */
package com.obmeza.android.tasks;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.obmeza.android.datasource.ParseImagePathBuilder;
import com.obmeza.android.models.AmbatanaImage;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.ParseQueryBuilder;
import com.obmeza.android.models.ProductToInsert;

import java.util.List;

import timber.log.Timber;

public class ParseGetNewProductDelegate {
    /**
     * A null or empty id makes getProduct return null without querying.
     */
    @Nullable
    private final String productId;

    public ParseGetNewProductDelegate(String productId) {
        this.productId = productId;
    }

    @Nullable
    @WorkerThread
    public ProductToInsert getProduct() {
        ProductToInsert productToInsert = null;
        // TextUtils.isEmpty covers both null and "".
        if (!TextUtils.isEmpty(productId)) {
            ParseQuery<ParseObject> query = ParseQueryBuilder.getProductParseQuery(productId);
            try {
                ParseObject object = query.getFirst();
                // The builder is created with the value 1200 and collects the product's images
                // below.
                ParseImagePathBuilder parseImagePathBuilder = new ParseImagePathBuilder(1200);
                // A missing "name" or "description" means no product can be built, so null is
                // returned.
                String titleString = object.getString("name");
                String descriptionString = object.getString("description");
                if (titleString == null || descriptionString == null) {
                    return null;
                }
                List<AmbatanaImage> imageIds =
                        parseImagePathBuilder.getAllImagesForNewProduct(object);
                // A missing category_id leaves categoryID at 0.
                Number categoryNumber = object.getNumber("category_id");
                int categoryID = 0;
                if (categoryNumber != null) {
                    categoryID = categoryNumber.intValue();
                }

                // The price is stored as text built from a double, so a stored 15 becomes "15.0".
                String price = String.valueOf(object.getDouble("price"));
                String currencyCode = object.getString("currency");
                boolean shipment = object.getBoolean("shipment");
                boolean paymentWithoutShipment = object.getBoolean("paymentWithoutShipment");

                LatitudeLongitude gpsCoords = new LatitudeLongitude(object.getParseGeoPoint("gpscoords"));
                productToInsert = new ProductToInsert(productId, titleString, descriptionString, price,
                        gpsCoords, imageIds, currencyCode,
                        object.getString("language_code"),
                        categoryID, false);
                productToInsert.setShipment(shipment);
                productToInsert.setPaymentWithoutShipment(paymentWithoutShipment);
            } catch (ParseException e) {
                // getFirst throws when no product matches, so a missing product is logged here and
                // productToInsert stays null.
                Timber.e(e, "No product found with id : %s", productId);
            }
        }
        return productToInsert;
    }
}
