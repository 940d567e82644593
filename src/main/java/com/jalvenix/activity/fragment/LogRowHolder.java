/*
 * Holds the views of one list row: a name, three score texts, an avatar and the row's root layout.
 */
package com.jalvenix.activity.fragment;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class LogRowHolder{
	
	TextView nameText;
	
	TextView scoreText1;
	
	TextView scoreText2;
	
	TextView scoreText3;
	
	ImageView avatar;
	
	LinearLayout root;
}
