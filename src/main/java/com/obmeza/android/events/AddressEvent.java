/*
 * Holds one LetgoAddress in a final field, set by the constructor and read through getAddress.
 */
package com.obmeza.android.events;

import com.obmeza.android.models.LetgoAddress;

public class AddressEvent {
    private final LetgoAddress address;

    public AddressEvent(LetgoAddress theAddress) {
        this.address = theAddress;
    }

    public LetgoAddress getAddress() {
        return address;
    }
}
