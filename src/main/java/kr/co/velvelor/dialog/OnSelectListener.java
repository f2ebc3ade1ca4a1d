/*
 * Receives the chosen ListDialog row's index, or -1 when Back dismisses.
 */
package kr.co.velvelor.dialog;

public interface OnSelectListener {

	public void onSelect(int index);
	
}
