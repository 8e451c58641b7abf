/*
 * Shows the contacts from ContactManager in a list with a search box above it. initData reads the
 * contact list and initView hands it to a ContactsAdapter created with TYPE_SELECT_NUMBER and no
 * header. Each search passes ContactManager's matches to the adapter's startSearch.
 */
package com.meldator.ui.activitys;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlero.vphone.R;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.ContactsAdapter;
import com.meldator.ui.view.AutoSearchView;

import java.util.ArrayList;

public class ShowContactActivity extends BaseActivity {
	
	String mNumber;

	private ContactsAdapter	contactListAdapter;	// 联系人列表适配器
	private ListView		contactListView;	// 联系人列表view
	private ArrayList<UContact> contactList;
	
	private AutoSearchView	searchView;
	
	@Override
	protected int getContentView() {
		return R.layout.activity_show_contact;
	}

	@Override
	public void initData() {
		contactList = ContactManager.getInstance().getContacts();
	}

	@Override
	public void initView() {
		showBaseTitleLine(false);
		titleBar.setTitleName(getString(R.string.main_contact));
		contactListView = (ListView) findViewById(R.id.contact_listview);
		contactListAdapter = new ContactsAdapter(this, ContactsAdapter.TYPE_SELECT_NUMBER);
		contactListAdapter.setShowHeader(false);
		contactListView.setAdapter(contactListAdapter);
		
		searchView = (AutoSearchView) findViewById(R.id.show_contact_search_view);
		// The list loaded by initData is handed to the adapter only after the adapter is attached
		// to the ListView.
		contactListAdapter.setData(contactList);
	}

	@Override
	public void handleUIEvent(Object sender, int eventId, Object data) {
		
	}

	@Override
	public void registerListener() {
		
	}

	@Override
	public void unregisterListener() {
		
	}

	@Override
	public void setListener() {
		// Both listeners are fields set at construction, so they already exist when they are
		// attached here.
		contactListView.setOnItemClickListener(mItemClickListener);
		searchView.setOnSearchListener(onSearchListener);
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};
	
	private AutoSearchView.OnSearchListener onSearchListener = new AutoSearchView.OnSearchListener() {

		@Override
		public void onSearch(String key) {
	        // Each key runs a new ContactManager search, and its result replaces what the adapter
	        // shows.
	        contactListAdapter.startSearch(ContactManager.getInstance().searchContacts(key));
		}

		@Override
		public void onLongClickClear() {
			// Both clear callbacks hand the action back to the search view itself.
			searchView.longclear();
		}

		@Override
		public void onClickClear() {
			searchView.clickClear();
		}

	};

}
