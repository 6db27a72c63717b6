/*
 * Shows a centred, untitled dialog where the user builds a service request by tapping icons in a
 * grid, or by editing the text directly, then sends it. onCreateView styles the window, loads the
 * service items from an XML resource and binds the grid; onResume then sizes the window to 70% by
 * 80% of the screen. Icon taps toggle a name in two pieces of shared state kept in step, a name
 * map and a comma-separated string, and the string is copied into the edit field. Send posts the
 * trimmed text through EventBus and resets the selection by rebinding the grid.
 */
package com.brilemex.paperless.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

public class MeetingCallFragment extends DialogFragment implements View.OnClickListener {

    private String userId;
    private GridView serviceGrid;
    EditText editService;

    TextView sendButton;

    /**
     * Comma-separated selected names in tap order; null or empty when nothing is selected, and it
     * must hold exactly the keys of selectedItems.
     */
    private String selectedNames;
    /**
     * Used as a set keyed by service name; the value is always 0, so two items with the same name
     * share one selection.
     */
    private Map<String, Integer> selectedItems = new HashMap<String, Integer>();
    /**
     * Index here equals grid position, which the adapter stores on each icon to find its item
     * again.
     */
    List<ServiceItem> serviceItems = new ArrayList<ServiceItem>();
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btn_send:
                    // Trimming makes whitespace-only input count as empty, so no request is sent
                    // for it.
                    String call = editService.getText().toString().trim();
                    if (call.equals("")) {
                        ToastUtil.showToast(getActivity(),
                                "请选择您要需要的物品");
                    } else {
                        // The request carries the user id from the last grid bind, the user
                        // name and the typed text. It goes to EventBus subscribers under the tag
                        // "sendServerData".
                        EventBus.getDefault().post(
                                ProtocolUtil.format1030(
                                        userId, MainActivity.userName,
                                        call), "sendServerData");

                        ToastUtil.showToast(getActivity(),
                                "呼叫服务请求已经发送！");
                        // Clearing the text, string and map together keeps them consistent; the
                        // rebind then gives a fresh adapter whose icons all show the unselected
                        // onIcon again.
                        editService.setText(null);
                        selectedNames = null;
                        selectedItems.clear();
                        bindServiceGrid();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Window size is set here rather than in onCreateView, when the dialog window is already
        // showing; for a 1920x1080 display this gives 1344x864.
        screenWidth = getActivity().getWindowManager().getDefaultDisplay()
                .getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay()
                .getHeight();
        getDialog().getWindow().setLayout((int) (screenWidth * 0.7),
                (int) (screenHeight * 0.8));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before the dialog content is set, which is why this
        // runs at the top of onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window alertDialogWindow = getDialog().getWindow();
        alertDialogWindow
                .setBackgroundDrawableResource(R.drawable.dialog_notice_bg);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = alertDialogWindow.getAttributes();
        params.gravity = Gravity.CENTER_VERTICAL;
        alertDialogWindow.setAttributes(params);

        View view=inflater.inflate(R.layout.fragment_meeting_call,container,false);

        serviceGrid=view.findViewById(R.id.view_service_stuff);
        editService = view.findViewById(R.id.edit_service);
        sendButton = view.findViewById(R.id.btn_send);

        // Asks the input method to hide the soft keyboard for the window of the newly inflated
        // view.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


        // The lists are fields that outlive the view, so clearing them before loading keeps a
        // recreated view from showing each item twice.
        selectedItems.clear();
        serviceItems.clear();
            loadServiceItems(view);
        bindServiceGrid();

        return view;
    }

