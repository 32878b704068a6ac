/*
 * Pages through a product's images. Each position inflates one page, adds it to the pager
 * container, and returns it, so the page view is also the key object checked in isViewFromObject
 * and removed in destroyItem. Tapping a page opens ImageGalleryActivity with every image source,
 * the product name and the tapped position.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmeza.android.BuildDependentConstants;
import com.obmeza.android.R;
import com.obmeza.android.imagedisplayers.AbstractListImageDisplayer;
import com.obmeza.android.models.ProductImages;
import com.obmeza.android.ui.activities.ImageGalleryActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductImagesPagerAdapter extends PagerAdapter {
    private LayoutInflater inflator;
    private Context context;
    private List<ProductImages> images;
    private AbstractListImageDisplayer imageDisplayer = AbstractListImageDisplayer.newInstance(2, null);

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout; both large and extra-large screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public ProductImagesPagerAdapter(Context context, List<ProductImages> images) {
        inflator = LayoutInflater.from(context);
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView = inflator.inflate(R.layout.products_item_pager, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_pager);
        final ProductImages image = images.get(position);
        // Production builds on non-tablet devices load a resized copy through a thumbnail URL that
        // carries the source as a parameter, with a height of 600. Non-production builds and
        // tablets load the source URL unchanged.
        String image_src = "http://img.images-host.example/timthumb/timthumb.php?src="+image.getImage_src()+"&h=600";
        if(!BuildDependentConstants.IS_PRODUCTION){
            image_src = image.getImage_src();
        }
        if(isTablet(itemView.getContext())){
            image_src = image.getImage_src();
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageDisplayer.loadImage(image_src, imageView);
        container.addView(itemView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gallery = new Intent(context, ImageGalleryActivity.class);
                // The gallery gets the raw source list, not the resized URLs, plus the tapped
                // position.
                gallery.putExtra("ProductObjectId", getArrayListString());
                gallery.putExtra("nameProduct", image.nameProduct);
                gallery.putExtra("ImagePosition",position);
                context.startActivity(gallery);
            }
        });
        return itemView;

    }

    private ArrayList<String> getArrayListString(){

        ArrayList<String> urls = new ArrayList<String>();
        for(ProductImages pi : images){
            urls.add(pi.getImage_src());
        }
        return urls;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is cast to ViewGroup, so the page layout's root must be a ViewGroup.
        container.removeView((ViewGroup) object);
    }

}
