/*
 * Builds list rows from a ListCellData array, choosing the layout ids and holder type from the
 * static APPMethods.IWINumber: mode 0 shows a title and an optional icon, mode 1 a title and a
 * value, and mode 3 an icon, a title and an address. Each call inflates a new row from
 * layoutResourceId and stores its holder as the row tag; the convertView passed in is not used.
 * The text views found get APPMethods.setDoxBoldStyle before they are filled from data[position].
 */
package com.soltatec.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralririx.mobile.R;

public class ListCellAdapter extends ArrayAdapter<ListCellData> {
	Context context;
	int layoutResourceId;
	ListCellData data[] = null;
	/**
	 * Must be assigned before mode 0 rows are drawn, since it is unboxed for the == true test; it
	 * decides whether the icon view is looked up and filled.
	 */
	public Boolean bWithRess;

	public ListCellAdapter(Context context, int layoutResourceId,
			ListCellData[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = null;
		
		WeatherHolder holder = null;// 0
		WeatherHolder2 holder2 = null;// 1
		WeatherHolder4 holder4= null;// 3
		switch (APPMethods.IWINumber) {

		case 0:
			int upper = 0;
			// upper is always 0 here, so this branch runs on every call and the tag branch below
			// is never taken.
			if (upper == 0) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = (LinearLayout) inflater.inflate(layoutResourceId, parent,
						false);

				holder = new WeatherHolder();
				if (bWithRess == true) {

					holder.imgIcon = (ImageView) row
							.findViewById(R.id.image_list_screen_left_cell);

				}

				holder.txtTitle = (TextView) row
						.findViewById(R.id.cell_textviewCammon);
				APPMethods.setDoxBoldStyle(holder.txtTitle);
				row.setTag(holder);
			} else {
				holder = (WeatherHolder) row.getTag();
			}

			ListCellData weather = data[position];

			holder.txtTitle.setText(weather.title);
			if (bWithRess == true) {
				holder.imgIcon.setImageResource(weather.icon);

			}
			break;
		case 1:
			int upper2 = 0;
			if (upper2 == 0) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = (LinearLayout) inflater.inflate(layoutResourceId, parent,
						false);

				holder2 = new WeatherHolder2();
				holder2.txtTitle = (TextView) row
						.findViewById(R.id.TextCellForDetaySembol);
				holder2.txtBuy = (TextView) row
						.findViewById(R.id.TextCellForDetayCevap);

				APPMethods.setDoxBoldStyle(holder2.txtTitle);
				APPMethods.setDoxBoldStyle(holder2.txtBuy);
				row.setTag(holder2);

			} else {

				holder2 = (WeatherHolder2) row.getTag();

			}
			// Only the first twelve positions get text; rows from position 12 on keep whatever
			// text the layout defines.
			if (position < 12) {
				ListCellData weather2 = data[position];

				try {
					holder2.txtTitle.setText(weather2.title);
					holder2.txtBuy.setText(weather2.buy);

				} catch (Exception ex) {

				}
			}

			break;
		case 3:
			 upper = 0;
			if (upper == 0) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = (LinearLayout) inflater.inflate(layoutResourceId, parent,
						false);
				holder4 = new WeatherHolder4();
				
				holder4.imgIcon = (ImageView) row
						.findViewById(R.id.imageMap_list);

				holder4.txtTitle = (TextView) row
						.findViewById(R.id.cell_textMaplListName);
				
				holder4.txtAdress = (TextView) row
						.findViewById(R.id.cell_textMapListAdress);
				
				
				APPMethods.setDoxBoldStyle(holder4.txtTitle);
				APPMethods.setDoxBoldStyle(holder4.txtAdress);
				row.setTag(holder4);
			}
			 // Mode 3 puts the buy field into the address view, so callers must store the address
			 // text in buy.
			 ListCellData weather4 = data[position];

			holder4.txtTitle.setText(weather4.title);
			holder4.txtAdress.setText(weather4.buy);
			holder4.imgIcon.setImageResource(weather4.icon);
			break;
		}
		return row;
	}

	static class WeatherHolder {
		ImageView imgIcon;
		TextView txtTitle;
	}

	static class WeatherHolder2 {

		TextView txtTitle;
		TextView txtBuy;
		TextView txtSell;
		TextView txtDate;
		TextView txtDiffrance;
	}
	static class WeatherHolder3 {

		TextView txtTitle;
		TextView txtBuy;
		TextView txtSell;
		TextView txtDate;
		CheckBox cBox;

		
	}
	static class WeatherHolder4 {
	
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtAdress;
		
	}
}
