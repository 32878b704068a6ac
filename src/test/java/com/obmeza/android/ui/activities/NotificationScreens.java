package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.ui.activities.pagamentos.InHandsPurchaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not part of the suite (run on its own, as StartApp): the screens and dialogs of the notification
 * jobs, each saved as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationScreens {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void screens() throws Exception {
        SCREENS.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowChoreographer.setPaused(true);
        Inbox.grantNetworkState();
        Inbox inbox = new Inbox();
        NotificationTabActivity empty = inbox.open();
        Inbox.rows(empty, 0);
        save(empty, "notificacoes-vazia");

        String theirs = inbox.product(inbox.otherId, "Bicicleta " + inbox.run);
        String mine = inbox.product(inbox.me.getObjectId(), "Sofá " + inbox.run);
        inbox.conversation(mine, inbox.otherId);
        inbox.conversation(mine, inbox.user("terceiro", "Terceiro " + inbox.run));
        inbox.reviewNotification(theirs);
        inbox.expiryNotification(mine);
        inbox.notification(9, new JSONObject().put("product", ParseMaster.pointer("Products", theirs)).put("text", "O vendedor precisa do seu telefone"));
        inbox.shippingDeal(theirs);
        inbox.npsNotification("nps-2026-12");
        NotificationTabActivity screen = inbox.open();
        ListView list = Inbox.rows(screen, 4);
        save(screen.getWindow().getDecorView(), "notificacoes");

        Inbox.tap(list, 0);
        Dialog dialog = Inbox.latestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.descriptionReview)).setText("Vendedor atencioso");
        save(dialog, "avaliar-vendedor");
        dialog.findViewById(R.id.buttonConfirmReview).performClick();
        save(dialog, "avaliar-vendedor-obrigado");
        dialog.dismiss();

        Inbox.tap(list, 0);
        save(Inbox.latestDialog(), "anuncio-expirado");
        Inbox.latestDialog().findViewById(R.id.sold).performClick();
        final RecyclerView buyers = (RecyclerView) Inbox.latestDialog().findViewById(R.id.listUsers);
        MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buyers.getChildCount() == 2;
            }
        });
        save(Inbox.latestDialog(), "vendido-para-quem");
        Inbox.latestDialog().dismiss();

        Inbox.tap(list, 0);
        dialog = Inbox.latestDialog();
        ((EditText) dialog.findViewById(R.id.signin2_email_form)).setText("11987654321");
        save(dialog, "telefone-comprador");
        dialog.findViewById(R.id.ctButton1_bt).performClick();
        save(Inbox.latestDialog(), "telefone-enviado");
        Inbox.latestDialog().dismiss();

        Inbox.tap(list, 0);
        Inbox.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = 0; next == null && i < 100; i++) {
            Inbox.idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        NpsActivity survey = Robolectric.buildActivity(NpsActivity.class, next).setup().get();
        Inbox.npsScore(survey, 9);
        save(survey, "nps-motivo");
        Inbox.checkText(survey.findViewById(R.id.radiogroup_nps_reason), "Encontro produtos perto de mim");
        survey.findViewById(R.id.action_send).performClick();
        Inbox.idle();
        save(survey, "nps-obrigado");
        NpsActivity again = Robolectric.buildActivity(NpsActivity.class, next).setup().get();
        Inbox.idle();
        Inbox.idle();
        save(again, "nps-ja-respondida");

        String npsId = "tela-" + inbox.run;
        ParseMaster.create("NpsSurvey", new JSONObject().put("nps_id", npsId).put("date", "2026-12-01").put("active", true));
        NpsActivity score = Robolectric.buildActivity(NpsActivity.class, NpsActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                npsId, "2026-12-01", "comprador", inbox.me.getObjectId(), null, null, null)).setup().get();
        for (int i = 0; i < 20 && score.findViewById(R.id.radiogroup_nps_score) == null; i++) {
            Inbox.idle();
            Thread.sleep(100);
        }
        save(score, "nps-nota");

        InHandsPurchaseActivity purchase = inbox.inHandsPurchase(theirs);
        View review = Inbox.showReviewDialog(purchase).getView();
        ((RatingBar) review.findViewById(R.id.rating_dialog_review)).setRating(4);
        ((EditText) review.findViewById(R.id.edit_dialog_review)).setText("Entrega combinada e produto perfeito");
        Inbox.idle();
        save(review.getRootView(), "avaliacao-compra-em-maos");
    }

    private static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(Dialog dialog, String name) throws Exception {
        Inbox.idle();
        save(dialog.getWindow().getDecorView(), name);
    }

    private static void save(View root, String name) throws Exception {
        Inbox.idle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808080);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, "step12-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screen: " + file);
    }
}
