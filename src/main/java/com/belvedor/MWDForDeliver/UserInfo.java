/*
 * Activity where a deliverer views and edits their profile, changes their delivery group and
 * uploads an identity photo. onCreate starts a fetch, and each server call passes this activity as
 * listener. Every reply comes back through action(), which branches on the tag (1 fetch, 2 save, 3
 * image upload, 4 group change). action() then posts a Message to UIHandler, which does the screen
 * work. dialogStr and buttonStr must be set before showDialog, because onCreateDialog reads them
 * when it builds the dialog.
 */
package com.belvedor.MWDForDeliver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.common.HjActivity;
import com.belvedor.common.LoadImage;
import com.belvedor.common.OtherManager;
import com.belvedor.common.Util;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息--界面
 */
public class UserInfo extends HjActivity implements HttpRequestListener {
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2;

	/**
	 * Resolved once when the class loads; joined with SAVE_PATH_IN_SDCARD, it gives the folder the
	 * camera writes into and onActivityResult reads from.
	 */
	public static final String SDCARD_ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String SAVE_PATH_IN_SDCARD = "/DCIM/";

	private static final String TAG = "UserInfo";
	private Button backButton, saveButton;
	private TextView tvGName;
	private TextView titleTextView;
	private EditText truenameEditText, usernameEditText, emailEditText,
			qqEditText, phoneEditText;
	private String truenameString, usernameString, emailString, qqString,
			phoneString, gName, identitypic;
	/**
	 * btShopZ1 and btShopZ2 hold picked photos waiting to upload; updateImage clears each one as
	 * it sends it, which is how the upload chain moves forward. btNow is the last decoded bitmap.
	 */
	private Bitmap btShopZ1, btShopZ2, btNow;
	/**
	 * Created with the activity, so it is bound to the main thread's looper, and handleMessage
	 * runs there.
	 */
	private UIHandler hander = new UIHandler();
	private String[] imageItems;
	/**
	 * buttonStr and dialogStr are read by onCreateDialog for dialogs 322 and 333, so callers
	 * assign them before calling showDialog.
	 */
	private String buttonStr;
	private String dialogStr;
	private LoadImage mLoadImage;
	/**
	 * The layout the next picked image goes to; startPhotoZoom also uses it to choose which
	 * pending bitmap field to fill.
	 */
	protected RelativeLayout nowEditRl;

