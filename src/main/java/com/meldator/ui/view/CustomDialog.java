/*
 * Builds and immediately shows bottom-anchored dialogs (list menus, title and description prompts,
 * an update notice, text-entry warnings) plus a plain loading dialog, each from an inflated
 * layout. Constructors that take a layout inflate it at once and keep it until onCreate installs
 * it as the content, so the static factories can look up and fill child views before show(). The
 * list and message variants all go through createDialogMenu, which toggles four sections of one
 * layout by flag. The update and warning variants repeat the same button, positioning and cancel
 * setup on their own layouts. Every button click dismisses the dialog before calling the caller's
 * listener.
 */
package com.meldator.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.ui.adapter.BottomMenuAdapter;

public class CustomDialog extends Dialog {

    /**
     * Root view inflated by the layout constructors. It stays null with the single-argument
     * constructor, in which case onCreate sets no content and getCustomView returns null.
     */
    private View mDialogView = null;

    public CustomDialog(Context context) {
        super(context, R.style.TocDialog);
    }

    public CustomDialog(Context context, int layoutID) {
        super(context, R.style.TocDialog);
        // Inflated without a parent, so layout parameters on the XML root are not applied.
        // Inflating here rather than in onCreate lets the factories reach child views before the
        // dialog is shown.
        mDialogView = LayoutInflater.from(context).inflate(layoutID, null);
    }

    /**
     * Same as the two-argument form but with a caller-chosen theme; the update, warning and
     * createDialogMenu factories use it with MenuTheme_DataSheet, while the loading dialog keeps
     * TocDialog.
     */
    public CustomDialog(Context context, int layoutID, int theme) {
        super(context, theme);
        mDialogView = LayoutInflater.from(context).inflate(layoutID, null);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is attached only when a layout was supplied; a dialog from the one-argument
        // constructor gets no content here.
        if (mDialogView != null) {
            setContentView(mDialogView);
        }
    }

    /**
     * 获取Dialog添加过的总布局
     *
     * @return
     */
    public View getCustomView() {
        return mDialogView;
    }

    /**
     * 显示底部菜单栏 之 列表型
     *
     * @param context
     * @param adapter
     * @param itemListener
     * @param showRight      是否显示确定按钮
     * @param strBtnRight    确定按钮文案
     * @param rightListener
     * @return
     */
    public static CustomDialog createBottomListMenu(Context context, final BottomMenuAdapter adapter, final AdapterView.OnItemClickListener itemListener, boolean showRight,
                                                    String strBtnRight, View.OnClickListener rightListener, boolean isCancel) {
        // List menu with the bottom button bar shown. Only the right button can appear (showLeft
        // is false), there is no title or description, and item -1 means no row is preselected.
        return createDialogMenu(context, false, null, false, null, false, true, -1, adapter, itemListener, true, showRight, strBtnRight, rightListener, false, null, null, isCancel);
    }

    /**
     * 显示底部菜单栏 之 列表型
     *
     * @param context
     * @param adapter
     * @param itemListener
     * @return
     */
    public static CustomDialog createBottomListMenu(Context context, final BottomMenuAdapter adapter, final AdapterView.OnItemClickListener itemListener, boolean isCancel) {
        // Same list menu without the button bar. A row click closes it only when itemListener is
        // non-null; otherwise only cancelling closes it, and that only when isCancel is true.
        return createDialogMenu(context, false, null, false, null, false, true, -1, adapter, itemListener, false, false, null, null, false, null, null, isCancel);
    }

    /**
     * 显示底部菜单栏 之 对话框型
     *
     * @param context
     * @param strTitle       主副标题名称
     * @param strDesc        主副标题描述
     * @param showRight      右边按钮是否显示
     * @param strBtnRight    右边按钮显示文案
     * @param rightListener  右边按钮点击监听
     * @param showLeft       左边按钮是否显示
     * @param strBtnLeft     左边按钮显示文案
     * @param leftListener   左边按钮点击监听
     * @param isCancel       是否允许用户通过返回键或触摸停止对话框
     * @return
     */
    public static CustomDialog createBottomDilaogMenu(Context context, String strTitle, String strDesc,
                                                      boolean showRight, String strBtnRight, View.OnClickListener rightListener,
                                                      boolean showLeft, String strBtnLeft, View.OnClickListener leftListener, boolean isCancel) {
        // Shows the title, description and button-bar sections and hides the list; phone numbers
        // in the description are not turned into links.
        return createDialogMenu(context, true, strTitle, true, strDesc, false, false, -1, null, null, true, showRight, strBtnRight, rightListener, showLeft, strBtnLeft, leftListener, isCancel);
    }

