/*
 * Shows the image assets listed in string-array resources as a scrolling grid, with the thumbnail
 * size computed from the screen size. Tapping a thumbnail opens the detail screen at that
 * position. A long press opens a context menu whose wallpaper and share entries are routed through
 * onContextItemSelected. The wallpaper route checks the storage permission, copies the asset into
 * the public Pictures folder, finds or inserts a MediaStore row for the copy, and offers a "Set
 * as" chooser, setting the wallpaper directly if no chooser activity exists. The wallpaperPending
 * flag is shared with a broadcast receiver that is registered in onCreate and unregistered in
 * onDestroy; the receiver shows a success toast once a direct wallpaper change is reported.
 */
package com.quavefen.rnaitdefaulter;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery194327 extends AndromoActivity implements PhotoClickListener
{   
	/**
	 * Created only when the layout contains the recycler view, so it stays null otherwise.
	 */
	PhotoAdapter adapter;
    /**
     * Static so that the nested static view holder can read these flags when it decides whether to
     * offer a context menu.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    /**
     * Set to 2 before a permission request; the rationale dialog's listener reads it later, and
     * onRequestPermissionsResult handles code 2.
     */
    int permissionRequestCode;
	/**
	 * Holds the context menu's item id, which is the adapter position, so setAsWallpaper can still
	 * use it after the asynchronous permission request returns.
	 */
	private int selectedPosition;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppHelper on first creation.
	 */
	int displayMode = -1;
	
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	private int lastIndex = -1;

	/**
	 * True from just before WallpaperManager.setStream until the wallpaper-changed broadcast
	 * arrives or an IOException clears it, so the receiver toasts only for changes started here.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * Both values are computed in onCreate from the display size; columnWidth also becomes the
	 * square thumbnail side.
	 */
	private int columnWidth = 0;
	private int columnCount = 0;
    
    // layout types:
    // 0: linear, like a list
    // 1: grid
    private int layoutType = 1;
    
    // gridded view components.
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered before anything else in onCreate; onDestroy unregisters it, and the two calls
		// must stay paired.
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, wallpaperFilter);
    	
		if (displayMode == -1)
		{
			displayMode = AppHelper.getDisplayMode(this);
		}
    	
    	setToolbarTitle(R.string.Gallery194327_activity_title);
		
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            // set up the grid view dimensions.
    		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 

            // get the column dimension.
            this.columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            
            // find out how many columns we'd get at this size
            this.columnCount = display.getWidth() / this.columnWidth;
            
            // if the columns wouldn't quite fit, add another one and reduce column size so we don't
            // need to scroll horizontally to see everything.
            if (this.columnCount < (display.getWidth() / (double)this.columnWidth))
            {
            	// Example with a 1920x1080 display: width 360 gives 5 columns with a fraction left
            	// over, so the count becomes 6 and the next step shrinks each column to 1920/6 =
            	// 320. With 1080x1920 the count stays 3 at 360 each.
            	this.columnCount++;
            }

            // reduce the width of the image so that the columns divide evenly.  This way we don't need to scroll 
            // left/right to see everything.
            this.columnWidth = display.getWidth() / this.columnCount;
    		
    		// The item count comes from a fixed resource array, so the list size never changes.
    		recyclerView.setHasFixedSize(true);
    		switch (layoutType)
    		{
    		case 0:
    			layoutManager = new LinearLayoutManager(this);
    			break;
				
			case 1:
				// use a grid layout manager
				layoutManager = new GridLayoutManager(this, this.columnCount);
				break;
				
			default:
				// default to linear layout
	            layoutManager = new LinearLayoutManager(this);
			}    		
            
            recyclerView.setLayoutManager(layoutManager);

            // and add the adapter to it.
            adapter = new PhotoAdapter(this, this.columnWidth, this);
            // Spacing is added only in grid mode; the adapter receives columnWidth as the square
            // thumbnail size.
            if (layoutType == 1)
            {
            	recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);            
        }
    	
		// Loads the ad into the content ad container; onDelayedAdLoad repeats this same call.
		LinearLayout adHost = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adHost);    	
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
	        case 2: 
	        {
	            // An empty result array, which Android delivers when the request is interrupted,
	            // is treated like a denial.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			this.setAsWallpaper(this.selectedPosition);
	            }
	            else
	            {
	                // permission denied!  nothing to do.
	            }
	            break;
        	} // request 2

	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }    

	@Override
	protected void setContentView()
	{
		// onCreate and onDelayedAdLoad look up recycler and contentAdLayout by id in this layout;
		// without the recycler no grid is built.
		setContentView(R.layout.photo_index_main);
	}
    
    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
    	return getString(R.string.Gallery194327_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
    protected boolean isToolbarEnabled()
	{
        return true;
    }
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to a parent is allowed only under the material theme.
		return themeChecker.isTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
    	return getResources().getStringArray(R.array.activity_000_classes);
	}    
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
		LinearLayout adHost = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adHost);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void openPhoto(int position)
	{
		try
		{
			// The detail activity is resolved by name at run time; if the class cannot be found,
			// the tap does nothing.
			Class<?> objClass = Class.forName("com.quavefen.rnaitdefaulter.Gallery194327_Content");
			Intent i = new Intent(this, objClass);
			// If the detail screen is already on the back stack, activities above it are cleared
			// instead of stacking another copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Passes the adapter position under the extra key index_position.
			i.putExtra("index_position", position);
			ActivityLauncher.start(this, i);
		}
        catch (ClassNotFoundException e)
        {
        	
        }
	}
	
    /**
     * Sets the photo at this position as the wallpaper, through a system chooser where possible
     * and through WallpaperManager with the raw asset stream otherwise.
     */
    private void setAsWallpaper(int position)
    {
    	if (wallpaperEnabled)
		{
			// On GINGERBREAD and later, or when the helper reports support, the "Set as" chooser
			// route is used; on other versions the else branch writes the wallpaper directly.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isSetAsSupported())
			{
		    	if (wallpaperEnabled)
		    	{
		    		String photoPath = getPhotoPath(position);
		    		if (photoPath != "")
		    		{
						Uri result = copyImageToGallery(position, wallpaperEnabled);
						File file = new File(result.getPath());
						String filePath = file.getAbsolutePath();
						
						Uri imageContentUri = null;
						
						// Looks for an existing media row whose DATA column equals the copy's
						// absolute path, so an already indexed file is reused.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ", new String[]
										{ filePath }, null);
						if (cursor != null && cursor.moveToFirst())
						{
							int idxID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
							int id = cursor.getInt(idxID);
							imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(id));
						} 
						else if (file.exists())
						{
							// If no row exists but the copied file does, a new row is inserted,
							// and its content URI becomes the chooser data.
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							imageContentUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null)
						{
							cursor.close();
						}
						if (imageContentUri != null)
						{
							// ATTACH_DATA is the "Set as" action; the grant flags let the chosen
							// app open the content URI.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageContentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
				        	getActivityTitleForAnalytics();
							
							try
							{
								startActivity(chooser);
								return;
							}
							catch (ActivityNotFoundException ex)
							{
								// If no app handles the chooser, the helper's fallback screen is
								// tried before the asset stream is written directly.
								if (WallpaperHelper.hasWallpaperFallback())
								{
									WallpaperHelper.openWallpaperFallback(this);
									return;
								}
								
								// no activity could handle the chooser, so set the wallpaper directly
								try
								{
									InputStream stream = null;
									if (photoPath != "")
									{
										try
										{
											// Set before setStream so the broadcast caused by the
											// change finds the flag and shows the success toast.
											wallpaperPending = true;
											stream = getResources().getAssets().open(photoPath);
											WallpaperManager manager = WallpaperManager.getInstance(this);
											manager.setStream(stream);
											stream.close();
											
								        	getActivityTitleForAnalytics();
										}
										catch (IOException e)
										{
											// On failure the flag is cleared so a later unrelated
											// wallpaper change does not produce a success toast.
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (NullPointerException npe)
								{
									// Do nothing
								}
							}
						}
		    		}
				}
			}
			else
			{
				// Older platforms skip the copy and MediaStore steps and write the asset stream
				// straight to WallpaperManager.
				String photoPath = getPhotoPath(position);
				InputStream stream = null;
				if (photoPath != "")
				{
					try
					{
						wallpaperPending = true;
						stream = getResources().getAssets().open(photoPath);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						manager.setStream(stream);
						stream.close();
						
			        	getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		 // The item id is the adapter position added by the view holder; getAdapterPosition can
		 // give -1, and such items go to the superclass. The group id chooses the action: 1
		 // wallpaper, 2 no action, 3 share.
		 if (item.getItemId() == -1)
		 {
			 return super.onContextItemSelected(item);
		 }
		 switch (item.getGroupId())
		 {
		 	case 1:		// wallpaper
		 		if (wallpaperEnabled)
		 		{
		 			permissionRequestCode = 2;
		 			this.selectedPosition = item.getItemId();
		 			// The storage permission is needed because copyImageToGallery writes into the
		 			// public Pictures folder.
		 			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		 			{

		 				// When Android suggests a rationale, a dialog explains it first; only OK
		 				// goes on to the request, and Cancel ends the flow.
		 				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		 				{
		 					String message = getString(R.string.file_save_permission_request);
		 					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		 					{
		 					    public void onClick(DialogInterface dialog, int whichButton)
		 					    {
		 					        switch (whichButton)
		 					        {
		 					        case DialogInterface.BUTTON_POSITIVE:
		 					            // Yes button clicked
		 					            ActivityCompat.requestPermissions(Gallery194327.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		 					            break;
		 					        case DialogInterface.BUTTON_NEGATIVE:
		 					            // No button clicked
		 					            break;
		 					        }
		 					    }
		 					};
		 				
		 					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		 					AlertDialog dialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create();
		 					dialog.show();
		 				}
		 				else
		 				{
				            // We will need a permission!
		 					ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);

		 				}
		 			}
		 			else
		 			{
						// Already granted, so the wallpaper is set right away without the
						// permission round trip.
						setAsWallpaper(this.selectedPosition);
		 			}
		 		}
		 		break;
		 		
		 	case 2:		// contact
		 		break;
		 		
		 	case 3:		// share
		 		if (shareEnabled)
		 		{
		 			// share it        
					Intent intent = null;
					if (shareEnabled) 
					{
						intent = new Intent(Intent.ACTION_SEND);
						// The MIME type is always image/jpeg, whatever the asset's extension.
						intent.setType("image/jpeg");
						String photoPath = getPhotoPath(item.getItemId());
						if (photoPath != "") 
						{
							// The stream URI is the provider authority followed by the
							// asset-relative path, so the receiving app reads the asset through
							// that provider.
							intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.quavefen.rnaitdefaulter.provider.FileAssetProvider/" + photoPath));
							intent = Intent.createChooser(intent, getString(R.string.share_using));
						}
						else
						{
							intent = null;
						}
					}
					if (intent != null)
					{
						startActivity(intent);				
						return true;
					}		 		
		 		}
		 		break;
		 		
		 	default:
		 		return super.onContextItemSelected(item);
		 }
		 
		 // Wallpaper, contact and share selections are all reported as consumed, even when nothing
		 // was started.
		 return true;
	}    
    
    private String getPhotoPath(int position)
    {
    	// Positions come from the thumbnail array used by the adapter but index this full-image
    	// array, so the two arrays must have the same order and length.
    	String[] photos = getResources().getStringArray(R.array.Gallery194327_photo_files);
    	if (photos[position] != "")
    	{
    		// Example: an entry "a.jpg" becomes Gallery194327/gallery_928103_683406_194327/a.jpg,
    		// relative to the assets root.
    		return "Gallery194327/gallery_928103_683406_194327/" + photos[position];
    	}
    	return "";    	
    }

    // Copies the selected asset image into the public pictures folder and returns the file URI of the copy.
    private Uri copyImageToGallery(int position, boolean isWallpaper)
    {
    	// The asset path is parsed only to take its last segment as the file name.
    	String photoPath = getPhotoPath(position);
    	File photoFile = null;
    	if (photoPath != "")
    	{
    		Uri result = Uri.parse(photoPath);
    		if (result != null)
    		{
    			String resultName = result.getLastPathSegment();
    			String fileName = resultName;
    			// The extension keeps its dot, so "beach.png" gives ".png"; wallpaper copies are
    			// then named "wallpaper" plus that extension.
    			String extension = resultName.substring(resultName.lastIndexOf("."));
    			if (isWallpaper)
    			{
    				if (resultName != null && !"".equals(resultName))
    				{
    	    			extension = resultName.substring(resultName.lastIndexOf("."));
    					fileName = "wallpaper";
    				}
    				else
    				{
    					fileName = "wallpaper";
    					extension = ".jpg";
    				}
    			}
    			else if (resultName == null || "".equals(resultName))
    			{
    				fileName = "image";
    				extension = ".jpg";
    			}
    		
    			// get the directory to copy to
    	        File mediaStorageDir;
    	        // FROYO and later use the public Pictures directory API; older versions build the
    	        // same path from external storage by hand.
    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    	        {
    	            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
    	                    File.separator + "R Nait - Defaulter Song");
    	        }
    	        else
    	        {
    	            mediaStorageDir = new File (Environment.getExternalStorageDirectory()
    	                    + File.separator + "Pictures"
    	                    + File.separator + "R Nait - Defaulter Song");
    	        }
    	        
    	        // Create this directory if it does not exist.
    	        if (! mediaStorageDir.exists())
    	        {
    	            // Creates any missing parent folders; the result is not checked, so a failure
    	            // shows up only when the copy is opened.
    	            mediaStorageDir.mkdirs();
    	        }
    	        
    	        // copy the file to the new directory
    	        String dest = mediaStorageDir.getAbsolutePath();
    	        if (dest != null)
    	        {
    				// Picks a free name so an earlier copy is never overwritten.
    				dest = uniqueFilePath(dest, fileName, extension);
    	        }
    	        Uri uriResult;
    	        if (dest != null)
    	        {
    	        	uriResult = Uri.parse(dest);
    	        	if (uriResult != null)
    	        	{
    	        		photoFile = new File(uriResult.getPath());
    	        	}
    	        }
    	        else
    	        {
    	        	uriResult = null;
    	        }
    	        if (photoFile != null)
    	        {
    	        	try
    	        	{
    	        		// openFd works only for assets stored uncompressed in the APK. If the copy
    	        		// throws, the error is logged, the partial copy deleted and uriResult still
    	        		// returned, so no file is found there.
    	        		copyStream(getResources().getAssets().openFd(photoPath), photoFile);
    	        		
    	        		// notify system image has been added
    	        		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriResult));
    	        	}
    	        	catch (IOException e)
    	        	{
    	        		e.printStackTrace();
    	        		// The partial copy is deleted, but uriResult is still returned below.
    	        		photoFile.delete();
    	        	}
    	        }
    			return uriResult;
    		}
    	}
    	
    	return null;
    }

    // Checks if a file already exists at a path, and if it does increments an appended number.. Eg /mypath/MyFile.jpg, /mypath/MyFile1.jpg...
	private static String uniqueFilePath(String destFolder, String name, String extension)
	{
		String newFileName = name + extension;
		File existName = new File(destFolder, newFileName);
		int appendNameNumber = 0;
	
		while (existName.exists())
		{
			appendNameNumber++;
			newFileName = name + appendNameNumber + extension;
			existName = new File(destFolder, newFileName);
		}
		return "file://" + destFolder + File.separator + newFileName;
	}
    
    private static void copyStream(AssetFileDescriptor from, File to) throws IOException
    {
    	InputStream is = null;
    	OutputStream os = null;
    	try
    	{
    		// Copies in 8 KB chunks; read returns -1 at end of stream, and each write uses only
    		// the count actually read.
    		byte[] buffer = new byte[8 * 1024];
    		int count;
    		is = new BufferedInputStream(from.createInputStream());
    		os = new BufferedOutputStream(new FileOutputStream(to));
    		while ((count = is.read(buffer)) != -1)
    		{
    			os.write(buffer, 0, count);
    		}
    	}
    	catch (IOException e)
    	{
			e.printStackTrace();
    		// Rethrown so copyImageToGallery's catch can delete the partial file.
    		throw e;
    	}
    	finally
    	{
    		try
    		{
    			if (is != null)
    			{
    				is.close();
    			}
    			if (os != null)
    			{
    				os.close();
    			}    			
    		}
			catch (IOException e)
			{
				e.printStackTrace();
	    		throw e;
			}
    	}    	
    }
    
    
	/**
	 * Binds one thumbnail per entry of the thumbnail index array; each cell is a square of the
	 * size passed in.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		int photoIndexArrayId = R.array.Gallery194327_photo_index_files; 
		String[] photoFiles;
		private final LayoutInflater inflater;
		private ImageLoader imageLoader = null;
		private PhotoClickListener clickListener;
		private int imageSize;
		Resources resources;
				
		public PhotoAdapter(Context context, int imageSize, PhotoClickListener clickListener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoIndexArrayId);
			this.imageSize = imageSize;
			this.clickListener = clickListener;
		}

	    @Override
	    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	    {
	        // Inflated against the parent for its layout params but not attached; the RecyclerView
	        // attaches it itself.
	        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
	        return new PhotoViewHolder(convertView, this.imageSize, this.clickListener);
	    }		

	    @Override
	    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	    {
	    	PhotoViewHolder holder = (PhotoViewHolder)viewHolder;
			if (holder != null && holder.thumbnail != null)
			{
				String url = "Gallery194327/gallery_928103_683406_194327/" + photoFiles[position];
				ImageLoadTask task = new ImageLoadTask(holder.thumbnail, url);
				// The view is tagged with its URL before loading; the task is built with this same
				// view and URL.
				holder.thumbnail.setTag(url);
				BitmapDrawable image = imageLoader.loadDrawable(url, task);
				// A drawable returned at once is shown right away and the tag is cleared;
				// otherwise the tag stays set to this URL.
				if (image != null)
				{
					holder.thumbnail.setImageDrawable(image);
					holder.thumbnail.setTag(null);
				}
			}
	    }

	    @Override
	    public final int getItemCount()
	    {
	        // The grid size is the length of the thumbnail array, not the full-image array.
	        return photoFiles.length;
	    }	    	

        /**
         * Passes taps to the listener's openPhoto and builds the long-press menu, using the
         * adapter position as the menu item id.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {  
        	ImageView thumbnail = null;
        	private PhotoClickListener listener;
        	
            public PhotoViewHolder(View itemView, int imageSize, PhotoClickListener _listener)
            {  
                super(itemView);
                this.listener = _listener;
                itemView.setOnClickListener(this);
        		// With both actions disabled, no context menu listener is attached, so a long
        		// press shows no menu.
        		if (wallpaperEnabled || shareEnabled)
        		{
        			itemView.setOnCreateContextMenuListener(this);
        		}
                thumbnail = itemView.findViewById(R.id.thumbnail);
            	if (thumbnail != null)
            	{
            		// Forces a square thumbnail whose side is the column width computed in
            		// onCreate.
            		thumbnail.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            	}
            }  

		    @Override
		    public final void onClick(View v)
		    {  
		        if (this.listener != null)
		        {
		            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the layout is
		            // pending, and that value is passed on unchanged.
		            int position = getAdapterPosition();
		            listener.openPhoto(position);
		        }  
		    }  

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
	            int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
				{
					// Group 1 and group 3 match the wallpaper and share cases in
					// onContextItemSelected.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled)
				{
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}  
        } 		
	}

    /**
     * An inner, non-static class, so it can read and clear the activity's wallpaperPending flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver
    {

        @Override
    	public final void onReceive(Context context, Intent intent)
    	{
    		// Other wallpaper changes arrive while the flag is false and are ignored.
    		if (wallpaperPending)
    		{
    	        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        		wallpaperPending = false;
    		}
    	}
    }
}
