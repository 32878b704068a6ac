/*
 * Pins the rules the notification inbox and the NPS survey depend on, driving the real screens
 * under Robolectric with data that a fresh Inbox seeds before each test. One test seeds one
 * notification of each kind and keeps tapping the top row. It expects each handled row to leave
 * the list, so position 0 always holds the next one. The NPS tests start NpsActivity straight from
 * its start intent, after creating an active NpsSurvey row through ParseMaster. The last test
 * checks the inbox's empty-state views.
 */
package com.obmeza.android.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogBuyer;
import com.obmeza.android.dialog.DialogExpire;
import com.obmeza.android.dialog.DialogPink;
import com.obmeza.android.dialog.ReviewDialog;
import com.obmeza.android.ui.activities.pagamentos.InHandsPurchaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the notification jobs rest on: the dialog of each type, the NPS score bands
 * choosing the reasons, the length limits of the texts, and an empty inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /**
     * Rebuilt by setUp before every test; its run value is appended to product names and campaign
     * ids, so one test's rows are told apart from another's.
     */
    private Inbox inbox;

    @Before
    public void setUp() throws Exception {
        inbox = new Inbox();
    }

    @Test
    public void eachTypeOpensItsOwnDialog() throws Exception {
        // The product belongs to the other user, so the review notice asks me, the buyer, to rate
        // its seller.
        String theirs = inbox.product(inbox.otherId, "Bicicleta " + inbox.run);
        inbox.reviewNotification(theirs);
        // An expiry notice is about an ad of my own, so this product belongs to me.
        inbox.expiryNotification(inbox.product(inbox.me.getObjectId(), "Mesa " + inbox.run));
        // Type 9 refers to its product through a Parse pointer built by ParseMaster.pointer.
        inbox.notification(9, new JSONObject().put("product", ParseMaster.pointer("Products", theirs)).put("text", "Telefone"));
        inbox.npsNotification("nps-2026-12");
        inbox.notification(12, new JSONObject().put("title", "Novidade").put("text", "Agora com entrega"));
        // Five notifications are seeded, so the list must reach five rows; the seeding order is
        // the order the taps below expect.
        ListView list = Inbox.rows(inbox.open(), 5);

        // Types 1, 3 and 9 in seeding order; the explicit type witness lets Arrays.asList build a
        // List of Class<? extends Dialog> from three different subclasses.
        List<Class<? extends Dialog>> dialogs = Arrays.<Class<? extends Dialog>>asList(DialogPink.class, DialogExpire.class, DialogBuyer.class);
        for (Class<? extends Dialog> type : dialogs) {
            // Always row 0: each dialog is dismissed unanswered, yet the next type is expected on
            // top, so the tap alone must drop the row.
            Inbox.tap(list, 0);
            // The classes are compared exactly, so a subclass of the expected dialog would fail
            // here.
            assertEquals(type, Inbox.latestDialog().getClass());
            Inbox.latestDialog().dismiss();
        }
        // 45: no dialog of its own, the NPS survey with the campaign of the row.
        Inbox.tap(list, 0);
        // A one-element array lets the anonymous Callable hand the Intent back, since locals
        // captured by it must be effectively final.
        final Intent[] started = new Intent[1];
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off Robolectric's queue, so it is kept
                // the moment it appears.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        }));
        assertEquals(NpsActivity.class.getName(), started[0].getComponent().getClassName());
        // The campaign id seeded on the notification must travel as the nps-id extra.
        assertEquals("nps-2026-12", started[0].getStringExtra("nps-id"));
        // Any other type: its title and text, and the row stays.
        Inbox.tap(list, 0);
        assertTrue(Inbox.latestDialog() instanceof AlertDialog);
        assertTrue(Inbox.hasText(Inbox.latestDialog().getWindow().getDecorView(), "Agora com entrega"));
        // Still one row: a plain notice stays after its tap, unlike the four handled before it.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void npsScoreBandsChooseTheReasonOptions() throws Exception {
        List<String> detractor = Arrays.asList("Não consegui vender nada", "Os compradores não respondem",
                "O app trava ou dá erro", "As taxas são altas");
        List<String> passive = Arrays.asList("Poucos produtos na minha região", "O app poderia ser mais rápido");
        List<String> promoter = Arrays.asList("Vendo e compro rápido", "Encontro produtos perto de mim",
                "O pagamento pelo app é seguro");
        // Band edges from both sides: 0 and 6 for detractors, 7 and 8 for passives, 9 and 10 for
        // promoters.
        int[] scores = {0, 6, 7, 8, 9, 10};
        // expected.get(i) pairs with scores[i]; for example, i = 2 is score 7 and the two passive
        // reasons.
        List<List<String>> expected = Arrays.asList(detractor, detractor, passive, passive, promoter, promoter);
        for (int i = 0; i < scores.length; i++) {
            // A campaign of its own for each score: each is answered once.
            String npsId = "bandas-" + inbox.run + "-" + scores[i];
            ParseMaster.create("NpsSurvey", new JSONObject().put("nps_id", npsId).put("date", "2026-12-01").put("active", true));
            // The start intent carries the campaign id, the role string and my user id; the three
            // trailing nulls stay unset.
            NpsActivity survey = Robolectric.buildActivity(NpsActivity.class, NpsActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                    npsId, "2026-12-01", "comprador", inbox.me.getObjectId(), null, null, null)).setup().get();
            Inbox.npsScore(survey, scores[i]);
            // The message names the score, so a failure says which band broke.
            assertEquals("score " + scores[i], expected.get(i), Inbox.reasonOptions(survey));
            // The score view is expected to echo the chosen number as text.
            assertEquals(String.valueOf(scores[i]), Inbox.text(survey.findViewById(R.id.container), R.id.text_nps_score));
        }
    }

    @Test
    public void reviewAndReasonTextsStopAtTheirLimits() throws Exception {
        // 30 blocks of ten characters make 300, longer than both limits checked below (256 and
        // 250).
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longText.append("0123456789");
        }
        // ReviewDialog: 256 characters, counted under the field.
        InHandsPurchaseActivity screen = inbox.inHandsPurchase(inbox.product(inbox.otherId, "Cadeira " + inbox.run));
        View review = Inbox.showReviewDialog(screen).getView();
        assertEquals("0/256", Inbox.text(review, R.id.text_character_count));
        EditText reviewText = (EditText) review.findViewById(R.id.edit_dialog_review);
        // 300 characters are set and 256 kept, so the limit cuts the text instead of refusing it.
        reviewText.setText(longText);
        assertEquals(256, reviewText.getText().length());
        assertEquals("256/256", Inbox.text(review, R.id.text_character_count));
        ((ReviewDialog) screen.getFragmentManager().findFragmentByTag(ReviewDialog.TAG)).dismiss();

        // The NPS reason of one's own ('Outro'): 250 characters on one line, then sent as typed.
        String npsId = "limites-" + inbox.run;
        ParseMaster.create("NpsSurvey", new JSONObject().put("nps_id", npsId).put("date", "2026-12-01").put("active", true));
        NpsActivity survey = Robolectric.buildActivity(NpsActivity.class, NpsActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                npsId, "2026-12-01", "comprador", inbox.me.getObjectId(), null, null, null)).setup().get();
        Inbox.npsScore(survey, 3);
        survey.findViewById(R.id.button_nps_other).performClick();
        // ButterKnife takes one click per frame.
        Inbox.idle();
        EditText other = (EditText) survey.findViewById(R.id.edit_nps_other);
        other.setText(longText);
        // 300 typed, 250 kept, and the counter reads full.
        assertEquals(250, other.getText().length());
        assertEquals("250/250", Inbox.text(survey.findViewById(R.id.container), R.id.text_character_count));
        // The inner line break becomes a space and the trailing one leaves nothing, giving
        // "Entrega atrasou".
        other.setText("Entrega\natrasou\n");
        assertEquals("Entrega atrasou", other.getText().toString());
        survey.findViewById(R.id.action_send).performClick();
        // Score and reason go out without waiting for each other: the row holds both in the end.
        JSONObject answer = Inbox.first("NpsAnswer", new JSONObject().put("nps_id", npsId).put("comment", "Entrega atrasou").put("score", 3));
        // Score 3 lies in the 0 to 6 band, so the profile saved is detrator.
        assertEquals("detrator", answer.getString("profile"));
    }

    @Test
    public void anInboxWithoutUnreadNotificationsShowsItsEmptyImage() throws Exception {
        // Already read, so it is not listed.
        inbox.notification(7, new JSONObject().put("read", true).put("text", "Já lida"));
        // Addressed to the other user, so it is not in my inbox either.
        inbox.notification(7, new JSONObject().put("receiver", ParseMaster.pointer("_User", inbox.otherId)).put("text", "De outro"));
        NotificationTabActivity screen = inbox.open();
        // Zero rows expected, as both seeded notices are filtered out.
        Inbox.rows(screen, 0);
        // The empty image shows and the progress bar is gone, so loading has finished with nothing
        // to list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageBG).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pb).getVisibility());
    }
}
