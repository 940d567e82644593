/*
 * A SAX handler base that gathers character text only between an item start tag and its end tag.
 * It passes every element event on to the subclass hooks, and startDocument calls resetState so
 * the handler can be reused. Tags are compared by localName, which SAX fills only when the parser
 * is namespace-aware.
 */
package com.solmevia.file;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class  XmlItemHandler extends DefaultHandler{
	protected boolean inItem = false;
	protected StringBuffer buffer = new StringBuffer();
	private Context context = null;

	public void setContext(Context context) {
		this.context = context;
	}

	public abstract void handleEndElement(String uri, String localName, String qName);
	public abstract void resetState();
	public abstract void handleStartElement(String uri, String localName, String name, Attributes attributes);
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text run over several calls, so the pieces are appended.
		if(inItem)
		{
			buffer.append(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("item"))
		{
			inItem = false;
		}
		else if(localName.equals("result"))
		{
		}
		handleEndElement(uri, localName, qName);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startDocument() throws SAXException {
		resetState();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Every start tag empties the buffer, so a hook sees only the text since the latest start
		// tag. For <item>a<b>x</b>y</item>, the buffer holds "x" at </b> and "xy" at </item>.
		buffer.setLength(0);
		
		if(localName.equals("item"))
		{
			inItem = true;
		}
		
		handleStartElement(uri, localName, qName, attributes);
	}
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		super.ignorableWhitespace(ch, start, length);
	}

}
