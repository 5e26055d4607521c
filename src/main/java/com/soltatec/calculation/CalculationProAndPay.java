/*
 * Walks the nested product and payment maps in ListScreen one level per selection and restores
 * earlier levels on back. Each level looks up a child map by the chosen label and decodes its keys
 * into ListScreen.values plus a per-level copy (values1, values2, values3). It then moves
 * intListTransaction to 23, 24 or 25. A single-entry level sets bAlone and counts itself in
 * IntAlone, so the back step can skip it.
 */
package com.soltatec.calculation;

import com.soltatec.helper.APPKeys;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreen;

import java.util.Iterator;
import java.util.Map;

public class CalculationProAndPay  extends ClassHelpForLoading
{
	private static final int the_fourth_selected_index=3;
	private static final int the_thirt_selected_index=2;
	private static final int the_first_selected_index=0;

	
	/**
	 * Only the row of myMapPro at that position in iteration order is opened. If it holds several
	 * entries, each overwrites Map2 and the arrays, so the last one iterated is kept.
	 */
	public static  void ProuctAndPaymantIndex1(int position)
	{
		int i=0;
		int j=0;
		String str;
		
		for (Map<String, Map> map : ListScreen.myMapPro) {  
			if(i==position)
			{
				for (Map.Entry<String,Map> e : map.entrySet())
				{
					ListScreen.Map2 =e.getValue();
					ListScreen.values = null;
					ListScreen.values1 = null;
					ListScreen.values1 = new String[ListScreen.Map2.size()];
					ListScreen.values = new String[ListScreen.Map2.size()];
					
			        Iterator<String> myVeryOwnIterator = ListScreen.Map2.keySet().iterator();
			         
			        // Loop through the collection; keys look like "name#index"
			        while(myVeryOwnIterator.hasNext()){
			        	String str2 = myVeryOwnIterator.next();
			        	// A key such as "Loans#2" yields label "Loans" at slot 2; each key needs a
			        	// '#' and an index below the map size, or the parse or store throws.
			        	j = Integer.parseInt(str2.substring(str2.indexOf("#")+1, str2.length() ));
			        	str = str2.substring(0, str2.indexOf("#"));			        	

			        	ListScreen.values1[j]=str; 
			        	ListScreen.values[j]=str; 
		        		if(ListScreen.Map2.size()==1)
		        		{
		        			ListScreen.bAlone=true;
		        			ListScreen.IntAlone = 1;
		        		}
			        } 
					
				}
						
			}
			i++;
		}		
		
		ListScreen.intListTransaction = 23;
		
	}
	
	public static  void ProuctAndPaymantIndex2(int position)
	{
		int i=0;
		Calculation.index[2] =position;
		if(Calculation.index[0]==4)
		{ 
			// Rebuilds the child key from the label at that position, e.g. "Bills" at position 1
			// gives "Bills#1".
			ListScreen.Map3 = ListScreen.Map2.get(ListScreen.values[position]+"#"+position);
            
			ListScreen.values = null;
			ListScreen.values2 = null;
			ListScreen.values = new String[ListScreen.Map3.size()];
			ListScreen.values2 = new String[ListScreen.Map3.size()];
            
	        for (Map.Entry<String,Map> e2 : ListScreen.Map3.entrySet())
		        {
	        		String str = e2.getKey();
		        	i = Integer.parseInt(str.substring(str.indexOf("#")+1, str.length() ));
		        	str = str.substring(0, str.indexOf("#"));			        	

		        	ListScreen.values[i]=str; 
		        	ListScreen.values2[i]=str; 
	        		
			        // The level counts as skipped only when its sole entry repeats the name chosen
			        // one level up.
			        if(ListScreen.Map3.size()==1 && ListScreen.values1[position].equals( ListScreen.values[i]))
			        {
						ListScreen.bAlone=true;
						ListScreen.IntAlone++;
			        }
		        }	
					
	        ListScreen.intListTransaction = 24;
		}
        
	}

	public static  void ProuctAndPaymantIndex3(int position)
	{
		Calculation.index[3] =position;
		
		int j=0;
		Map<String,Map> map = ListScreen.Map3;
    	ListScreen.Map4 = map.get(ListScreen.values[position]+"#"+position);
		
		ListScreen.values = null;
		ListScreen.values3 = null;
		
		ListScreen.values = new String[ListScreen.Map4.size()];
		ListScreen.values3 = new String[ListScreen.Map4.size()];

		j=0;
		// count the consecutive expense name entries
		try{
			// Counts expense keys with suffixes 0, 1, 2 and so on, stopping at the first gap; an
			// exception also ends the count.
			while(true)
			{
			 if(ListScreen.Map4.get(APPKeys.KEYS.expenseNameField+j+"") == null)
			 {
				 break;
			 }
			 j++;
			}
		}catch(Exception e)
		{}

		// values is resized to the counted names, while values3 keeps the full Map4 size.
		ListScreen.values = new String[j];
		j=0;
		try{
			while(true)
			{   
			 String stte = ListScreen.Map4.get(APPKeys.KEYS.expenseNameField+j+"");
			 if(!(stte ==  null) )
			 {
				String strKey = APPKeys.KEYS.expenseNameField+j+"";
				ListScreen.values[j]=ListScreen.Map4.get(strKey); 
				ListScreen.values3[j]=ListScreen.Map4.get(strKey); 

	    		if(ListScreen.Map4.size()==1 && ListScreen.values2[position].equals( ListScreen.values[j]))
		        {
					ListScreen.bAlone=true;
					ListScreen.IntAlone++;
		        }

			 }
			 else{ break;}
			 j++;
			 
			}
			
		}catch(Exception e)
		{}

		ListScreen.intListTransaction = 25;
	
		ListScreen.inttrans2=0;
	}
	
	
	/**
	 * For category 4 in states 21 to 27, steps back one level plus IntAlone levels that were
	 * passed automatically, then reloads that level's saved labels. For example, state 25 with
	 * IntAlone 1 lands on 23 and shows values1. Returns true only in this case.
	 */
	public static Boolean ProductAndPaymantBackStapDataControll()
	{
		Boolean bCData = false;

		if(Calculation.index[0] == 4 && ListScreen.intListTransaction > 20  && ListScreen.intListTransaction < 28)//for Product and  Payment Types 
		{
			ListScreen.intListTransaction = ListScreen.intListTransaction -1;
			if(ListScreen.IntAlone > 0)
			{
				ListScreen.intListTransaction = ListScreen.intListTransaction - ListScreen.IntAlone ;
				ListScreen.IntAlone = 0;
			}
			
			switch( ListScreen.intListTransaction)
			{
				case 22:
					ListScreen.values = ListScreen.values0;
					break;
				case 23:
					ListScreen.values = ListScreen.values1;
					break;
				case 24:
					ListScreen.values = ListScreen.values2;
					break;
				case 25:
					ListScreen.values = ListScreen.values3;
					break;
			}
			
			bCData =  true;
		}
		else if(ListScreen.intListTransaction > 20  && ListScreen.intListTransaction < 26 )//for Product and  Payment Types 
		{
			ListScreen.values = ListScreen.valuesi;

		}
		else
		{
			switch( ListScreen.intListTransaction)
			{

				case 13:
					ListScreen.values = ListScreen.valuesi;
					break;

			}
		}
		return bCData;
		
	}

	
	@Override
	public void initDontThingOfMe()
	{}

	@Override
	public void initMainAction()
	{}

}
