package com.obmeza.android.tasks.taskresults;

/**
 * Classe usada na listagem de produto que indica que um erro aconteceu na task.
 */
public class NegativeTaskResultProductList extends TaskResultProductList {
    /**
     * Codes 0 to 4 are read from errorCode by whoever consumes the list result.
     */
    public static final int ERROR_CONNECTION = 0;
    public static final int ERROR_NO_SEARCH_RESULTS_FOUND = 1;
    public static final int ERROR_NO_MORE_RESULTS = 2;
    public static final int ERROR_OTHER = 3;
    public static final int ERROR_LOCATION_MISSING = 4;

    public final int errorCode;

    public NegativeTaskResultProductList(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Errors carry no page, so they always report page 0.
     */
    @Override
    public int getPage() {
        return 0;
    }
}
