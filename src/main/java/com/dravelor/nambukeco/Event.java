/*
 * Lets the user join an event. The join button starts UploadImageActivity with the user, event and
 * content identifiers and etNotPointValue, which all start as empty strings. When that screen
 * returns RESULT_OK with rtReturnValue REFRESH, the status text reports the entry as registered.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * The event screen: the user takes part in the event by sending a photo through
 * UploadImageActivity, and a registered entry is shown here.
 */
public class Event extends Activity {

	/**
	 * The request code onActivityResult matches; replies to any other request are ignored.
	 */
	private static final int UPLOAD_IMAGE = 1;

	private String userIdString = "";
	private String eventIdString = "";
	private String contentNumberString = "";
	private String notPointString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);

		findViewById(R.id.join_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Event.this, UploadImageActivity.class);
				intent.putExtra("etUserIdValue", userIdString);
				intent.putExtra("etEventIdValue", eventIdString);
				intent.putExtra("etContentNumberValue", contentNumberString);
				intent.putExtra("etNotPointValue", notPointString);
				startActivityForResult(intent, UPLOAD_IMAGE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read only for this request with RESULT_OK. Calling equals on the literal treats
		// a missing extra as no match.
		if (requestCode == UPLOAD_IMAGE && resultCode == RESULT_OK
				&& "REFRESH".equals(data.getStringExtra("rtReturnValue"))) {
			((TextView) findViewById(R.id.status)).setText("이벤트 참여가 등록되었습니다.");
		}
	}
}
