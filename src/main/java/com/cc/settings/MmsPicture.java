/*
 * Adds nothing to Cc: only a ResItem-valued map and a path ending in MmsPicture.cc.
 */
package com.cc.settings;

import com.cc.model.ResItem;

public class MmsPicture   extends Cc<ResItem>{
	
	

}
