package com.zalnolio.cloudcc;

import android.content.Context;

public interface ServiceHost {
	void attach(Context context);
	void detach();
	
	String getVersion();
	void setActive(boolean active);
}
