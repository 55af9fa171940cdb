/*
 * Lets the user manage up to five profile photos that are mirrored between the server and the
 * app's private files directory. Each slot's server photo id lives in photo_id, and its local
 * image is named photo<id>.jpg, or photoa<index>.jpg when the id is 0. Tapping a slot opens a
 * dialog or goes straight to a camera/gallery chooser, then a square crop. handleCrop then
 * normalises the result to 640x640 and uploads it. Every server call runs in an AsyncTask that
 * shows the loading dialog, refreshes the user profile, and then redraws the slots through
 * refresh_display.
 */
package com.vellavan.wander2.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Analytic;
import com.vellavan.wander2.server.Server;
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
import java.io.OutputStream;

public class AddPhoto extends Template {
	
	/**
	 * The three arrays are index-aligned, so index i names the container, image and label views of
	 * slot i.
	 */
	int[] image_container = {R.id.photo1, R.id.photo2, R.id.photo3, R.id.photo4, R.id.photo5};
	int[] image_image = {R.id.photo1_image, R.id.photo2_image, R.id.photo3_image, R.id.photo4_image, R.id.photo5_image};
	int[] image_label = {R.id.photo1_label, R.id.photo2_label, R.id.photo3_label, R.id.photo4_label, R.id.photo5_label};
	/**
	 * Slot being edited; photo_set sets it from the tapped view, and the add menu sets it to the
	 * first free slot.
	 */
	int photo_selection_index;
	Server server;
	fbUser user;
	View photo_selection;
	/**
	 * Name, inside getFilesDir(), of the file that holds the image for the slot being edited.
	 */
	String photo_filename;
	/**
	 * Server photo id per slot, where -1 marks an empty slot; getPhotoID rebuilds it from
	 * user.getPhotos() in list order.
	 */
	int[] photo_id;
	/**
	 * showActivity sets this before launching the chooser, and onResume reloads from the server
	 * only while it is false.
	 */
	boolean isLock; // make sure camera intent doesn't cause two events
	// menu options
	static int MENU_ACTION_SET_AS_MAIN = 0;
	/**
	 * Compared with the item index that the dialog lists pass to dialog_action.
	 */
	static int MENU_ACTION_UPLOAD_NEW = 1;
	static int MENU_ACTION_DELETE_PICTURE = 2;
	static int MENU_ACTION_CANCEL = 4;
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	static int DIALOG_PICTURE_OPTION = 1;
	static int DIALOG_PICTURE_MAIN_OPTION = 2;
	static int DIALOG_LOADING = 3;
	static int ACTIVITY_PICTURE_CHOOSE = 1;
	/**
	 * Equal to the crop library's request code, so onActivityResult can route the crop result to
	 * handleCrop.
	 */
	static int ACTIVITY_PICTURE_CROP = Crop.REQUEST_CROP;
	/**
	 * Holds the most recently built loading dialog; removeDialog discards it, so the next
	 * showDialog builds a fresh one.
	 */
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_photo);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setTitle(R.string.title_activity_add_photo);		
		
		server = new Server(getApplicationContext());
		// Slot 0 starts at id 0 so that refresh_display looks for photoa0.jpg there until the
		// server ids arrive.
		photo_id = new int[] {0,-1,-1,-1,-1};
		isLock = false;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The download and listener setup are skipped when returning from the chooser, so the slot
		// being edited is not replaced mid-flow.
		if(isLock==false){
			Analytic.reportScreen(Analytic.EditPhoto);
			// initialize
			user = StoreData.getMe(getApplicationContext());
			download_image();
			// set click event
			View.OnClickListener event = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					photo_set(v);
				}
			};
			for (int i = 0; i < 5; i++) {
				findViewById(image_container[i]).setOnClickListener(event);
			}
			isLock = false;
		}
		// Runs on every resume, redrawing the slots from whatever files and ids are current.
		refresh_display();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if(id == R.id.action_add) {
			// A new photo goes into the next free slot; for example, with 3 photos the index is 3
			// and the image is first saved as photo_add.jpg.
			if(user.getPhotos().size() < 5){
				photo_filename = "photo_add.jpg";
				photo_selection_index = user.getPhotos().size();
				showActivity(ACTIVITY_PICTURE_CHOOSE);
			}else{
				showToast(R.string.error_max_5_photos);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		if (id == DIALOG_PICTURE_OPTION) {// ---DIALOG FOR UPLOAD NEW PICTURE
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The tapped row index goes straight to dialog_action, so row 0 sets the photo as
			// main, row 1 uploads a new one and row 2 deletes it.
			builder.setTitle(R.string.dialog_title_action).setItems(R.array.add_photo_action, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog_action(which);
				}
			});
			d = builder.create();
		}else if(id == DIALOG_PICTURE_MAIN_OPTION) {//--- DIALOG FOR UPLOAD PICTURE THAT IS MAIN PICTURE
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_action).setItems(R.array.add_photo_action_main, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The main photo cannot be deleted or re-set as main here, so only row 0 acts,
					// and it is treated as upload-new.
					if(which==0){
						dialog_action(MENU_ACTION_UPLOAD_NEW);
					}
				}
			});
			d = builder.create();
		}else if(id == DIALOG_LOADING) {
			 d = new DialogLoading(this);
			 dialog = d;
		}else{
			d = super.onCreateDialog(id);
		}
		return d;
	}

	/**
	 * Any other index, such as MENU_ACTION_CANCEL, does nothing, which closes the dialog without
	 * effect.
	 */
	void dialog_action(int action_id) {
		if(action_id == MENU_ACTION_SET_AS_MAIN){
			set_main_photo();
		}else if (action_id == MENU_ACTION_UPLOAD_NEW) {
			showActivity(ACTIVITY_PICTURE_CHOOSE);
		}else if (action_id == MENU_ACTION_DELETE_PICTURE) {
			photo_delete();
		}
	}
	
	/**
	 * Finds the slot whose container matches the tapped view and derives its file name from the
	 * slot's id.
	 */
	void photo_set(View v){
		photo_selection = v;
		for (int i = 0; i < 5; i++) {
			if(photo_selection.getId()==image_container[i]){
				photo_selection_index = i;
				// An empty slot has id -1, so its file name becomes photo-1.jpg until add_photo
				// renames it after upload.
				photo_filename = "photo" + String.valueOf(photo_id[i]) + ".jpg";
			}
		}
		// The main photo gets the reduced dialog; a slot with a stored image gets the full dialog,
		// and an empty slot skips both.
		if(photo_id[photo_selection_index] == user.getPhoto_url().getId()){
			showDialog(DIALOG_PICTURE_MAIN_OPTION);
		}else{
			File f = new File(getFilesDir(), photo_filename);
			if(f.exists()){
				showDialog(DIALOG_PICTURE_OPTION);
			}else{
				dialog_action(MENU_ACTION_UPLOAD_NEW);
			}
		}
	}
	
	// using camera app
	Uri imageUri; 
	
	void showActivity(int ActivityID){
		if(ActivityID == ACTIVITY_PICTURE_CHOOSE){
			
			isLock = true; // lock to stop reloading view when intent is calling camera
			
			
			// get the Uri that we want to save the image to
			File imageStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES)
					, "Wander");
			// create storage directories, if they don't exist
			if(!imageStorageDir.exists()){
				imageStorageDir.mkdirs();
			}
			// The camera writes to this fixed shared file, and onActivityResult rebuilds the same
			// path to read it back.
			File file = new File(imageStorageDir + File.separator + "IMG_CAMERA_TEMP.jpg");
			imageUri = Uri.fromFile(file);
						
			// Camera.
			final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);

			// Filesystem.
			final Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
			photoPickerIntent.setType("image/*");
			
			// Chooser of filesystem options.
			final Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Image Chooser");
			// Add the camera options.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
			
			// The chooser offers the gallery picker with the camera capture as an extra initial
			// option, and both report back under ACTIVITY_PICTURE_CHOOSE.
			startActivityForResult(chooserIntent, ACTIVITY_PICTURE_CHOOSE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the slot unchanged, because nothing is cropped or saved.
        if(requestCode == ACTIVITY_PICTURE_CHOOSE && resultCode == RESULT_OK) {
        	Uri chosenImageUri = null;
        	// A null Intent, or one without a Uri, is taken to mean the camera saved to
        	// EXTRA_OUTPUT. A gallery pick returns its Uri in the Intent.
        	if(data != null && data.getData() != null){
        		// image data is from a gallery, use the result Uri from the data directory
        		chosenImageUri = data.getData();
        	}else{
        		// image data is from the camera, use our predefined image file we shared with camera
        		// get the Uri that we saved the image to
    			File imageStorageDir = new File(
    				Environment.getExternalStoragePublicDirectory(
    					Environment.DIRECTORY_PICTURES)
    					, "Wander");
    			// create storage directories, if they don't exist
    			if(!imageStorageDir.exists()){
    				imageStorageDir.mkdirs();
    			}
    			File file = new File(imageStorageDir + File.separator + "IMG_CAMERA_TEMP.jpg");
    			chosenImageUri = Uri.fromFile(file);
        	}
        	
        	// Every chosen image goes through the square crop before it is stored.
        	beginCrop(chosenImageUri);
        	
        }
        // The crop result arrives as a separate activity result, and handleCrop checks its
        // resultCode itself.
        if (requestCode == Crop.REQUEST_CROP) {
        	handleCrop(resultCode, data);
        }
	}
	
	private void beginCrop(Uri source) {
        // The crop writes to a fixed file in the cache directory, which each new crop overwrites.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }
	
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
        	Uri chosenImageUri = Crop.getOutput(result);
        	try {
				
        		// save photo from chosen uri to photo filename assigned
				savePhotoContact(photo_filename,chosenImageUri);
				
			    // read file to check if needed rotating image
				File imageFile = new File(getFilesDir(),photo_filename);
		        // The EXIF orientation is read from the raw copy, before saveBitmap rewrites that
		        // file and drops its metadata.
		        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);		        
		        int rotate = 0;
		        
		        // Orientations other than these three leave rotate at 0, so no rotation is
		        // applied.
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
		        
		        // Decodes the cropped image down-sampled by decodeUri; the first save then
		        // replaces the raw copy with a JPEG of this bitmap.
		        Bitmap mBitmap = decodeUri(chosenImageUri);
		        saveBitmap(mBitmap,photo_filename);
		        
		        int w = mBitmap.getWidth();
		        int h = mBitmap.getHeight();
		        // resize to 640*640
		        int MaxSize = 640;
		        // Scales so the shorter side becomes 640; for example, 960x1280 becomes 640x853,
		        // and 1500x1000 becomes 960x640.
		        if(w<h){
		        	h = h * MaxSize / w;
		        	w = MaxSize;
		        }else{
		        	w = w * MaxSize / h;
		        	h = MaxSize;
		        }
		        
		        JniBitmapHolder jni = new JniBitmapHolder(mBitmap);
				jni.scaleBitmap(w,h,JniBitmapHolder.ScaleMethod.NearestNeighbour);
				// Keeps the top-left 640x640 region, which covers the whole image when the input
				// is already square.
				jni.cropBitmap(0, 0, MaxSize, MaxSize);
				
				// 270 maps to a counter-clockwise quarter turn and 90 to a clockwise one, so the
				// stored image is upright.
				if(rotate==270){
		        	jni.rotateBitmapCcw90();
		        }
		        if(rotate==90){
		        	jni.rotateBitmapCw90();
		        }
		        if(rotate==180){
		        	jni.rotateBitmap180();
		        }
		        
		        Bitmap new_bitmap = jni.getBitmapAndFree();
				
		        // Overwrites the slot file with the final 640x640 JPEG, and the displayed bitmap
		        // is then reloaded from that file.
		        saveBitmap(new_bitmap,photo_filename);
		        // reload image to display in application
		        mBitmap = LoadBitmap(photo_filename);
		        
		        ((ImageView)findViewById(image_image[photo_selection_index])).setImageBitmap(mBitmap);
		        
		        // upload photo to server, need first photo
		        if(photo_id[photo_selection_index] < 0){
		        	// An empty slot is uploaded with id 0, which makes add_photo look up the new
		        	// server id afterwards.
		        	photo_id[photo_selection_index] = 0;
				}
		        add_photo(photo_id[photo_selection_index],photo_filename); 
		        
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        }
    }
    
	void photo_delete(){
		File f = new File(getFilesDir(), photo_filename);
		f.delete();
		// The local file is removed at once, while the server delete and slot rebuild happen in
		// delete_photo's background task.
		delete_photo(photo_id[photo_selection_index]);
	}
	
    /**
     * Copies the bytes behind a content Uri into a file in the files directory. It returns true
     * only when the whole stream was copied; any exception makes it return false.
     */
    public boolean savePhotoContact(String filename, Uri inUri) {
   	  File OutFile;
      BufferedInputStream iStream = null; 
      BufferedOutputStream iWrite =null;
      boolean res = false;
      
      try {
        iStream = new BufferedInputStream(getApplicationContext().getContentResolver().openInputStream(inUri));
        OutFile = new File(getApplicationContext().getFilesDir(), filename);
        iWrite = new BufferedOutputStream(new FileOutputStream(OutFile));
        byte[] buffer = new byte[1024];
        int len = iStream.read(buffer);
        // read returns -1 at end of stream, so each chunk of up to 1024 bytes is written until
        // then.
        while (len != -1) {
          iWrite.write(buffer, 0, len);
          len = iStream.read(buffer);
        }

        res = true;
      }
      catch (FileNotFoundException e) { e.printStackTrace(); }
      catch (IOException e) { e.printStackTrace();
      }catch (Exception e){

      } finally {
         try {
            if (iStream!=null) iStream.close();
            if (iWrite!=null) iWrite.close();
         } catch (IOException e) { }
      }

      return res;
   }
    
    /**
     * Overwrites the file with the bitmap as JPEG at quality 80, and returns false if any step
     * throws.
     */
    boolean saveBitmap(Bitmap bitmap, String filename){
    	boolean res;
    	try{
    		File OutFile = new File(getApplicationContext().getFilesDir(), filename);
    		FileOutputStream out = new FileOutputStream(OutFile);
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
    		out.close();
    		res = true;
    	}catch (Exception e){
    		e.printStackTrace();
    		res = false;
    	}
    	return res;
    }
    
    /**
     * Returns null when the file does not exist, when decoding fails, or on an IOException.
     */
    Bitmap LoadBitmap(String filename){
    	Bitmap myBitmap = null;
    	try {
			File imgFile = new  File(getApplicationContext().getFilesDir(),filename);
			if(imgFile.exists()){
			    FileInputStream in = new FileInputStream(imgFile);
			    myBitmap = BitmapFactory.decodeStream(in);
			    in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return myBitmap; 
    	
    }
    
    /**
     * Byte-for-byte file copy in 1024-byte chunks; the loop stops when read returns 0 or less.
     */
    void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    
	/**
	 * Shows a slot only when its id is 0 or more and its image file decodes. Every other slot is
	 * made invisible and given the add-photo placeholder.
	 */
	void refresh_display(){
		print_photo_id("refreshw");
		Bitmap mBitmap;
		String filename;
		for (int i = 0; i < 5; i++) {
			if(photo_id[i] == 0){
				filename = "photoa" + String.valueOf(i) + ".jpg"; 
			}else{
				filename = "photo" + String.valueOf(photo_id[i]) + ".jpg";
			}
			mBitmap = LoadBitmap(filename);
			// The label is shown only on the slot whose id matches the user's main photo id.
			if(mBitmap != null && photo_id[i] >= 0){
				findViewById(image_container[i]).setVisibility(View.VISIBLE);
				findViewById(image_label[i]).setVisibility(View.GONE);
				((ImageView)findViewById(image_image[i])).setImageBitmap(mBitmap);
				if(photo_id[i] == user.getPhoto_url().getId()){
					findViewById(image_label[i]).setVisibility(View.VISIBLE);
				}else{
					findViewById(image_label[i]).setVisibility(View.GONE);
				}
			}else{
				findViewById(image_container[i]).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(image_image[i])).setImageResource(R.drawable.photo_add_profile);
			}
		}
		
	}

	/**
	 * Rebuilds the local photo cache from the server profile, then recomputes photo_id and
	 * redraws.
	 */
	void download_image() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_LOADING);
				// Runs on the UI thread before the download and removes the fixed names
				// photo1–photo5.jpg and photoa0–photoa4.jpg.
				delete_all_file();
			}
			
			@Override
			protected String doInBackground(String... params) {
				// Replaces the user with a fresh profile, so the slots follow the server's current
				// photo list.
				user = server.getMyProfile();
				// download main photo
				String url = user.getPhoto_url().getURL();
				File f = new File(getApplicationContext().getFilesDir(), "photo" + String.valueOf(user.getPhoto_url().getId()) + ".jpg");
				server.download(url, f);
				Photo photo;
				for (int i = 0; i < user.getPhotos().size(); i++) {
					photo = user.getPhotos().get(i);
					url = photo.getURL();
					// The main photo was already downloaded above, so it is skipped here to avoid
					// fetching it twice.
					if(user.getPhoto_url().getId() == photo.getId()) continue;
					f = new File(getApplicationContext().getFilesDir(), "photo" + String.valueOf(photo.getId()) + ".jpg");
					server.download(url, f);
				}
				// if no image add the main
				if(user.getPhotos().size()==0){
					// With no photos listed, the downloaded main image is uploaded as new photo 0,
					// and the profile is reloaded to learn its id.
					server.addPhoto(0,"photo" + String.valueOf(user.getPhoto_url().getId()) + ".jpg");
					user = server.getMyProfile();
					if(user.getPhotos().size()==1){
						server.setMainPhoto(user.getPhotos().get(0).getId());
						// The uploaded file is now that photo, so it takes the name its id gives.
						f.renameTo(new File(getApplicationContext().getFilesDir(), "photo" + String.valueOf(user.getPhotos().get(0).getId()) + ".jpg"));
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				// The dialog is removed before getPhotoID and refresh_display use the user set in
				// the background.
				removeDialog(DIALOG_LOADING);
				
				getPhotoID();
				refresh_display();
			}
		}.execute(null, null, null);
	}
	
	/**
	 * The photo id is passed as a string parameter, and the profile is reloaded after the server
	 * delete.
	 */
	void delete_photo(final int photoId) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_LOADING);
			}
			
			@Override
			protected String doInBackground(String... params) {
				print_photo_id("delete photo 1");
				server.deletePhoto(params[0]);
				user = server.getMyProfile();
				print_photo_id("delete photo 2");			
				return null;
			}
			
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				removeDialog(DIALOG_LOADING);
				
				getPhotoID();
				refresh_display();
			}
		}.execute(String.valueOf(photoId));
	}
	
	/**
	 * Uploads the file under the given id. An id of 0 or less means a new photo, whose server id
	 * must then be discovered.
	 */
	void add_photo(final int photoId, final String filename) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_LOADING);
			}
			
			@Override
			protected String doInBackground(String... params) {
				print_photo_id("Add photo 1");
				server.addPhoto(Integer.valueOf(params[0]), params[1]);
				// A new photo is found as the server photo whose id appears in no slot; that id is
				// written into the selected slot.
				if(Integer.valueOf(params[0]) <= 0){
					fbUser u = server.getMyProfile();
					boolean isFound;
					if(u!=null && u.getPhotos() != null){
						for (int i = 0; i < u.getPhotos().size(); i++) {
							isFound = false;
							for (int j = 0; j < 5; j++) {
								if(photo_id[j] == u.getPhotos().get(i).getId())
									isFound = true;
							}
							if(!isFound){
								// The local file is renamed to match the new id; for example,
								// photo-1.jpg becomes photo42.jpg when the server assigns 42.
								photo_id[photo_selection_index] = u.getPhotos().get(i).getId();
								File f = new File(getFilesDir(), params[1]);
								if(f.exists()){
									f.renameTo(new File(getFilesDir(), "photo" + String.valueOf(photo_id[photo_selection_index]) + ".jpg"));
								}
							}
						}
					}
					user = u;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				// photo_id was already updated in the background, so the display is redrawn
				// without calling getPhotoID.
				refresh_display();
				removeDialog(DIALOG_LOADING);
								
			}
		}.execute(String.valueOf(photoId),filename);
	}
	
	void print_photo_id(String tag){
	}
	
	/**
	 * Marks the selected slot's photo as main on the server, then reloads the profile so the main
	 * label moves.
	 */
	void set_main_photo(){
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_LOADING);
			}
			
			@Override
			protected String doInBackground(String... params) {
				server.setMainPhoto(photo_id[photo_selection_index]);
				user = server.getMyProfile();
				return null;
			}
			
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				removeDialog(DIALOG_LOADING);
				print_photo_id("Set main");
				refresh_display();
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Deletes only the ten fixed file names, ignoring whether each delete succeeds.
	 */
	void delete_all_file(){
		for (int i = 0; i < 5; i++) {
			File f = new File(getApplicationContext().getFilesDir(), "photo" + String.valueOf(i+1) + ".jpg");
			f.delete();
			f = new File(getApplicationContext().getFilesDir(), "photoa" + String.valueOf(i) + ".jpg");
			f.delete();
		}
	}
	
	/**
	 * Slots follow the order of user.getPhotos(). Slots past the end of that list keep -1, and
	 * slot 0 keeps 0 when the list is empty.
	 */
	void getPhotoID(){
		photo_id = new int[] {0,-1,-1,-1,-1};
		Photo photo;
		for (int i = 0; i < user.getPhotos().size(); i++) {
			photo = user.getPhotos().get(i);
			photo_id[i] = photo.getId();
		}
		
		print_photo_id("Init");
	}

	/**
	 * Reads only the image bounds first, then decodes with a power-of-two sample size that keeps
	 * both sides at 640 or more.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(in, null, o);
        in.close();

        // The new size we want to scale to
        final int REQUIRED_SIZE = 640;
        
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;

        // Halves while both halves stay at least 640; for example, 3000x2000 stops at scale 2
        // (1500x1000), because 750x500 would be too small.
        while(true) {
            if (width_tmp / 2 < REQUIRED_SIZE
               || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        // decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize makes the decoder keep one pixel in scale along each axis, so memory is
        // used only at roughly the reduced size.
        o2.inSampleSize = scale;
        in = getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        in.close();
        return bitmap;

}
}
