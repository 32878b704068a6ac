// Stand-in for Crashlytics Answers' PurchaseEvent: keeps the attributes it is given.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public final class PurchaseEvent {
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private PurchaseEvent put(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    public PurchaseEvent putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public PurchaseEvent putItemName(String name) {
        return put("itemName", name);
    }

    public PurchaseEvent putItemType(String type) {
        return put("itemType", type);
    }

    public PurchaseEvent putItemId(String id) {
        return put("itemId", id);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
