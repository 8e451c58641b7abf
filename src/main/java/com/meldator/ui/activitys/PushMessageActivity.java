/*
 * Lists push messages from the local database in pages of lineSize rows and appends the next page
 * when the list comes to rest at its end. The first page loads in initView, and it reloads when
 * UCore posts U_XG_PUSH_MESSAGE. All database work goes through Runnables posted to getHandler().
 * A long press asks before deleting: on confirm the row is removed from the adapter, deleted from
 * the database, and a U_DEL_MSG_LOG event is posted carrying the deleted entry and a replacement
 * entry.
 */
package com.meldator.ui.activitys;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garlero.vphone.R;
import com.meldator.core.UCore;
import com.meldator.data.DBManager;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.cell.UPushMsg;
import com.meldator.ui.adapter.PushMessageAdapter;
import com.meldator.ui.view.CustomDialog;

import java.util.HashMap;
import java.util.List;

public class PushMessageActivity extends BaseActivity {

	/**
	 * Intent key for the UMsgLog read in initData; when it is absent, pushEntity stays null and
	 * loadPushMessage loads no rows.
	 */
	public static final String PUSH_KEY = "push_number";
	private PushMessageAdapter pushAdapter;
	private ListView pushListView;
	private UMsgLog pushEntity;
	private int currentPage = 1;
	private int pageCount;
	/**
	 * Page size used both for the database query limit and for the page count.
	 */
	private static final int lineSize = 5;
	private DBManager dbHelper;
	/**
	 * Written by onScroll and read by onScrollStateChanged, so the paging decision uses the last
	 * scroll position reported.
	 */
	private boolean isLast = false;
	private int firstItem;
	private int lastItem;

	/**
	 * 初始化数据
	 */
	@Override
	public void initData() {
		pushEntity = (UMsgLog) getIntent().getSerializableExtra(PUSH_KEY);
		dbHelper = DBManager.getInstance();
	}

	/**
	 * 获取父类layout view
	 */
	@Override
	protected int getContentView() {
		return R.layout.layout_push_view;
	}

	/**
	 * 初始化view
	 */
	@Override
	public void initView() {
		titleBar.setTitleName(getString(R.string.app_name));
		pushListView = (ListView) findViewById(R.id.push_list_view);
		pushAdapter = new PushMessageAdapter(this);
		pushListView.setAdapter(pushAdapter);
		loadPushMessage();
	}

	/**
	 * 监听事件
	 */
	@Override
	public void setListener() {
		pushAdapter.setOnLongClickLinstener(onLongClickListener);
		pushListView.setOnScrollListener(onScrollListener);
	}

	/**
	 * 长按监听
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		// These fields belong to the one shared listener: position is overwritten on every long
		// press, and entity is set when a delete is confirmed.
		UPushMsg entity;
		private int position;

		@Override
		public boolean onLongClick(View v) {
			// Expects the row view's tag to hold its adapter position as an Integer; any other tag
			// makes this cast throw.
			position = (Integer) v.getTag();
			CustomDialog.createBottomDilaogMenu(PushMessageActivity.this,
					getString(R.string.dialog_title_warning),
					getString(R.string.dialog_message_delete),
					true, null, // 删除
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The item is looked up again when the delete is confirmed, using the
							// position from the most recent long press.
							entity = (UPushMsg) pushAdapter.getItem(position);
							pushAdapter.removeIndex(entity);
							// The database delete is posted and runs after the adapter has already
							// dropped the row; it reads the entity field when it runs.
							getHandler().post(new Runnable() {
								public void run() {
									dbHelper.deletePushMessage(Integer
											.valueOf(String.valueOf(entity
													.getMsgId())));
								}
							});
							// Capacity 2 fits the two keys put below; "replace_log" may hold null
							// when getReplaceMessage finds no entry.
							HashMap<String, UMsgLog> map = new HashMap<String, UMsgLog>(
									2);
							UMsgLog delEntity = new UMsgLog();
							delEntity.setID(String.valueOf(entity.getMsgId()));
							delEntity.setContent(entity.getContent());
							delEntity.setTime(entity.getUpdateTime());
							delEntity.setType(UMsgLog.MSG_PUSH_RECV);
							delEntity.setNumber("95013770XX");
							map.put("del_log", delEntity);
							map.put("replace_log",
									getReplaceMessage(delEntity));
							UCore.getInstance().postCoreEvent(
									UCore.U_DEL_MSG_LOG, map);
						}
					}, true, null, null, true);
			return true;
		}
	};

	/**
	 * 根据删除的消息匹配相同消息
	 */
	private UMsgLog getReplaceMessage(UMsgLog delMsg) {
		// Scans the adapter's message logs in list order and stops at the first entry whose number
		// matches the deleted one. A newer entry returns null, an older one is returned, and one
		// with the same time is skipped. If nothing matches, or delMsg is null, it returns null.
		if (null != delMsg) {
			UMsgLog modityMsg = null;
			List<UMsgLog> logs = pushAdapter.getMsgData();
			for (UMsgLog msg : logs) {
				if (msg.matchNumber(delMsg.getNumber())) {
					if (msg.getTime() > delMsg.getTime()) {
						modityMsg = null;
						return modityMsg;
					} else if (msg.getTime() < delMsg.getTime()) {
						modityMsg = msg;
						return modityMsg;
					}
				}
			}
			return modityMsg;
		}
		return null;
	}

