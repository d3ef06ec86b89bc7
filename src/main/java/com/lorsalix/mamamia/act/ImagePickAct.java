/*
 * Lets a subclass get an image from the gallery or the camera, optionally cropped, and receive it
 * as a file path through a callback. Each pick, take or crop call stores the callback and starts
 * an activity with its own request code. onActivityResult dispatches on that code, may chain into
 * cropImage (whose result arrives as 125), and then calls onImageReady. photoPath and photoUri
 * name one target file that camera capture, copies and crops share. restoreState sets that target
 * on creation, onSaveInstanceState keeps it across recreation, and onDestroy removes it if it was
 * left empty.
 */
package com.lorsalix.mamamia.act;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.dialogs.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ImagePickAct extends BaseActivity2
{

	protected interface ImageCallback
	{
		/**
		 * Every call in this class passes a null bitmap and a file path; on the direct pick (code
		 * 126) that path may be null.
		 */
		void onImageReady(Bitmap bitmap, String path);
	}

	/**
	 * Set by every pick, take and crop starter and read in onActivityResult; a later call replaces
	 * the earlier one, so every result goes to whichever callback was set last.
	 */
	private ImageCallback callback;

	/**
	 * The target file as a path and as a Uri; both must name the same file, because the camera and
	 * crop tools write through the Uri while results are resized and reported through the path.
	 */
	private String photoPath;
	private Uri photoUri;


	private Uri createUriForFile(File file)
	{
		boolean success = true;
		if (!file.exists())
		{
			try {
				success = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success)
			return null;
		else
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				return Uri.fromFile(file);
			else
			{
				String authority = "com.lorsalix.mamamia.provider";
				return FileProvider.getUriForFile(this, authority, file);
			}
		}
	}

	/**
	 * Runs from both onCreate and onRestoreInstanceState. A saved path and Uri are reused as a
	 * pair. If either is missing, or there is no saved state, a new target is named from the low
	 * 64 bits of a random UUID plus ".jpg", so the name may start with a minus sign.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			photoUri = savedInstanceState.getParcelable("uri");
			photoPath = savedInstanceState.getString("path");
			if (photoUri == null || TextUtils.isEmpty(photoPath))
			{
				long name = UUID.randomUUID().getLeastSignificantBits();
				setOutputFile(AppConfig.PHOTO_DIR, name + ".jpg");
			}
		}
		else
		{
			long name = UUID.randomUUID().getLeastSignificantBits();
			setOutputFile(AppConfig.PHOTO_DIR, name + ".jpg");
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Saved so that a camera or crop result delivered after the activity is recreated
			// still finds the same target file.
			savedInstanceState.putString("path", photoPath);
			savedInstanceState.putParcelable("uri", photoUri);
		}
	}

	/**
	 * photoPath is dir and filename joined as they are, so dir must end with a separator for it to
	 * name the same file as target; the Uri step also creates that file empty.
	 */
	public void setOutputFile(String dir, String filename)
	{
		File target = new File(dir, filename);
		photoPath = dir + filename;
		photoUri = createUriForFile(target);
	}

	/**
	 * Resolves an image Uri to a filesystem path through the MediaStore DATA column. Below KitKat
	 * it always queries. From KitKat on, a null or file scheme gives the Uri's own path, and a
	 * content scheme gives the DATA value of the first row if that column exists. Any other
	 * scheme, or a null uri, gives null.
	 */
	public String getPathFromUri(Uri uri)
	{
		String img_path = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			String[] proj = {MediaStore.Images.Media.DATA};
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			img_path = cursor.getString(idx);
		}
		else if (uri != null)
		{
			String uriScheme = uri.getScheme();
			if (uriScheme == null)
				img_path = uri.getPath();
			else if ("file".equals(uriScheme))
				img_path = uri.getPath();
			else if ("content".equals(uriScheme))
			{
				Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if (columnIndex > -1)
							img_path = cursor.getString(columnIndex);
					}
					cursor.close();
				}
			}
		}
		return img_path;
	}


	/**
	 * With returnUri true, result code 129 copies or resizes the image into the target file. With
	 * false, code 126 passes on the picked image's resolved path unchanged. EXTRA_OUTPUT is set
	 * only in the first case.
	 */
	protected void pickImage(ImageCallback callback, boolean returnUri)
	{
		this.callback = callback;

		if (returnUri)
		{
			Intent picIntent = new Intent();
			picIntent.setAction(Intent.ACTION_PICK);
			picIntent.setType("image/*");
			picIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(picIntent, 129);
		}
		else
		{
			Intent picIntent = new Intent();
			picIntent.setAction(Intent.ACTION_PICK);
			picIntent.setType("image/*");
			startActivityForResult(picIntent, 126);
		}

	}

	/**
	 * Needs photoPath set, which restoreState ensures. The Uri is rebuilt, which recreates an
	 * empty placeholder if the file was removed, so the camera writes into it; code 127 then
	 * resizes it in place.
	 */
	protected void takePhoto(ImageCallback callback)
	{
		this.callback = callback;

		Intent camera = new Intent();
		camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(photoPath);

		photoUri = createUriForFile(file);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(camera, 127);
	}

	/**
	 * Both variants crop to 600x600 after the pick. Code 128 crops into the current target, while
	 * code 123 first drops an empty placeholder and picks a new target.
	 */
	protected void pickImageToCrop(ImageCallback callback, boolean returnUri)
	{
		this.callback = callback;

		if (returnUri)
		{
			Intent picIntent = new Intent();
			picIntent.setAction(Intent.ACTION_PICK);
			picIntent.setType("image/*");
			startActivityForResult(picIntent, 128);
		}
		else
		{
			Intent picIntent = new Intent();
			picIntent.setAction(Intent.ACTION_PICK);
			picIntent.setType("image/*");
			startActivityForResult(picIntent, 123);
		}

	}

	/**
	 * Captures into the target file; code 124 then crops that same file in place before code 125
	 * reports it.
	 */
	protected void takePhotoToCrop(ImageCallback callback)
	{
		this.callback = callback;

		Intent camera = new Intent();
		camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(photoPath);

		photoUri = createUriForFile(file);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(camera, 124);
	}


	/**
	 * With exist false, srcUri may be a gallery content Uri, so it is resolved to a file path and
	 * wrapped again; a Uri that gives no path is handed on as it is. outphotoUri picks whether the
	 * crop writes to our photoPath file or back to srcUri.
	 */
	protected void cropImage(boolean exist, Uri srcUri, int crop_width, int crop_height, boolean outphotoUri)
	{
		// The implicit crop action that gallery apps handle. The aspect extras fix a 1:1 ratio,
		// and outputX and outputY set the pixel size.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");

		cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (!exist)
		{
			String srcPath = getPathFromUri(srcUri);
			cropIntent.setDataAndType(srcPath == null ? srcUri : createUriForFile(new File(srcPath)), "image/*");
		}
		else
			cropIntent.setDataAndType(srcUri, "image/*");

		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", crop_width);
		cropIntent.putExtra("outputY", crop_height);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("scaleUpIfNeeded", true);


		// Rebuilt so the target file exists before the crop tool opens it for writing.
		photoUri = createUriForFile(new File(photoPath));

		if (outphotoUri)
		{
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// The grant flags reach only the Uris of the clip, so both go in it.
			ClipData clip = ClipData.newRawUri(null, cropIntent.getData());
			clip.addItem(new ClipData.Item(photoUri));
			cropIntent.setClipData(clip);
		}
		else
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, srcUri);

		// The cropped image is expected at the output Uri rather than as a bitmap extra, which is
		// why code 125 reports photoPath.
		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		cropIntent.putExtra("noFaceDetection", true);
		// A chooser lets the user pick a crop tool; whichever path started the crop, its result
		// arrives as 125.
		startActivityForResult(Intent.createChooser(cropIntent, getResources().getString(R.string.photo_choose_crop_tool)), 125);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or failed activity returns here without calling the callback, so an empty
		// placeholder is left for onDestroy to remove.
		if (resultCode != RESULT_OK)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// An exception in any branch is printed and swallowed, and the callback is then not called
		// for that result.
		try
		{
			switch (requestCode)
			{
				// An exception thrown by the callback is dropped here so it does not reach the
				// outer catch.
				case 125: // crop
					try
					{
						callback.onImageReady(null, photoPath);
					}
					catch (Exception ignored)
					{
					}
					break;
				case 128: // pick, then crop into our own file
					Uri srcUri = data.getData();
					// The crop writes to the current target file, so the picked image itself is
					// not overwritten.
					cropImage(false, srcUri, 600, 600, true);
					break;
				case 129: // pick with output uri
					String path = getPathFromUri(data.getData());
					// Images outside PHOTO_DIR are copied into photoPath, scaled to the screen
					// size. Images already in PHOTO_DIR are used in place. An image with no path
					// is read from its Uri into photoPath first.
					if (path == null)
					{
						try (InputStream in = getContentResolver().openInputStream(data.getData()))
						{
							BitmapUtils.saveBitmap(BitmapFactory.decodeStream(in), photoPath);
						}
						BitmapUtils.resizeImage(photoPath, photoPath, RecordUtils.getScreenWidth(this), RecordUtils.getScreenHeight(this));
					}
					else if (!path.contains(AppConfig.PHOTO_DIR)) // 其他 app 传递过来的 不属于我们的目录
					{
						BitmapUtils.resizeImage(path, photoPath, RecordUtils.getScreenWidth(this), RecordUtils.getScreenHeight(this));
					}
					else
					{
						photoPath = path;
					}
					callback.onImageReady(null, photoPath);
					break;
				case 127: // camera, resize to screen size
					// The camera wrote a full-size image into the target; it is resized in place
					// to the screen width and height.
					BitmapUtils.resizeImage(photoPath, photoPath, RecordUtils.getScreenWidth(this), RecordUtils.getScreenHeight(this));
					callback.onImageReady(null, photoPath);
					break;
				case 126: // pick. direct return image
					Uri uri = data.getData();
					// Passed on as resolved and not copied, so the path may be null or lie outside
					// PHOTO_DIR.
					String nPath = getPathFromUri(uri);
					callback.onImageReady(null, nPath);
					break;
				// Before photoPath switches to a new target for the crop, this deletes the empty
				// placeholder made for the old target so it is not left on disk. The crop writes
				// the new target, so the picked image stays as it is.
				case 123: // pick, then crop
					if (photoUri != null)
					{
						File file = new File(photoPath);
						if (file.exists() && file.length() == 0)
						{
							file.delete();
						}
					}
					setOutputFile(AppConfig.PHOTO_DIR, UUID.randomUUID().getLeastSignificantBits() + ".jpg");
					cropImage(false, data.getData(), 600, 600, true);
					break;
				case 124: // camera, then crop
					// exist is true because photoUri already points at our file, and outphotoUri
					// false makes the crop overwrite that same file, which 125 then reports.
					cropImage(true, photoUri, 600, 600, false);
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Deletes the target only while it is still empty, for example after a cancelled camera; a
		// written image stays.
		if (photoUri != null && photoPath != null)
		{
			File file = new File(photoPath);
			if (file.exists() && file.length() == 0)
			{
				file.delete();
			}
		}
	}

}
