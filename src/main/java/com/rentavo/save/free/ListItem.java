/*
 * Pairs a row's icon with its label for UninstallAdapter to display.
 */
package com.rentavo.save.free;

import android.graphics.drawable.Drawable;

public class ListItem {
	Drawable icon;
	String label;

	ListItem(Drawable icon, String label) {
		this.label = label;
		this.icon = icon;
	}

	ListItem() {
	}

}
