package com.solvoto.paid_retrieve_prod_2743.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.R;

import java.net.URL;

/**
 * An ImageView that shows the image at a URL, with the loading placeholder until it arrives.
 */
public class UrlImageView extends ImageView {

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageURL(URL url) {
        UrlImageViewHelper.setUrlDrawable(this, url.toString(), R.drawable.loading);
    }
}
