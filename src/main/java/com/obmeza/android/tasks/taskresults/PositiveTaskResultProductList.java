package com.obmeza.android.tasks.taskresults;

import com.obmeza.android.models.Products;

import java.util.ArrayList;

/**
 * Classe usada na task de listagem de produtos que representa um resultado positivo (ou seja
 * foram recebidos produtos ao invés de ocorrido um erro)
 */
public class PositiveTaskResultProductList extends TaskResultProductList {
    /**
     * Kept only for getTotalResults(). Paging relies on page and lastBatch instead.
     */
    @Deprecated
    final int totalResults;
    final int page;
    final ArrayList<Products> results;
    /**
     * True when this batch is the last one and no further pages should be requested.
     */
    final boolean lastBatch;

    /**
     * The results list is stored as passed, not copied.
     */
    public PositiveTaskResultProductList(int totalResults, int page, ArrayList<Products> results, boolean lastBatch) {
        this.totalResults = totalResults;
        this.page = page;
        this.results = results;
        this.lastBatch = lastBatch;
    }

    /**
     * Método obsoleto.
     *
     * @return quantidade total de itens encontrados pela consulta.
     */
    @Deprecated
    public int getTotalResults() {
        return totalResults;
    }

    @Override
    public int getPage() {
        return page;
    }

    /**
     * Returns the same list instance held by this result.
     */
    public ArrayList<Products> getResults() {
        return results;
    }
}
