package com.obmeza.android.tasks.taskresults;

/**
 * Classe base dos resultados da task de listagem de produtos.
 */
public abstract class TaskResultProductList {
    /**
     * Lets callers read the page from either a success or an error result without checking its
     * type.
     */
    public abstract int getPage();
}
