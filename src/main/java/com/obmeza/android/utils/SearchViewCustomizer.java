package com.obmeza.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeza.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Search view provider helper method class.
 */
public class SearchViewCustomizer {

    private final int mSearchSrcTextId;
    private final int mSearchPlateId;
    private final int mSearchCloseBtnId;
    private final SearchView mSearchView;

    /**
     * Initialization.
     */
    public SearchViewCustomizer(Menu mMenu, int menuId) {
        // Throws if the menu item is missing or its action view is not a support SearchView.
        this(((SearchView) mMenu.findItem(menuId).getActionView()));

    }

    /**
     * Initialization.
     *
     * @param searchView SearchView control.
     */
    public SearchViewCustomizer(SearchView searchView) {
        mSearchView = searchView;
        // The ids are fixed resource constants, so the non-zero checks below always pass as
        // written.
        mSearchSrcTextId = R.id.search_src_text;
        mSearchPlateId = R.id.search_plate;
        mSearchCloseBtnId = R.id.search_close_btn;
    }

    /**
     * Sets a drawable as the content of this SearchPlate, resource ID.
     *
     * @param resid The resource ID of the drawable to put into this SearchPlate.
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setBackgroundResource(int resid) {
        // findById returns null when the plate is not in this SearchView, and the call below then
        // throws.
        if (mSearchPlateId != 0) {
            View searchPlate = findById(mSearchPlateId);
            searchPlate.setBackgroundResource(resid);
        }
        return this;
    }

    /**
     * Sets the background color of this view.
     *
     * @param color the color of the background
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setBackgroundColor(int color) {
        if (mSearchPlateId != 0) {
            View searchPlate = findById(mSearchPlateId);
            searchPlate.setBackgroundColor(color);
        }
        return this;
    }

    /**
     * Set the background of the SearchPlate to a given Drawable.
     *
     * @param background The Drawable to use as the background. If you would like to remove the background, drawable should be null.
     * @return This object so this method can be chained.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setBackgroundDrawable(Drawable background) {
        if (mSearchPlateId != 0) {
            View searchPlate = findById(mSearchPlateId);
            // setBackground exists from Jelly Bean on; older platforms only have the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                searchPlate.setBackground(background);
            } else {
                searchPlate.setBackgroundDrawable(background);
            }
        }
        return this;
    }

    /**
     * Set the colour for the text value.
     *
     * @param color the color of the text in the edit text box.
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setEditTextColor(int color) {
        if (mSearchSrcTextId != 0) {
            // The text view found here is assumed to be an AutoCompleteTextView; another view type
            // would fail the cast at this assignment.
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            searchEditText.setTextColor(color);
        }
        return this;
    }

    /**
     * Set the colour for the hint text value.
     *
     * @param color the color of the text in the edit text box.
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setEditTextHintColor(int color) {
        if (mSearchSrcTextId != 0) {
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            searchEditText.setHintTextColor(color);
        }
        return this;
    }

    /**
     * Set the background for Search edittext.
     *
     * @param resId the resource ID of the background for the edit text box.
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setEditTextBackground(int resId) {
        if (mSearchSrcTextId != 0) {
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            searchEditText.setBackgroundResource(resId);
        }
        return this;
    }

    /**
     * Set the input type for search edittext.
     *
     * @param type the Input type for search edit text.
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setEditTextInputType(int type) {
        if (mSearchSrcTextId != 0) {
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            searchEditText.setInputType(type);
        }
        return this;
    }

    /**
     * Set the typeface of the text.
     *
     * @param tf the typeface of the text.
     * @return This object so this method can be chained.
     */
    @SuppressWarnings("uncheck")
    public SearchViewCustomizer setEditTextTypeface(Typeface tf) {
        if (mSearchSrcTextId != 0) {
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            searchEditText.setTypeface(tf);
        }
        return this;
    }

    /**
     * Set the hint of the search text, with the drawable shown at the hint's start,
     * scaled to the text size.
     *
     * @param drawable Drawable shown in the hint.
     * @param hint     Hint text.
     * @return This object so this method can be chained.
     */
    public SearchViewCustomizer setSearchHintDrawable(Drawable drawable, String hint) {

        if (mSearchSrcTextId != 0) {
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            // Text size and setHint are reached through reflection on SearchAutoComplete; any
            // failure, including a null drawable or hint, is swallowed and leaves the hint
            // unchanged.
            try {
                Class<?> clazz = Class.forName("android.support.v7.widget.SearchView$SearchAutoComplete");
                Method textSizeMethod = clazz.getMethod("getTextSize");
                Float rawTextSize = (Float) textSizeMethod.invoke(searchEditText);
                // The icon is a quarter larger than the text, e.g. a 40px text size gives 50px
                // square bounds.
                int textSize = (int) (rawTextSize * 1.25);
                drawable.setBounds(0, 0, textSize, textSize);
                // The image span covers the leading space at index 0, so the icon precedes the
                // hint text.
                SpannableStringBuilder stopHint = new SpannableStringBuilder(" ");
                stopHint.append(hint);
                // The leading space is always present, so an empty hint shows the icon alone.
                stopHint.setSpan(new ImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                Method setHintMethod = clazz.getMethod("setHint", CharSequence.class);
                setHintMethod.invoke(searchEditText, stopHint);
            } catch (Exception ignored) {
            }
        }
        return this;
    }

    /**
     * Sets the cursor drawable of the search text through reflection.
     *
     * @param resId Resource ID of the cursor drawable.
     * @return This object so this method can be chained.
     */
    public SearchViewCustomizer setEditTextCursorResId(int resId) {
        if (mSearchSrcTextId != 0) {
            AutoCompleteTextView searchEditText = findById(mSearchSrcTextId);
            try {
                // Writes the private cursor resource field on TextView; if the field is absent or
                // inaccessible the cursor stays as it was, with no error.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(searchEditText, resId);
            } catch (Exception ignored) {
            }
        }
        return this;
    }

    /**
     * Set the Close drawable state.
     *
     * @param drawable Close button drawable.
     * @return This object so this method can be chained.
     */
    public SearchViewCustomizer setCloseDrawable(Drawable drawable) {
        if (mSearchCloseBtnId != 0) {
            ImageView searchCloseBtn = findById(mSearchCloseBtnId);
            searchCloseBtn.setImageDrawable(drawable);
        }
        return this;
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        // Returns null only when the id is zero; otherwise it is whatever findViewById yields,
        // which may also be null.
        return mSearchSrcTextId == 0 ? null : this.<AutoCompleteTextView>findById(mSearchSrcTextId);
    }

    public ImageView getCloseButton() {
        return mSearchCloseBtnId == 0 ? null : this.<ImageView>findById(mSearchCloseBtnId);
    }

    public View getSearchPlate() {
        return mSearchPlateId == 0 ? null : findById(mSearchPlateId);

    }

    /**
     * The cast is unchecked here; a wrong type only fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T findById(int id) {
        return (T) mSearchView.findViewById(id);
    }
}
