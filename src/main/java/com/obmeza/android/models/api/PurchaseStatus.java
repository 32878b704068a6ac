/*
 * Enumerates purchase states, each with a display label, a longer message and a color resource id.
 * Static lookups match a status string to a constant by name, ignoring case. Several states share
 * the same label and message and differ only in name or color.
 */
package com.obmeza.android.models.api;

import android.util.Log;

import com.obmeza.android.R;

/**
 * The numbered comments track each constant's ordinal, so inserting or reordering constants shifts
 * the ordinal of every later one.
 */
public enum PurchaseStatus {

    //0
    NOT_CREATED("Falha", "Falha na compra", R.color.ambatana_pinkish_red)
    //1
    , CREATED("Pendente", "Compra iniciada", R.color.green_color)
    //2
    , WAITING_PAYMENT("Pendente", "A venda está em análise", R.color.obmeza_pink)
    //3
    , WAITING_PAYMENT_TO_SETTLE("Pendente", "Já já você pode sacar seu dinheiro", R.color.obmeza_pink)
    //4
    , NOT_PAID("Não paga", "Houve um problema com o pagamento", android.R.color.holo_red_dark)
    //5
    , CANCELLED("Cancelado", "Aconteceu algo e a compra foi cancelada", android.R.color.holo_red_dark)
    //6
    , REFUNDED("Devolvido", "Opa, o dinheiro está de volta", android.R.color.holo_red_dark)
    //7
    , WAITING_SELLER_ACCEPT("Pendente", "Esperando o vendedor aceitar", android.R.color.holo_green_dark)
    //8
    , WAITING_SHIPPING("Pendente", "Esperando o vendedor postar", android.R.color.holo_green_dark)
    //9
    , WAITING_DELIVERY("No caminho", "Aguardando a entrega dos Correios", android.R.color.holo_green_dark)
    //10
    , DELIVERED("Finalizada", "Seu produto foi entregue com sucesso", android.R.color.holo_green_dark)
    //11
    , DELIVERY_FAILED("Falha na entrega", "Aconteceu algo na hora da entrega", android.R.color.holo_green_dark)
    //12
    , RECEIVED_OK("Finalizada", "Seu produto foi entregue com sucesso", android.R.color.holo_green_dark)
    //13
    , RECEIVED_NOT_OK("Falha na entrega", "Aconteceu algo na hora da entrega", android.R.color.holo_red_dark)
    //14
    , DONE("Finalizada", "Seu produto foi entregue com sucesso", android.R.color.holo_green_dark);


    /**
     * Set by the constructor from each constant's arguments: the label, the message and the color
     * resource id.
     */
    public String statusValue;
    public String message;
    public int color;

    PurchaseStatus(String status, String msg, int color) {
        this.statusValue = status;
        this.message = msg;
        this.color = color;
    }

    /**
     * Returns the label of the constant whose name matches ignoring case, e.g. "waiting_shipping"
     * gives "Pendente"; null input or no match returns null.
     */
    public static String getStatus(String purchaseState) {
        if (purchaseState != null) {
            for (PurchaseStatus b : PurchaseStatus.values()) {
                if (b.toString().equalsIgnoreCase(purchaseState)) {
                    return b.statusValue;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same case-insensitive match as getStatus but returns the color id, falling back to
     * R.color.black on null or no match, and logs each compared pair under the LOGD tag.
     */
    public static int getColor(String purchaseState) {
        if (purchaseState != null) {
            for (PurchaseStatus b : PurchaseStatus.values()) {
                Log.d("LOGD", b.toString() + "-" + purchaseState);
                if (b.toString().equalsIgnoreCase(purchaseState)) {
                    return b.color;
                }
            }
        }

        return R.color.black;
    }


}
