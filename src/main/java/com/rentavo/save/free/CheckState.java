/*
 * Holds one mutable checked flag per list row; UninstallAdapter keeps one for each bound position.
 */
package com.rentavo.save.free;

public class CheckState  {
	boolean checked;
	
	public CheckState(boolean checked){
		this.checked=checked;
	}

	public CheckState() {
		
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	

}
