package com.obmeza.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.obmeza.android.R;
import com.obmeza.android.datasource.cache.CountryCurrencyInfoCache;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.activities.enums.ValidateTypes;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Small helpers shared by screens, tasks and models.
 */
public final class Utils {

    /**
     * Public page of a product; %s takes the product's object id.
     */
    private static final String PRODUCT_URL_FORMAT = "http://www.shop-app.example/product/%s";
    private static final String BODY_FONT_ASSET = "fonts/robotol.ttf";

    private static Typeface bodyTypeface;

    /**
     * Releases a MediaPlayer once its sound has played; it keeps no state, so all players share it.
     */
    public static final MediaPlayer.OnCompletionListener RELEASE_WHEN_PLAYED = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    private Utils() {
    }

    /**
     * Dismisses the dialog when it is showing; a null dialog or one whose window is already gone
     * is ignored.
     */
    public static void dismissDialogIfNeeded(@Nullable Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Timber.w(e, "dismissDialogIfNeeded : window no longer attached");
            }
        }
    }

    /**
     * After a logout: turns on Parse automatic (anonymous) users and saves the new one, so the app
     * keeps a current user with an object id. Blocks; call it off the main thread.
     */
    public static void enableAndSaveAutomaticUser() {
        ParseUser.enableAutomaticUser();
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            try {
                user.save();
            } catch (ParseException e) {
                Timber.e(e, "enableAndSaveAutomaticUser");
            }
        }
    }

    /**
     * Public web address of the product, used when sharing it.
     */
    public static String getProductUrl(String productId) {
        return String.format(PRODUCT_URL_FORMAT, productId);
    }

    public static String getProductUrl(ParseObject product) {
        return getProductUrl(product.getObjectId());
    }

    /**
     * Width in pixels of one column of the product grid (screen width over the grid's columns).
     */
    public static int getViewWidthForAdapter(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int columns = context.getResources().getInteger(R.integer.gridview_columns);
        return metrics.widthPixels / Math.max(1, columns);
    }

    /**
     * True when some installed activity can handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The currency saved for the user's country, or the default one (Brazilian real) when none
     * has been saved yet.
     */
    @NonNull
    public static CountryCurrencyInfo loadCountryCurrencyInfo(Context context) {
        CountryCurrencyInfo info = new CountryCurrencyInfoCache().loadSavedCurrency(context);
        if (info == null) {
            info = CountryCurrencyInfo.createDefaultCountryCurrencyInfo();
        }
        return info;
    }

    /**
     * Ends the Facebook session, if the Facebook SDK was set up.
     */
    public static void logoutFacebook() {
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Gives every TextView (and so every EditText and Button) in the tree the app's body font.
     */
    public static void overrideFonts(Context context, View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFonts(context, group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            Typeface typeface = getBodyTypeface(context);
            if (typeface != null) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    @Nullable
    private static synchronized Typeface getBodyTypeface(Context context) {
        if (bodyTypeface == null) {
            try {
                bodyTypeface = Typeface.createFromAsset(context.getAssets(), BODY_FONT_ASSET);
            } catch (RuntimeException e) {
                Timber.e(e, "overrideFonts : cannot load %s", BODY_FONT_ASSET);
            }
        }
        return bodyTypeface;
    }

    /**
     * Builds the Products model that screens pass around from a Parse "Products" object. Seller
     * name and avatar are filled only when the user pointer is already fetched.
     */
    public static Products productFromParseToExtra(ParseObject product) {
        Object priceValue = product.get("price");
        String price = priceValue == null ? "0" : priceValue.toString();
        String currency = product.getString("currency");
        ParseFile image0 = product.getParseFile("image_0");

        Products products = new Products(product.getObjectId(),
                product.getString("name"),
                new Category2(product.getInt("category_id")),
                price,
                currency,
                product.getCreatedAt(),
                image0 == null ? null : image0.getUrl(),
                null,
                product.getInt("status"),
                "KM",
                0,
                0,
                formatPrice(price, currency));

        products.create = product.getCreatedAt();
        products.setDescription(product.getString("description"));
        products.setCity(product.getString("city"));
        products.setCountry(product.getString("country_code"));
        products.setZipCode(product.getString("zip_code"));
        products.setUserId(product.getString("user_id"));
        products.shipment = product.getBoolean("shipment");
        products.paymentWithoutShipment = product.getBoolean("paymentWithoutShipment");

        ParseGeoPoint point = product.getParseGeoPoint("gpscoords");
        if (point != null) {
            products.setLatitude(point.getLatitude());
            products.setLongitude(point.getLongitude());
        }

        List<String> images = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            ParseFile image = product.getParseFile("image_" + i);
            if (image != null) {
                images.add(image.getUrl());
            }
        }
        products.setImages(images);

        ParseUser seller = product.getParseUser("user");
        if (seller != null) {
            if (products.getUserId() == null) {
                products.setUserId(seller.getObjectId());
            }
            if (seller.isDataAvailable()) {
                products.setNameUser(seller.getString("username_public"));
                ParseFile avatar = seller.getParseFile("avatar");
                if (avatar != null) {
                    products.setAvatar(avatar.getUrl());
                }
            }
        }
        return products;
    }

    private static String formatPrice(String price, @Nullable String currencyCode) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
            if (currencyCode != null) {
                format.setCurrency(Currency.getInstance(currencyCode));
            }
            format.setMaximumFractionDigits(0);
            return format.format(Double.parseDouble(price));
        } catch (IllegalArgumentException e) {
            return price;
        }
    }

    /**
     * The lines of a raw text resource, trimmed, without empty lines (e.g. the word lists).
     */
    public static List<String> readRawFile(Context context, int rawResId) {
        List<String> lines = new ArrayList<String>();
        InputStream in = context.getResources().openRawResource(rawResId);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            Timber.e(e, "readRawFile");
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return lines;
    }

    /**
     * Registers the object on the app bus; registering an object twice (onCreate and onResume)
     * is ignored.
     */
    public static void registerBus(Object object) {
        try {
            BusProvider.getInstance().register(object);
        } catch (IllegalArgumentException e) {
            Timber.d("registerBus : %s already registered", object.getClass().getSimpleName());
        }
    }

    /**
     * Unregisters the object from the app bus; an object that is not registered is ignored.
     */
    public static void unregisterBus(Object object) {
        try {
            BusProvider.getInstance().unregister(object);
        } catch (IllegalArgumentException e) {
            Timber.d("unregisterBus : %s was not registered", object.getClass().getSimpleName());
        }
    }

    /**
     * Checks the field as it is typed: valid text shows the ok mark and sets the tag to true,
     * anything else the error mark and false (the form reads the tag). Pressing next or done on a
     * valid field moves to nextField when there is one.
     */
    public static void setValidation(final EditText field, @Nullable final EditText nextField, final ValidateTypes type) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                markField(field, isValid(s, type));
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                boolean valid = isValid(field.getText(), type);
                markField(field, valid);
                if (valid && nextField != null) {
                    nextField.requestFocus();
                    return true;
                }
                // An invalid field keeps the focus; a valid last field lets the default action run.
                return !valid;
            }
        });
    }

    private static boolean isValid(@Nullable CharSequence text, ValidateTypes type) {
        switch (type) {
            case TEXT:
            default:
                return text != null && text.toString().trim().length() > 0;
        }
    }

    private static void markField(EditText field, boolean valid) {
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, valid ? R.drawable.ic_check_ok : R.drawable.ic_check_error, 0);
        field.setTag(Boolean.valueOf(valid));
    }
}
