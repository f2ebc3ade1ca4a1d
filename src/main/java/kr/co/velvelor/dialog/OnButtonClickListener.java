/*
 * Receives the pressed MessageDialog button: 0, 1, or -1 for Back.
 */
package kr.co.velvelor.dialog;

public interface OnButtonClickListener {

	public void onButtonClick(MessageDialog dialog, int button);
	
}
