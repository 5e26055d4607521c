/*
 * A plain record for one list row: an icon resource id plus title, buy, sell, date and diffrance
 * strings, set by one of three constructors and read directly through its public fields.
 */
package com.soltatec.helper;

public class ListCellData {
	public ListCellData() {

	}
	public int icon;

	public String title;
	public String buy;
	public String sell;
	public String date;
	public String diffrance;

	public ListCellData(int icon, String title,String buy,String sell,String diffrance,String strDATE) {
		this.title = title;
		this.buy = buy;
		this.sell = sell;
		this.diffrance = diffrance;
		this.date = strDATE;
		
		
	}
	public ListCellData(int icon, String title,String buy) {
		this.icon = icon;
		this.title = title;
		this.buy = buy;
		
	}
	public ListCellData(int icon, String title) {
		this.icon = icon;
		this.title = title;
		
	}
}
