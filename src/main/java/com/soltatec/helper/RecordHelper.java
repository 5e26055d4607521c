/*
 * Keeps a list of distinct strings in a private SharedPreferences file whose name is given to the
 * constructor. Each method opens that file through the passed Activity and works on a snapshot
 * from getAll(). Adding skips values already stored, while removing clears the file and writes
 * back every other entry.
 */
package com.soltatec.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class RecordHelper {
	
	/**
	 * Name of the preferences file used by every method, so helpers built with the same name share
	 * one list.
	 */
	String StrRecordSigna;

	
public RecordHelper(String strRecordSigna) {
		super();
		StrRecordSigna = strRecordSigna;
	}


//Record Data
public void REC_addRecordToYourTrents(String StrRecord,Activity activity) {


	Boolean bIs_in_List=false;
	
	Map<String, String> map = new HashMap<String, String>();
	SharedPreferences pref = activity.getSharedPreferences(StrRecordSigna, Context.MODE_PRIVATE);
	
	map = (HashMap<String, String>) pref.getAll();
	
    for(String key: map.keySet()) {
          if (StrRecord.equals(map.get(key))) bIs_in_List = true; //is exist.
      } 
    
    SharedPreferences.Editor edit= pref.edit();        
   
    if (bIs_in_List == false){ //add new record       
       // The key is the value plus the current entry count; adding "abc" when two entries exist
       // stores it under "abc2".
       map.put(StrRecord+map.size(), StrRecord);
       
       for(String key: map.keySet()) {
         
          // Every entry is written again, but only the new key changes anything.
          edit.putString(key, map.get(key));
       }
    }
    
    edit.commit();

    
}
	
//to know is data is recorded before
public Boolean REC_IsRecordedBefor(String StrRecord,Activity activity){
  	
	Boolean bRecordIsIn = false;
	SharedPreferences pref = activity.getSharedPreferences(StrRecordSigna, Context.MODE_PRIVATE);

    @SuppressWarnings("unchecked")
	HashMap<String, String> map = (HashMap<String, String>) pref.getAll(); 
    
	//this iterator to search the value of data.
    for(String key: map.keySet()){
    	try{
              if (!StrRecord.equals(map.get(key) )){
            	  continue;
              }	
              bRecordIsIn= true;
    	}catch(Exception e){}
    	// The break is reached only after a match sets the flag; a mismatch continues, so an
    	// absent value scans all keys and returns false.
    	break;
    }
    
	return bRecordIsIn;	
}


//get number of items
 public int REC_lengthOfRecords(Activity activity){
	SharedPreferences pref = activity.getSharedPreferences(StrRecordSigna, Context.MODE_PRIVATE);
    HashMap<String, String> map = (HashMap<String, String>) pref.getAll(); 
    
    return map.size();
 }
 
 //Read Data
 public String[] REC_ReadYourRecords(Activity activity){
		
	SharedPreferences pref = activity.getSharedPreferences(StrRecordSigna, Context.MODE_PRIVATE);
    HashMap<String, String> map = (HashMap<String, String>) pref.getAll(); 
    String[] strAnswer=new String[map.size()];
    int i=0;
   
    // Values come back in HashMap iteration order, not the order they were added.
    for(String key: map.keySet()) {
    	strAnswer[i]= map.get(key);
    	i++;
      }
     
	return strAnswer;	
}

public void REC_removeItemFromRecorde(String theValue,Activity activity){
	SharedPreferences pref = activity.getSharedPreferences(StrRecordSigna, Context.MODE_PRIVATE);
	HashMap<String, String> map = (HashMap<String, String>) pref.getAll(); 
	SharedPreferences.Editor edit= pref.edit();  
	// On commit the clear runs before the puts, so only entries re-put below remain, and every key
	// holding theValue is dropped.
	edit.clear();
	            
	    for(String key: map.keySet()) {
	        if( !theValue.equals(map.get(key)))
	           edit.putString(key, map.get(key));
	    }
	    edit.commit();
}

public void REC_removeAllData(Activity activity){
	SharedPreferences pref = activity.getSharedPreferences(StrRecordSigna, Context.MODE_PRIVATE);
	SharedPreferences.Editor edit= pref.edit();  
	edit.clear();	            

	edit.commit();
}


}
