/*
 * Stores three Integer positions in the map from Settings.getIndex(): the ring, the incoming
 * picture and the outgoing picture. The instance methods read and write through
 * Settings.getIndex() rather than through this object. Each getter first calls
 * Settings.loadIndex() when this object's load flag is false, then returns the stored value, or -1
 * when it is absent. An IOException from loading is printed and the lookup still runs. Setters
 * change only memory, and saveIndex writes through Settings.save.
 */
package com.cc.settings;

import java.io.IOException;

public class Index  extends Cc<Integer>{
	private static final long serialVersionUID = 7697455063220338510L;
	
	
	
	public static final String picture_Index_callin = "picture_Index_callin";
	public static final String picture_Index_callout = "picture_Index_callout";
	public static final String ring_Index = "ring_Index";
	/**
	 * Changed only through setLoad; while it stays false, every getter call runs
	 * Settings.loadIndex() again.
	 */
	private boolean load = false;


	public void setRingIndex(int ringIndex){
		Settings.getIndex().getSettings().put(ring_Index, ringIndex);
	}
	public int getRingIndex(){
		try {
			if (!load){
				Settings.loadIndex();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Integer s = Settings.getIndex().getSettings().get(ring_Index);
		// -1 marks that no ring index is stored, so callers can tell it apart from a stored index
		// 0.
		return s == null ? -1 : s.intValue();
	}
	public void setPictureIndexCallIn(int pictureIndex){
		Settings.getIndex().getSettings().put(picture_Index_callin, pictureIndex);
	}
	public int getPictureIndexCallIn(){
		try {
			if (!load){
				Settings.loadIndex();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Integer s = Settings.getIndex().getSettings().get(picture_Index_callin);
		return s == null ? -1 : s.intValue();
	}
	public void setPictureIndexCallOut(int pictureIndex){
		Settings.getIndex().getSettings().put(picture_Index_callout, pictureIndex);
	}
	public int getPictureIndexCallOut(){
		try {
			if (!load){
				Settings.loadIndex();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Integer s = Settings.getIndex().getSettings().get(picture_Index_callout);
		return s == null ? -1 : s.intValue();
	}
	public boolean isLoad(){
		return load;
	}
	public void setLoad(boolean b){
		load = b;
	}
	public static void saveIndex(){
		try {
			Settings.save(Settings.getIndex());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
