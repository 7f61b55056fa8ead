/*
 * Runs a one-to-one chat screen with the peer named in the Intent. onCreate wires the views and,
 * after two 500 ms delays, getData posts a page request; its rows are stored in the local ChatSql
 * store and then shown by reloading that store into ChatAdapter. The views, adapter, store, page
 * counter and peer ids are static so the static getData, onPullUp, stop and handler can reach
 * them, and each onCreate overwrites them with the newest screen. Text is sent through sendMsg,
 * pictures from the camera or gallery through updateimg's multipart upload, and each success
 * reloads the first page.
 */
package com.zendenor.ui.msg.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.DialogUtil;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ImageUtil;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.welvetec.sql.ChatInfo;
import com.welvetec.sql.ChatSql;
import com.welvetec.uploadimg.Image;
import com.welvetec.uploadimg.UploadImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.ChatModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.other.PhotoShowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("HandlerLeak")
public class ChatActivity extends BaseActivity {
	/**
	 * Set to the most recently created instance; the static methods use it for dialogs, toasts,
	 * resources and starting the login screen.
	 */
	private static Context context;
	private static ChatSql sql;
	private static TextView send_msg, title;
	private static ProgressDialog loadDialog;
	/**
	 * other_id is replaced by each successful response's im_to_user_id, so later requests and
	 * stored rows use the server's value.
	 */
	private static String other_id = "", other_name = "";
	public static String from_user_id = "";// 可接受消息的ID号
	private EditText msg_edit;
	private ImageView send_img;
	private Dialog dl, dialog;
	private static ListView listView;
	private static ChatAdapter adapter;
	/**
	 * Send-button colour state: 0 is grey for an empty field, 1 is white for a field with text, so
	 * the watcher posts a message only on a change.
	 */
	private static int laxt_index = 0;
	private static RelativeLayout bottom_ll;
	private static PullToRefreshView mAbPullToRefreshView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		context = this;
		sql = new ChatSql();
		sql.open(App.getInstance().getSqlHelper());

