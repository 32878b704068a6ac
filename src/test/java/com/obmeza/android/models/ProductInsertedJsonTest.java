/*
 * Round-trips ProductInserted through toJSON and fromJSON. It checks that all seven constructor
 * values come back, that a null image URL comes back as null rather than as text, and that null or
 * malformed input makes fromJSON answer null instead of throwing.
 */
package com.obmeza.android.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The upload service hands the saved product to the posting screen as JSON.
 */
public class ProductInsertedJsonTest {

    @Test
    public void everyFieldSurvivesTheRoundTrip() {
        // The description contains quotes, so the round trip also covers escaping inside a JSON
        // string.
        ProductInserted sent = new ProductInserted("Bicicleta aro 29", "Pouco usada, com \"nota\"", 7, true,
                "aBc123", "http://files.example/img.jpg", "350");

        ProductInserted read = ProductInserted.fromJSON(sent.toJSON());

        assertEquals("Bicicleta aro 29", read.getTitle());
        assertEquals("Pouco usada, com \"nota\"", read.getDescription());
        assertEquals(7, read.getSelectedCategoryId());
        assertTrue(read.isShareProduct());
        assertEquals("aBc123", read.getProductId());
        assertEquals("http://files.example/img.jpg", read.getImageUrl());
        assertEquals("350", read.getPrice());
    }

    @Test
    public void missingPictureStaysNull() {
        ProductInserted read = ProductInserted.fromJSON(
                new ProductInserted("Mesa", "Madeira", 2, false, "id9", null, "80").toJSON());

        assertNull(read.getImageUrl());
        assertEquals("id9", read.getProductId());
    }

    @Test
    public void nullOrUnreadableTextGivesNull() {
        assertNull(ProductInserted.fromJSON(null));
        // The text is cut off after the opening brace, so parsing fails and null is expected.
        assertNull(ProductInserted.fromJSON("{not json"));
    }
}
