/*
 * Decides what follows a list selection and prepares static state on ListScreen, CampainWebScreen
 * or ListScreenForGoldDetail. It returns 5 when intListTransaction is 5, 2 for the gold
 * combinations, and 1 otherwise.
 */
package com.soltatec.listscreens;

import android.content.Context;

import com.soltatec.campain.CampainWebScreen;
import com.soltatec.helper.APPKeys;
import com.soltatec.helper.Definations;

import java.util.Map;

public class OnListOpen extends Definations {
	Context context;

	public int onListOpener(int secondIndex, int transactionIndex) {
		int intOpenNextPage = 2;
		if (ListScreen.intListTransaction == 5) {
			CampainWebScreen.strDetail = ListScreen.MapWeb.get(APPKeys.KEYS.productDetailField);
			intOpenNextPage = 5;
		} else if (secondIndex == 6) {
			ListScreen.values = new String[ListScreen.myMapPro.size()];
			ListScreen.values0 = new String[ListScreen.myMapPro.size()];
			int i = 0;
			for (Map<String, Map> map : ListScreen.myMapPro) {

				// Every inner key is written to the same index i, so only the key visited last in
				// each map remains.
				for (Map.Entry<String, Map> entry : map.entrySet()) {

					ListScreen.values[i] = entry.getKey();
					ListScreen.values0[i] = entry.getKey();
				}
				i++;
			}

			ListScreen.values0 = new String[ListScreen.values.length];
			// values0 now refers to the same array as values.
			ListScreen.values0 = ListScreen.values;

			intOpenNextPage = 1;
		} else if ((secondIndex == 4 || secondIndex == 3 || secondIndex == 1 || secondIndex == 13
				|| secondIndex == 7 || secondIndex == 8)
				&& (transactionIndex == 21 || transactionIndex == 13 || transactionIndex == 12)) {
			// For example, secondIndex 3 with transactionIndex 12 sets typeOfGold to 1 and returns
			// 2, while secondIndex 3 with transactionIndex 5 returns 1.
			switch (secondIndex) {

			case 4:
				ListScreenForGoldDetail.typeOfGold = 14;
				break;
			case 7:
				ListScreenForGoldDetail.typeOfGold = 5;
				break;
			case 8:
				ListScreenForGoldDetail.typeOfGold = 6;
				break;
			case 3:
				ListScreenForGoldDetail.typeOfGold = 1;
				break;
			case 1:
				ListScreenForGoldDetail.typeOfGold = 2;
				break;
			case 13:
				ListScreenForGoldDetail.typeOfGold = 4;
				break;

			}
			ListScreenForGoldDetail.myMap = ListScreen.myMap;

		} else {
			intOpenNextPage = 1;

		}
		return intOpenNextPage;
	}
}
