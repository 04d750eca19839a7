/*
 * Intent extra keys shared with SongListActivity; what VALUE and ID hold depends on the mode.
 */
package com.melnetor.music.ui;

import java.io.Serializable;

public class Values implements Serializable{
	public static final class Value{
		//各种字符串常量，主要用于传参
		public static String MODE = "key_mode";	
		
		public static String TYPE = "key_type"; 
		
		public static String VALUE = "key_value"; 
		
		public static String ID = "key_id"; 
	}
}
