/*
 * Drives each notification type end to end through the app's screens under Robolectric. A fresh
 * Inbox seeds users, products, conversations, deals and notification rows. Each test opens
 * NotificationTabActivity, taps or long-presses a row and works the dialog that appears, then
 * reads back through ParseMaster and the Inbox lookups what the app saved. Writes land in the
 * background, so results are awaited with waitFor or MainLooperWait.until, never read at once. The
 * NPS tests start NpsActivity either from the intent the inbox launched or from getStartIntent,
 * and one of them rotates the screen while the survey check is still pending.
 */
package com.obmeza.android.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogBuyer;
import com.obmeza.android.dialog.DialogExpire;
import com.obmeza.android.dialog.DialogExpireKeep;
import com.obmeza.android.dialog.DialogExpireRemove;
import com.obmeza.android.dialog.DialogPink;
import com.obmeza.android.dialog.DialogShippingEndCall;
import com.obmeza.android.dialog.ReviewDialog;
import com.obmeza.android.ui.activities.pagamentos.InHandsPurchaseActivity;
import com.obmeza.android.ui.fragments.NpsScoreFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification jobs through the app's screens: the inbox from the drawer, reviewing
 * the other side of a deal, an expired ad, the buyer's phone, the NPS survey, and the review after
 * an in-hands purchase. The notification rows are written as the servers would (Parse, master key).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Rebuilt by setUp for every test; it gives each test its own run suffix along with the user
     * ids the rows refer to.
     */
    private Inbox inbox;

    @Before
    public void setUp() throws Exception {
        inbox = new Inbox();
    }

    // My unread notifications in the order the screen asks for (oldest first); a tap on a
    // plain one shows its text, a long-press and "Sim" marks it read and drops it.
    @Test
    public void inboxListsMyUnreadNotificationsAndLongPressMarksOneRead() throws Exception {
        String product = inbox.product(inbox.otherId, "Bicicleta " + inbox.run);
        String plain = inbox.notification(7, new JSONObject().put("title", "Dica").put("text", "Fotos boas vendem mais"));
        inbox.reviewNotification(product);
        inbox.npsNotification("nps-2026-12");
        // Already read, so it is left out of the three rows.
        inbox.notification(7, new JSONObject().put("read", true).put("text", "Já lida"));
        // Sent to the other user, so it is left out too.
        inbox.notification(7, new JSONObject().put("receiver", ParseMaster.pointer("_User", inbox.otherId)).put("text", "De outro"));

        NotificationTabActivity screen = inbox.open();
        // Three rows: the plain notice, the review notice and the NPS notice, in seeding order.
        ListView list = Inbox.rows(screen, 3);
        assertEquals(View.GONE, screen.findViewById(R.id.imageBG).getVisibility());
        // The plain notice is expected to show the other user's name as its sender.
        assertEquals(inbox.otherName, Inbox.text(Inbox.row(list, 0), R.id.userName));
        assertEquals("Fotos boas vendem mais", Inbox.text(Inbox.row(list, 0), R.id.reviewDescription));
        assertEquals("Avalie o vendedor da sua compra", Inbox.text(Inbox.row(list, 1), R.id.reviewDescription));
        // The campaign's own row: its title stands for the name.
        assertEquals("Sua opinião sobre o Obmeza", Inbox.text(Inbox.row(list, 2), R.id.userName));

        // A plain type 7 tap opens an AlertDialog holding the notification's title and text.
        Inbox.tap(list, 0);
        ShadowAlertDialog shown = shadowOf((AlertDialog) Inbox.latestDialog());
        assertEquals("Dica", shown.getTitle().toString());
        assertEquals("Fotos boas vendem mais", shown.getMessage().toString());
        ((AlertDialog) Inbox.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drained so that anything the OK button posts runs before the count is checked; the count
        // stays 3, so reading a plain notice does not drop it.
        Inbox.idle();
        assertEquals(3, list.getAdapter().getCount());

        // Called straight on the listener with position 0 and id 0, as a long-press on the first
        // row would.
        list.getOnItemLongClickListener().onItemLongClick(list, Inbox.row(list, 0), 0, 0);
        Dialog confirm = Inbox.latestDialog();
        // Compared exactly, so the leading and trailing spaces of the message count.
        assertEquals(" Deseja remover essa notificação ? ", shadowOf((AlertDialog) confirm).getMessage().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Inbox.idle();
        // The row leaves the list at once, while the read flag reaches Parse later and is awaited.
        assertEquals(2, list.getAdapter().getCount());
        // Only this notice, the plain one, is marked read; the other two still make up the list
        // reopened below.
        Inbox.waitFor("Notification", plain, "read", true);

        // Opened again, the inbox has the two others only.
        Inbox.rows(inbox.open(), 2);
    }

    // A notice with no sender and no retirement is listed with an empty name and its text.
    @Test
    public void inboxListsANotificationWithoutASender() throws Exception {
        // JSONObject.NULL writes an explicit null sender, not a missing key.
        inbox.notification(7, new JSONObject().put("sender", JSONObject.NULL).put("text", "Bem-vindo ao Obmeza"));
        ListView list = Inbox.rows(inbox.open(), 1);
        // A null sender must show as an empty name, with the text still in place.
        assertEquals("", Inbox.text(Inbox.row(list, 0), R.id.userName));
        assertEquals("Bem-vindo ao Obmeza", Inbox.text(Inbox.row(list, 0), R.id.reviewDescription));
    }

    // Type 1, the stars and a comment for the other side of the deal: a Review type 2 of
    // the sender about the product, the notification read, the review on the sender's list.
    @Test
    public void reviewNotificationRatesTheSenderAndTheReviewShowsOnTheirList() throws Exception {
        // The other user owns the product and is the one rated.
        String product = inbox.product(inbox.otherId, "Violão " + inbox.run);
        String notification = inbox.reviewNotification(product);
        ListView list = Inbox.rows(inbox.open(), 1);

        Inbox.tap(list, 0);
        Dialog pink = Inbox.latestDialog();
        assertTrue(pink instanceof DialogPink);
        // For a type 1 notice DialogPink opens on its stars panel.
        assertEquals(View.VISIBLE, pink.findViewById(R.id.contentStar).getVisibility());
        assertEquals("Quantas estrelas você dá\n pra esse vendedor?", ((TextView) pink.findViewById(R.id.titleStar)).getText().toString());
        ((RatingBar) pink.findViewById(R.id.ratingBar)).setRating(4);
        // The label follows the rating bar; four stars read "Gostei".
        assertEquals("Gostei", ((TextView) pink.findViewById(R.id.ratingText)).getText().toString());
        ((EditText) pink.findViewById(R.id.descriptionReview)).setText("Vendedor atencioso " + inbox.run);
        pink.findViewById(R.id.buttonConfirmReview).performClick();
        // Confirming swaps to the success panel in the same dialog and drops the row from the list
        // at once.
        assertEquals(View.VISIBLE, pink.findViewById(R.id.contentSuccess).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        Inbox.waitFor("Notification", notification, "read", true);

        // Found by target and type, since the test never learns the new review's id.
        JSONObject review = Inbox.first("Review", new JSONObject().put("target", ParseMaster.pointer("_User", inbox.otherId)).put("type", 2));
        assertEquals(inbox.me.getObjectId(), review.getJSONObject("reviewer").getString("objectId"));
        assertEquals(product, review.getJSONObject("product").getString("objectId"));
        assertEquals(4, review.getInt("rating"));
        assertEquals("Vendedor atencioso " + inbox.run, review.getString("comment"));
        assertEquals("android", review.getString("platform"));

        // OK closes it, goes to the listing and marks the review I got read.
        pink.findViewById(R.id.buttonSuccess).performClick();
        assertFalse(pink.isShowing());
        assertEquals(ProductListingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        Inbox.waitFor("Review", Inbox.row("Notification", notification).getJSONObject("review").getString("objectId"), "read", true);

        // The sender's reviews (the profile's list) show it.
        final ReviewListActivity reviews = (ReviewListActivity) Robolectric.buildActivity(ReviewListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewListActivity.class).putExtra("user_object_id", inbox.otherId)).setup().get();
        // The review list loads in the background, so the recycler is polled for the comment.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Inbox.hasText(reviews.findViewById(R.id.recycler_review), "Vendedor atencioso " + inbox.run);
            }
        }));
    }

    // Type 3, my ad expired: keep and remove write the retirement's choice; sold marks the
    // product sold, lists who talked to me about it, and I review the one I pick (Review type 1).
    @Test
    public void expiredAdIsKeptRemovedOrSoldToABuyerIReview() throws Exception {
        // Three ads of mine, one for each answer to the expiry dialog; their seeding order is the
        // order the rows come up.
        String kept = inbox.product(inbox.me.getObjectId(), "Mesa " + inbox.run);
        String removed = inbox.product(inbox.me.getObjectId(), "Abajur " + inbox.run);
        String sold = inbox.product(inbox.me.getObjectId(), "Sofá " + inbox.run);
        String keepNotice = inbox.expiryNotification(kept);
        String removeNotice = inbox.expiryNotification(removed);
        inbox.expiryNotification(sold);
        // A third user, so two people talked to me about the sold ad and the pick between them
        // matters.
        String third = inbox.user("terceiro", "Terceiro " + inbox.run);
        inbox.conversation(sold, inbox.otherId);
        inbox.conversation(sold, third);
        ListView list = Inbox.rows(inbox.open(), 3);
        // An expiry row shows the product's title where a sender name would be.
        assertEquals("Mesa " + inbox.run, Inbox.text(Inbox.row(list, 0), R.id.userName));

        // Row 0 each time: each answered expiry leaves the list, so the next ad rises to the top.
        Inbox.tap(list, 0);
        assertTrue(Inbox.latestDialog() instanceof DialogExpire);
        // buttonSuccess on DialogExpire opens DialogExpireKeep, whose own buttonSuccess confirms
        // and closes.
        Inbox.latestDialog().findViewById(R.id.buttonSuccess).performClick();
        assertTrue(Inbox.latestDialog() instanceof DialogExpireKeep);
        Inbox.latestDialog().findViewById(R.id.buttonSuccess).performClick();
        assertFalse(Inbox.latestDialog().isShowing());
        // The notice points to its Retirement row; keeping ends as status 1 with action
        // keep-active.
        String retirement = Inbox.row("Notification", keepNotice).getJSONObject("retirement").getString("objectId");
        Inbox.waitFor("Retirement", retirement, "status", 1);
        assertEquals("keep-active", Inbox.row("Retirement", retirement).getString("action"));

        Inbox.tap(list, 0);
        // fail chooses removal: DialogExpireRemove opens, and the Retirement ends as status 2 with
        // action remove-ad.
        Inbox.latestDialog().findViewById(R.id.fail).performClick();
        assertTrue(Inbox.latestDialog() instanceof DialogExpireRemove);
        retirement = Inbox.row("Notification", removeNotice).getJSONObject("retirement").getString("objectId");
        Inbox.waitFor("Retirement", retirement, "status", 2);
        assertEquals("remove-ad", Inbox.row("Retirement", retirement).getString("action"));

        Inbox.tap(list, 0);
        Inbox.latestDialog().findViewById(R.id.sold).performClick();
        // sold sets the product's status to 3 and gives it a soldAt field.
        Inbox.waitFor("Products", sold, "status", 3);
        assertTrue(Inbox.row("Products", sold).has("soldAt"));
        final Dialog pink = Inbox.latestDialog();
        assertTrue(pink instanceof DialogPink);
        final RecyclerView buyers = (RecyclerView) pink.findViewById(R.id.listUsers);
        // The buyers list fills in the background; two children, one for each conversation seeded.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buyers.getAdapter() != null && buyers.getChildCount() == 2;
            }
        }));
        // "Para quem" before picking anyone keeps the list.
        pink.findViewById(R.id.para_quem).performClick();
        assertEquals(View.VISIBLE, pink.findViewById(R.id.content).getVisibility());
        // No adapter order is assumed: the child showing the third user's name is picked, index 0
        // or 1.
        int picked = Inbox.hasText(buyers.getChildAt(0), "Terceiro " + inbox.run) ? 0 : 1;
        Inbox.touch(buyers, buyers.getChildAt(picked));
        // Once someone is picked, the button reads "Vendido", and a second press moves on to the
        // stars panel.
        assertEquals("Vendido", ((TextView) pink.findViewById(R.id.para_quem)).getText().toString());
        pink.findViewById(R.id.para_quem).performClick();
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pink.findViewById(R.id.contentStar).getVisibility() == View.VISIBLE;
            }
        }));
        Inbox.idle();
        ((RatingBar) pink.findViewById(R.id.ratingBar)).setRating(5);
        ((EditText) pink.findViewById(R.id.descriptionReview)).setText("Pagou certinho");
        pink.findViewById(R.id.buttonConfirmReview).performClick();

        // Found by product; type 1 is the review of a buyer, against type 2 for the seller reviews
        // above and below.
        JSONObject review = Inbox.first("Review", new JSONObject().put("product", ParseMaster.pointer("Products", sold)));
        assertEquals(1, review.getInt("type"));
        // The target is the user picked from the list, not the other user.
        assertEquals(third, review.getJSONObject("target").getString("objectId"));
        assertEquals(inbox.me.getObjectId(), review.getJSONObject("reviewer").getString("objectId"));
        assertEquals(5, review.getInt("rating"));
        assertEquals("Pagou certinho", review.getString("comment"));
        // The sold ad's notice leaves too, so the list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    // Type 9, the seller asks for my phone: it goes to my latest shipping deal.
    @Test
    public void buyerPhoneGoesToMyLatestShippingDeal() throws Exception {
        String product = inbox.product(inbox.otherId, "Geladeira " + inbox.run);
        // Two deals on the same product; only the one created last should get the phone.
        String older = inbox.shippingDeal(product);
        String latest = inbox.shippingDeal(product);
        inbox.notification(9, new JSONObject().put("product", ParseMaster.pointer("Products", product))
                .put("text", "O vendedor precisa do seu telefone"));
        ListView list = Inbox.rows(inbox.open(), 1);

        Inbox.tap(list, 0);
        Dialog ask = Inbox.latestDialog();
        assertTrue(ask instanceof DialogBuyer);
        ((EditText) ask.findViewById(R.id.signin2_email_form)).setText("11987654321");
        // Sending closes DialogBuyer and opens DialogShippingEndCall, which its own button closes.
        ask.findViewById(R.id.ctButton1_bt).performClick();
        assertFalse(ask.isShowing());
        Dialog end = Inbox.latestDialog();
        assertTrue(end instanceof DialogShippingEndCall);
        end.findViewById(R.id.ctButton1_bt).performClick();
        assertFalse(end.isShowing());

        // The latest deal gets phoneBuyer, and the older one has no such field at all.
        Inbox.waitFor("ShippingDeals", latest, "phoneBuyer", "11987654321");
        assertFalse(Inbox.row("ShippingDeals", older).has("phoneBuyer"));
    }

    // Type 45, the NPS survey: options, the check, a 9 with its reason, thanks; answered,
    // the survey is not asked again.
    @Test
    public void npsSurveyTakesAScoreAndItsReasonThenIsNotAskedAgain() throws Exception {
        String notification = inbox.npsNotification("nps-2026-12");
        ListView list = Inbox.rows(inbox.open(), 1);
        Inbox.tap(list, 0);
        // A one-element array lets the Callable hand back the intent it takes off Robolectric's
        // queue.
        final Intent[] started = new Intent[1];
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        }));
        // Opening the survey from the inbox also marks its notice read.
        Inbox.waitFor("Notification", notification, "read", true);

        // Robolectric only records the launch, so the recorded intent is used to build the survey
        // screen.
        NpsActivity survey = Robolectric.buildActivity(NpsActivity.class, started[0]).setup().get();
        Inbox.npsScore(survey, 9);
        assertEquals(Arrays.asList("Vendo e compro rápido", "Encontro produtos perto de mim", "O pagamento pelo app é seguro"),
                Inbox.reasonOptions(survey));
        // 9 is a promoter score; one of its three reasons is checked by its text.
        Inbox.checkText(survey.findViewById(R.id.radiogroup_nps_reason), "Encontro produtos perto de mim");
        survey.findViewById(R.id.action_send).performClick();
        Inbox.idle();
        assertEquals(survey.getString(R.string.thank_you), Inbox.text(survey.findViewById(R.id.container), R.id.text_nps_msg_title));

        // Answers are matched by campaign and by user.
        final JSONObject where = new JSONObject().put("nps_id", "nps-2026-12").put("user", ParseMaster.pointer("_User", inbox.me.getObjectId()));
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray answers = ParseMaster.find("NpsAnswer", where);
                // Exactly one answer, and it must hold both fields, since score and comment are
                // saved without waiting for each other.
                return answers.length() == 1 && answers.getJSONObject(0).has("comment") && answers.getJSONObject(0).has("score");
            }
        }));
        JSONObject answer = ParseMaster.find("NpsAnswer", where).getJSONObject(0);
        assertEquals(9, answer.getInt("score"));
        // A 9 is saved with the promotor profile.
        assertEquals("promotor", answer.getString("profile"));
        assertEquals("Encontro produtos perto de mim", answer.getString("comment"));

        // Asked again: the check says no, and the screen says so.
        final NpsActivity again = Robolectric.buildActivity(NpsActivity.class, started[0]).setup().get();
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.findViewById(R.id.text_nps_msg_title) != null;
            }
        }));
        assertEquals(again.getString(R.string.nps_ops), Inbox.text(again.findViewById(R.id.container), R.id.text_nps_msg_title));
    }

    // The survey turned while it still asks whether to show: the new screen waits for the reply,
    // with no error panel, and takes the score.
    @Test
    public void npsSurveyTurnedWhileItsCheckRunsStillAsksForTheScore() throws Exception {
        final ActivityController<NpsActivity> controller = Robolectric.buildActivity(NpsActivity.class, NpsActivity.getStartIntent(
                RuntimeEnvironment.getApplication(), "nps-2026-12", "2026-12-01", "vendedor", inbox.me.getObjectId(), null, null, null));
        // onCreate sends the check; the screen comes up and is turned before its reply is taken.
        controller.create();
        // The check's reply is held back while the runnable starts the screen, shows it, switches
        // to landscape and applies the change, so the reply arrives only after the turn.
        assertTrue(MainLooperWait.holdReplyWhile(new Runnable() {
            @Override
            public void run() {
                controller.start().postCreate(null).resume().visible();
                RuntimeEnvironment.setQualifiers("+land");
                controller.configurationChange();
            }
        }));
        // Read after the change, so this is the instance that has to take the reply.
        final NpsActivity turned = controller.get();
        assertTrue("the score view", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return turned.getFragmentManager().findFragmentByTag(NpsScoreFragment.TAG) != null;
            }
        }));
        // No message title view, so no error panel was shown.
        assertNull("the error panel", turned.findViewById(R.id.text_nps_msg_title));
    }

    // The review after an in-hands purchase (the dialog as InHandsPurchaseActivity opens
    // it): stars and text, then a Review type 2 of the seller, and the screen closes.
    @Test
    public void reviewDialogAfterAnInHandsPurchaseSavesAReviewOfTheSeller() throws Exception {
        String product = inbox.product(inbox.otherId, "Cadeira " + inbox.run);
        InHandsPurchaseActivity screen = inbox.inHandsPurchase(product);
        ReviewDialog dialog = Inbox.showReviewDialog(screen);
        View view = dialog.getView();
        Button send = (Button) view.findViewById(R.id.action_send);
        // The message is the dialog_review_msg format filled with the seller string.
        assertEquals(screen.getString(R.string.dialog_review_msg, screen.getString(R.string.seller)),
                Inbox.text(view, R.id.text_dialog_review_msg));
        ((RatingBar) view.findViewById(R.id.rating_dialog_review)).setRating(4);
        // Four stars read "Bom" in this dialog, against "Gostei" in DialogPink.
        assertEquals("Bom", Inbox.text(view, R.id.text_dialog_review_rating));
        // A rating alone leaves send disabled; typing the text enables it.
        assertFalse(send.isEnabled());
        ((EditText) view.findViewById(R.id.edit_dialog_review)).setText("Entrega combinada e produto perfeito");
        assertTrue(send.isEnabled());
        send.performClick();

        JSONObject review = Inbox.first("Review", new JSONObject().put("product", ParseMaster.pointer("Products", product)));
        assertEquals(2, review.getInt("type"));
        assertEquals(inbox.otherId, review.getJSONObject("target").getString("objectId"));
        assertEquals(inbox.me.getObjectId(), review.getJSONObject("reviewer").getString("objectId"));
        assertEquals(4, review.getInt("rating"));
        assertEquals("Entrega combinada e produto perfeito", review.getString("comment"));
        // Saving the review also finishes InHandsPurchaseActivity.
        assertTrue(screen.isFinishing());
    }
}
