/*
 * Tests of the profile's edge rules, run against live backend data. Each test creates fresh users
 * through ProfileData, logs one in, opens a profile or the password form, waits for the screen to
 * finish loading, and then asserts on views, toasts or backend rows. One test also calls the block
 * endpoint directly over HTTP to check that a repeated block adds no row.
 */
package com.obmeza.android.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.ProfileData.PASSWORD;
import static com.obmeza.android.ui.activities.ProfileData.logIn;
import static com.obmeza.android.ui.activities.ProfileData.openProfile;
import static com.obmeza.android.ui.activities.ProfileData.save;
import static com.obmeza.android.ui.activities.ProfileData.until;
import static com.obmeza.android.ui.activities.ProfileData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the profile jobs rest on: the rating shown is the average of the buyers' reviews,
 * empty tabs say so, friends in common none or one, blocking twice, the password form's checks, a
 * user without avatar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileRulesTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own nanoTime tag.
     * That keeps its e-mails and products apart from those of other tests and earlier runs on the
     * same servers.
     */
    private final String tag = "regra" + System.nanoTime();

    @Before
    public void setUp() {
        NewDevice.start();
    }

    private String email(String who) {
        return who + "." + tag + "@example.com";
    }

    /**
     * Waiting on the header name gives a point at which the profile has loaded. After it, a GONE
     * container is the screen's answer rather than a view that has not been filled yet.
     */
    private static Callable<Boolean> nameShown(final UserDetailsActivity profile, final String name) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(((TextView) profile.findViewById(R.id.user_header_layout_right_username)).getText().toString());
            }
        };
    }

    @Test
    public void theRatingIsTheAverageOfTheBuyersReviewsAndHiddenWithoutReviews() throws Exception {
        String seller = user(email("vendedor"), "Vendedor Nota", "São Paulo", false);
        String newcomer = user(email("novato"), "Novato Sem Nota", "São Paulo", false);
        String buyer = user(email("comprador"), "Comprador", "São Paulo", false);
        // Status 3 makes this a sold product, which the reviews below point at.
        String product = ProfileData.product(seller, tag, 3, -23.5, -46.6);
        // These are buyer reviews of the seller (type 2): (5 + 4 + 2 + 3) / 4 = 3.5.
        int[] ratings = {5, 4, 2, 3};
        for (int rating : ratings) {
            ProfileData.review(buyer, seller, product, 2, rating, "nota " + rating);
        }
        // A review the seller got as a buyer does not count.
        ProfileData.review(buyer, seller, product, 1, 1, "como comprador");
        logIn(email("comprador"));

        final UserDetailsActivity rated = openProfile(seller);
        // The rating bar reads 0 until the reviews arrive, so the test polls for a positive value
        // before checking the exact one.
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RatingBar) rated.findViewById(R.id.ratingBar)).getRating() > 0;
            }
        }));
        // If the type-1 review were counted, the value would be (14 + 1) / 5 = 3.0, and this check
        // with a 0.01 tolerance would fail.
        assertEquals(3.5f, ((RatingBar) rated.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        // The container around the rating shows only when the user has reviews, as the unrated
        // profile below checks.
        assertEquals(View.VISIBLE, rated.findViewById(R.id.btContainer).getVisibility());

        UserDetailsActivity unrated = openProfile(newcomer);
        assertTrue(until(nameShown(unrated, "Novato Sem Nota")));
        assertEquals(View.GONE, unrated.findViewById(R.id.btContainer).getVisibility());
    }

    @Test
    public void emptyTabsOfAnotherUserSayWhatIsMissing() throws Exception {
        String other = user(email("vazio"), "Zeca Vazio", "São Paulo", false);
        user(email("eu"), "Eu", "São Paulo", false);
        logIn(email("eu"));

        final UserDetailsActivity profile = openProfile(other);
        // The index of each text is the tab position: 0 selling, 1 sold, 2 favourites. The "\n"
        // breaks must match the label exactly.
        final String[] texts = {"Vem vender suas \n coisas aqui", "Zeca ainda não \n vendeu nada", "Zeca ainda não \n curtiu nada"};
        for (int i = 0; i < texts.length; i++) {
            // The anonymous Callable can only capture a final variable, hence the copy of the loop
            // counter.
            final int position = i;
            assertTrue(texts[i], until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The fragment is null until the pager creates it, and its view is null until
                    // that view is inflated. Both cases return false, so polling continues.
                    View tab = ProfileData.tabFragment(profile, position) == null ? null
                            : ProfileData.tabFragment(profile, position).getView();
                    return tab != null && texts[position].equals(
                            ((TextView) tab.findViewById(R.id.product_listing_text_not_found)).getText().toString());
                }
            }));
        }
        save(profile, "UserDetailsActivity-empty");
    }

    @Test
    public void oneFriendInCommonIsNamedAndNoneShowsNothing() throws Exception {
        // The first two users share one facebookId, which gives exactly one friend in common. The
        // third has an id nobody else has, which gives none.
        String me = user(email("eu"), "Eu", "São Paulo", false);
        String friend = user(email("um"), "Um Amigo", "São Paulo", false);
        String stranger = user(email("nenhum"), "Sem Amigos", "São Paulo", false);
        ProfileData.facebookFriend(me, tag + "-ana", "Ana Souza");
        ProfileData.facebookFriend(friend, tag + "-ana", "Ana Souza");
        ProfileData.facebookFriend(stranger, tag + "-outra", "Outra Pessoa");
        logIn(email("eu"));

        // Both profiles are opened before any waiting, so each loads while the other is being
        // checked.
        UserDetailsActivity none = openProfile(stranger);
        final UserDetailsActivity one = openProfile(friend);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return one.findViewById(R.id.communContainer).getVisibility() == View.VISIBLE;
            }
        }));
        // With a single friend in common, the text names that friend by first name instead of
        // giving a count.
        assertEquals("Ana é amigo de vocês", ((TextView) one.findViewById(R.id.friendsText)).getText().toString());
        assertTrue(until(nameShown(none, "Sem Amigos")));
        assertEquals(View.GONE, none.findViewById(R.id.communContainer).getVisibility());
    }

    @Test
    public void blockingTwiceKeepsOneBlock() throws Exception {
        final String me = user(email("eu"), "Eu", "São Paulo", false);
        final String other = user(email("bloqueado"), "Bloqueado", "São Paulo", false);
        logIn(email("eu"));
        UserDetailsActivity profile = openProfile(other);
        // The block item is reached through ProfileTest.menu, which waits for the toolbar menu to
        // be filled.
        profile.onOptionsItemSelected(ProfileTest.menu(profile).findItem(R.id.block));
        // This filter finds the block rows from the signed-in user to the profile's owner.
        final JSONObject pair = new JSONObject().put("user_from", me).put("user_to", other);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseMaster.find("Blockeds", pair).length() >= 1;
            }
        }));

        // A block row already exists from the menu. The endpoint is then called directly twice
        // with the same pair.
        String body = new JSONObject().put("userId", me).put("userBlockedId", other).toString();
        String first = new JSONObject(post("http://api.marketplace.example/v1/api/userBlock", body)).getString("objectId");
        int rows = ParseMaster.find("Blockeds", pair).length();
        // The second call must return the objectId of the first, and the row count must stay the
        // same. Together these show that a repeated block creates nothing new.
        assertEquals(first, new JSONObject(post("http://api.marketplace.example/v1/api/userBlock", body)).getString("objectId"));
        assertEquals(rows, ParseMaster.find("Blockeds", pair).length());
    }

    /**
     * A non-200 status fails the test before the body is read. The "\A" delimiter makes Scanner
     * return the whole body as one token, and next() throws if the body is empty.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void aMismatchedOrTooShortPasswordIsRefusedAndNothingChanges() throws Exception {
        user(email("senha"), "Senha Curta", "São Paulo", false);
        logIn(email("senha"));
        // The form is built without an intent, on top of the user logged in just above.
        UserDetailsEditionPasswordActivity password = Robolectric.buildActivity(UserDetailsEditionPasswordActivity.class).setup().get();

        ((EditText) password.findViewById(R.id.etPassword)).setText("abcdef");
        ((EditText) password.findViewById(R.id.etPasswordConfirm)).setText("abcdeg");
        // The two entries have the same length but differ in the last character, so only the
        // mismatch check can refuse them.
        shadowOf(password).clickMenuItem(R.id.validate);
        assertEquals("As senhas não conferem.", ShadowToast.getTextOfLatestToast());

        ((EditText) password.findViewById(R.id.etPassword)).setText(" ab ");
        ((EditText) password.findViewById(R.id.etPasswordConfirm)).setText(" ab ");
        // The pair matches and reaches four characters only with its spaces. Its refusal shows the
        // length check does not count leading and trailing spaces.
        shadowOf(password).clickMenuItem(R.id.validate);
        assertEquals("A senha deve ter pelo menos 4 caracteres", ShadowToast.getTextOfLatestToast());
        // A refused form stays open.
        assertFalse(password.isFinishing());

        ParseUser.logOut();
        // Signing in with the original password shows that neither refused attempt changed it on
        // the server.
        assertNotNull(ParseUser.logIn(email("senha"), PASSWORD));
    }

    @Test
    public void aUserWithoutAvatarKeepsThePlaceholder() throws Exception {
        // The city differs from the viewer's own, so the city shown in the header must be the
        // profile owner's.
        String plain = user(email("semfoto"), "Sem Foto", "Recife", false);
        user(email("eu"), "Eu", "São Paulo", false);
        logIn(email("eu"));

        UserDetailsActivity profile = openProfile(plain);
        assertTrue(until(nameShown(profile, "Sem Foto")));
        assertEquals("Recife", ((TextView) profile.findViewById(R.id.user_header_layout_right_city)).getText().toString());
        ImageView avatar = (ImageView) profile.findViewById(R.id.user_header_layout_left_img_user);
        // getCreatedFromResId shows the image view still holds the drawable loaded from the
        // placeholder resource.
        assertEquals(R.drawable.member_photo, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        save(profile, "UserDetailsActivity-no-avatar");
    }
}
