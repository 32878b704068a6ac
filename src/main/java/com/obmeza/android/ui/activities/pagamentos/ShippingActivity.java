/*
 * Hosts the shipping-option step of a purchase. onCreate sets up the toolbar and adds a
 * ShippingFragment once. The continue button reads the fragment's selection and opens BuyerPay for
 * a result, and onActivityResult and onBackPressed report cart-tracking data. The product travels
 * in the start intent as a Serializable extra and is read back each time it is needed.
 * mPurchaseTrackingResultCode is shared by onActivityResult and onBackPressed, and decides whether
 * a back press sets this screen's own tracking result.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obmeza.android.R;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.fragments.ShippingFragment;

public class ShippingActivity extends AppCompatActivity {
    /**
     * Step number and name this screen reports as its cart-tracking step when the user leaves
     * before the payment screen returns any result.
     */
    private static final int CART_STEP_NUMBER = 1;
    private static final String CART_STEP_NAME = "delivery_method";
    private static final String EXTRA_PRODUCT = "product";
    /**
     * Null until onActivityResult receives a result for request 101; once set, onBackPressed no
     * longer sets a result of its own.
     */
    private Integer mPurchaseTrackingResultCode;

    /**
     * Callers must start the activity with this intent, because onActivityResult and
     * showPurchaseScreen read the product back from EXTRA_PRODUCT and cast it to Products.
     */
    @NonNull
    public static Intent getStartIntent(Context context, @NonNull Products product) {
        final Intent intent = new Intent(context, ShippingActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping);
        ButterKnife.inject(this);

        final Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.online_purchase);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Passing the saved state lets showOptionsView skip adding a second fragment after
        // recreation.
        showOptionsView(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                // Recorded for every result code, so any returned result stops a later back press
                // from reporting this screen's step.
                mPurchaseTrackingResultCode = resultCode;
                // With result code 1, the payment screen returned the step where the user stopped
                // in "step-number" (0 if absent) and "step-name". That step is registered as a
                // cart abandon for this product, tagged with this class's simple name.
                if (resultCode == 1) {
                    final Products product = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);
                    final int stepNumber = data.getIntExtra("step-number", 0);
                    final String stepName = data.getStringExtra("step-name");
                    CreditCardActivity.requestCartAbandonRegister(this, stepNumber, stepName, product.getObjectId(),
                            ShippingActivity.class.getSimpleName());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Only when no payment result has come back does this screen report itself (step 1,
        // "delivery_method") with result code 1, the same code onActivityResult here treats as
        // carrying a tracking step.
        if (mPurchaseTrackingResultCode == null) {
            setResult(1,
                    CreditCardActivity.getCartTrackingResultIntent(CART_STEP_NUMBER, CART_STEP_NAME));
        }
        super.onBackPressed();
    }

    @OnClick(R.id.button_shipping_continue)
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.button_shipping_continue:
                final ShippingFragment fragment = (ShippingFragment) getSupportFragmentManager()
                        .findFragmentByTag(ShippingFragment.TAG);
                // Nothing happens until the fragment is attached and reports a chosen option. The
                // boolean passed on is whether that choice is the isCorreiosOptionSelected one.
                if (fragment != null && fragment.isAdded() && fragment.isOptionSelected()) {
                    showPurchaseScreen(fragment.isCorreiosOptionSelected());
                }
                break;
        }
    }

    private void showOptionsView(@Nullable Bundle savedInstanceState) {
        // Only on a fresh start. On recreation the fragment manager restores the fragment under
        // ShippingFragment.TAG, the tag onClickEvent uses to look it up.
        if (savedInstanceState == null) {
            final ShippingFragment fragment = ShippingFragment.newInstance(true, true, true, false);
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_shipping, fragment, ShippingFragment.TAG).commit();
        }
    }

    private void showPurchaseScreen(boolean useDelivery) {
        final Products product = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);
        final Intent in = new Intent(this, BuyerPay.class);
        in.putExtra("productFromExtra", product);
        in.putExtra("useDelivery", useDelivery);
        // Request code 101 routes the payment screen's result into the tracking branch of
        // onActivityResult.
        startActivityForResult(in, 101);
    }
}
