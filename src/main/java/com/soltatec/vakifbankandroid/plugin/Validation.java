/*
 * Checks a string against characterCount and stores the result in validate: -1 for null, 0 for
 * empty or wrong length, 1 for accepted; characterCount 1 accepts any length.
 */
package com.soltatec.vakifbankandroid.plugin;

public class Validation {

	public int characterCount;
	public int validate = -1;
	public Boolean isSerialInput;
	
	public Boolean validationState(String str){
		
		Boolean result =false;
		if (str == null || str.length()==0) {
			if (str != null)
			{
					validate = 0;
			}else
			{
					validate = -1;
			}
			result = false;
		}else{
			if(characterCount != 1 && characterCount != str.length() )
			{
				validate = 0;
				result = false;
			}else
			{
				validate = 1;
				result = true;
			}
		}
		return result;
	}
}
