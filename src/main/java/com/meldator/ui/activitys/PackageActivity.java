/*
 * Lists the packages of one group. groupId and title come from the starting intent. initView shows
 * a loading dialog and requests the wares through HTTPInterface with request id 12. The response
 * listener fills the adapter and reveals the list, or shows a failure toast. Tapping a package
 * opens PackagePayActivity with that WareInfo and the same groupId. The title's right text opens a
 * help web page in SettingPageActivity.
 */
package com.meldator.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.core.UCore;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.WareInfo;
import com.meldator.http.result.WareResult;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

/********************************************************************
 * @brief : PackageActivity
 */
public class PackageActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView packageListView;
    private PackageListAdapter packageListAdapter;
    private LinearLayout packageLayout;

    private String strGroupId;
    private String strTitle;

    public static final int MSG_UPDATE_DATA = 10;

    @Override
    public void initData() {
        // getStringExtra returns null when an extra is missing, and that null goes on to the title
        // and to the request.
        strGroupId = getIntent().getStringExtra("groupId");
        strTitle = getIntent().getStringExtra("title");
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_package;
    }

    @Override
    public void initView() {
        titleBar.setTitleName(strTitle);
        titleBar.setTvRight(getString(R.string.recharge_tips));
        packageLayout = (LinearLayout) findViewById(R.id.ll_package_list);
        // The list stays invisible until a valid response arrives; INVISIBLE still keeps its space
        // in the layout.
        packageLayout.setVisibility(View.INVISIBLE);
        packageListView = (ListView) findViewById(R.id.PackageListView);
        packageListAdapter = new PackageListAdapter(this);
        packageListView.setAdapter(packageListAdapter);
        packageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        packageListView.setOnItemClickListener(this);

        showLoadingDialog(getString(R.string.getting_packagelist));
        // Id 12 must match the case in onRequestFinished. Field initializers run at construction,
        // so httoResponseListener is already set here even though it is declared below.
        HTTPInterface.getInstance().getWareInterface(strGroupId, httoResponseListener, 12);
    }

    private HTTPResponseListener<BaseResult> httoResponseListener = new HTTPResponseListener<BaseResult>() {
        @Override
        public void onRequestFinished(BaseResult result, int statusCode, int dateID) {
            // The loading dialog is closed for every response, whatever its id.
            closeProgressDialog();
            switch (dateID) {
                case 12:
                    WareResult wareResult = (WareResult) result;
                    // A null or invalid WareResult hides the list and shows a failure toast. A
                    // valid one hands its ware list to the adapter, which keeps that list and does
                    // not copy it.
                    if ((wareResult != null) && (wareResult.isValid())) {
                        packageListAdapter.setData(wareResult.getWareInfos());
                        packageLayout.setVisibility(View.VISIBLE);
                    } else {
                        packageLayout.setVisibility(View.INVISIBLE);
                        CustomToast.showCenterToast(PackageActivity.this, getString(R.string.getting_packagelist_fail), Toast.LENGTH_LONG);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable error, int stateID) {
            // On failure, the dialog is closed and a general error toast is shown; the list keeps
            // its visibility, which is invisible on the first load.
            closeProgressDialog();
            CustomToast.showCenterToast(PackageActivity.this, getString(R.string.request_error), Toast.LENGTH_LONG);
        }
    };

    @Override
    public void setListener() {
        titleBar.setTvRightOnClickListener(
                new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PackageActivity.this, SettingPageActivity.class);
                    // PAGE_SETTING_LOAD_WEB_VIEW tells SettingPageActivity to load the "url" extra
                    // under the given title.
                    intent.putExtra("url", "http://help.example/commons/androidBuyInstructions.jsp");
                    intent.putExtra("title", getString(R.string.recharge_tips));
                    intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_LOAD_WEB_VIEW);
                    startActivity(intent);
                }
            });
    }

    @Override
    public void handleUIEvent(Object sender, int dataId, Object obj) {
    }

    @Override
    public void registerListener() {
        UCore.getInstance().addUIListener(this);
    }

    @Override
    public void unregisterListener() {
        UCore.getInstance().removeUIListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PackagePayActivity.class);
        // The position maps straight to an index in the adapter's list, and getItem returns
        // Object, so the result is cast back to WareInfo.
        WareInfo wr = (WareInfo) packageListAdapter.getItem(position);
        intent.putExtra(WareInfo.KEY_WARE_ENTITY, wr);
        intent.putExtra("groupId", strGroupId);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                this.finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void closeProgressDialog() {
        closeLoadingDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /********************************************************************
     * @brief : PackageListAdapter
     ******************************************************************/
    public class PackageListAdapter extends BaseAdapter {

        private Context context;
        /**
         * This list must never be null, because getCount and getView call it directly. setData
         * replaces the reference and does not merge.
         */
        private List<WareInfo> mList = null;

        public PackageListAdapter(Context c) {
            this.context = c;
            mList = new ArrayList<WareInfo>();
        }

        /**
         * Keeps the list passed in as it is, without copying it.
         */
        public PackageListAdapter(Context c, ArrayList<WareInfo> list) {
            this.context = c;
            mList = list;
        }

        public void setData(List<WareInfo> list) {
            mList = list;
            // notifyDataSetChanged makes the ListView call getCount and getView again with the new
            // list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView entry;
            // Each row is inflated once, and its two TextViews are cached in the view's tag.
            // Recycled rows skip inflating and findViewById.
            if (convertView == null) {
                entry = new ItemView();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.adapter_package_item, null);
                entry.name = (TextView) convertView.findViewById(R.id.tv_package_name);
                entry.desc = (TextView) convertView.findViewById(R.id.tv_package_desc);
                convertView.setTag(entry);
            } else {
                entry = (ItemView) convertView.getTag();
            }
            // Both texts are set on every call, so a recycled row never shows the previous item's
            // name or description.
            String name = mList.get(position).getName();
            entry.name.setText(name);
            entry.desc.setText(mList.get(position).getDesc());
            return convertView;
        }
        private class ItemView {
            TextView name;
            TextView desc;
        }
    }

}
