/*
 * Shows credit records, each row with a type label, a creation time, an amount and a status.
 * getView maps the record's numeric type code to a label and reads the status only for type "4".
 * It turns the creation date string into display text through TimeToUtil and StringUtil.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.bean.ChargeRecordEntity;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;

public class ChargeRecordAdapter extends SCSDBaseAdapter<ChargeRecordEntity.ChargeRecord>{
	
	/**
	 * Pattern used to parse getCreateDate() into a timestamp, which StringUtil.timeStampToDate
	 * then formats for display. A date string in another layout will not match it.
	 */
	private String timeFormat = "yyyy/MM/dd HH:mm:ss";
	
	public ChargeRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_charge_record, null);
		}
		TextView tvType = (TextView) ViewHolder.get(convertView, R.id.tv_type);
		TextView tvValidTime = (TextView) ViewHolder.get(convertView, R.id.tv_valid_time);
		TextView tvChargeNum = (TextView) ViewHolder.get(convertView, R.id.tv_charge_num);
		TextView tvUsed = (TextView) ViewHolder.get(convertView, R.id.tv_used);
		
		ChargeRecordEntity.ChargeRecord bean = getItem(position);
		// The raw type code is shown first, so a code outside 0–6 stays on screen unchanged. The
		// status is reset to the valid label in green on every bind, so a recycled row does not
		// keep an earlier record's status.
		tvType.setText(bean.getType());
		tvUsed.setText("有效");
		tvUsed.setTextColor(Color.GREEN);
		
		//0: 注册赠送 1：活动赠送 2：绑定手机
		if (bean.getType().equals("0")) {
			tvType.setText("注册赠送");
		}else if (bean.getType().equals("1")) {
			tvType.setText("活动赠送");
		}else if (bean.getType().equals("2")) {
			tvType.setText("绑定手机");
		}else if (bean.getType().equals("3")) {
			tvType.setText("听书时长赠送");
		}else if (bean.getType().equals("4")) {
			// Only type 4 records carry a status that changes the last column. For every other
			// type, and for a status outside the three listed, the default set above stays.
			tvType.setText("打卡");
			
			//valiable : 有效
			//out : 过期
			//used : 已使用
			if (bean.getStatus().equals("valiable")) {
				tvUsed.setText("有效");
				tvUsed.setTextColor(Color.GREEN);
			} else if (bean.getStatus().equals("out")) {
				tvUsed.setText("过期");
				tvUsed.setTextColor(Color.GREEN);
			} else if (bean.getStatus().equals("used")) {
				tvUsed.setText("已使用");
				tvUsed.setTextColor(Color.RED);
			}
		}else if (bean.getType().equals("5")) {
			tvType.setText("充值");
		}else if (bean.getType().equals("6")) {
			tvType.setText("排行榜赠送");
		}
		
		tvValidTime.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(bean.getCreateDate(), timeFormat)));
		tvChargeNum.setText(bean.getNum());
		return convertView;
	}

}
