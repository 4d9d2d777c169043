/*
 * Holds a live Music list beside the inherited Music-valued map. saveRingSettings passes the
 * object from Settings.getRing() to Settings.save and only prints any exception.
 */
package com.cc.settings;

import com.cc.model.Music;

import java.util.ArrayList;

public class Ring   extends Cc<Music>{
	private static final long serialVersionUID = 8626539605708625477L;
	
	ArrayList<Music> data = new ArrayList<Music>();

	public ArrayList<Music> getData() {
		return data;
	}
	public static void saveRingSettings(){
		try {
			Settings.save(Settings.getRing());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
