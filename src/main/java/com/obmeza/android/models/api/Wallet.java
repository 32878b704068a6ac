package com.obmeza.android.models.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The wallet of a UserWallet, holding the user's saved cards; the list starts empty.
 */
public class Wallet implements Serializable {

    private List<Card> cards = new ArrayList<>();

    public List<Card> getCards() {
        return cards;
    }
}
