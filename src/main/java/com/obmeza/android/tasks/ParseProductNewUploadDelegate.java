/*
 * Creates a new product listing: saveProduct fills a Parse "Products" object from the
 * ProductToInsert, uploads the first image, saves the object and then hands the remaining images
 * to uploadImages. The remote config flag "serverNewUploadAndroid", read in saveProduct, switches
 * image uploads between Parse files saved into image columns and multipart uploads whose returned
 * URLs pile up in imageURL. In that second mode, once the URL count equals the remaining list size
 * plus one, uploadImages posts the product as JSON to a separate HTTP endpoint. Progress per image
 * goes out on the event bus, and saveProduct returns a ProductInserted only when the first image
 * was uploaded or was already online.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.UpdateProgress;
import com.obmeza.android.models.AmbatanaImage;
import com.obmeza.android.models.ParseLetgoUser;
import com.obmeza.android.models.ParseQueryBuilder;
import com.obmeza.android.models.Product;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.models.ProductToInsert;
import com.obmeza.android.models.User;
import com.obmeza.android.utils.BitmapUtils;
import com.obmeza.android.utils.MultipartUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import timber.log.Timber;

public class ParseProductNewUploadDelegate extends AbstractProductUploadDelegate<ParseLetgoUser> {

    public static final String IMAGE_0 = "image_0";

    /**
     * Set by saveProduct from the cached current config.
     */
    ParseConfig config;
    ParseObject property;
    int totalImagesSent = 0;
    /**
     * Read by uploadFirstImage and uploadImages, so it must be set in saveProduct before either
     * runs; defaults to false when the config key is absent.
     */
    boolean useNewFlow = false;
    /**
     * Appended to by uploadFirstImage and uploadImages in the multipart mode; its size is compared
     * against the image count to decide when to post the product.
     */
    public ArrayList<String> imageURL = new ArrayList<String>();


    public ParseProductNewUploadDelegate(Context context, ProductToInsert productToInsert, ParseLetgoUser user) {
        super(context, productToInsert, user);
    }

    @Override
    public ProductInserted saveProduct() {
        boolean uploadSuccess = false;
        Product produtToMySQL = new Product();
        produtToMySQL.setLatitude(productToInsert.getLatitudeLongitude().getLatitude());
        produtToMySQL.setLongitude(productToInsert.getLatitudeLongitude().getLongitude());
        produtToMySQL.setDescription(productToInsert.getDescription());
        produtToMySQL.setCategoryId(productToInsert.getSelectedCategoryId());
        // new Integer(String) parses the price as a decimal integer and throws
        // NumberFormatException for a value such as "12.5"; only ParseException is caught below,
        // so that exception leaves saveProduct.
        produtToMySQL.setPrice(new Integer(productToInsert.getPrice()));

        // Written to the "gpscoords" column only when createNewProduct gets a null object id.
        ParseGeoPoint point = new ParseGeoPoint(productToInsert.getLatitudeLongitude().getLatitude(), productToInsert.getLatitudeLongitude().getLongitude());

        //cria o objeto
        ParseObject insert_product = createNewProduct(productToInsert.getParseObjectId(), productToInsert.getTitle(), productToInsert.getDescription(),
                productToInsert.getSelectedCategoryId(), productToInsert.getPrice(), productToInsert.getSelectedCurrency(), productToInsert.getLanguageCode(), user.getAppCurrentUser(), point, productToInsert);

        List<AmbatanaImage> imagesToUpload = productToInsert.getImagesUris();
        final int numberOfImagesToUpload = imagesToUpload == null ? 0 : imagesToUpload.size();

        // Must run before uploadFirstImage, which branches on useNewFlow.
        config = ParseConfig.getCurrentConfig();
        useNewFlow = config.getBoolean("serverNewUploadAndroid", false);
        int uploadedImages = 0;
        try {

            if (numberOfImagesToUpload > 0) {
                //first image
                AmbatanaImage firstImage = imagesToUpload.remove(0);
                String actualFilePath = firstImage == null ? null : firstImage.getPath();
                boolean isAlreadyUploadedFirstImage = firstImage.isAlreadyOnline();
                //caso a imagem já esteja online significa que ela já está nos servidores.
                ParseFile parseFileFirstImage;
                if (isAlreadyUploadedFirstImage) {

                    parseFileFirstImage = null;
                } else {
                    //função que realiza o upload da primeira imagem
                    parseFileFirstImage = uploadFirstImage(actualFilePath);

                }
                // Success needs a non-null file whose URL is non-empty; uploadFirstImage returns
                // null on every failure path.
                final boolean sucessfullyUploadedFirstImg = !(parseFileFirstImage == null || TextUtils.isEmpty(parseFileFirstImage.getUrl()));
                if (sucessfullyUploadedFirstImg) {
                    insert_product.put(IMAGE_0, parseFileFirstImage);
                }

                // Starting index for uploadImages: with a fresh first upload it starts at 1, so
                // the next image posts progress 2 and is named "<id>_1.jpg".
                int firstImageUploadedIndex = sucessfullyUploadedFirstImg ? 1 : 0;
                uploadSuccess = sucessfullyUploadedFirstImg || isAlreadyUploadedFirstImage;

                //salva o produto no Parse
                if (uploadSuccess) {

                    insert_product.put("platform","android");

                    // Saved before uploadImages because that method reads getObjectId for file
                    // names, and a new object only gets an id once saved.
                    insert_product.save();
                    uploadedImages = uploadImages(imagesToUpload, insert_product, firstImageUploadedIndex);

                    insert_product.getObjectId();
                    Log.d("LOGD", "chegando no fashion");


                }

            } else {
                Log.w("LOGD", "Trying to upload product without images");
            }

        } catch (ParseException e) {

            // A failed product save turns the whole call into failure, so null is returned even if
            // some images were stored.
            uploadSuccess = false;
            Log.w("LOGD", "Falha na criação do produto: " + e.getMessage());

        }

        Timber.d("Successfully uploaded %d/%d images", uploadedImages, numberOfImagesToUpload);

        // The returned image URL is null when IMAGE_0 is unset, for example when the first image
        // was already online and this object never had that column.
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
                                 @NonNull String price, @NonNull String currency, @NonNull String language, @NonNull ParseObject productOwner, @NonNull ParseGeoPoint location, ProductToInsert p) {
        //cria o objeto
        ParseObject insert_product = getParseObjectForProduct(parseObjectId);
        // These fields are written for both new and loaded objects, overwriting stored values on
        // an existing product.
        insert_product.put("name", title);
        insert_product.put("name_dirify", title);
        insert_product.put("description", s_new_product_description);
        insert_product.put("category_id", selectedCategory);
        // Double.parseDouble throws NumberFormatException for non-numeric price text, which no
        // caller here catches.
        insert_product.put("price", Double.parseDouble(price));
        insert_product.put("currency", currency);
        insert_product.put("status", 1);
        insert_product.put("processed", false);

        //put this only on objets without parse id. if we have a its because we already have some of those parameters
        if (parseObjectId == null) {
            insert_product.put("user", productOwner);
            insert_product.put("user_id", productOwner.getObjectId());

            insert_product.put("language_code", language);
            insert_product.put("gpscoords", location);

            // Location strings are copied from the owner's user object and each is written only
            // when non-null, so missing values leave the product column unset.
            String country_code = productOwner.getString("country_code");
            String city = productOwner.getString("city");
            String address = productOwner.getString("address");
            String zipCode = productOwner.getString("zipcode");

            if (city != null) {
                insert_product.put("city", city);
            }
            if (country_code != null) {
                insert_product.put("country_code", country_code);
            }
            if (address != null) {
                insert_product.put("address", address);
            }
            if (zipCode != null) {
                // The owner's "zipcode" is stored under the differently named "zip_code" column.
                insert_product.put("zip_code", zipCode);
            }

        }

        return insert_product;
    }

    /**
     * Returns a new unsaved object for a null or empty id, otherwise the first match of the
     * product query.
     */
    private ParseObject getParseObjectForProduct(String parseObjectId) {
        final ParseObject insert_product;
        if (TextUtils.isEmpty(parseObjectId)) {
            insert_product = new ParseObject("Products");
        } else {
            ParseQuery<ParseObject> parseQuery = ParseQueryBuilder.getProductParseQuery(parseObjectId);
            try {
                // getFirst throws ParseException when no row matches, which lands in the catch
                // below.
                insert_product = parseQuery.getFirst();
            } catch (ParseException e) {
                // A failed lookup returns a fresh unsaved object instead of throwing, so saving it
                // in saveProduct creates a new row with no owner fields.
                Timber.e(e, "getParseObjectForProduct");
                //this should not throw an ex
                return new ParseObject("Products");
            }
        }
        return insert_product;
    }

    /**
     * Returns null when the path is empty, the bitmap cannot be decoded, or the upload throws;
     * progress 1 is posted only for a non-empty path.
     */
    ParseFile uploadFirstImage(@Nullable String imagePath) {

        //caso a imagem não seja NULL ele cria o ParseFile respectivo e faz o upload.
        ParseFile parseFilePhoto = null;
        if (!TextUtils.isEmpty(imagePath)) {
            //atualiza a progressbar
            updateProgress(1);

            // Convert it to byte
            File imagen = new File(imagePath);
            try {

                byte[] imageData = getConvertedImageToBytes(imagen);
            /* caso a imagem não esteja NULL ele realiza o processo de salvar como ParseFile*/
                if (imageData == null) {
                    Timber.w("Error with converted image, image data is null");
                } else {
                    // Create the ParseFile

                    String nomeImagem = IMAGE_0 + ".jpg";
                    // The name is fixed as "image_0.jpg", since no object id exists yet at this
                    // point.
                    parseFilePhoto = new ParseFile(nomeImagem, imageData);
                    // Upload the image into Parse Cloud
                    try {
                    // The multipart branch sends the original file from disk, not the compressed
                    // bytes, and keeps only the "url" field of the JSON reply; the ParseFile is
                    // then not saved.
                    if (useNewFlow) {

                        String resultText = multipartRequest(imagePath);
                        if (resultText != null) {
                            JSONObject j = new JSONObject(resultText);
                            imageURL.add(j.get("url").toString());

                        }


                    } else {
                        parseFilePhoto.save();
                    }

                    } catch (Exception e) {
                        // Any exception, including JSON parsing errors, nulls the file so
                        // saveProduct treats the first image as failed.
                        Timber.e(e, "Error saving the first picture");
                        parseFilePhoto = null;

                    }
                }

            } catch (IOException e) {
                Timber.e(e, "Error converting first image");
            }
        }
        return parseFilePhoto;
    }

    /**
     * @param progress posted into the bus along an {@link UpdateProgress} object
     */
    @Override
    void updateProgress(int progress) {
        // Posts synchronously on the shared bus instance; the value is a 1-based image number, not
        // a percentage.
        BusProvider.getInstance().post(new UpdateProgress(progress));
    }

    /**
     * assuming first image is not included here
     *
     * @param insert_product     Parse Object to insert the images
     * @param firstUploadedIndex the index we need to start uploading
     */

    public int uploadImages(@Nullable List<AmbatanaImage> listBitmap, ParseObject insert_product, int firstUploadedIndex) {
        // Counts successful old-flow uploads on top of the caller's starting index and is returned
        // as the uploaded total.
        int uploadedImageIndex = firstUploadedIndex;
        try {
            Environment.getExternalStorageDirectory().toString();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.d("LogTimber Upload", "UploadThumbnail");
        }




        if (listBitmap != null && listBitmap.size() > 0) {

            // Valid only because saveProduct saved the object before calling this method.
            final String productId = insert_product.getObjectId();

            for (AmbatanaImage imagem : listBitmap) {
                //verifica se a imagem já foi cadastrada online (usuário não desfez a ação).
                boolean isAlreadyOnline = imagem.isAlreadyOnline();
                // Images already online are skipped entirely: no progress post, no upload and no
                // index change.
                if (!isAlreadyOnline) {
                    // Progress is the next image number, e.g. with index 1 this image posts 2.
                    int imageReceiverNumber = uploadedImageIndex + 1;
                    updateProgress(imageReceiverNumber);

                    // Convert it to byte
                    File imagen = new File(imagem.getPath());
                    // In this branch uploadedImageIndex is never incremented, so the return value
                    // counts only Parse uploads while URLs go into imageURL.
                    if (useNewFlow) {
                        String resultText = multipartRequest(imagem.getPath());
                        System.out.println(resultText);

                        if (resultText != null) {
                            try {
                                JSONObject j = new JSONObject(resultText);
                                imageURL.add(j.get("url").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    } else {

                        try {
                            byte[] imageData = getConvertedImageToBytes(imagen);

                            if (imageData == null) {
                                Timber.w("uploadImages error : imageData is null");
                            } else {
                                // Create the ParseFile

                                String nomeImagem = productId + "_" + uploadedImageIndex + ".jpg";
                                ParseFile parseFilePhoto = new ParseFile(nomeImagem, imageData);
                                // Upload the image into Parse Cloud


                                try {
                                    parseFilePhoto.save();
                                    // The target column comes from the image itself rather than
                                    // from its position in the list.
                                    insert_product.put(imagem.getParseImageColumnName(), parseFilePhoto);
                                    // A failed product save is only logged; the image still counts
                                    // as uploaded because its file was stored.
                                    try {
                                        insert_product.save();
                                    } catch (Exception e) {
                                        Timber.e(e, "Error saving product");
                                    }


                                    uploadedImageIndex++;
                                } catch (ParseException e1) {
                                    Timber.e(e1, ".uploadImages");
                                }

                            }
                        } catch (Exception e) {
                            Timber.e(e, "uploadImages error ");
                        }
                    }


                }
            }
        }

        System.out.println("SIZE IMAGES:"+listBitmap.size());
        System.out.println("SIZE IMAGES:"+imageURL.size());
        // Example: three images in total leave two in listBitmap after saveProduct removes the
        // first, so the post runs once imageURL holds three URLs.
        if(useNewFlow && (listBitmap.size()+1) == imageURL.size()){

            Log.d("LOGSAVE","é hora de salvar o produto...");
           Product product = new Product();
            // Name, description, category and price are read back from the Parse object rather
            // than from the ProductToInsert.
            product.setName(insert_product.get("name").toString());
            product.setDescription(insert_product.get("description").toString());
            product.setCategoryId(insert_product.getInt("category_id"));
            product.setPrice(insert_product.getInt("price"));
            product.setStatus(1);
            User u = new User();
            // The owner is the currently logged-in Parse user, not the user passed to the
            // constructor.
            u.setObjectId(ParseUser.getCurrentUser().getObjectId());
            product.setUser(u);
            Gson gson = new Gson();
            product.setProduct_images(imageURL);
            String json = gson.toJson(product);
            // Blocking call whose response is only logged inside POST; its result does not affect
            // the return value.
            POST("https://api.app-backend.example/v1/api/product/add",json);

        }

        return uploadedImageIndex;

    }

    /**
     * Returns null when BitmapUtils cannot produce a bitmap; callers log and skip that image.
     */
    byte[] getConvertedImageToBytes(File imagen) throws IOException {
        Bitmap bmRotated = BitmapUtils.createScaledAndRotatedBitmap(imagen.getAbsolutePath(), 1280);

        byte[] imageData;
        if (bmRotated == null) {
            return null;
        } else {

            ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
            // JPEG quality 50 on the 0–100 scale trades size for detail.
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 50, baosImage);
            imageData = baosImage.toByteArray();
            // Safe to recycle here because toByteArray has already copied the compressed bytes.
            bmRotated.recycle(); // libera la memoria del bitmap
        }
        return imageData;
    }

    /**
     * Sends the file as the "fileUpload" part and joins reply lines without separators; returns
     * null on any exception and an empty string when the reply has no lines.
     */
    public String multipartRequest(String filepath){
        Log.d("LOGD","Multipart Request sender");
        String charset = "ISO-8859-1";
        File uploadFile1 = new File(filepath);
        String method_return="";
        try {
            String requestURL = "https://img.app-backend.example/timthumb/UploadAWS";
            MultipartUtility multipart = new MultipartUtility(requestURL, charset);
            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");
            multipart.addFormField("description", "Cool Pictures");
            multipart.addFormField("keywords", "Java,upload,Spring");
            multipart.addFilePart("fileUpload", uploadFile1);

            List<String> response = multipart.finish();
            System.out.println("SERVER REPLIED:");

            for ( String line : response) {
                method_return = method_return+line;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            method_return = null;
        }
        return method_return;
    }

    /**
     * Reads all lines with the breaks dropped and closes the stream in finally; an IOException
     * yields whatever was read so far.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Blocking POST of a JSON body on the calling thread; returns the response body, "Did not
     * work!" when the entity has no stream, or an empty string after any exception.
     */
    public static String POST(String url, String json){
        InputStream inputStream = null;
        String result = "";
        try {
            System.out.println("Enviando post para o server....");
            // 1. criar o httpclient
            HttpClient httpclient = new DefaultHttpClient();
            // 2. Construir o HttpPost
            HttpPost httpPost = new HttpPost(url);
           StringEntity se = new StringEntity(json);
            // 3. setando para o httpPost
            httpPost.setEntity(se);

            // 4. configurar o header sem o Accept
            httpPost.setHeader("Content-type", "application/json");

            // 5. Executar o POST request e recebe a resposta
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 6. Recebe o Stream
            inputStream = httpResponse.getEntity().getContent();

            // 7. Converte InputStream em string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";
            Log.d("LOGD",result);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Joins lines with the breaks dropped; the stream is closed only when reading finishes without
     * an exception.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }
}