    /**
     * 显示底部菜单栏 之 对话框型
     * @param context
     * @param strTitle
     * @param strDesc
     * @param isAutoLink
     * @param showRight
     * @param strBtnRight
     * @param rightListener
     * @param showLeft
     * @param strBtnLeft
     * @param leftListener
     * @param isCancel
     * @return
     */
    public static CustomDialog createBottomDilaogMenu(Context context, String strTitle, String strDesc, boolean isAutoLink,
                                                      boolean showRight, String strBtnRight, View.OnClickListener rightListener,
                                                      boolean showLeft, String strBtnLeft, View.OnClickListener leftListener, boolean isCancel) {
        // Same as the overload above, except isAutoLink is forwarded, so phone numbers in a
        // non-empty description become tappable links.
        return createDialogMenu(context, true, strTitle, true, strDesc, isAutoLink, false, -1, null, null, true, showRight, strBtnRight, rightListener, showLeft, strBtnLeft, leftListener, isCancel);
    }

    /**
     * 显示单独的loading提示框
     *
     * @param context
     * @param strContent 描述
     * @param dismissListener    视图隐藏监听
     * @param isCancel           是否可取消
     * @return
     */
    public static CustomDialog createLoadingDialog(Context context, String strContent, DialogInterface.OnDismissListener dismissListener, boolean isCancel) {
        // Uses the TocDialog theme and, unlike the menus, leaves the window gravity and offsets
        // untouched.
        final CustomDialog dialog = new CustomDialog(context, R.layout.layout_dialog_loading);
        View view = dialog.getCustomView();
        // Empty or null text keeps the layout's own default loading text.
        if (!TextUtils.isEmpty(strContent)) {
            TextView content = (TextView) view.findViewById(R.id.tv_loading_dialog_content);
            content.setText(strContent);
        }
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        // One flag controls both outside-touch and back-key cancellation; the other factories
        // apply it the same way.
        dialog.setCanceledOnTouchOutside(isCancel);
        dialog.setCancelable(isCancel);
        // Shown before returning, so callers close it through the returned reference.
        dialog.show();
        return dialog;
    }

