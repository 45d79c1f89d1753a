/*
 * Search start screen with a stored search history. Entries are JSON objects with a "title", kept
 * in a JSON array that LocalStorage saves under the key "history" and reloads on start. A search
 * term, passed in as the intent extra "text" or typed and confirmed with Enter, is added unless an
 * equal title is already there. The history is then saved and SearchListActivity is opened with
 * the term as "title". The list shows the history newest first, opens a search on tap and deletes
 * an entry with its delete icon; the public static instance refers to the live screen until it is
 * destroyed.
 */
package com.selnolia.video.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchIndexActivity extends IGMBasicActivity implements XListView.IXListViewListener {
	public static SearchIndexActivity instance;
	public Button cancelButton;
	/**
	 * Entries are appended in order of use, so the last element is the newest; the adapter and the
	 * item click handler both reverse indexes against this order.
	 */
	private JSONArray historyArray = new JSONArray();
	private LocalStorage historyStorage;
	private HistoryAdapter historyAdapter;
	
	@Override
	public int getLayout() {
		return R.layout.search_index_layout;
	}
	
	@Override
	public boolean isGestureBack() {
		return false;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onLoader() {
		// instance points to the most recently loaded search screen while it lives.
		instance = this;
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		Button button = (Button) thisActivity.findViewById(R.id.bBack);
		TextView titleView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
		titleView.setText("搜索");
		Button barButton = (Button) thisActivity.findViewById(R.id.bRight);
		barButton.setVisibility(View.GONE);

		cancelButton = (Button) thisActivity.findViewById(R.id.bCannel);
		final EditText inputText = (EditText) thisActivity.findViewById(R.id.eTInput);
		historyAdapter = new HistoryAdapter(thisActivity);
		XListView historyView = (XListView) thisActivity.findViewById(R.id.lVHistory);
		historyView.setPullLoadEnable(false);
		historyView.setAdapter(historyAdapter);
		historyView.setPullRefreshEnable(false);
		historyView.setXListViewListener(this);
		historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The value cast from id is overwritten at once, and the entry is found from the
				// position instead: with 3 entries, position 1 gives index 2, the newest entry.
				int index = (int) id;
				index = historyArray.length() - position;
				Intent intent = new Intent();
				intent.putExtra("title", historyArray.optJSONObject(index).optString("title"));
				intent.setClass(thisActivity, SearchListActivity.class);
				thisActivity.startActivity(intent);
			}
		});
		
		historyStorage = new LocalStorage(thisActivity);
		historyArray = historyStorage.loadArray("history");
		// A null result from loadArray is replaced by an empty history, so later length() and put
		// calls work.
		if (historyArray == null) {
			historyArray = new JSONArray();
		}
		
		String str = thisActivity.getIntent().getStringExtra("text");
		if (str != null && str.length() != 0) {
			boolean isSame = false;
			// Only an exactly equal title counts as a duplicate; a repeated term is not moved, so
			// it keeps its old place in the list.
			for (int i = 0; i < historyArray.length(); i++) {
				JSONObject object = historyArray.optJSONObject(i);
				if (object.optString("title").equals(str)) {
					isSame = true;
				}
			}
			if (isSame == false) {
				JSONObject object = new JSONObject();
				try {
					object.put("title", str);
					historyArray.put(object);
				} catch (JSONException e) {
				}
			}
			Intent intent = new Intent();
			intent.putExtra("title", str);
			intent.setClass(thisActivity, SearchListActivity.class);
			thisActivity.startActivity(intent);
			// Saved after the results screen is started; the adapter refresh then shows any new
			// entry at the top.
			historyStorage.saveArray(historyArray, "history");
			historyAdapter.notifyDataSetChanged();
		}
		
		
		inputText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key code is checked, not the action; returning false at the end leaves
				// the Enter event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Only a zero-length field is skipped, and that Enter is consumed; a field
					// holding only spaces is still searched.
					if (inputText.getText().length() == 0) {
						return true;
					}
	
					boolean isSame = false;
					for (int i = 0; i < historyArray.length(); i++) {
						JSONObject object = historyArray.optJSONObject(i);
						if (object.optString("title").equals(inputText.getText().toString())) {
							isSame = true;
						}
					}
					if (isSame == false) {
						JSONObject object = new JSONObject();
						try {
							object.put("title", inputText.getText().toString());
							historyArray.put(object);
						} catch (JSONException e) {
						}
					}
					Intent intent = new Intent();
					intent.putExtra("title", inputText.getText().toString());
					intent.setClass(thisActivity, SearchListActivity.class);
					thisActivity.startActivity(intent);
					
					historyStorage.saveArray(historyArray, "history");
					
					// After launching the search, the field is cleared, the keyboard is hidden and
					// the cancel button is hidden.
					inputText.setText("");
					HideKeyboard(inputText);
					cancelButton.setVisibility(View.GONE);
					historyAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HideKeyboard(inputText);
				cancelButton.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed screen is not kept by the static field.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Hides the soft keyboard for the window that v is attached to, and does nothing when the
	 * input method manager reports it is not active.
	 */
	public static void HideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}
	
	/**
	 * The row count comes from historyArray, so ArrayAdapter's own item list is never filled;
	 * resource 0 is passed because getView inflates its own layout.
	 */
	public class HistoryAdapter extends ArrayAdapter<Object> {
		public HistoryAdapter(Activity context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			return historyArray == null ? 0 : historyArray.length();
		}

		@Override
		public View getView(final int index, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on each call, and the recycled view is ignored. The row index
			// is reversed against the array: with 3 entries, row 0 shows entry 2 and row 2 shows
			// entry 0.
			View cellView = inflater.inflate(R.layout.search_history_cell, null);
			
			// 最新的记录显示在最前
			final int position = historyArray.length() - 1 - index;
			final ImageView deleteButton = (ImageView) cellView.findViewById(R.id.iVDel);
			TextView titleText = (TextView) cellView.findViewById(R.id.tVHistory);
			
			JSONObject object = historyArray.optJSONObject(position);
			titleText.setText(object.optString("title"));
			
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@TargetApi(Build.VERSION_CODES.KITKAT)
				@Override
				public void onClick(View v) {
					// JSONArray.remove requires API 19, hence the TargetApi annotation. The
					// reversed index captured when the row was built is removed, then the history
					// is saved and the list redrawn.
					historyArray.remove(position);
					historyStorage.saveArray(historyArray, "history");
					historyAdapter.notifyDataSetChanged();
				}
			});
			return cellView;
		}
	}

}
