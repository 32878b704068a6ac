/*
 * Carries one ProductPostingTaskResult in a public final field; the constructor stores the given
 * reference as is, with no check.
 */
package com.obmeza.android.events;

import com.obmeza.android.tasks.ProductPostingTaskResult;

public class ProductPostingDataAcquisitionEndedEvent {
    public final ProductPostingTaskResult productPostingTaskResult;

    public ProductPostingDataAcquisitionEndedEvent(ProductPostingTaskResult productPostingTaskResult) {
        this.productPostingTaskResult = productPostingTaskResult;
    }
}
