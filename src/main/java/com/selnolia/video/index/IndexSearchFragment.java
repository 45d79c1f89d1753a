/*
 * Keeps a search history saved under the key "history" in LocalStorage and shows it newest first.
 * Pressing Enter in the input field adds the text if no entry has that exact title, opens
 * SearchListActivity with it, saves the list, clears the field and hides the keyboard and cancel
 * button. A row's delete icon removes its entry, saves and redraws. initView stores the fragment
 * in the static instance, which together with the public cancelButton lets other code reach this
 * screen.
 */
package com.selnolia.video.index;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.search.SearchListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexSearchFragment extends IGMBasicFragment implements XListView.IXListViewListener {

	private SearchHistoryAdapter historyAdapter;
	private JSONArray historyList = new JSONArray();
	public Button cancelButton;
	public static IndexSearchFragment instance;
	private LocalStorage historyStore;
	
	@Override
	public int getLayoutId() {
		return R.layout.search_index_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		return FrameMainActivity.instance;
	}

	@Override
	public void initView() {
		instance = this;
		cancelButton = (Button) activity.findViewById(R.id.bCannel);
		final EditText editText = (EditText) activity.findViewById(R.id.eTInput);
		historyAdapter = new SearchHistoryAdapter(activity);
		XListView listView = (XListView) activity.findViewById(R.id.lVHistory);
		listView.setPullLoadEnable(false);
		listView.setAdapter(historyAdapter);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// history is shown newest first
				int index = historyList.length()-position;
				Intent intent = new Intent();
				intent.putExtra("title", historyList.optJSONObject(index).optString("title"));
				intent.setClass(activity, SearchListActivity.class);
				activity.startActivity(intent);
			}
		});
		historyStore = new LocalStorage(activity);
		historyList = historyStore.loadArray("history");
		// loadArray gives null when nothing is saved, and the empty array keeps getCount and the
		// Enter handler working.
		if (historyList == null) {
			historyList = new JSONArray();
		}
		
		editText.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only keyCode is checked, not the action; once the first Enter event has cleared
				// the field, a further event for the same key stops at the empty check.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (editText.getText().length() == 0) {
						return true;
					}
					
					boolean found = false;
					// Exact string match; a repeated search is neither added again nor moved to
					// the front.
					for (int i=0; i<historyList.length(); i++) {
						if (historyList.optJSONObject(i).optString("title").equals(editText.getText().toString()))
						{
							found = true;
						}
					}
					
					if (!found) {
						JSONObject add = new JSONObject();
						try {
							add.put("title", editText.getText().toString());
							historyList.put(add);
						} 
						catch (JSONException e) {
						}
					}
					
					// The intent takes the text before setText("") clears it a few lines below.
					Intent intent = new Intent();
					intent.putExtra("title", editText.getText().toString());
					intent.setClass(activity, SearchListActivity.class);
					activity.startActivity(intent);
					
	    			historyStore.saveArray(historyList, "history");
					
	    			editText.setText("");
					hideKeyboard(editText);
					cancelButton.setVisibility(View.GONE);
					historyAdapter.notifyDataSetChanged();
				}	
				
				// Returning false lets the EditText handle the key as usual.
				return false;
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard(editText);
				cancelButton.setVisibility(View.GONE);
			}
		});
	}

	public static void hideKeyboard(View editText) {
		InputMethodManager inputManager = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The soft keyboard is hidden only when the input method is active for this window.
		if (inputManager.isActive()) {
			inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(),
				0);	
		}			
	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
	
	public class SearchHistoryAdapter extends ArrayAdapter<Object> {

		public SearchHistoryAdapter(Activity activity) {
			super(activity, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View cell;
			LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.search_history_cell, null);
			// Reverses the order so row 0 shows the last appended entry; with 3 entries, row 0
			// shows entry 2.
			final int index = historyList.length()-1-position;
			ImageView iVDel = (ImageView) cell.findViewById(R.id.iVDel);
			TextView tVHistory = (TextView) cell.findViewById(R.id.tVHistory);

			tVHistory.setText(historyList.optJSONObject(index).optString("title"));
			iVDel.setOnClickListener(new OnClickListener() {
				
				@TargetApi(Build.VERSION_CODES.KITKAT) 
				@Override
				public void onClick(View v) {
					// index was captured when the row was drawn; the redraw after saving
					// recomputes it for the remaining rows. JSONArray.remove needs API 19, hence
					// the KITKAT annotation.
					historyList.remove(index);
	    			historyStore.saveArray(historyList, "history");
					historyAdapter.notifyDataSetChanged();
				}
			});
			
			return cell;
		}

		@Override
		public int getCount() {
			return historyList == null ? 0 : historyList.length();
		}	
	}

}