	/**
	 * 滚动监听
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A page is appended only when scrolling has stopped, the last row is visible, and
			// more pages remain. For example, with 12 rows, pageCount is 3, so pages 2 and 3 load
			// on two scrolls to the end, and nothing loads after that.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (isLast && currentPage < pageCount) {
						currentPage++;
						pushListView.setSelection(lastItem);
						appendNotifications("");
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstItem = firstVisibleItem;
			// lastItem is the index of the last loaded row; onScrollStateChanged selects it before
			// appending, so the list stays at the same point.
			lastItem = totalItemCount - 1;
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				isLast = true;
			} else {
				isLast = false;
			}
		}
	};

	/**
	 * 处理事件驱动
	 * 
	 */
	@Override
	public void handleUIEvent(Object sender, int dataId, Object obj) {
		switch (dataId) {
		// Reloads from page 1, then selects the first row that was visible before the event.
		case UCore.U_XG_PUSH_MESSAGE:
			loadPushMessage();
			pushListView.setSelection(firstItem);
			break;
		default:
			break;
		}
	}

	/**
	 * 注册事件监听
	 */
	@Override
	public void registerListener() {
		// Pairs with unregisterListener so that handleUIEvent receives UCore events only while
		// registered.
		UCore.getInstance().addUIListener(this);
	}

	/**
	 * 取消事件监听
	 */
	@Override
	public void unregisterListener() {
		UCore.getInstance().removeUIListener(this);
	}

	/**
	 * 重启动
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posts the new-message count update for the pushed number, then loads the first page on the
	 * handler, but only when a pushEntity came with the intent.
	 */
	private void loadPushMessage() {
		if (pushEntity != null) {
			UCore.getInstance().postCoreEvent(UCore.U_UPDATE_NEW_MSG_COUNT,
					pushEntity.getNumber());
		}
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (pushEntity != null) {
					int allRecorders = dbHelper.getPushCount();
					// Ceiling division: 12 rows give (4 + 12) / 5 = 3 pages, 10 give 2, and an
					// empty table gives 0.
					pageCount = (PushMessageActivity.lineSize - 1 + allRecorders)
							/ PushMessageActivity.lineSize;
					// Restarts paging at page 1, so a reload drops any pages appended earlier from
					// the adapter's data.
					currentPage = 1;
					List<UPushMsg> pushLists = dbHelper
							.queryLimitPush(currentPage,
									PushMessageActivity.lineSize,
									"");
					pushAdapter.setData(pushLists);
				}

			}
		});
	}

	/**
	 * Loads currentPage, which the scroll listener has already advanced, and recounts the pages so
	 * rows added since the last load are included.
	 */
	private void appendNotifications(final String id) {
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				int allRecorders = dbHelper.getPushCount();
				pageCount = (PushMessageActivity.lineSize - 1 + allRecorders)
						/ PushMessageActivity.lineSize;
				List<UPushMsg> pushLists = dbHelper
						.queryLimitPush(currentPage,
								PushMessageActivity.lineSize, id);

				// Appends to the adapter's existing list instead of replacing it, then notifies
				// the adapter so the list redraws.
				pushAdapter.getData().addAll(pushLists);
				pushAdapter.notifyDataSetChanged();
			}
		});
	}
}
