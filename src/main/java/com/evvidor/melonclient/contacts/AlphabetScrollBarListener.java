/*
 * Scrolls a ListView to the first row whose letter matches the one touched on the alphabet bar;
 * entry i of letters must describe list row i.
 */
package com.evvidor.melonclient.contacts;

import android.widget.ListView;

import java.util.ArrayList;

public class AlphabetScrollBarListener implements AlphabetScrollBar.OnTouchListener {
    private final ListView listView;
    private final ArrayList<String> letters;
    
    public AlphabetScrollBarListener(ListView listView, ArrayList<String> letters) {
    	this.listView = listView;
    	this.letters = letters;
    }    
    
    public void onTouch(String letter) {
    	String key;
    	for (int i = 0; i < letters.size(); i++) {
    		key = letters.get(i);
            if (letter.equals(key)) { //是同一字母，跳到对应位置
            	// With no header views the row index is used as is; otherwise setSelectionFromTop
            	// puts row i at the top edge. A letter with no match leaves the list where it is.
            	if (listView.getHeaderViewsCount() == 0) {
            		listView.setSelection(i); //顶在最上面
            	} else {
            		listView.setSelectionFromTop(i, 0); //需要有header
            	}
                break;
            }
        }
    }    
}