	private RelativeLayout rlShopZ1;
	HttpManager httpManager = null;
	private int op = 1;
	/**
	 * Set to 2 only while DriverGroup is open, so onResume acts on the chosen group just once.
	 */
	private int showType;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);

		// The order must match the switch in SelectImageFrom: index 0 opens the gallery and index
		// 1 opens the camera.
		imageItems = new String[2];
		imageItems[0] = getResources().getString(R.string.public_img_phone);
		imageItems[1] = getResources().getString(R.string.public_img_camare);

		titleTextView = (TextView) findViewById(R.id.title_bar_content_tv);
		titleTextView.setText(getResources().getString(R.string.user_title));

		tvGName = (TextView) findViewById(R.id.userinfo_gname_et);
		tvGName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GotoDeliverGroup();

			}
		});

		backButton = (Button) findViewById(R.id.title_bar_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens UserCenterIndex directly and finishes, rather than popping back to
				// whatever screen came before.
				Intent it = new Intent(UserInfo.this, UserCenterIndex.class);
				UserInfo.this.startActivity(it);
				UserInfo.this.finish();
			}
		});

		truenameEditText = (EditText) findViewById(R.id.userinfo_truename_et);
		usernameEditText = (EditText) findViewById(R.id.userinfo_username_et);
		emailEditText = (EditText) findViewById(R.id.userinfo_email_et);
		qqEditText = (EditText) findViewById(R.id.userinfo_qq_et);
		phoneEditText = (EditText) findViewById(R.id.userinfo_phone_et);

		saveButton = (Button) findViewById(R.id.userinfo_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Save();
			}
		});

		rlShopZ1 = (RelativeLayout) findViewById(R.id.rl_z1);

		rlShopZ1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Recorded before the picker opens, so startPhotoZoom later stores the result in
				// btShopZ1.
				nowEditRl = rlShopZ1;
				SelectImageFrom();
			}
		});

		Button btnUpdateImg = (Button) findViewById(R.id.btn_upimage);
		btnUpdateImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uploads start only when at least one picked photo is pending; otherwise a toast
				// says nothing changed.
				if (btShopZ1 == null && btShopZ2 == null) {
					Toast.makeText(UserInfo.this,
							getResources().getString(R.string.public_no_change_img), 15).show();
				} else {
					updateImage();
				}

			}
		});

		/***
		 * 获取用户信息(姓名，用户名，邮箱，qq)
		 */
		mLoadImage = new LoadImage(this);
		// The reply arrives in action() with tag 1, which fills the string fields and posts
		// message 200 to run SetUserInfo.
		GetUserInfo();
	}

	/**
	 * 转到配送区域的界面
	 */
	public void GotoDeliverGroup() {
		// Marks the round trip so onResume, which runs when DriverGroup returns, reads the chosen
		// group from app.userInfo.
		showType = 2;
		Intent it = new Intent(this, DriverGroup.class);
		it.putExtra("isSearch", false);
		it.putExtra("isReturn", true);
		startActivity(it);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If a non-empty gid and group name exist, the name is shown and sent to the server.
		// Otherwise the picker is reopened, so this keeps repeating until a group is chosen.
		if (showType == 2) {
			if (app.userInfo.gid != null
					&& app.userInfo.groupName != null
					&& app.userInfo.gid.length() > 0
					&& app.userInfo.groupName.length() > 0) {
				tvGName.setText(app.userInfo.groupName);
				UpdateGroup();
			} else {
				GotoDeliverGroup();
			}
		}
		// Cleared on every resume so later ordinary resumes do not resend the group.
		showType = 0;
	}

	/**
	 * 上传图片
	 */
	public void updateImage() {
		// Sends at most one photo per call. A success reply makes UIHandler call this again, so
		// btShopZ1 goes first, then btShopZ2, and when both are null the FINISH toast is shown.
		if (btShopZ1 == null && btShopZ2 == null) {
			Message msg = new Message();
			msg.what = UIHandler.UPDATA_IMAGE_FINISH;
			hander.sendMessage(msg);
		} else if (btShopZ1 != null) {
			dialogStr = getResources().getString(R.string.user_pro0_u_notice);
			showDialog(322);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id", app.userInfo.userId);
			// The two photos differ by type ("4" or "2") and by upload path.
			params.put("type", "4");
			params.put("ext", "jpg");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is encoded as JPEG at quality 100 into memory, and the bytes become the
			// upload body; the final HttpManager argument 3 matches the image branch in action().
			btShopZ1.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] img = baos.toByteArray();

			httpManager = new HttpManager(this, this,
					"APP/Android/androidupload.ashx", params, img, 3);
			httpManager.sendImage();
			// Cleared as soon as the request is sent, not when it succeeds, so the next call moves
			// on whatever the reply.
			btShopZ1 = null;
		} else if (btShopZ2 != null) {
			dialogStr = getResources().getString(R.string.user_pro1_u_notice);
			showDialog(322);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id", app.userInfo.userId);
			params.put("type", "2");
			params.put("ext", "jpg");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			btShopZ2.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] img = baos.toByteArray();

			httpManager = new HttpManager(this, this,
					"APP/Android/Deliver/androidupload.ashx", params, img, 3);
			httpManager.sendImage();
			btShopZ2 = null;
		}
	}

	/**
	 * 对图片进行缩放
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		try {
			ContentResolver cr = this.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode reads only the size into options and returns no bitmap; the stream
			// is then closed and reopened because the decode has used it up.
			options.inJustDecodeBounds = true;

			// 第一遍设置为true的时候默认返回空
			InputStream in = cr.openInputStream(uri);
			btNow = BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inJustDecodeBounds = false;
			// This scales by height against 215, so for example an 860-pixel-high image gives 4,
			// with a floor of 1. The result is then replaced by the computeSampleSize value,
			// worked out from the same bounds with a 1024*768 pixel limit.
			int be = (int) (options.outHeight / (float) 215);
			if (be <= 0)
				be = 1;
			options.inSampleSize = be;

			// ----------------------1024x768--------------------------
			options.inSampleSize = Util.computeSampleSize(options, -1,
					1024 * 768);
			in = cr.openInputStream(uri);
			btNow = BitmapFactory.decodeStream(in, null, options);
			in.close();

			// Shows the image as the tapped layout's background, then stores it for upload.
			// nowEditRl must be set before this runs, and only IOException is caught.
			nowEditRl.setBackgroundDrawable(new BitmapDrawable(btNow));
			if (nowEditRl == rlShopZ1)
				btShopZ1 = btNow;
			else
				btShopZ2 = btNow;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 打开系统相机或者本地相册
	 */
	public void SelectImageFrom() {
		new AlertDialog.Builder(UserInfo.this)
				.setTitle(
						getResources().getString(R.string.public_img_notice))
				.setItems(imageItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intentFromGallery = null;
						Intent intentFromCapture = null;
						switch (which) {
						case 0:

							intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:

							intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);

							// The output file is named only when external storage is mounted. The
							// name is a 14-digit timestamp plus .jpg, stored in IMAGE_CAPTURE_NAME
							// so onActivityResult can rebuild the same path.
							String state = Environment
									.getExternalStorageState();
							if (state.equals(Environment.MEDIA_MOUNTED)) {
								SimpleDateFormat DateFormat = new SimpleDateFormat(
										"yyyyMMddHHmmss");
								Date curDate = new Date(System
										.currentTimeMillis());
								IMAGE_CAPTURE_NAME = DateFormat.format(curDate)
										+ ".jpg";
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												SDCARD_ROOT_PATH
														+ SAVE_PATH_IN_SDCARD,
												IMAGE_CAPTURE_NAME)));
							}
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
							break;
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.public_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * Shared by the camera launch and onActivityResult; if storage was not mounted at launch, the
	 * earlier name, or this default, is what gets read back.
	 */
	public String IMAGE_CAPTURE_NAME = "cameraTmp.jpg";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks are ignored, and any pending bitmap is kept.
		if (resultCode == RESULT_OK) {

			Uri uri;
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:

				uri = data.getData();
				Log.e("uri", uri.toString());
				startPhotoZoom(uri);
				break;
			case CAMERA_REQUEST_CODE:

				// The camera gives no URI back when EXTRA_OUTPUT was set, so the file path is
				// rebuilt from the stored capture name.
				File tempFile = new File(
						Environment.getExternalStorageDirectory()
								+ SAVE_PATH_IN_SDCARD, IMAGE_CAPTURE_NAME);
				uri = Uri.fromFile(tempFile);
				startPhotoZoom(uri);
				break;
			case RESULT_REQUEST_CODE:

				// Takes the "data" extra as a bitmap into btNow only; unlike the other cases,
				// nothing is displayed or queued for upload.
				btNow = (Bitmap) data.getExtras().getParcelable("data");
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private void SetUserInfo() {
		// Branches on the length of identitypic. Over 18 characters, the image loads
		// asynchronously with the icon as placeholder. At 15 to 18, the icon alone is shown. At 14
		// or fewer, the photo area is left untouched.
		if (identitypic != null && identitypic.length() > 14) {
			rlShopZ1.setTag(identitypic);
			if (identitypic != null && identitypic.length() > 18) {
				mLoadImage.addTask(identitypic, rlShopZ1, R.drawable.icon);
				mLoadImage.doTask();
			} else {
				rlShopZ1.setBackgroundResource(R.drawable.icon);
			}
		}
		truenameEditText.setText(truenameString);
		usernameEditText.setText(usernameString);
		emailEditText.setText(emailString);
		qqEditText.setText(qqString);
		phoneEditText.setText(phoneString);
		// The group name is followed by the user_change_group text to show that the field is
		// tappable.
		tvGName.setText(app.userInfo.groupName + getResources().getString(R.string.user_change_group));
	}

	/**
	 * 查询基本信息：姓名，用户名，邮箱...
	 */
	private void GetUserInfo() {
		dialogStr = getResources().getString(R.string.public_get_data_notice);
		showDialog(322);

		op = 1;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", app.userInfo.sPassword);
		params.put("mobilenumber", app.userInfo.sUserName);
		// Logs in with the stored mobile number and password. The final argument 1 sends the reply
		// to action()'s default branch.
		httpManager = new HttpManager(this, this,
				"/mobileapp/getAllowReceiveOrder.aspx?", params, 1, 1);
		httpManager.postRequest();
	}

	/**
	 * 保存更改
	 */
	private void Save() {
		op = 2;
		// Only the username is validated. If it is blank, dialog 1 is shown and nothing is sent.
		if (CheckNull()) {
			dialogStr = getResources().getString(R.string.public_up_data);
			showDialog(322);

			HashMap<String, String> params = new HashMap<String, String>();
			// The user id comes from OtherManager.getUserInfo here, while the other requests read
			// app.userInfo.
			params.put("userid", OtherManager.getUserInfo(this).userId);
			params.put("username", usernameEditText.getText().toString().trim());
			params.put("truename", truenameEditText.getText().toString().trim());
			params.put("qq", qqEditText.getText().toString().trim());
			params.put("email", emailEditText.getText().toString().trim());
			params.put("phone", phoneEditText.getText().toString().trim());
			httpManager = new HttpManager(this, this,
					"APP/Android/Deliver/SaveUserInfo.aspx?", params, 1, 2);
			httpManager.postRequest();

		}
	}

	/**
	 * 更新送货区域
	 */
	private void UpdateGroup() {
		op = 2;
		dialogStr = getResources().getString(R.string.public_up_data);
		showDialog(322);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", app.userInfo.userId);
		params.put("gid", app.userInfo.gid);

		httpManager = new HttpManager(this, this,
				"APP/Android/Deliver/changegroup.aspx?", params, 1, 4);
		httpManager.postRequest();
	}

	/**
	 * 更改信息时检查输入内容有没有错误
	 * 
	 * @return
	 */
	private boolean CheckNull() {
		boolean isOk = true;
		/** 检查用户名 */
		if (usernameEditText.getText().toString().trim().length() < 1) {
			showDialog(1);
			isOk = false;
		}

		return isOk;

	}

	public void action(int whichHttp, Object content, int tag) {
		String jsonString = (String) content;
		Message message = new Message();
		JSONObject json = null;
		String state = "";
		if (OtherManager.DEBUG)
			Log.e(TAG, "jsonString:" + jsonString);
		try {
			// A reply that does not parse becomes an empty object, so every branch below takes its
			// failure or no-change path instead of throwing.
			json = new JSONObject(jsonString);
		} catch (Exception e1) {
			e1.printStackTrace();
			json = new JSONObject();
		}
		if (tag == 3) {
			int success = 0;
			try {
				success = json.getInt("state");
			} catch (JSONException e1) {
				message.what = UIHandler.UPDATA_IMAGE_FAILED;
				e1.printStackTrace();
			}
			// The progress dialog is removed, not just dismissed, so the next showDialog(322)
			// rebuilds it with the new dialogStr.
			removeDialog(322);
			if (success == 1) {
				message.what = UIHandler.UPDATA_IMAGE_SUCESS;
			} else {
				message.what = UIHandler.UPDATA_IMAGE_FAILED;
			}
			hander.sendMessage(message);
		} else if (tag == 2) {
			try {
				state = json.getString("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			removeDialog(322);
			// For example, if state is "0" the name is taken and if it is "-1" the save failed.
			// Any other value, including the "" left by a parse failure, closes the progress
			// dialog and shows nothing.
			if (state.equals("0")) {
				dialogStr = getResources().getString(R.string.regedit_have_user);
				buttonStr = getResources().getString(R.string.public_return);
				message.what = 333;
				hander.sendMessage(message);
			} else if (state.equals("1")) {
				// On success, both username fields of the shared user info are updated and saved,
				// so later logins use the new name.
				app.userInfo.userName = app.userInfo.sUserName = usernameEditText.getText().toString().trim();
				OtherManager.saveUserInfo(this, app.userInfo);
				dialogStr = getResources().getString(R.string.user_edit_sucess);
				buttonStr = getResources().getString(R.string.public_ok);
				message.what = 333;
				hander.sendMessage(message);
			} else if (state.equals("-1")) {
				dialogStr = getResources().getString(R.string.user_edit_failed);
				buttonStr = getResources().getString(R.string.public_ok);
				message.what = 333;
				hander.sendMessage(message);
			}
		}
		else if (tag == 4) {
			// A missing state keeps success at 0 and reports the group change as failed.
			int success = 0;
			try {
				success = json.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			removeDialog(322);
			if (success == 1) {
				message.what = UIHandler.UPDATE_GROUP_SUCESS;
			} else {
				message.what = UIHandler.UPDATE_GROUP_FAILED;
			}
			hander.sendMessage(message);
		} else {
			try {
				// Fields are read in order. A missing key stops the reads there, and the later
				// fields keep their previous values (null on first load), which SetUserInfo then
				// shows.
				truenameString = json.getString("truename");
				usernameString = json.getString("username");
				qqString = json.getString("qq");
				emailString = json.getString("email");
				phoneString = json.getString("phone");
				identitypic = json.getString("identitypic");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			removeDialog(322);
			message.what = 200;
			hander.sendMessage(message);
		}

	}

	/**
	 * Turns reply codes from action() into screen work. Negative codes are failures, and 200, 322
	 * and 333 reuse the dialog and refresh ids.
	 */
	private class UIHandler extends Handler {

		static final int SET_AREA_LIST = 1;
		public static final int UPDATA_IMAGE_SUCESS = 3;
		public static final int UPDATA_IMAGE_FAILED = -3;
		public static final int UPDATA_IMAGE_FINISH = 4;
		public static final int UPDATE_GROUP_SUCESS = 5;
		public static final int UPDATE_GROUP_FAILED = -5;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATA_IMAGE_SUCESS:
				// A successful upload calls updateImage again to send the next pending photo or
				// finish the chain.
				updateImage();
				break;
			case UPDATA_IMAGE_FAILED:
				Toast.makeText(UserInfo.this,
						getResources().getString(R.string.public_img_up_f), 15).show();
				break;
			case UPDATA_IMAGE_FINISH:
				Toast.makeText(UserInfo.this,
						getResources().getString(R.string.public_img_up_s), 15).show();
				break;
			case UPDATE_GROUP_SUCESS:
				Toast.makeText(UserInfo.this,
						getResources().getString(R.string.user_group_c_s), 15).show();
				break;
			case UPDATE_GROUP_FAILED:
				Toast.makeText(UserInfo.this,
						getResources().getString(R.string.user_group_c_f), 15).show();
				break;

			case 200:

				SetUserInfo();

				break;
			case 322:
				showDialog(322);
				break;
			case 333:
				showDialog(333);
				break;
			}

		}
	}

	protected Dialog onCreateDialog(int id) {
		Log.v(TAG, "onCreateDialog:" + id);
		Dialog dialog = null;
		// The message text is read now, so dialogStr must be set before showDialog(322).
		if (id == 322) {// 网络等待
			dialog = OtherManager.createProgressDialog(this, dialogStr);
			return dialog;
		} else if (id == 1) {// 创建用户名错误时的提示框
			dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.public_notice))
					.setMessage(
							getResources().getString(R.string.regedit_name_error))
					.setPositiveButton(getResources().getString(R.string.public_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Removed rather than dismissed, then focus returns to the
									// username field for correction.
									UserInfo.this.removeDialog(1);
									usernameEditText.requestFocus();
								}
							}).create();
			return dialog;
		} else if (id == 333) {// 消息返回的信息

			dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.public_notice))
					.setMessage(dialogStr)
					.setPositiveButton(buttonStr,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Removed so the next dialog 333 is rebuilt with the current
									// dialogStr and buttonStr; otherwise the cached dialog would
									// show the old text.
									UserInfo.this.removeDialog(333);
								}
							}).create();
			return dialog;
		}
		// Unknown ids fall through and return null.
		return dialog;
	}
}
