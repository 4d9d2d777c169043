/*
 * Base for every settings group: a serializable object holding a key-to-value map whose value type
 * must itself be Serializable, plus a file path named after the concrete class.
 */
package com.cc.settings;

import com.cc.Configs;

import java.io.Serializable;
import java.util.HashMap;

public abstract class Cc<T extends Serializable> implements Serializable{

	private static final long serialVersionUID = 1L;
	public String getPath(){
		// For Advert this yields Configs.getPATH_SETTING() followed directly by "Advert.cc"; no
		// separator is added between the two parts.
		return Configs.getPATH_SETTING()+ this.getClass().getSimpleName()+".cc";
	}
	
	HashMap<String, T> settings = new HashMap<String, T>();
	
	public HashMap<String, T> getSettings() {
		return settings;
	}
}
