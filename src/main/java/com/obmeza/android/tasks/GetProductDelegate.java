package com.obmeza.android.tasks;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.obmeza.android.models.AbstractGetProductResult;

/**
 * Loads the result for a product; implementations run on a worker thread.
 */

public abstract class GetProductDelegate {


    /**
     * Must not be called on the main thread, because it may do blocking I/O.
     */
    @WorkerThread
    public abstract AbstractGetProductResult getParseProductResult(Context context);

}
