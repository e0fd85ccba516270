/*
 * Builds a grid of JPEG thumbnails from the files under /sdcard and returns the path of the tapped
 * image to the calling activity. An AsyncTask walks the directory tree through searchFile and
 * fill, which call each other and fill parallel path lists. When the walk ends, the grid is set up
 * and a background thread decodes thumbnails one by one. Each thumbnail is handed to the UI thread
 * through the Handler, which appends it to bitmapList and refreshes the adapter, so cells appear
 * as they are decoded.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class PictureList extends Activity
{
   
    /**
     * Created on the main thread, so the thumbnail thread's posted Runnables run there and only
     * the UI thread changes bitmapList.
     */
    private Handler mHandler = new Handler();
	private boolean deleteOriginal = false;
	private static final int BUFFER_SIZE = 2048;
   	private static final int COMPRESSION_LEVEL = 8;
   	static final int MULTI_SELECT_RENAME_DLG = 0;
	static final int MULTI_SELECT_DELETE_DLG = 1;
    static final int SPAM_EDIT_DLG = 1;
    
	/**
	 * fill adds to list, typeList, fileNameList and onlyFileNameList together, so index i names
	 * the same file in each.
	 */
	private ArrayList<String> list;
    private ArrayList<String> typeList;
    private ArrayList<String> fileNameList;
    private ArrayList<String> onlyFileNameList;
    private ArrayList<Bitmap> bitmapList;

    private String items[]; 

    
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /* 화면구성 Layout XML 지정 */
        setContentView(R.layout.picture_list);
        list = new ArrayList<String>();
        typeList = new ArrayList<String>();
        fileNameList = new ArrayList<String>();
        onlyFileNameList = new ArrayList<String>();
        bitmapList = new ArrayList<Bitmap>();
        // The scan starts only when external storage reports it is writable; otherwise the grid
        // never gets an adapter and stays empty.
        if( Environment.getExternalStorageDirectory().canWrite() )
        { // 외부메모리 사용시
            new makeList().execute("");
        }
        else
        {
            Toast.makeText(getBaseContext(),
            "SDCARD에 저장을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }
    
    private class makeList extends AsyncTask<String, Void, Void> {
		
		private String Content;
		private ProgressDialog Dialog = new ProgressDialog(PictureList.this);
		private String Error = null;

		protected void onPreExecute() {
			Dialog.setMessage("이미지 파일 목록을 작성 중입니다...");
			Dialog.show();
		}
		
		protected Void doInBackground(String... args) {
			// Runs off the UI thread, and the lists are complete before onPostExecute reads them.
			searchFile(new File("/sdcard"));
			return null;
		}

		protected void onPostExecute(Void unused) {
			Dialog.dismiss();

			items = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				items[i] = list.get(i);
			}
			
			GridView grid = (GridView)findViewById(R.id.gridview);
			grid.setAdapter(new ImageAdapter(PictureList.this));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        	Uri uri = Uri.parse("content://picturelist/filename");
                    Intent intent = new Intent(null, uri);
                    // Position indexes fileNameList; the grid shows bitmapList, which lines up
                    // with it.
                    intent.putExtra("rtFileNameValue",fileNameList.get(position)); 
                    // Hands the chosen path back to the caller, and finish closes this screen.
                    setResult(RESULT_OK, intent);
                    finish();
		        	}
		        });
			
			// 미리보기 작성 thread
			final Runnable thumbnails = new Runnable() {
				public void run() {
					// Thumbnails are decoded in scan order and a failed decode adds null, so
					// bitmapList index i matches fileNameList index i.
					for( int i=0; i < list.size() ; i++) {
							Bitmap thumbnail = null;
							try {
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							// Decodes at one eighth of the width and height, e.g. 4000x3000
							// becomes 500x375, before scaling to a fixed 150x150 that ignores the
							// aspect ratio.
							bitmapOptions.inSampleSize = 8;
							Bitmap image = BitmapFactory.decodeFile(fileNameList.get(i),bitmapOptions);
							// If the file cannot be decoded, image is null, createScaledBitmap
							// throws, the catch swallows it and thumbnail stays null.
							thumbnail = Bitmap.createScaledBitmap(image,150, 150, true);
							}
							catch( Exception e) {
							}
							final Bitmap shown = thumbnail;
							/* 미리보기 갱신 thread: the grid's list grows on the UI thread */
							mHandler.post(new Runnable() {
								public void run() {
									bitmapList.add(shown);
									GridView grid =(GridView)findViewById(R.id.gridview);
									((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
								}
							});
					}
				}
			};
			
		    // Started only after the scan has finished, so the lists it reads no longer change.
		    Thread thread = new Thread(thumbnails);
	        thread.start();
			
			
			if (Error != null) {
				Toast.makeText(PictureList.this, Error, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void fill( File[] files )
	{
   	
			for( File file : files )
			{
				if( file.isDirectory() )
				{ /* thumb directory는 제외 */
					// Thumbnail cache folders in either case are skipped, so their images are not
					// listed twice.
					if( file.getAbsolutePath().equals("/sdcard/dcim/.thumbnails") ||
					file.getAbsolutePath().equals("/sdcard/DCIM/.thumbnails") ) {
						// do nothing
					} else {
						// Recurses through searchFile, which skips folders that cannot be listed.
						searchFile(new File(file.getAbsolutePath()));
					}
				}
				else {
					String filePath = file.getAbsolutePath();
					String fileName = file.getName();
					long fileSize = file.length();
			        
			        
			        Date d =  new Date(file.lastModified());
	    			// The month and day are split into tens and units to get two digits, e.g.
	    			// month index 2 gives 3, printed as 0 then 3, so "03". The size uses integer
	    			// division, so 2560 bytes shows as 2KB.
	    			String buf = String.format("%s\n%d-%d%d-%d%d %dKB", filePath, d.getYear()+1900, (d.getMonth()+1)/10,
	    					(d.getMonth()+1)%10, d.getDate()/10, d.getDate()%10, fileSize/(1024));	    			
	    			
	    			// The unescaped dot matches any character, so any path that ends in jpg after
	    			// at least one other character is accepted; a second branch covers upper case.
	    			if ( filePath.matches(".*.jpg") ) {
							list.add(buf);
							typeList.add("FILE");
							fileNameList.add(filePath);
							onlyFileNameList.add(fileName);
	    				
					}
	    			else if ( filePath.matches(".*.JPG") ) {
						list.add(buf);
						typeList.add("FILE");
						fileNameList.add(filePath);
						onlyFileNameList.add(fileName);
    				
					}
				}
			}
	}
	
	/*============================================================
	   searchFile
	   Thread에서 재귀호출을 위한 메소드
	  ============================================================*/
	public void searchFile( File file )
	{
		// listFiles returns null for a folder that cannot be read, and the early return stops fill
		// from iterating null.
		File[] files = file.listFiles();
		// 읽을 수 없는 디렉토리는 건너뜀
		if( files == null ) {
			return;
		}
		fill( files );     		
	}
	
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;
	     
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }
	     
	    public int getCount() {
	        // The count follows decoded thumbnails, not scanned files, so the grid grows as the
	        // thread posts results.
	        return bitmapList.size();
	    }
	 
	    public Object getItem(int position) {
	        return null;
	    }
	 
	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        	ImageView imageView;
				// A recycled cell is reused; only a new one gets the 150x150 size and crop
				// settings.
				if(convertView==null) {
					imageView = new ImageView(mContext);
					imageView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					imageView = (ImageView) convertView;
				}

				// A null entry from a failed decode leaves the cell blank but keeps later
				// positions aligned.
				imageView.setImageBitmap(bitmapList.get(position));
	    		return imageView;
	    }
	    
	}

	
	
}