    /**
     * Walks the parser's events in order: each res start tag begins a new item, and later off, on
     * and sn tags fill that item until the next res. Icon names are looked up as mipmap ids, and
     * getIdentifier returns 0 for a name it cannot find. Tags that appear before the first res are
     * skipped by the null check.
     */
    private void loadServiceItems(View view) {
        Resources res = view.getResources();
        String pkgName = getActivity().getPackageName();
        XmlResourceParser xrp = res.getXml(R.xml.service);

        try {
            ServiceItem si = null;
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    String tag = xrp.getName();
                    if (tag.equals("res")) {
                        si = new ServiceItem();
                        serviceItems.add(si);
                    } else if (tag.equals("off") && si != null) {
                        si.offIcon = res.getIdentifier(xrp.nextText(), "mipmap",
                                pkgName);
                    } else if (tag.equals("on") && si != null) {
                        si.onIcon = res.getIdentifier(xrp.nextText(), "mipmap",
                                pkgName);
                    } else if (tag.equals("sn") && si != null) {
                        si.serviceName = xrp.nextText();
                    }
                }
                xrp.next();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row map per item, but only the "icon" key is mapped to the row's image view, so
     * each cell shows the onIcon of its item.
     */
    private void bindServiceGrid() {
        Log.e("Tag", "资源size" + serviceItems.size());
        // The user id is reloaded on every bind, so each send uses the current value.
        userId = App.loadUuid();
        List<Map<String, Object>> rdatas = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < serviceItems.size(); i++) {
            Map<String, Object> rdata = new HashMap<String, Object>();
            rdata.put("icon", serviceItems.get(i).onIcon);
            rdata.put("servername", serviceItems.get(i).serviceName);
            rdatas.add(rdata);
        }

        SimpleAdapter rsa = new ServiceAdapter(getActivity(), rdatas,
                R.layout.item_home_service_stuffs, new String[]{"icon"},
                new int[]{R.id.home_service_pic});

        serviceGrid.setAdapter(rsa);
        rsa.notifyDataSetChanged();

        // The send listener is set on each bind; setting it again replaces the same listener.
        sendButton.setOnClickListener(this);
    }

    /**
     * onIcon is the unselected look and offIcon the selected one, as the adapter's toggling shows.
     */
    public static class ServiceItem {
        public int onIcon;
        public int offIcon;
        public String serviceName;
    }

    /**
     * Non-static inner class so its click handler can update the fragment's selection fields and
     * edit field.
     */
    class ServiceAdapter extends SimpleAdapter implements View.OnClickListener {

        public ServiceAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                              int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            if (row != null) {
                ImageView img = (ImageView) row
                        .findViewById(R.id.home_service_pic);
                // The position is written as text on every getView call, so a recycled row always
                // carries its current position.
                img.setContentDescription(position + "");
                img.setClickable(true);
                img.setOnClickListener(this);
            }
            return row;
        }

        @Override
        public void onClick(View view) {

            try {
                ImageView img = (ImageView) view;
                int cur = Integer.valueOf(img.getContentDescription()
                        .toString());
                // Selection is checked by name, not by position.
                if (selectedItems.containsKey(serviceItems.get(cur).serviceName)) {
                    // This removes the name together with the comma after it. For example,
                    // removing "B" from "A,B,C" leaves before "A,", rest ",C" and after "C", giving
                    // "A,C". Removing "C" from "A,C" leaves "A,", and the trailing comma is cut
                    // below.
                    int index = selectedNames.indexOf(serviceItems.get(cur).serviceName);
                    String before = selectedNames.substring(0, index);
                    String rest = selectedNames.substring(before.length() + serviceItems.get(cur).serviceName.length(), selectedNames.length());
                    String after = rest.substring(rest.indexOf(",") + 1, rest.length());
                    selectedNames = before + after;
                    // Cuts the comma left behind when the last name is removed; the length check
                    // keeps an emptied string from failing.
                    if (selectedNames.length() != 0 && selectedNames.charAt(selectedNames.length() - 1) == ',') {
                        selectedNames = selectedNames.substring(0, selectedNames.length() - 1);
                    }
                    selectedItems.remove(serviceItems.get(cur).serviceName);
                    // Deselecting restores onIcon; selecting below switches to offIcon.
                    img.setImageResource(serviceItems.get(cur).onIcon);
                    editService.setText(selectedNames);
                } else {
                    if (!selectedItems.containsKey(serviceItems.get(cur).serviceName)) {
                        selectedItems.put(serviceItems.get(cur).serviceName, 0);
                        // Null and empty both mean no selection yet, so the first name goes in
                        // without a comma; selecting "A" then "B" gives "A" and then "A,B".
                        if (selectedNames != null && !selectedNames.equals("")) {
                            selectedNames += "," + serviceItems.get(cur).serviceName;
                        } else {
                            selectedNames = serviceItems.get(cur).serviceName;
                        }
                        img.setImageResource(serviceItems.get(cur).offIcon);
                        editService.setText(selectedNames);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
