package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableLocation3;
import com.vellavan.wander2.table.TableMyChannel;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityChannelCreate extends Template {
	Server server;

	RadioGroup radioGroup;
	Spinner location_spinner;
	EditText inputName, inputDest;
	RadioButton rEvent, rInterest;
	Uri imageUri;
	Dialog dialog;
	static String FILENAME = "channel_photo.jpg";
	static int ACTIVITY_INVITE=2;
	static int ACTIVITY_PICTURE_CHOOSE = 1;
	static int DIALOG_DUPPLICATE_NAME = 1;
	String photo_filename;
	
	SimpleCursorAdapter adapter_spinner;
	Cursor cursor; TableLocation3 tableLocation3;
	boolean isLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_create);
		
		server = new Server(app);
		rEvent = (RadioButton) findViewById(R.id.radioEvent);
		rInterest = (RadioButton) findViewById(R.id.radioInterest);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		inputName = (EditText) findViewById(R.id.channel_input);
		inputDest = (EditText) findViewById(R.id.channel_input_desc);
		location_spinner = (Spinner) findViewById(R.id.channel_location);

		tableLocation3 = new TableLocation3(getApplicationContext());
		
		isLock = false;
		photo_filename = "";
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.title_activity_create_channel);
		// This cursor backs the location spinner. Later code turns the spinner's selected position
		// into a row of this same cursor.
		cursor = tableLocation3.find("");
		adapter_spinner = new SimpleCursorAdapter(this,
				R.layout.simple_list_item_1, cursor, new String[] { "name" },
				new int[] { android.R.id.text1 }
				);
		
		location_spinner
		.setAdapter(adapter_spinner);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.container_location).setVisibility(View.VISIBLE);
		
		Cursor c = tableLocation3.getAll();
		// When the local location table is empty, the city list is fetched from the server in the
		// background. The spinner's cursor is then re-queried and swapped in so the new rows
		// appear.
		if (c.getCount() == 0) {
			new AsyncTask<String, Void, String>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showLoading();
				}
		
				@Override
				protected String doInBackground(String... params) {
					server.getChannelCityList();
					return null;
				}
		
				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					hideLoading();
					cursor = tableLocation3.find("");
					adapter_spinner.swapCursor(cursor);
					adapter_spinner.notifyDataSetChanged();
				}
		
			}.execute(null, null, null);
		}
		// This cursor only supplies the row count, so it is closed whether or not a fetch was
		// started.
		c.close();

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			result = true;
		} else
			result = super.onOptionsItemSelected(item);
		return result;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		if (id == DIALOG_DUPPLICATE_NAME) {
			// On a duplicate name, the positive button joins the existing channel with that name
			// instead of creating one.
			dialog = new AlertDialog.Builder(this).setView(R.layout.dialog_remove_account)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.btn_confirmation_join, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							join();
						}
					}).setNegativeButton(R.string.btn_confirmation_cancel, null).show();
			result = dialog;
		} else {
			result = super.onCreateDialog(id);
		}
		return result;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_PICTURE_CHOOSE) {
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri;
				if (data != null && data.getData() != null) {
					selectedImageUri = data.getData();
				} else {
					// No data returned: the camera wrote to the temporary file
					File imageStorageDir = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							"Wander");
					// This path must match the EXTRA_OUTPUT file built in showActivity, or the
					// camera's picture is not found.
					if (!imageStorageDir.exists()) {
						imageStorageDir.mkdirs();
					}
					File imageFile = new File(imageStorageDir + File.separator
							+ "IMG_CAMERA_TEMP.jpg");
					selectedImageUri = Uri.fromFile(imageFile);
				}
				beginCrop(selectedImageUri);
				// Until a picture is picked, photo_filename keeps its value from onCreate, and
				// createChannel receives that.
				photo_filename = FILENAME;
			}
		} else if (requestCode == ACTIVITY_INVITE){
			int pos = location_spinner.getSelectedItemPosition();
			// moveToFirst then move(pos) lands on row pos, counting from 0. For example, pos 2
			// reads the third location.
			cursor.moveToFirst();
			cursor.move(pos);
			String code = cursor.getString(cursor.getColumnIndex("code"));
			TableMyChannel tableMyChannel = new TableMyChannel(getApplicationContext());
			MyChannel myChannel = tableMyChannel.getRoom(channel_name, code);
			if (myChannel!=null){
				Intent intent = new Intent(getApplicationContext(), ActivityChannelMain.class);
				intent.putExtra("ID", myChannel.getChannel_id());
				intent.putExtra("TYPE", myChannel.getTypeInt());
				intent.putExtra("CITYCODE", myChannel.getCity_code());
				startActivity(intent);
			}
			// Finishes even when no matching room is found, so returning from the invite screen
			// always closes this form.
			finish();
		}
		// Checked on its own rather than as part of the chain above, so a crop result is handled
		// whatever branch ran before.
		if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data); 
		}
	}
	public void buttonMore(View view) {
		// Toggles between two layouts: chapters 0 to 2 shown with 3 hidden, or the reverse. The
		// location container is visible either way.
		if (findViewById(R.id.chapter_0).getVisibility() == View.GONE) {
			findViewById(R.id.chapter_0).setVisibility(View.VISIBLE);
			findViewById(R.id.chapter_1).setVisibility(View.VISIBLE);
			findViewById(R.id.chapter_2).setVisibility(View.VISIBLE);
			findViewById(R.id.chapter_3).setVisibility(View.GONE);
		} else {
			findViewById(R.id.chapter_0).setVisibility(View.GONE);
			findViewById(R.id.chapter_1).setVisibility(View.GONE);
			findViewById(R.id.chapter_2).setVisibility(View.GONE);
			findViewById(R.id.chapter_3).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.container_location).setVisibility(View.VISIBLE);
	}
	public void buttonUpload(View view) {
		showActivity(ACTIVITY_PICTURE_CHOOSE);
	}
	String channel_name;
	public void buttonCreate(View view) {
		// 0 means valid, 1 an empty name, 2 no type chosen. The type check runs last, so a missing
		// type is reported over an empty name.
		int isPass=0;
		Channel channel = new Channel();
		// Spaces become underscores and '#' is dropped. For example, "Night Walk #1" becomes
		// "Night_Walk_1".
		channel_name = inputName.getText().toString().replaceAll(" ", "_").replaceAll("#", "");
		if (channel_name.trim().isEmpty())
			isPass = 1;
		
		channel_name = channel_name.trim();
		channel.setName(channel_name);
		
		int pos = location_spinner.getSelectedItemPosition();
		cursor.moveToFirst();
		cursor.move(pos);
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String code = cursor.getString(cursor.getColumnIndex("code"));
		
		channel.setPlace(name);
		channel.setCode(code);
		
		if (rEvent.isChecked())
			channel.setChannel_type(TableChannel.TYPE_EVENT);
		else if (rInterest.isChecked())
			channel.setChannel_type(TableChannel.TYPE_INTEREST);
		else
			isPass = 2;
		
		channel.setDesc(inputDest.getText().toString());
		
		if (isPass==0)
		new AsyncTask<Channel, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			@Override
			protected String doInBackground(Channel... params) {
				String r="";
				// Only after a successful create does it join the channel and reload the user's
				// channels. Any failure returns "", which is shown as the duplicate-name error.
				if (server.createChannel(params[0], photo_filename)){
					server.joinChannel(params[0], "");
					server.getMyChannel();
					r="OK";
				}
				return r;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				hideLoading();
				if (s.equals("OK")){
					invite();
				} else {
					showToast(R.string.err_duplicate_channel_name);
				}
			}

		}.execute(channel);
		else if (isPass==1)
			showToast(R.string.err_empty_channel_name);
		else if (isPass==2)
			showToast(R.string.err_empty_channel_type);
	}
	void showActivity(int activityId) {
		if (activityId == ACTIVITY_PICTURE_CHOOSE) {
			isLock = true;
			File imageStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"Wander");
			String tempFileName = "IMG_CAMERA_TEMP.jpg";
			if (!imageStorageDir.exists()) {
				// Create Wander folder
				imageStorageDir.mkdirs();
			}
			File imageFile = new File(imageStorageDir + File.separator
					+ tempFileName);
			imageUri = Uri.fromFile(imageFile);

			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a fixed temp file. onActivityResult rebuilds the same path when
			// the result carries no data.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			// Filesystem.
			Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
			galleryIntent.setType("image/*");
			// Chooser of filesystem options.
			Intent chooserIntent = Intent.createChooser(galleryIntent,	"Image Chooser");
			// Add the camera options.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Parcelable[] { cameraIntent });
			startActivityForResult(chooserIntent, ACTIVITY_PICTURE_CHOOSE);
		}
	}
	////////////////////  Crop image ///////////////////////////
	private void beginCrop(Uri source) {
		// The cropped square goes to a cache file named "cropped", which handleCrop reads through
		// Crop.getOutput.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri chosenImageUri = Crop.getOutput(result);
			Bitmap mBitmap;
			try {
				// The crop is first copied into the files directory so ExifInterface can read its
				// orientation from a local path.
				savePhotoContact(photo_filename, chosenImageUri);
				File f = new File(getFilesDir(), photo_filename);
				int rotate = 0;
				ExifInterface exif = new ExifInterface(f.getAbsolutePath());
				// Orientation values other than the three rotations, including the default
				// ORIENTATION_NORMAL, leave rotate at 0.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				}
				mBitmap = decodeUri(chosenImageUri);
				saveBitmap(mBitmap, photo_filename);
				// --------- define scale
				int w = mBitmap.getWidth(), h = mBitmap.getHeight();
				// Scales so the shorter side becomes 1024 and keeps the aspect ratio. For example,
				// 640x960 becomes 1024x1536. A square image takes the else branch and becomes
				// 1024x1024.
				if (w < h) {
					h = h * 1024 / w;
					w = 1024;
				} else {
					w = w * 1024 / h;
					h = 1024;
				}
				JniBitmapHolder holder = new JniBitmapHolder(mBitmap);
				holder.scaleBitmap(w, h,
						JniBitmapHolder.ScaleMethod.NearestNeighbour);
				holder.cropBitmap(0, 0, w, h);
				// Rotation comes after scaling, so a 90 or 270 turn swaps the final width and
				// height.
				if (rotate == 270)
					holder.rotateBitmapCcw90();
				if (rotate == 90)
					holder.rotateBitmapCw90();
				if (rotate == 180)
					holder.rotateBitmap180();

				// This call frees the native buffer, so the holder must not be used afterwards.
				Bitmap new_bitmap = holder.getBitmapAndFree();
				// Overwrites the file saved above. The preview is then reloaded from disk, so it
				// shows the saved JPEG.
				saveBitmap(new_bitmap, photo_filename);
				mBitmap = LoadBitmap(photo_filename);
				ImageView e = (ImageView) findViewById(R.id.channel_photo_all);
				e.setImageBitmap(mBitmap);
				
				findViewById(R.id.channel_photo).setVisibility(View.GONE);

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}	}

	
	public boolean savePhotoContact(String filename, Uri uri) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		boolean ok = false;
		try {
			bis = new BufferedInputStream(getApplicationContext()
					.getContentResolver().openInputStream(uri));
			bos = new BufferedOutputStream(new FileOutputStream(new File(getApplicationContext().getFilesDir(), filename)));
			// Copies in 1 KB chunks until read returns -1. It returns true only when the whole
			// copy finished. Errors while closing are ignored.
			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			ok = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException ex) {
			}
		}
		return ok;
	}
	boolean saveBitmap(Bitmap bitmap, String filename) {
		try {
			File imageFile = new File(getApplicationContext().getFilesDir(),	filename);
			FileOutputStream fos = new FileOutputStream(imageFile);
			// Writes JPEG at quality 80 and replaces any existing file of that name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	Bitmap LoadBitmap(String filename) {
		Bitmap myBitmap = null;
		try {
			File imgFile = new File(getApplicationContext().getFilesDir(),
					filename);
			if (imgFile.exists()) {
				FileInputStream inputStream;
				inputStream = new FileInputStream(imgFile);
				myBitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myBitmap;
	}
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The first pass reads only the bounds. The stream is opened again for the real decode
		// because the first one has been consumed.
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, o);
		in.close();

		// Find the correct scale value. It should be the power of 2.
		final int REQUIRED_SIZE = 640;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			// Halves while both halved sides stay at least 640. For example, 3000x2000 gives scale
			// 2: 1500x1000 passes, but 750x500 does not.
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		in = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		in.close();
		return bitmap;
	}
	/**
	 * Opens the existing channel, and closes this screen, only when a row matches both the name
	 * and the selected city code.
	 */
	void join(){
		int pos = location_spinner.getSelectedItemPosition();
		cursor.moveToFirst();
		cursor.move(pos);
		String code = cursor.getString(cursor.getColumnIndex("code"));
		TableChannel tableChannel = new TableChannel(getApplicationContext());
		Cursor c = tableChannel.getName(channel_name, code);
		if (c!=null && c.getCount()>0){
			c.moveToFirst();
			int id = c.getInt(c.getColumnIndex("channel_id"));
			int type= c.getInt(c.getColumnIndex("channel_type"));
			Intent intent = new Intent(this, ActivityChannelMain.class);
			intent.putExtra("ID", id);
			intent.putExtra("TYPE", type);
			intent.putExtra("CITYCODE", code);
			startActivity(intent);
			finish();
		} 
		if (c!=null)	
			c.close();
	}
	void invite(){
		int pos = location_spinner.getSelectedItemPosition();
		cursor.moveToFirst();
		cursor.move(pos);
		String code = cursor.getString(cursor.getColumnIndex("code"));
		TableChannel tableChannel = new TableChannel(getApplicationContext());
		Cursor c = tableChannel.getName(channel_name, code);
		if (c!=null && c.getCount()>0){
			c.moveToFirst();
			int id = c.getInt(c.getColumnIndex("channel_id"));
			String cityCode = c.getString(c.getColumnIndex("city"));
			// The city is taken from the channel row rather than from the spinner. Starting for a
			// result makes the return land in the ACTIVITY_INVITE branch.
			Intent intent = new Intent(this, ActivityChannelInvite.class);
			intent.putExtra("ID", id);
			intent.putExtra("ID_SUB", 0);
			intent.putExtra("CITYCODE", cityCode);
			startActivityForResult(intent, ACTIVITY_INVITE);
		}
		if (c!=null)	
			c.close();
	}
}
