/*
 * Shows a two-level goods category list, which loadData reads from a SQLite database it copies
 * from the app assets to a fixed path. The first tap on a top-level row stores its code in
 * selectBig and reloads the list with that row's subcategories. A tap on a subcategory opens
 * SearchList with the chosen codes. Touches in fixed screen regions either go back a level or
 * close the screen with a menu value, and menu values that SearchList returns are passed on to
 * this activity's caller the same way.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GoodsCategory extends Activity{
	private static String DB_PATH = "/sdcard/";
    private static String DB_NAME = "platform.sqlite";

	/**
	 * These five lists are parallel by index, with one entry per displayed row; titleList also
	 * backs the adapter.
	 */
	private ArrayList<Integer> bigList;
	private ArrayList<Integer> middleList;
	private ArrayList<Integer> smallList;
	private ArrayList<String> titleList;
	private ArrayList<Integer> noviewList;
	private ListView list;
	private int listcount = 0;
	private int currentPos = 0;
	/**
	 * -1 means no selection, and selectBig decides whether loadData lists the top-level categories
	 * or the subcategories of that code.
	 */
	private int selectBig = -1;
	private int selectMedium = -1;
	private int selectSmall = -1;
	
	private static final int SEARCH_LIST = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_category);

		bigList = new ArrayList<Integer>();
		middleList = new ArrayList<Integer>();
		smallList = new ArrayList<Integer>();
		titleList = new ArrayList<String>();
		noviewList = new ArrayList<Integer>();
		
		loadData();
		list = (ListView) findViewById(R.id.list);
		IconicAdapter adapter = new IconicAdapter(this);		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// First tap picks a top-level category, second tap opens the search list
					if(selectBig == -1){
						// position indexes the parallel lists filled by the last loadData, so they
						// must stay in step with what the adapter shows.
						selectBig = bigList.get(position);
						loadData();
						((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
					}else{
						selectMedium = middleList.get(position);
						Intent intent;
						intent = new Intent(GoodsCategory.this, SearchList.class);
						// SearchList receives every value as a string, and its result comes back
						// to onActivityResult under SEARCH_LIST.
						intent.putExtra("etParentValue","3");
						intent.putExtra("etAreaValue",String.valueOf(selectBig));
						intent.putExtra("etSubAreaValue",String.valueOf(selectMedium));
						intent.putExtra("etCategoryValue",String.valueOf(selectSmall));
						intent.putExtra("etTitleValue", titleList.get(position));
						startActivityForResult(intent, SEARCH_LIST);
					}
			}
		});
    }
	/**
	 * The adapter is backed by titleList itself, so loadData's clear-and-refill followed by
	 * notifyDataSetChanged updates the rows. titleList must exist before this adapter is built,
	 * which onCreate ensures.
	 */
	class IconicAdapter extends ArrayAdapter{
		Activity context;
		
		IconicAdapter(Activity context){
			super(context, R.layout.goods_category_item, titleList);
			
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			LayoutInflater inflater=context.getLayoutInflater();
			// A fresh row is inflated for every position, and convertView is not reused.
			View row=inflater.inflate(R.layout.goods_category_item, null);

			TextView label=(TextView)row.findViewById(R.id.list_txt_name);
			label.setText(titleList.get(position));
			
			return(row);
		}
	}
	
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
        try{
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){}
        
        if(checkDB != null){ checkDB.close(); }
        return checkDB != null;
	}
	
	/**
	 * Copies the asset in 1024-byte chunks until read returns no more bytes, overwriting any file
	 * already at the destination.
	 */
	private void copyDataBase() throws IOException{
        InputStream input = getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream output = new FileOutputStream(outFileName);
        
        byte []buffer = new byte[1024];
        int length;
        
        while((length = input.read(buffer)) > 0){
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();
        
	}
	public void createDataBase() throws IOException{
		// A failed copy reaches the caller's IOException handler, which shows the toast.
		try{ copyDataBase(); }
		catch (IOException e){ throw new IOException("Error copying database", e); }
	}
	public void loadData(){
		SQLiteDatabase db = null;
		
		try{
			// The database is copied from assets on every load, so the query below reads the
			// asset's contents. If the copy fails, a toast shows and the open is still attempted
			// on whatever file exists.
			createDataBase();
		}catch(IOException ioe){
			Toast.makeText(this, "DB 파일을 생성할 수 없습니다.", Toast.LENGTH_LONG).show();
		}
		
		listcount = 0;
		
		 try {
			 String myPath = DB_PATH + DB_NAME;
			 db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			 String[] columns = {"*"};
			 Cursor cur = db.query("goods", columns, null, null, null, null, null);
			 startManagingCursor(cur);
			 
			 bigList.clear();
			 middleList.clear();
			 smallList.clear();		
			 titleList.clear();
			 noviewList.clear();
			 
			 int big, middle, small, noview;
			 String title;			 
			 while(cur.moveToNext()){
				// Columns are read by position, so the goods table must hold the big, middle and
				// small codes, the title and noview in that order.
				big = cur.getInt(0);
				middle = cur.getInt(1);
				small = cur.getInt(2);
				title = cur.getString(3);
				noview = cur.getInt(4);
				
				// At the top level, only rows with middle 0, small 0 and noview 0 are listed;
				// after a selection, only rows of that big code with a nonzero middle code are
				// listed. For example, with selectBig 2 the row (2, 3, 0, title, 0) is listed and
				// (2, 0, 0, title, 0) is not. Rows are added only while selectMedium is -1.
				if(selectBig == -1){
					if(middle == 0 && small == 0 && noview == 0) {
						bigList.add(big);
						middleList.add(middle);
						smallList.add(small);
						titleList.add(title);
						noviewList.add(noview);				
						listcount++;
					}
				}else{
					if(selectMedium == -1){
						if(big == selectBig && middle != 0 && small == 0 && noview == 0) {
							bigList.add(big);
							middleList.add(middle);
							smallList.add(small);
							titleList.add(title);
							noviewList.add(noview);				
							listcount++;
						}
					}
				}
			 }
			 // The cursor is closed with its database, so the activity must not requery it later.
			 stopManagingCursor(cur);
			 cur.close();
			 if(db != null) { db.close(); }
		 }catch(Exception e){
			 Toast.makeText(this, "ERROR IN CODE:" + e.toString(), Toast.LENGTH_LONG).show();
		 }
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		float x = event.getX();
		float y = event.getY();

		// Coordinates are raw pixels, and this method sees only touches that no child view, such
		// as the list, has consumed.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// The top-left area goes back: at the top level it closes the screen, otherwise it
			// clears both selections and reloads the top-level rows.
			if( x>=0 && y>=40 && x<=110 && y<=108 ){
				Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE); 
				vibrator.vibrate(50);
				if(selectBig == -1){
					finish();
				}else{
					selectBig = -1;
					selectMedium = -1;
					loadData();
					((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
				}
			}else if(x>=0 && y>=715  && x<=160 && y<=839){
				// The bottom strip from y 715 to 839 is split into three 160-pixel columns, which
				// close the screen with HOME, SEARCH or CONTACT_US as rtMenuValue.
				Uri data = Uri.parse("content://menu/home");
				Intent out = new Intent(null, data); 

				out.putExtra("rtMenuValue", "HOME");
				setResult(RESULT_OK, out); 
				finish(); 
			}else if(x>=160 && y>=715  && x<=320 && y<=839){
				Uri data = Uri.parse("content://menu/search");
				Intent out = new Intent(null, data); 

				out.putExtra("rtMenuValue", "SEARCH");
				setResult(RESULT_OK, out); 
				finish(); 
			}else if(x>=320 && y>=715  && x<=480 && y<=839){	
				Uri data = Uri.parse("content://menu/contac_us");
				Intent out = new Intent(null, data); 

				out.putExtra("rtMenuValue", "CONTACT_US");
				setResult(RESULT_OK, out); 
				finish(); 
			}
		}
		return super.onTouchEvent(event);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode){
	        case SEARCH_LIST:{
	            if(resultCode == RESULT_OK){

	            	// Each recognised menu value is passed on to this activity's own caller and
	            	// the screen closes; any other value, or a non-OK result, keeps it open.
	            	String menuval = data.getStringExtra("rtMenuValue");

					if(menuval.equals("HOME")){
						Uri uriData = Uri.parse("content://menu/home");
						Intent out = new Intent(null, uriData); 

						out.putExtra("rtMenuValue", "HOME");
						setResult(RESULT_OK, out); 
						finish(); 
	            	}else if(menuval.equals("QRCODE")){
	            		Uri uriData= Uri.parse("content://menu/qrcode");
						Intent out = new Intent(null, uriData); 

						out.putExtra("rtMenuValue", "QRCODE");
						setResult(RESULT_OK, out); 
						finish(); 
	            	}else if(menuval.equals("SEARCH")){
	            		Uri uriData= Uri.parse("content://menu/search");
						Intent out = new Intent(null, uriData); 

						out.putExtra("rtMenuValue", "SEARCH");
						setResult(RESULT_OK, out); 
						finish(); 
	            	}else if(menuval.equals("CONTACT_US")){
	            		Uri uriData = Uri.parse("content://menu/contac_us");
						Intent out = new Intent(null, uriData); 

						out.putExtra("rtMenuValue", "CONTACT_US");
						setResult(RESULT_OK, out); 
						finish(); 
	            	}
		        }
	            break;
	        }
		}
	}	
}
