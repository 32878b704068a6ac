package com.obmeza.android.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.obmeza.android.core.interactors.SynchronizeDBInteractor;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.UpdateProgress;
import com.obmeza.android.models.AmbatanaImage;
import com.obmeza.android.models.ParseLetgoUser;
import com.obmeza.android.models.ParseQueryBuilder;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.models.ProductToInsert;
import com.obmeza.android.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * Uploads an edited product to Parse: reuses or reloads the existing Products row, uploads images
 * that are not already stored, rewrites the image columns and returns null when the first image
 * could not be stored.
 */
public class ParseProductEditUploadDelegate extends AbstractProductUploadDelegate<ParseLetgoUser> {

    public static final String IMAGE_0 = "image_0";

    public ParseProductEditUploadDelegate(Context context,
                                          ProductToInsert productToInsert, ParseLetgoUser user) {
        super(context, productToInsert, user);
    }

    @Override
    public ProductInserted saveProduct() {

        boolean uploadSuccess = false;
        ParseObject insert_product = createNewProduct(productToInsert.getParseObjectId(), productToInsert.getTitle(), productToInsert.getDescription(),
                productToInsert.getSelectedCategoryId(), productToInsert.getPrice(), productToInsert.getSelectedCurrency());

        if (!TextUtils.isEmpty(productToInsert.getParseObjectId()) && insert_product.getObjectId() == null) {
            // the existing product could not be loaded, so nothing is saved
            return null;
        }

        List<AmbatanaImage> imagesToUpload = productToInsert.getImagesUris();
        final int numberOfImagesToUpload = imagesToUpload==null ? 0 : imagesToUpload.size();

        int uploadedImages = 0;
        try {

            if (numberOfImagesToUpload > 0) {
                //first image
                AmbatanaImage firstImage = imagesToUpload.remove(0);
                ParseFile parseFileFirstImage = acquireParseFile(firstImage, productToInsert.getParseObjectId(), 0, insert_product);

                // The first image counts as stored only when a ParseFile came back and it has a
                // non-empty URL; a file whose save failed inside acquireParseFile still reaches
                // here and is rejected by the URL check.
                final boolean sucessfullyUploadedFirstImg = !(parseFileFirstImage == null || TextUtils.isEmpty(parseFileFirstImage.getUrl()));
                if (sucessfullyUploadedFirstImg) {
                    insert_product.put(IMAGE_0, parseFileFirstImage);
                }

                // Starts the running count at 1 so the progress number and file names for the
                // remaining images continue after the first one.
                int firstImageUploadedIndex = sucessfullyUploadedFirstImg ? 1 : 0;
                uploadSuccess = sucessfullyUploadedFirstImg;
                // The product row is saved only when image_0 is valid, so an edit never persists a
                // product whose first image failed; the other fields set by createNewProduct stay
                // unsaved in that case.
                if (sucessfullyUploadedFirstImg) {
                    insert_product.save();
                    uploadedImages = uploadImages(imagesToUpload, insert_product, firstImageUploadedIndex);
                    // changes that uploadImages could not save leave the object dirty
                    uploadSuccess = !insert_product.isDirty();

                    SynchronizeDBInteractor synchronizeDBInteractor = new SynchronizeDBInteractor();

                    synchronizeDBInteractor.synchronizeProduct(insert_product.getObjectId());
                }

            } else {
                Log.w("LOGD", "Trying to upload product without images");
            }

        } catch (ParseException e) {

            uploadSuccess = false;
            Log.w("LOGD", "Falha na edição do produto: " + e.getMessage());

        }

        // Reports 0 uploaded images whenever the first image fails or an exception is thrown
        // before uploadImages returns.
        Timber.d("Successfully uploaded %d/%d images", uploadedImages, numberOfImagesToUpload);

        // The image URL passed on is read back from the object, so it is null if image_0 was never
        // set on this object.
        return uploadSuccess ? new ProductInserted(productToInsert.getTitle(), productToInsert.getDescription(), productToInsert.getSelectedCategoryId(),
                productToInsert.isShareProduct(),
                insert_product.getObjectId(),
                insert_product
                        .getParseFile(IMAGE_0) == null ? null : insert_product
                        .getParseFile(IMAGE_0)
                        .getUrl(), productToInsert.getPrice()) : null;
    }

    /**
     * @param parseObjectId only used for editing the product, put null to create a new one
     */
    @NonNull
    ParseObject createNewProduct(@Nullable String parseObjectId, @NonNull String title, @NonNull String s_new_product_description, int selectedCategory,
                                 @NonNull String price, @NonNull String currency) {
        //cria o objeto
        ParseObject insert_product = getParseObjectForProduct(parseObjectId);
        insert_product.put("name", title);
        insert_product.put("name_dirify", title);
        insert_product.put("description", s_new_product_description);
        insert_product.put("category_id", selectedCategory);
        // Throws NumberFormatException for a price that is not a decimal number, before any upload
        // starts.
        insert_product.put("price", Double.parseDouble(price));
        insert_product.put("currency", currency);
        // Every save resets verified and processed to false, so an edited product is treated as
        // unchecked again.
        insert_product.put("verified", false);
        insert_product.put("processed", false);

        return insert_product;
    }