    /**
     * 创建升级提示框
     * @param context
     * @param strTitleBar
     * @param strTitle
     * @param strContent
     * @param showRight
     * @param strBtnRight
     * @param rightListener
     * @param showLeft
     * @param strBtnLeft
     * @param leftListener
     * @param isCancel
     * @return
     */
    public static CustomDialog createUpdateDialogMenu(Context context,String strTitleBar, String strTitle, String strContent,
                                                      boolean showRight, String strBtnRight, View.OnClickListener rightListener,
                                                      boolean showLeft, String strBtnLeft, View.OnClickListener leftListener, boolean isCancel) {
        final CustomDialog dialog = new CustomDialog(context, R.layout.layout_update_alert_dialog, R.style.MenuTheme_DataSheet);
        View view = dialog.getCustomView();
        // A minimum far wider than any screen makes the content stretch to the full width the
        // window allows; the warning and menu dialogs do the same.
        view.setMinimumWidth(10000);
        TextView tvtitleBar = (TextView) view.findViewById(R.id.tv_menu_title);
        TextView tvTile = (TextView) view.findViewById(R.id.tv_title);
               // The cast requires tv_info in this layout to be an AutoTextView, otherwise a
               // ClassCastException is thrown here.
               final AutoTextView tvInfo = (AutoTextView) view.findViewById(R.id.tv_info);
        if (!TextUtils.isEmpty(strTitleBar)) {
            tvtitleBar.setText(strTitleBar);
        }

        if (!TextUtils.isEmpty(strTitle)) {
            tvTile.setText(strTitle);
        }

        if(!TextUtils.isEmpty(strContent)){
            tvInfo.setText(strContent);
        }

        Button ok = (Button) view.findViewById(R.id.btn_menu_right);
        ok.setVisibility(showRight ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strBtnRight)) {
            ok.setText(strBtnRight);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (rightListener != null) {
                    // The right listener receives tvInfo, not the clicked button, as its View
                    // argument, and it runs only after the dialog has been dismissed.
                    rightListener.onClick(tvInfo);
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.btn_menu_left);
        cancel.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strBtnLeft)) {
            cancel.setText(strBtnLeft);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (leftListener != null) {
                    leftListener.onClick(v);
                }
            }
        });

        // Anchors the window to the bottom edge with no horizontal offset. The attributes are set
        // before show(), so the dialog first appears in that position.
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(lp);

        dialog.setCanceledOnTouchOutside(isCancel);
        dialog.setCancelable(isCancel);
        dialog.show();
        return dialog;
    }

    /**
     * 创建警告提示框
     *
     * @param context
     * @param strTitle
     * @param isEtTitle
     * @param strEtTitle
     * @param isEtContent
     * @param strEtContent
     * @param showRight
     * @param strBtnRight
     * @param rightListener
     * @param showLeft
     * @param strBtnLeft
     * @param leftListener
     * @param isCancel
     * @return
     */

    public static CustomDialog createWarningDialogMenu(Context context, String strTitle, boolean isEtTitle, String strEtTitle,
                                                       boolean isEtContent, String strEtContent,
                                                       boolean showRight, String strBtnRight, View.OnClickListener rightListener,
                                                       boolean showLeft, String strBtnLeft, View.OnClickListener leftListener, boolean isCancel) {
        final CustomDialog dialog = new CustomDialog(context, R.layout.layout_alert_dialog, R.style.MenuTheme_DataSheet);
        View view = dialog.getCustomView();
        view.setMinimumWidth(10000);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_menu_title);
        // isEtTitle and isEtContent show etNumber and etContent independently, so both, one or
        // neither field may be visible.
        final EditText etNumber = (EditText) view.findViewById(R.id.et_number);
        final EditText etContent = (EditText) view.findViewById(R.id.et_content);
        if (!TextUtils.isEmpty(strTitle)) {

            tvTitle.setText(strTitle);
        }

        etNumber.setVisibility(isEtTitle ? View.VISIBLE : View.GONE);
        etContent.setVisibility(isEtContent ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strEtTitle)) {
            etNumber.setText(strEtTitle);
            // Puts the cursor at the end of the prefilled text, so typing appends to it.
            etNumber.setSelection(strEtTitle.length());
        }

        if (!TextUtils.isEmpty(strEtContent)) {
            etContent.setText(strEtContent);
            etContent.setSelection(strEtContent.length());
        }

        Button ok = (Button) view.findViewById(R.id.btn_menu_right);
        ok.setVisibility(showRight ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strBtnRight)) {
            ok.setText(strBtnRight);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (rightListener != null) {
                    // The right listener receives the edit field to read from. etNumber wins when
                    // both fields are visible, and etContent is used otherwise. When neither is
                    // visible, the listener is not called at all. For example, isEtTitle=false
                    // with isEtContent=true passes etContent.
                    if (etNumber.getVisibility() == View.VISIBLE) {
                        rightListener.onClick(etNumber);
                    } else if (etContent.getVisibility() == View.VISIBLE) {
                        rightListener.onClick(etContent);
                    }

                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.btn_menu_left);
        cancel.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strBtnLeft)) {
            cancel.setText(strBtnLeft);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (leftListener != null) {
                    leftListener.onClick(v);
                }
            }
        });

        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(lp);

        dialog.setCanceledOnTouchOutside(isCancel);
        dialog.setCancelable(isCancel);
        dialog.show();
        return dialog;
    }

    /**
     * 创建合适的对话框
     *
     * @param context
     * @param strTitle
     * @param adapter
     * @param itemListener
     * @param isBottomBtn
     * @param showRight
     * @param strBtnRight
     * @param rightListener
     * @param showLeft
     * @param strBtnLeft
     * @param leftListener
     * @return
     */
    private static CustomDialog createDialogMenu(Context context, boolean isMenuTitle, String strTitle,
                                                 boolean isMenuDesc, String strDesc, boolean isAutoLink, boolean isMenuList, int item, final BottomMenuAdapter adapter, final AdapterView.OnItemClickListener itemListener,
                                                 boolean isBottomBtn, boolean showRight, String strBtnRight, View.OnClickListener rightListener,
                                                 boolean showLeft, String strBtnLeft, View.OnClickListener leftListener, boolean isCancel) {
        // All list and message menus share this layout; the flags below decide which of its four
        // sections are shown.
        final CustomDialog dialog = new CustomDialog(context, R.layout.layout_alert_dialog_menu_layout, R.style.MenuTheme_DataSheet);
        View view = dialog.getCustomView();
        view.setMinimumWidth(10000);
        ListView listView = (ListView) view.findViewById(R.id.content_list);
        LinearLayout llList = (LinearLayout) view.findViewById(R.id.ll_list);
        LinearLayout ll_menuTopTitle = (LinearLayout) view.findViewById(R.id.ll_menu_top_title);
        LinearLayout llMenuContent = (LinearLayout) view.findViewById(R.id.ll_menu_content);
        LinearLayout llBtnMenuBottom = (LinearLayout) view.findViewById(R.id.ll_btn_menu_bottom);
        TextView tvMenuTitle = (TextView) view.findViewById(R.id.tv_menu_title);
        TextView tvMenuContent = (TextView) view.findViewById(R.id.tv_menu_content);

        // Sections hidden with GONE take no space. A list-only menu from createBottomListMenu
        // collapses to just the list, plus the button bar when requested.
        ll_menuTopTitle.setVisibility(isMenuTitle ? View.VISIBLE : View.GONE);
        llMenuContent.setVisibility(isMenuDesc ? View.VISIBLE : View.GONE);
        llList.setVisibility(isMenuList ? View.VISIBLE : View.GONE);
        llBtnMenuBottom.setVisibility(isBottomBtn ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(strTitle)) {
            tvMenuTitle.setText(strTitle);
        }

        if (!TextUtils.isEmpty(strTitle)) {
            tvMenuTitle.setText(strTitle);
        }

        // Links are added only after the text is set, because Linkify scans the TextView's current
        // text. An empty description skips both steps.
        if (!TextUtils.isEmpty(strDesc)) {
            tvMenuContent.setText(strDesc);
            if (isAutoLink) {
                Linkify.addLinks(tvMenuContent, Linkify.PHONE_NUMBERS);
            }
        }

        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        // A zero divider height removes the separator lines between rows.
        listView.setDividerHeight(0);
        Button ok = (Button) view.findViewById(R.id.btn_menu_right);
        ok.setVisibility(showRight ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strBtnRight)) {
            ok.setText(strBtnRight);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (rightListener != null) {
                    rightListener.onClick(v);
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.btn_menu_left);
        cancel.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(strBtnLeft)) {
            cancel.setText(strBtnLeft);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (leftListener != null) {
                    leftListener.onClick(v);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemListener != null) {
                    // The position handed on is the adapter's item id cast to int, not the raw row
                    // index, so the caller sees whatever id BottomMenuAdapter assigns. The dialog
                    // is dismissed only when a listener exists, and only after that listener has
                    // run.
                    itemListener.onItemClick(parent, view, (int)adapter.getItemId(position), id);
                    dialog.dismiss();
                }
            }

        });

        // Every caller in this class passes -1, which leaves the list at its top; a value of 0 or
        // more would scroll to that row.
        if(item >-1){
            listView.setSelection(item);
        }

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(lp);

        dialog.setCanceledOnTouchOutside(isCancel);
        dialog.setCancelable(isCancel);

        if (dialog != null && !dialog.isShowing())
            dialog.show();
        return dialog;


    }

    /**
     * Displays a message (resource id) in an alert dialog without a title.
     *
     * @param ctx     parent context of the dialog
     * @param id      message that should be displayed
     */
    public static void showTextDialog(Context ctx, int id) {
        // With no title, the text goes down the title-less path of the three-argument overload.
        showTextDialog(ctx, null, ctx.getString(id));
    }

    /**
     * Displays text in an alert dialog with the specified title and
     * message (resource ids).
     *
     * @param ctx     parent context of the dialog
     * @param titleId    title that should be displayed
     * @param id      message that should be displayed
     */
    public static void showTextDialog(Context ctx, int titleId, int id) {
        // Both resource ids are resolved to strings first; the resulting non-null title selects
        // the titled path.
        showTextDialog(ctx, ctx.getString(titleId), ctx.getString(id));
    }

    /**
     * Displays an alert dialog with an ok button and a single message. Title
     * can be null in which case no title is displayed.
     *
     * @param ctx     parent context of the dialog
     * @param title   title for the dialog. Can be null
     * @param message message that should be displayed
     */
    public static void showTextDialog(Context ctx,
                                      String title,
                                      String message) {
        // Both branches give a cancelable dialog with only the right button, which keeps its
        // layout text and has no listener. Without a title the title section is hidden.
        if (title != null) {
            CustomDialog.createBottomDilaogMenu(ctx, title, message, false, true,
                    null, null, false, null, null, true);
        } else {
            createDialogMenu(ctx, false, null, true, message, false, false, -1, null, null, true,
                    true, null, null, false, null, null, true);
        }
    }

}
