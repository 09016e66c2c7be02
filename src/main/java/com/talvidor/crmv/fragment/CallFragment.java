/*
 * Implements a phone keypad. A twelve-cell grid of key images appends digits, '*' or '#' to a
 * StringBuffer, and each change is copied into the number field. An image button deletes the last
 * character, and the call button starts CallActivity with the number shown in the field. That
 * number is saved as the last call before dialing, and an empty field restores the saved number
 * instead of dialing. A cancelled result from the call screen empties both the field and the
 * buffer. Views are looked up in onCreateView, and the adapter and listeners are attached in
 * onActivityCreated.
 */
package com.talvidor.crmv.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.CallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yephone.YephoneDevice;

public class CallFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Handler handler = new Handler();
    private ImageView mImageView;
    private ImageView mCall;
    private EditText mTextView;
    private GridView mGridView;

    private SimpleAdapter sim_adapter;
    private ArrayList<Map<String, Object>> data_list;
    /**
     * Holds the typed number. Key presses, backspace and the cancel result write it back to the
     * field, but the call button reads the field itself, which can differ from the buffer after
     * the saved number is restored.
     */
    StringBuffer buffer = new StringBuffer();
    // 图片封装为一个数组
    private int[] icon = {R.drawable.centercall_call_dialog_gridviewitem_1, R.drawable.centercall_call_dialog_gridviewitem_2, R.drawable.centercall_call_dialog_gridviewitem_3,
            R.drawable.centercall_call_dialog_gridviewitem_4, R.drawable.centercall_call_dialog_gridviewitem_5, R.drawable.centercall_call_dialog_gridviewitem_6,
            R.drawable.centercall_call_dialog_gridviewitem_7, R.drawable.centercall_call_dialog_gridviewitem_8, R.drawable.centercall_call_dialog_gridviewitem_9,
            R.drawable.centercall_call_dialog_gridviewitem_10, R.drawable.centercall_call_dialog_gridviewitem, R.drawable.centercall_call_dialog_gridviewitem_12};


    /**
     * Read once from YephoneDevice when the fragment object is constructed, before any view
     * exists.
     */
    int sipState = YephoneDevice.sipState();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_centercall_call, null);
        mTextView = (EditText) view.findViewById(R.id.centercall_call_text);
        // Touching the field does not give it focus, so the number is entered through the grid
        // keys.
        mTextView.setFocusableInTouchMode(false);
        mImageView = (ImageView) view.findViewById(R.id.centercall_call_image);
        mGridView = (GridView) view.findViewById(R.id.centercall_call_grid);
        mCall = (ImageView) view.findViewById(R.id.centercall_call_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because the SimpleAdapter needs getActivity() as
        // its context, and the views it fills were found in onCreateView.
        initViews();
        initListener();
    }

    private void initListener() {
        mGridView.setOnItemClickListener(this);
        mImageView.setOnClickListener(this);
        mCall.setOnClickListener(this);
    }

    private void initViews() {


        // 新建List
        data_list = new ArrayList<Map<String, Object>>();
        // 获取数据
        getData();
        // 新建适配器
        String[] from = {"image"};
        int[] to = {R.id.centercall_call_dialogimage};
        // SimpleAdapter binds each map's "image" value, an Integer drawable id, to the
        // centercall_call_dialogimage view of a cell, so cell i shows icon[i].
        sim_adapter = new SimpleAdapter(getActivity(), data_list, R.layout.centercall_gridview, from, to);
        // 配置适配器
        mGridView.setAdapter(sim_adapter);
    }

    // 准备要添加的数据
    private List<Map<String, Object>> getData() {

        // Appends one map per icon to data_list in place. Grid positions 0 to 11 therefore follow
        // the icon array order, which onItemClick relies on.
        for (int i = 0; i < icon.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", icon[i]);
            data_list.add(map);
        }
        return data_list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map to keys row by row: 0 to 8 give digits 1 to 9, 9 gives '*', 10 gives '0'
        // and 11 gives '#'. For example, position 4 appends "5". Any other position is ignored.
        if (position < 9) {
            buffer.append("" + (position + 1));
            mTextView.setText(buffer);
        } else if (position == 9) {
            buffer.append("*");
            mTextView.setText(buffer);
        } else if (position == 10) {
            buffer.append("0");
            mTextView.setText(buffer);
        } else if (position == 11) {
            buffer.append("#");
            mTextView.setText(buffer);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.centercall_call_button:
                String phone = mTextView.getText().toString();//获取输入框号码
                // An empty field does not dial. The saved last number, if any, is only shown in
                // the field. The buffer stays empty, so the next key press or backspace replaces
                // the shown number with the buffer content.
                if ("".equals(phone)) {
                    //如果号码为空
                    String lastcall = Global.getSettingString("wbwy_lastcall");
                    if (!"".equals(lastcall)) {
                        //存储过上一个电话号码
                        mTextView.setText(lastcall);
                    } else {
                        //拔号号码为空
                        Toast.makeText(getActivity(), "号码不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //正常拔号
                    Intent callIntent = new Intent(getActivity(), CallActivity.class);
                    callIntent.putExtra("phone", phone);
                    // Saved before the call screen opens, so a later tap on the call button with
                    // an empty field brings this number back.
                    Global.setSettingString("wbwy_lastcall", phone.toString());
                    // Request code 100. onActivityResult does not check it and reacts only to the
                    // result code.
                    startActivityForResult(callIntent, 100);
                }
                break;
            case R.id.centercall_call_image:
                // The guard keeps deleteCharAt from throwing on an empty buffer. The field is
                // reset from the buffer in both cases, which also clears a restored last number.
                if (buffer.length() > 0) {
                    //退格
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                mTextView.setText(buffer);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 is Activity.RESULT_CANCELED, which the call screen returns when it
        // finishes without setting a result. Here it clears the field and empties the buffer, so
        // the next number starts fresh.
        if (resultCode == 0 && mTextView.getText().toString() != null) {
            //清空
            mTextView.setText("");
            buffer.delete(0, buffer.length());
        }
    }
}