    private ParseObject getParseObjectForProduct(String parseObjectId) {
        final ParseObject insert_product;
        // Null and empty ids both create a new row; a failed lookup below also falls back to a new
        // row, which saveProduct then refuses to save for an edit.
        if (TextUtils.isEmpty(parseObjectId)) {
            insert_product = new ParseObject("Products");
        } else {
            ParseQuery<ParseObject> parseQuery = ParseQueryBuilder.getProductParseQuery(parseObjectId);
            try {
                insert_product = parseQuery.getFirst();
            } catch (ParseException e) {
                Timber.e(e, "getParseObjectForProduct");
                //this should not throw an ex
                return new ParseObject("Products");
            }
        }
        return insert_product;
    }

    /**
     * @param progress posted into the bus along an {@link UpdateProgress} object
     */
    @Override
    void updateProgress(int progress) {
        BusProvider.getInstance().post(new UpdateProgress(progress));
    }

    /**
     * assuming first image is not included here
     *
     * @param insert_product     Parse Object to insert the images, this already has valid images since the premise is that this is an edit
     * @param firstUploadedIndex the index we need to start uploading
     */
    public int uploadImages(@Nullable List<AmbatanaImage> listBitmap, ParseObject insert_product, int firstUploadedIndex) {

        // Counts uploaded images, starting from the caller's count; this value is returned and
        // used for progress and file names.
        int uploadedImageIndex = firstUploadedIndex;
        // column suffix of the next image, image_0 is handled by the caller
        int imageIndex = 1;
        if (listBitmap != null && listBitmap.size() > 0) {

            final String productId = insert_product.getObjectId();

            for (AmbatanaImage imagem : listBitmap) {
                int imageReceiverNumber = uploadedImageIndex + 1;
                updateProgress(imageReceiverNumber);
                // acquireParseFile never returns null here, so the save below is the only failure
                // point for this image.
                ParseFile parseFilePhoto = acquireParseFile(imagem, productId, uploadedImageIndex, insert_product);
                try {
                    parseFilePhoto.save();
                    // Each image is saved onto the product immediately so a later failure does not
                    // lose the images that were already stored.
                    insert_product.put("image_" + imageIndex, parseFilePhoto);
                    try {
                        insert_product.save();
                    } catch (ParseException e) {
                        Timber.e(e, "Error saving product");
                    }
                    // Incremented only after the file was saved, so it counts successes rather
                    // than attempts.
                    uploadedImageIndex++;
                } catch (ParseException e1) {
                    Timber.e(e1, ".uploadImages");
                }
                imageIndex++;
            }
        }

        // Remove as imagens restantes para ficar sem repeticao
        for (; imageIndex < 5; imageIndex++) {
            insert_product.remove("image_" + imageIndex);
        }
        try {
            insert_product.save();
        } catch (ParseException e) {
            Timber.e(e, "uploadImages");
        }
        return uploadedImageIndex;

    }

    /**
     * will get the file from the remote url, or if the image is not already online, generate a parsefile from the image path locally, save it and return it
     *
     * @param actualImageIndex only used to generate the image name
     */
    @Nullable
    private ParseFile acquireParseFile(AmbatanaImage imagem, String productId, int actualImageIndex, ParseObject insert_product) {
        // An image that is already remote is looked up by its own image id column on the product;
        // a local image, or one whose column is empty, falls through to a fresh upload.
        ParseFile parseFilePhoto = imagem.getRemoteUrl() == null ? null : insert_product.getParseFile("image_"
                + imagem.getImageId());
        if (parseFilePhoto == null || TextUtils.isEmpty(parseFilePhoto.getUrl())) {
            // Convert it to byte
            File imagen = new File(imagem.getPath());

            byte[] imageData = null;
            try {
                imageData = getConvertedImageToBytes(imagen);
            } catch (IOException e) {
                Timber.e(e, "acquireParseFile");
            }

            if (imageData == null) {
                Timber.w("uploadImages error : imageData is null");
            }

            // Create the ParseFile

            String nomeImagem = productId + "_" + actualImageIndex + ".jpg";
            // If conversion failed, imageData is still null here and is passed to ParseFile
            // unchanged; the save below then only logs its failure.
            parseFilePhoto = new ParseFile(nomeImagem, imageData);
            // Upload the image into Parse Cloud
            try {
                parseFilePhoto.save();
            } catch (ParseException e) {
                Timber.e(e, "acquireParseFile");
            }
        }
        return parseFilePhoto;
    }

    byte[] getConvertedImageToBytes(File imagen) throws IOException {
        // Scales the image to at most 1280 pixels and applies its rotation before compressing it.
        Bitmap bmRotated = BitmapUtils.createScaledAndRotatedBitmap(imagen.getAbsolutePath(), 1280);

        byte[] imageData;
        if (bmRotated == null) {
           return null;
        } else {

            ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
            // JPEG quality 50 keeps uploads small; the bitmap is recycled right after so memory is
            // freed before the next image is decoded.
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 50, baosImage);
            imageData = baosImage.toByteArray();
            bmRotated.recycle(); // libera la memoria del bitmap
        }
        return imageData;
    }
}
