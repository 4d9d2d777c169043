/*
 * Keeps three lists beside the inherited CallSchema-valued map: CallSchema pictures, Music rings
 * and ResItem items. Getters return the live lists and setters replace them by reference, so a
 * list passed to a setter stays shared with the caller afterwards.
 */
package com.cc.settings;

import com.cc.model.CallSchema;
import com.cc.model.Music;
import com.cc.model.ResItem;

import java.util.ArrayList;

public class Collection  extends Cc<CallSchema>{
	ArrayList<CallSchema> dataPic = new ArrayList<CallSchema>();
	ArrayList<Music> dataRing = new ArrayList<Music>();
	ArrayList<ResItem> dataMms = new ArrayList<ResItem>();
	public ArrayList<CallSchema> getDataPic() {
		return dataPic;
	}
	public void setDataPic(ArrayList<CallSchema> dataPic) {
		this.dataPic = dataPic;
	}
	public ArrayList<Music> getDataRing() {
		return dataRing;
	}
	public void setDataRing(ArrayList<Music> dataRing) {
		this.dataRing = dataRing;
	}
	public ArrayList<ResItem> getDataMms() {
		return dataMms;
	}
	public void setDataMms(ArrayList<ResItem> dataMms) {
		this.dataMms = dataMms;
	}
	

}