		other_id = getIntent().getExtras().getString("im_to_user_id");
		other_name = getIntent().getExtras().getString("im_to_user_name");
		from_user_id = other_id;
		initBar();
		initAttr();
		setupImgDialog();
		// onPullUp posts its own 500 ms delay, so the first request goes out about one second
		// after creation.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				onPullUp();
			}
		}, 500);
		App.getInstance().addActivity(this);
		initDialog();
	}

	private void initDialog() {
		// While loading, a progress drawable is shown; a missing or failed image shows head_pic2;
		// results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.progress_loading)
				.showImageForEmptyUri(R.drawable.head_pic2).showImageOnFail(R.drawable.head_pic2)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The viewer dialog is built once and dismissed at once, so each image tap only swaps the
		// picture in chatImg and shows the dialog again.
		dialog = DialogUtil.showChatImg(context);
		chatImg = (ImageView) dialog.findViewById(R.id.photo_img);
		dialog.dismiss();
	}

	private DisplayImageOptions options;
	private ImageView chatImg;

	private void initBar() {
		((LinearLayout) findViewById(R.id.title_left_btn)).setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
	}

	private void initAttr() {
		bottom_ll = (RelativeLayout) findViewById(R.id.bottom_ll);
		listView = (ListView) findViewById(R.id.my_listview);
		send_img = (ImageView) findViewById(R.id.send_img);
		send_img.setOnClickListener(this);
		adapter = new ChatAdapter(context);
		listView.setAdapter(adapter);

		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		mAbPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						ChatActivity.this.onPullDown();
					}
				});

		mAbPullToRefreshView
				.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {

					@Override
					public void onFooterLoad(PullToRefreshView view) {
						ChatActivity.this.onPullUp();
					}
				});

		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));

		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));

		send_msg = (TextView) findViewById(R.id.send_msg);
		send_msg.setOnClickListener(this);
		msg_edit = (EditText) findViewById(R.id.msg_edit);
		msg_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: typing the first character with laxt_index 0 posts message 2 (white),
				// clearing the field posts message 1 (grey), and further keystrokes post nothing.
				if (StringUtil.isEmptyOrNull(s.toString())) {
					if (laxt_index != 0)
						handler.sendMessage(handler.obtainMessage(1));
				} else {
					if (laxt_index != 1)
						handler.sendMessage(handler.obtainMessage(2));
				}
			}
		});

		adapter.setClick(new ChatAdapter.imgclick() {
			@Override
			public void position(int position, int type) {
				ChatInfo info = adapter.getItem(position);
				// Type 0 opens the message image in the in-screen dialog. Types 1 and 2 open
				// PhotoShowActivity with the user's own face or the peer's face, and any other
				// type opens it with no img_str extra.
				if (type == 0) {
					String img_str = URL.BASE_IMG + info.uri;
					ImageLoader.getInstance().displayImage(img_str, chatImg, options);
					dialog.show();
				} else {
					Intent intent = IIntent.getInstance();
					intent.setClass(context, PhotoShowActivity.class);
					if (type == 1)
						intent.putExtra("img_str", URL.BASE_IMG
								+ App.getInstance().getPreUtils().icon_face.getValue());
					else if (type == 2) {
						intent.putExtra("img_str", URL.BASE_IMG + adapter.getIm_to_icon_face());
					}
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Number of pages back from the newest; getData turns it into the request offset.
	 */
	private static int size = 0;

	private void onPullDown() {
		// Pulling the header moves one page further back. Pulling the footer, any successful send
		// or a pushed message resets size to 0 and reloads the first page.
		size++;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getData();
			}
		}, 500);
	}

	public static void onPullUp() {
		size = 0;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getData();
			}
		}, 500);
	}

	// 获取数据
	public static void getData() {
		RequestParams params = new RequestParams();
		params.put("im_to_user_id", other_id);
		// The offset steps by 10 per page whatever Config.PAGE_SIZE is: size 2 sends offset "20".
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		AbLogUtil.d(URL.UserIm_msgWith);
		// isFirst is only ever cleared, so the progress dialog appears on the first request after
		// the class loads and not on later pulls or later chat screens.
		if (isFirst) {
			if (loadDialog == null) {
				loadDialog = new ProgressDialog(context);
				loadDialog.setMessage("加载中，请稍后");
			}
			// show() can throw if the window behind context is gone; the error is ignored and the
			// request still goes out.
			try {
				loadDialog.show();
			} catch (Exception e) {
			}
			isFirst = false;
		}

		new AsyncHttpClient().post(URL.UserIm_msgWith, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				// stop() runs before parsing, so at size 0 the list is already empty when the new
				// rows are stored.
				stop();
				AbLogUtil.d(content);

				ChatModel emres = JSONObject.parseObject(content, ChatModel.class);
				if (emres.flag()) {
					other_id = emres.data.im_to_user_id;
					try {
						// A response without target_im_user throws here; the raw content is
						// reported and the previous name is kept.
						other_name = emres.data.target_im_user.im_to_user_name;
					} catch (Exception e) {
						MobclickAgent.reportError(context, "return int ChatActivity: " + content);
					}
					try {
						// An is_vip other than "1" marks the peer as non-VIP; a missing field
						// throws and leaves the adapter's flag as it was.
						adapter.setToMeIsVip(emres.data.target_im_user.is_vip.equals("1"));
					} catch (Exception e) {
					}
					// Names shorter than 8 characters use 18sp; longer ones, or none, keep the size
					// set in the layout.
					if (other_name != null && other_name.length() < 8)
						title.setTextSize(18);
					title.setText(other_name);
					if (emres.data.target_im_user != null)
						adapter.setIm_to_icon_face(emres.data.target_im_user.im_to_icon_face);

					// The input bar is hidden when sending is not allowed; nothing in this class
					// shows it again.
					if (!emres.data.is_can_send_msg()) {
						bottom_ll.setVisibility(View.GONE);
					}

					if (emres.data.msg_list != null && emres.data.msg_list.size() > 0) {
						for (ChatModel.Data.Item item : emres.data.msg_list) {
							// Rows already stored for this id and peer are skipped, so reloading a
							// page never stores them twice. item.id must parse as an int, or
							// parseInt throws NumberFormatException.
							if (sql.getCount(Integer.parseInt(item.id), other_id) == 0) {
								ChatInfo at = new ChatInfo();
								at.id = Integer.parseInt(item.id);
								at.json = JSONObject.toJSONString(item);
								if (!StringUtil.isEmptyOrNull(item.msg_image_uri))
									at.uri = item.msg_image_uri;
								at.usre_id = other_id;
								sql.addAttribute(at);
							}
						}
						// Message 3 is sent only when rows came back. An empty page leaves the
						// list as stop() left it, which at size 0 is empty.
						handler.sendMessage(handler.obtainMessage(3));
					}
				} else {
					try {
						// On a session-exit response the app state is cleared and the login screen
						// opened; other failure responses do nothing.
						if (emres.isExit()) {
							Intent intent = IIntent.getInstance();
							intent.setClass(context, LoginActivity.class);
							App.getInstance().clear();
							context.startActivity(intent);
						}
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				stop();
				// A failed older page is asked for again on the next pull.
				if (size > 0) {
					size--;
				}
				ToastUtil.toast(context, context.getString(R.string.linteror));
			}
		});
	}

	private static void stop() {
		// Only a first-page load clears the list here; any page that brings rows refills it whole.
		// Both refresh indicators are ended because either pull may have started this request.
		if (size == 0)
			adapter.clear();
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
		try {
			if (loadDialog != null)
				loadDialog.dismiss();
		} catch (Exception e) {
		}

	}

	/**
	 * Messages 1 and 2 set the send-button colour, 3 reloads the list, and any other code, such as
	 * the 5 posted by sendMsg, has no effect here.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				laxt_index = 0;
				send_msg.setTextColor(context.getResources().getColor(R.color.dimgrey));
			} else if (msg.what == 2) {
				laxt_index = 1;
				send_msg.setTextColor(context.getResources().getColor(R.color.white));
			} else if (msg.what == 3) {
				// The list is refilled from the local store for this peer, not from the response
				// itself, so it is emptied first (an older page would otherwise repeat every row).
				adapter.clear();
				adapter.addData(sql.getInfo(other_id));
				// A reload also turns the button grey, which matches the field that is emptied
				// after a successful send.
				laxt_index = 0;
				send_msg.setTextColor(context.getResources().getColor(R.color.dimgrey));
				if (size == 0) {
					listView.setSelection(130);
				}
			}
		}
	};
	private Uri selectedImageUri;
	private File headFile = null;
	private static boolean isFirst = true;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.send_msg:
			// The text is trimmed, so a message of only spaces is refused with a toast.
			String content = msg_edit.getText().toString().trim();
			if (StringUtil.isEmptyOrNull(content))
				ToastUtil.toast(context, "请输入消息内容");
			else {
				sendMsg(content, "");
			}
			break;
		case R.id.send_img:
			// dl was built and hidden in setupImgDialog; its three buttons route back into this
			// onClick.
			dl.show();
			break;
		case R.id.tv_takephoto:
			// headFile is cleared first. choiceFromCamera sets it only when storage is mounted,
			// and the camera result is ignored while it is null.
			headFile = null;
			choiceFromCamera();
			dl.dismiss();
			break;
		case R.id.tv_choosepic:
			selectedImageUri = null;
			pickAPicture();
			dl.dismiss();
			break;
		case R.id.tv_cancel:
			dl.dismiss();
			break;

		}
	}

	// 发送消息
	private void sendMsg(final String msg_content, String msg_image_uri) {
		// Text messages pass an empty image uri.
		RequestParams params = new RequestParams();
		params.put("to_user_id", other_id);
		params.put("msg_content", msg_content);
		params.put("msg_image_uri", msg_image_uri);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		AbLogUtil.e(URL.UserIm_sendMsg);
		handler.sendMessage(handler.obtainMessage(5));
		new AsyncHttpClient().post(URL.UserIm_sendMsg, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.e(content);
				// Only a code of "0" counts as sent: the first page is reloaded and the field
				// emptied. Any other code leaves the text in place to send again.
				if (JSONObject.parseObject(content).getString("code").equals("0")) {
					onPullUp();
					msg_edit.setText("");
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				linkError();
			}
		});
	}

	private void setupImgDialog() {
		dl = DialogUtil.showImg(context);
		TextView takephoto = (TextView) dl.findViewById(R.id.tv_takephoto);
		TextView pickPhoto = (TextView) dl.findViewById(R.id.tv_choosepic);
		TextView photo_cancel = (TextView) dl.findViewById(R.id.tv_cancel);
		takephoto.setOnClickListener(this);
		pickPhoto.setOnClickListener(this);
		photo_cancel.setOnClickListener(this);

		((LinearLayout) dl.findViewById(R.id.pop_photo_tishi)).setVisibility(View.GONE);

		dl.dismiss();
	}

	/**
	 * 拍照
	 */
	private void choiceFromCamera() {
		// Without mounted external storage the capture is not started and headFile stays null.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.toast(context, "SD卡不可用");
		} else {
			if (!Config.IMAGE_DISK_CACHE_DIR.exists()) {
				Config.IMAGE_DISK_CACHE_DIR.mkdirs();
			}
			if (!Config.IMAGE_DISK_CACHE_DIR.exists()) {
				ToastUtil.toast(context, "SD卡不可用");
			}
			// 启动系统的拍照
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 选择图片保存的路径
			File out = new File(Config.IMAGE_DISK_CACHE_DIR, System.currentTimeMillis() + ".jpg");
			headFile = out;
			Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			try {
				startActivityForResult(intent, Config.RQ_TAKE_A_PHOTO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从图库中挑选
	 */
	private void pickAPicture() {
		ImageUtil.pickAPicture(this);// 选择系统图库图片
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Config.RQ_TAKE_A_PHOTO:// 相机
			// The photo is added to the system gallery and a processed copy is saved to save_path,
			// which is what gets uploaded. headFile keeps the camera file, and its path becomes
			// the upload's file name.
			if (Activity.RESULT_OK == resultCode && this.headFile != null) {
				selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(
						getContentResolver(), ImageUtil.getBitmap(context, headFile), null, null));
				save_path = ImageUtil.saveCamera(context,
						ImageUtil.getBitmapR(context, headFile), true);
				updateimg();

			}
			break;
		case Config.RQ_PICK_A_PICTURE:// 图库
			if (Activity.RESULT_OK == resultCode) {
				// The picked URI is turned into a file path so the same save-and-upload steps as
				// the camera case can run.
				selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					String imgPath = ImageUtil.getPath(this, selectedImageUri);
					headFile = new File(imgPath);
					save_path = ImageUtil.saveCamera(context,
							ImageUtil.getBitmapR(context, headFile), true);
					updateimg();
				} else {
					ToastUtil.toast(context, "没有获得图片，请检查SD卡是否正常！");
				}
			}
			break;
		}
	}

	/**
	 * 将图片编码后作为消息发送
	 * 
	 * @param bp
	 */
	private void setBitmap(Bitmap bp) {
		// Sends the picture inline as an encoded string in msg_image_uri through sendMsg, instead
		// of as a multipart file.
		sendMsg("", ImageUtil.bmp2EncodedStringChat(bp));
	}

	private String save_path = "";

	private void updateimg() {
		// Text fields of the multipart upload. The image goes under the form name msg_image_uri,
		// to the same URL as text messages.
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("to_user_id", other_id);
		params.put("msg_content", "");
		params.put("token", App.getInstance().getPreUtils().token.getValue());

		final Set<Map.Entry<Object, Object>> mapE = params.entrySet();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String s = null;
				try {
					Image file = new Image();
					file.setFileName(headFile.getAbsolutePath());
					file.setFormName("msg_image_uri");
					file.setContentType("image/jpeg");
					// The uploaded bytes come from save_path, the processed copy, not from
					// headFile.
					file.setData(UIUtil.bytesFromPath(save_path, context));

					Image[] files = new Image[1];
					files[0] = file;

					UploadImage uploadTrain = new UploadImage();
					s = uploadTrain.post(URL.UserIm_sendMsg, mapE, files);
				} catch (Exception e) {
				}
				// Any exception above leaves s null, which onPostExecute treats as not sent.
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				// 上传失败时没有返回内容
				if (result != null && JSONObject.parseObject(result).getString("code").equals("0")) {
					// On code "0" the first page is reloaded and the field emptied, the same as
					// after a text send.
					onPullUp();
					msg_edit.setText("");
				}
			}

		}.execute();
	}
}
