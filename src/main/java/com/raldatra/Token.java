/*
 * Holds a text fragment and an int type tag, both changeable after construction; MaxMatchSegmenter
 * segments only tokens of type 3.
 */
package com.raldatra;

public class Token {
	private int type = -1;
	private String text = "";
	
	public Token(String str,int tokenType){
		this.text = str;
		this.type = tokenType;
	}
	
	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}
	
	public String getText() {
		return text;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
}
