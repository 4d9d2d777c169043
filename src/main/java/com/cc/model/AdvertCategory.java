/*
 * Serializable advert category with no fields, only a fixed serialization version.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * An advert category, stored in a list file.
 */
public class AdvertCategory implements Serializable {
	private static final long serialVersionUID = 1L;
}
