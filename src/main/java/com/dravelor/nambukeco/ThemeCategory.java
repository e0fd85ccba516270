/*
 * Shows a two-level theme menu read from a SQLite table that is copied out of the app's assets,
 * then hands the chosen entry to SearchList. onCreate and each level change call loadData, which
 * recopies the file, rereads the theme table and refills five parallel lists; IconicAdapter draws
 * rows from titleList. The first tap picks a top-level entry and reloads its children, and the
 * second tap starts SearchList for a result. Touches outside the list hit fixed pixel zones for
 * back and a bottom menu, and menu results from SearchList are passed up to this activity's
 * caller.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ThemeCategory extends Activity {
	private ListView list;
	private static final int SEARCH_LIST = 1;
	private static final int MAP = 1;

	/**
	 * Parallel lists filled by loadData, where index i in each holds the big, middle and small
	 * codes, title and noview flag of the i-th listed row, matching the ListView position.
	 */
	private ArrayList<Integer> bigList;
	private ArrayList<Integer> middleList;
	private ArrayList<Integer> smallList;
	private ArrayList<String> titleList;
	private ArrayList<Integer> noviewList;
	private int listcount = 0;
	private int currentPos = 0;

	/**
	 * The database file lives at DB_PATH + DB_NAME, and the asset with the same name is its
	 * source.
	 */
	private static String DB_PATH = "/sdcard/";
	private static String DB_NAME = "platform.sqlite";

	/**
	 * -1 means nothing is chosen, and selectBig == -1 means the top level is shown; otherwise the
	 * children of selectBig are shown.
	 */
	private int selectBig = -1;
	private int selectMedium = -1;
	private int selectSmall = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_category);
		bigList = new ArrayList<Integer>();
		middleList = new ArrayList<Integer>();
		smallList = new ArrayList<Integer>();
		titleList = new ArrayList<String>();
		noviewList = new ArrayList<Integer>();

		loadData();

		list = (ListView) findViewById(R.id.list);

		IconicAdapter adapter = new IconicAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// At the top level a tap records the big code and reloads to show its children.
				// The adapter reads the same titleList, so notifyDataSetChanged redraws the
				// refilled rows.
				if (selectBig == -1) {
					selectBig = bigList.get(position);
					loadData();
					((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
				} else {
					// At the second level the row's middle code and title go to SearchList with
					// selectBig; selectSmall is still at its initial -1, so that extra carries
					// "-1".
					selectMedium = middleList.get(position);

					Intent intent = new Intent(ThemeCategory.this, SearchList.class);

					intent.putExtra("etParentValue", "2");
					intent.putExtra("etAreaValue", String.valueOf(selectBig));
					intent.putExtra("etSubAreaValue", String.valueOf(selectMedium));
					intent.putExtra("etCategoryValue", String.valueOf(selectSmall));
					intent.putExtra("etTitleValue", titleList.get(position));
					startActivityForResult(intent, SEARCH_LIST);
				}
			}
		});

	}

	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database does't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	/**
	 * Copies the asset in 1024-byte chunks until read returns 0 or -1. FileOutputStream truncates
	 * the target, so an existing file is overwritten.
	 */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = getAssets().open(DB_NAME);
		// Path of the database file
		String outFileName = DB_PATH + DB_NAME;
		// Open the db file as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void createDataBase() throws IOException {
		try {
			copyDataBase();
		} catch (IOException e) {
			// A copy failure reaches loadData's IOException handler, which shows the toast.
			throw new IOException("Error copying database", e);
		}
	}

	public void loadData() {
		try
		{
			// Runs on every loadData call, so the file on storage is replaced by the asset before
			// each read. If copying fails, the toast shows and the read still tries whatever file
			// is there.
			createDataBase();
		}
		catch(IOException e)
		{
			Toast.makeText(this, "DB 파일을 생성할 수 없습니다.", Toast.LENGTH_LONG).show();
		}

		listcount = 0;
		int big, middle, small, noview;
		String title;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
					SQLiteDatabase.OPEN_READONLY);

			// Columns are read by position: 0 big, 1 middle, 2 small, 3 title, 4 noview.
			Cursor cursor = db.query("theme", new String[] { "*" }, null,
					null, null, null, null);
			startManagingCursor(cursor);
			// Lists are cleared only after the query succeeds, so an open or query failure leaves
			// the previous rows on screen and shows the error toast instead.
			bigList.clear();
			middleList.clear();
			smallList.clear();
			titleList.clear();
			noviewList.clear();

			while (cursor.moveToNext()) {
				big = cursor.getInt(0);
				middle = cursor.getInt(1);
				small = cursor.getInt(2);
				title = cursor.getString(3);
				noview = cursor.getInt(4);

				// Top level keeps rows with middle and small both 0; second level keeps rows of
				// the chosen big with a nonzero middle and small 0. Only rows with noview == 0 are
				// listed.
				if (selectBig == -1) {
					// For example, row (5, 0, 0, t, 0) appears at the top level, while (5, 0, 0,
					// t, 1) stays hidden.
					if (middle == 0 && small == 0 && noview == 0) {
						bigList.add(big);
						middleList.add(middle);
						smallList.add(small);
						titleList.add(title);
						noviewList.add(noview);
						listcount++;
					}
				} else {
					if (selectMedium == -1) {
						// With selectBig 5, row (5, 2, 0, t, 0) is listed, but (5, 2, 7, t, 0) and
						// (4, 2, 0, t, 0) are not. If selectMedium is already set, no row passes
						// and the lists end up empty.
						if (big == selectBig && middle != 0 && small == 0 && noview == 0) {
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
			stopManagingCursor(cursor);
			cursor.close();
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			Toast.makeText(this, "ERROR IN CODE:" + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called only for touches that no view under the activity handled, so taps on list rows go to
	 * the click listener instead. Zones are fixed pixel rectangles, checked in order on
	 * ACTION_DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x;
		float y;
		x = event.getX();
		y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Back zone: vibrates for 50 ms, then closes the activity at the top level, or returns
			// from the second level to the top by clearing both selections and reloading.
			if ((x >= 0 && y >= 40)
					&& (x <= 110 && y <= 108))
			{
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				if (selectBig == -1)
					finish();
				else {
					selectBig = -1;
					selectMedium = -1;
					loadData();
					((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
				}
			}
			else if ((x >= 0 && y >= 715)
					&& (x <= 160 && y <= 839))
			{
				// The bottom bar spans y 715 to 839 in three 160-pixel bands, and an edge such as
				// x = 160 falls in the first band that matches, here home. A tap at (200, 800)
				// selects search. Each band returns its rtMenuValue to the caller and finishes.
				Uri uri = Uri.parse("content://menu/home");
				Intent result = new Intent(null, uri);
				result.putExtra("rtMenuValue", "HOME");
				setResult(RESULT_OK, result);
				finish();
			}
			else if ((x >= 160 && y >= 715)
					&& (x <= 320 && y <= 839))
			{
				Uri uri = Uri.parse("content://menu/search");
				Intent result = new Intent(null, uri);
				result.putExtra("rtMenuValue", "SEARCH");
				setResult(RESULT_OK, result);
				finish();
			}
			else if ((x >= 320 && y >= 715)
					&& (x <= 480 && y <= 839))
			{
				Uri uri = Uri.parse("content://menu/contac_us");
				Intent result = new Intent(null, uri);
				result.putExtra("rtMenuValue", "CONTACT_US");
				setResult(RESULT_OK, result);
				finish();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards SearchList's menu choice: for HOME, QRCODE, SEARCH or CONTACT_US this activity
		// returns the same rtMenuValue and finishes. Any other value or a non-OK result keeps it
		// open on the current level.
		if(requestCode == SEARCH_LIST && resultCode==RESULT_OK){
			String result = data.getStringExtra("rtMenuValue");
			if (result.equals("HOME"))
			{
				Uri uri = Uri.parse("content://menu/home");
				Intent rtResult = new Intent(null, uri);
				rtResult.putExtra("rtMenuValue", "HOME");
				setResult(RESULT_OK, rtResult);
				finish();
			}
			else if (result.equals("QRCODE"))
			{
				Uri uri = Uri.parse("content://menu/qrcode");
				Intent rtResult = new Intent(null, uri);
				rtResult.putExtra("rtMenuValue", "QRCODE");
				setResult(RESULT_OK, rtResult);
				finish();
			}
			else if (result.equals("SEARCH"))
			{
				Uri uri = Uri.parse("content://menu/search");
				Intent rtResult = new Intent(null, uri);
				rtResult.putExtra("rtMenuValue", "SEARCH");
				setResult(RESULT_OK, rtResult);
				finish();
			}
			else if (result.equals("CONTACT_US"))
			{
				Uri uri = Uri.parse("content://menu/contac_us");
				Intent rtResult = new Intent(null, uri);
				rtResult.putExtra("rtMenuValue", "CONTACT_US");
				setResult(RESULT_OK, rtResult);
				finish();
			}
		}
	}

	/**
	 * Draws each row from titleList by position, inflating a new theme_category_item view on every
	 * call without reusing convertView.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			// Passes titleList itself as the backing list, so the row count follows loadData's
			// refills once notifyDataSetChanged is called.
			super(context, R.layout.theme_category_item, titleList);

			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.theme_category_item, null);
			TextView title = (TextView) row.findViewById(R.id.list_txt_name);

			title.setText(titleList.get(position));

			return (row);
		}
	}
}
