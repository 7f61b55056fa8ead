/*
 * Static Android helpers that share no state: dp-to-pixel conversion, Bitmap-to-JPEG bytes,
 * file-to-bytes with two CRLF pairs appended, resource image sizing, screen size, hint text
 * sizing, view resizing, and expanding a ListView to the height of all its rows. None of the
 * methods calls another.
 */
package com.welvetec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class UIUtil {

	/**
	 * The int cast truncates: 3 dp at density 1.5 gives 4.5, which is returned as 4.
	 */
	public static int dp2px(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/***
	 * Bitmap转byte
	 *
	 * */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		// The bitmap is recycled on both paths, so callers must not use it afterwards. Quality 70
		// is tried only if the quality 100 pass throws.
		ByteArrayOutputStream output = null;
		byte[] result = null;
		try {
			output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			bitmap.recycle();
			result = output.toByteArray();
		} catch (Exception e) {
			//内部处理异常
			output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
			bitmap.recycle();
			result = output.toByteArray();
			try {
				output.close();
				return result;
			} catch (Exception el) {
				return null;
			}
		}
		// If closing fails, null is returned instead of the encoded bytes.
		try {
			output.close();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/***
	 * 文件路径转byte
	 *
	 * */
	public static byte[] bytesFromPath(String path, Context context) {

		// Reads chunks of up to 8 MiB, and the size test runs after each read. Once 100,000 bytes
		// are held, the next chunk is dropped, yet a single larger read is kept whole: a first
		// read of 300,000 bytes yields 300,004 bytes after the CRLF pairs. Any exception gives
		// null.
		try {
			Log.e("TAG", "path = " + path);
			FileInputStream in = new FileInputStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024 * 1024];
			int n = 0;
			while ((n = in.read(buffer)) != -1 && bos.toByteArray().length < 100 * 1000) {
				bos.write(buffer, 0, n);
			}
			bos.write("\r\n".getBytes("ISO-8859-1"));
			bos.write("\r\n".getBytes("ISO-8859-1"));
			in.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据资源中的图获取宽高
	 *
	 * @param context
	 * @param index   图片资源id
	 * @return
	 */
	public static int[] getImageWidthHeight(Context context, int index) {
		// The returned size is that of the fully decoded bitmap, which decodeResource may scale to
		// screen density. index must name a decodable image, since a null bitmap makes getWidth
		// throw.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		//Returns null, sizes are in the options variable
		BitmapFactory.decodeResource(context.getResources(), index, options);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), index, options);
		return new int[]{bitmap.getWidth(), bitmap.getHeight()};
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 设置EditText提示字体大小 SpannableString
	 *
	 * @param edit
	 * @param hint
	 */
	public static void setHint(EditText edit, String hint) {
		SpannableString ss = new SpannableString(hint);//定义hint的值
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);//设置字体大小 true表示单位是sp
		// The span covers the hint from 0 to its end, so every character gets size 15 in dip
		// units; setHintMid differs only in using 17.
		ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		edit.setHint(new SpannedString(ss));// 一定要进行转换,否则属性会消失
	}

	/**
	 * 设置EditText提示字体大小SpannableString
	 *
	 * @param edit
	 * @param hint
	 */
	public static void setHintMid(EditText edit, String hint) {
		SpannableString ss = new SpannableString(hint);//定义hint的值
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17, true);//设置字体大小 true表示单位是sp
		ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		edit.setHint(new SpannedString(ss));// 一定要进行转换,否则属性会消失
	}

	/**
	 * 设置ImageView的宽高
	 *
	 * @param iv
	 * @param photoWidth
	 * @param oldwidth
	 * @param oldheight
	 * @param newH
	 */
	public static void setImageViewParams(Context context, ImageView iv, int photoWidth, int oldwidth, int oldheight, int newH) {
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		lp.width = photoWidth;
		// -1 keeps the aspect ratio: width 360 with an original 720 by 480 gives 360*480/720 =
		// 240, truncated by integer division, and oldwidth must be nonzero. Any other newH is used
		// as given.
		if (newH == -1)
			lp.height = (photoWidth * oldheight) / oldwidth;
		else {
			lp.height = newH;
		}
		iv.setLayoutParams(lp);
	}

	/**
	 * Button设置
	 *
	 * @param iv
	 * @param photoWidth
	 * @param oldwidth
	 * @param oldheight
	 * @param newH
	 */
	public static void setButtonParams(Button iv, int photoWidth, int oldwidth, int oldheight, int newH) {
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		lp.width = photoWidth;
		// Same rule as setImageViewParams, applied to a Button.
		if (newH == -1)
			lp.height = (photoWidth * oldheight) / oldwidth;
		else {
			lp.height = newH;
		}
		iv.setLayoutParams(lp);
	}

	/**
	 * 适应listView
	 *
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Each row is built by getView without a recycled view and measured with 0 specs, which
		// mean UNSPECIFIED, so every row reports its natural height.
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		// These params must be MarginLayoutParams, because they are cast below to set 10 px
		// margins on every side.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between items: three items of 50 px with a 2 px divider give 154 px, and
		// no items give 0.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		// Setting the params again requests a layout, so the new height takes effect.
		listView.setLayoutParams(params);
	}

}
