/*
 * Lists the reviews written about one user, newest first. onCreate sets up the toolbar, the
 * RecyclerView and a loading dialog, then passes the user_object_id extra to requestReviews. That
 * starts a two-step Parse chain: UserCallback receives the fetched user and issues the Review
 * query, and ReviewsCallback puts the results into a ReviewRecyclerAdapter. The loading dialog
 * shown at the start is dismissed on each path out: either error branch, the final success branch,
 * or onDestroy.
 */
package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.ui.adapters.ReviewRecyclerAdapter;
import com.obmeza.android.ui.widgets.RecyclerDividerItemDecoration;

import java.util.List;

public class ReviewListActivity extends DrawableBase {

    private RecyclerView recyclerView;
    private DialogLoading loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Avaliações");

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_review);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerDividerItemDecoration(this));

        loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);

        // The launch extras must be present and hold user_object_id, because the id goes straight
        // into the user fetch.
        String user_object_id = this.getIntent().getExtras().getString("user_object_id");

        requestReviews(user_object_id);
    }

    /**
     * The dialog is shown before the background fetch so that it covers the whole two-step chain.
     * The callbacks close it.
     */
    private void requestReviews(String user_object_id) {
        loadingDialog.show();

        ParseQuery<ParseUser> query = ParseQuery.getUserQuery();
        query.getInBackground(user_object_id, new UserCallback());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_review_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno;
        // Home, the toolbar back arrow, behaves like the system back button and is reported as
        // handled. All other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retorno = true;
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isShowing check avoids dismissing a dialog that a callback already closed, and stops
        // the dialog from staying attached to a destroyed activity.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private final class ReviewsCallback implements FindCallback<ParseObject> {

        @Override
        public void done(List<ParseObject> list, ParseException e) {
            Log.d("LOGD", "Callback de reviews");

            if (e == null) {
                // A new adapter replaces whatever list was shown before, and it receives the
                // results in the order the query returned them.
                recyclerView.setAdapter(new ReviewRecyclerAdapter(list));
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else {
                e.printStackTrace();
                Toast.makeText(ReviewListActivity.this, "Erro ao carregar avaliações", Toast.LENGTH_LONG).show();
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    private final class UserCallback implements GetCallback<ParseUser> {

        @Override
        public void done(ParseUser user, ParseException e) {
            Log.d("LOGD", "Callback de reviews");

            if (e == null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Review");
                // include makes Parse return the pointed-to reviewer, target and product objects
                // in the same response, so their fields can be read without further fetches.
                query.include("reviewer");
                query.include("target");
                query.include("product");
                query.whereEqualTo("target", user);
                // Together with the target match, only reviews whose type field equals 2 are kept.
                query.whereEqualTo("type", 2);
                query.orderByDescending("createdAt");
                query.findInBackground(new ReviewsCallback());
            } else {
                e.printStackTrace();
                Toast.makeText(ReviewListActivity.this, "Erro ao carregar avaliações", Toast.LENGTH_LONG).show();
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    }
}
