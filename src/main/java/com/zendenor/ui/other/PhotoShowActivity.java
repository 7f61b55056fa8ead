/*
 * Displays a single image by passing the "img_str" extra as the image URI to the Universal Image
 * Loader singleton, using the app's shared display options.
 */
package com.zendenor.ui.other;

import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

/** 功能：图片查看
 */
public class PhotoShowActivity extends BaseActivity{

	private ImageView photo_img;
	private String img_str="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_show);
		img_str=getIntent().getExtras().getString("img_str");
		
		photo_img=(ImageView)findViewById(R.id.photo_img);
		
		ImageLoader.getInstance().displayImage(img_str, photo_img,App.getInstance().getOptionsL());
	}
	
}
