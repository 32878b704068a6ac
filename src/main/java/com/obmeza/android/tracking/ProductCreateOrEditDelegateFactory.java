package com.obmeza.android.tracking;

/**
 * Cria o delegate de rastreamento analítico para criação e edição de anúncios
 */
public class ProductCreateOrEditDelegateFactory {

    /**
     * Cria o delegate de edit ou create
     * @param productId valor do productId é usado como critério para definir se vai ser de criação ou edição
     * @param trackerHelperDelegate o helper de tracking usado para criar o edit ou create
     * @return Um Delegate de edição ou create dependendo do productId
     */
    public static ProductEditOrCreateTrackingDelegate createDelegate(String productId, final TrackerHelper trackerHelperDelegate){
        // A null productId means a new listing, so creation events are used. Any other value,
        // including an empty string, means editing.
        if (productId == null) {
            return  new ProductCreationTrackingDelegate(trackerHelperDelegate);
        } else {
            return  new ProductEditionTrackingDelegate(trackerHelperDelegate);
        }
    }

}
