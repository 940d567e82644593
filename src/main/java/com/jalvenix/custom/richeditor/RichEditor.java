package com.jalvenix.custom.richeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A rich text editor in a web view: an editable title line above an editable HTML body. The
 * toolbar calls go to the page as editing commands; the page reports back title and body changes,
 * the formats at the caret, focus changes and checkbox ticks. Calls made before the page has
 * loaded are queued and run once it has.
 */
public class RichEditor extends WebView {

	/** The formats the caret can sit in, as reported to the decoration listener. */
	public enum Type {
		BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, H2, UNDEFINE, JUSTIFYLEFT, JUSTIFYCENTER, JUSTIFYRIGHT, UNORDEREDLIST, ORDEREDLISTS
	}

	public interface TextChangeListener {
		void onTitleChange(String text);

		void onContentChange(String html);
	}

	public interface DecorationChangeListener {
		void onDecorationChange(String text, List<Type> types);
	}

	public interface FocusChangeListener {
		void onFocusChange(boolean gotFocus);
	}

	public interface CheckBoxClickListener {
		void onCheckBoxClick();
	}

	private static final String PAGE = "<!DOCTYPE html><html><head>"
			+ "<meta name='viewport' content='width=device-width,user-scalable=no'>"
			+ "<style>body{margin:0;padding:0;word-wrap:break-word}#title{font-weight:bold;outline:none}"
			+ "#title{border-bottom:1px solid #ddd;margin-bottom:8px;padding-bottom:6px}"
			+ "#editor{outline:none;min-height:60px}#editor:empty:before{content:attr(placeholder);color:#aaa}</style>"
			+ "</head><body><div id='title' contenteditable='true'></div><div id='editor' contenteditable='true'></div>"
			+ "<script>"
			+ "var RE={},title=document.getElementById('title'),editor=document.getElementById('editor'),boxes='';"
			+ "RE.title=function(){Bridge.onTitle(title.innerText)};"
			+ "RE.content=function(){Bridge.onContent(editor.innerHTML)};"
			+ "RE.boxes=function(){var l=editor.querySelectorAll('input[type=checkbox]');"
			+ "for(var i=0;i<l.length;i++){l[i].disabled=!(boxes=='1'||editor.isContentEditable);"
			+ "if(l[i].checked)l[i].setAttribute('checked','checked');else l[i].removeAttribute('checked')}};"
			+ "RE.setTitle=function(t){title.innerText=t};"
			+ "RE.setHtml=function(h,b){editor.innerHTML=h;boxes=b;RE.boxes()};"
			+ "RE.setEditable=function(e){editor.contentEditable=e;title.contentEditable=e;RE.boxes()};"
			+ "RE.exec=function(c,v){editor.focus();document.execCommand(c,false,v);RE.content();RE.state()};"
			+ "RE.heading=function(h,on){RE.exec('formatBlock',on?'<div>':'<h'+h+'>')};"
			+ "RE.checkbox=function(b){boxes=b;RE.exec('insertHTML','<input type=\"checkbox\">&nbsp;');RE.boxes()};"
			+ "RE.link=function(u,d){var a=document.createElement('a');a.href=u;a.textContent=d||u;"
			+ "RE.exec('insertHTML',a.outerHTML)};"
			+ "RE.image=function(u,t){var i=document.createElement('img');i.src=u;i.alt=t;i.style.maxWidth='100%';"
			+ "RE.exec('insertHTML',i.outerHTML)};"
			+ "RE.reset=function(){editor.focus();document.execCommand('selectAll',false,null);"
			+ "document.execCommand('removeFormat',false,null);document.execCommand('formatBlock',false,'<div>');RE.content();RE.state()};"
			+ "RE.blur=function(){title.blur();editor.blur()};"
			+ "RE.sync=function(){RE.title();RE.content()};"
			+ "RE.state=function(){var s=[],m={bold:'BOLD',italic:'ITALIC',underline:'UNDERLINE',strikeThrough:'STRIKETHROUGH',"
			+ "justifyLeft:'JUSTIFYLEFT',justifyCenter:'JUSTIFYCENTER',justifyRight:'JUSTIFYRIGHT',"
			+ "insertUnorderedList:'UNORDEREDLIST',insertOrderedList:'ORDEREDLISTS'};"
			+ "for(var k in m)if(document.queryCommandState(k))s.push(m[k]);"
			+ "if(String(document.queryCommandValue('formatBlock')).toLowerCase()=='h2')s.push('H2');"
			+ "var sel=window.getSelection();Bridge.onState(sel?String(sel):'',s.join(','))};"
			+ "title.addEventListener('input',RE.title);editor.addEventListener('input',RE.content);"
			+ "editor.addEventListener('keyup',RE.state);editor.addEventListener('mouseup',RE.state);"
			+ "editor.addEventListener('focus',function(){Bridge.onFocus(true)});"
			+ "editor.addEventListener('blur',function(){Bridge.onFocus(false)});"
			+ "editor.addEventListener('click',function(e){if(e.target.type=='checkbox'){RE.boxes();RE.content();Bridge.onCheckBox()}});"
			+ "</script></body></html>";

	private boolean loaded = false;
	private final List<String> pending = new ArrayList<String>();
	private TextChangeListener textChangeListener;
	private DecorationChangeListener decorationChangeListener;
	private FocusChangeListener focusChangeListener;
	private CheckBoxClickListener checkBoxClickListener;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public RichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		addJavascriptInterface(new Bridge(), "Bridge");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loaded = true;
				for (String script : pending)
					evaluateJavascript(script, null);
				pending.clear();
			}
		});
		loadDataWithBaseURL("file:///android_asset/", PAGE, "text/html", "utf-8", null);
	}

	/** Receives the page's reports; they arrive off the main thread and are posted to it. */
	public class Bridge {
		@JavascriptInterface
		public void onTitle(final String text) {
			post(new Runnable() {
				public void run() {
					if (textChangeListener != null)
						textChangeListener.onTitleChange(text);
				}
			});
		}

		@JavascriptInterface
		public void onContent(final String html) {
			post(new Runnable() {
				public void run() {
					if (textChangeListener != null)
						textChangeListener.onContentChange(html);
				}
			});
		}

		@JavascriptInterface
		public void onState(final String text, String states) {
			final List<Type> types = new ArrayList<Type>();
			for (String name : states.split(","))
				if (!name.equals(""))
					types.add(Type.valueOf(name));
			post(new Runnable() {
				public void run() {
					if (decorationChangeListener != null)
						decorationChangeListener.onDecorationChange(text, types);
				}
			});
		}

		@JavascriptInterface
		public void onFocus(final boolean gotFocus) {
			post(new Runnable() {
				public void run() {
					if (focusChangeListener != null)
						focusChangeListener.onFocusChange(gotFocus);
				}
			});
		}

		@JavascriptInterface
		public void onCheckBox() {
			post(new Runnable() {
				public void run() {
					if (checkBoxClickListener != null)
						checkBoxClickListener.onCheckBoxClick();
				}
			});
		}
	}

	private void exec(String script) {
		if (loaded)
			evaluateJavascript(script, null);
		else
			pending.add(script);
	}

	private static String quote(String text) {
		return JSONObject.quote(text == null ? "" : text);
	}

	private void css(String selector, String property, String value) {
		exec("document.querySelector(" + quote(selector) + ").style." + property + "=" + quote(value) + ";");
	}

	public void setOnTextChangeListener(TextChangeListener listener) {
		this.textChangeListener = listener;
	}

	public void setOnDecorationChangeListener(DecorationChangeListener listener) {
		this.decorationChangeListener = listener;
	}

	public void setOnRichEditFocusChangeListener(FocusChangeListener listener) {
		this.focusChangeListener = listener;
	}

	public void setOnCheckBoxOnClickListener(CheckBoxClickListener listener) {
		this.checkBoxClickListener = listener;
	}

	public void setTitle(String title) {
		exec("RE.setTitle(" + quote(title) + ");");
	}

	/**
	 * Replaces the body. With checkBoxes "1" the body's checkboxes can be ticked even while the
	 * body cannot be edited.
	 */
	public void setHtml(String html, String checkBoxes) {
		exec("RE.setHtml(" + quote(html) + "," + quote(checkBoxes) + ");");
	}

	public void setContentEditable(boolean editable) {
		exec("RE.setEditable(" + editable + ");");
	}

	public void setPlaceholder(String placeholder) {
		exec("editor.setAttribute('placeholder'," + quote(placeholder) + ");");
	}

	public void setEditorFontSize(int px) {
		css("#editor", "fontSize", px + "px");
	}

	public void setEditorTitleFontSize(int px) {
		css("#title", "fontSize", px + "px");
	}

	public void setEditorFontColor(int color) {
		css("body", "color", String.format("#%06X", color & 0xFFFFFF));
	}

	public void setEditorHeight(int px) {
		css("#editor", "minHeight", px + "px");
	}

	public void setEditorWidth(int px) {
		css("body", "width", px + "px");
	}

	/** The padding goes round the page's text, not round the web view. */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		css("body", "padding", top + "px " + right + "px " + bottom + "px " + left + "px");
	}

	public void undo() {
		exec("RE.exec('undo');");
	}

	public void redo() {
		exec("RE.exec('redo');");
	}

	public void setBold() {
		exec("RE.exec('bold');");
	}

	public void setItalic() {
		exec("RE.exec('italic');");
	}

	public void setUnderline() {
		exec("RE.exec('underline');");
	}

	public void setStrikeThrough() {
		exec("RE.exec('strikeThrough');");
	}

	/**
	 * Makes the caret's block a heading of the given level, or, when it is one already
	 * (isHeading), a plain block again.
	 */
	public void setHeading(int level, boolean isHeading) {
		exec("RE.heading(" + level + "," + isHeading + ");");
	}

	public void removeFormat() {
		exec("RE.exec('removeFormat');");
	}

	public void setAlignLeft() {
		exec("RE.exec('justifyLeft');");
	}

	public void setAlignCenter() {
		exec("RE.exec('justifyCenter');");
	}

	public void setAlignRight() {
		exec("RE.exec('justifyRight');");
	}

	public void setBullets() {
		exec("RE.exec('insertUnorderedList');");
	}

	public void setNumbers() {
		exec("RE.exec('insertOrderedList');");
	}

	public void setTextColor(int color) {
		exec("RE.exec('foreColor'," + quote(String.format("#%06X", color & 0xFFFFFF)) + ");");
	}

	/** Inserts a checkbox at the caret; checkBoxes works as in setHtml. */
	public void insertCheckbox(String checkBoxes) {
		exec("RE.checkbox(" + quote(checkBoxes) + ");");
	}

	public void insertImage(String url, String alt) {
		exec("RE.image(" + quote(url) + "," + quote(alt) + ");");
	}

	public void insertLink(String url, String description) {
		exec("RE.link(" + quote(url) + "," + quote(description) + ");");
	}

	/** Strips every format from the whole body. */
	public void restoreDefaultFormat() {
		exec("RE.reset();");
	}

	public void blurFocus() {
		exec("RE.blur();");
	}

	/** Has the page report the current title and body to the text change listener. */
	public void syncContent() {
		exec("RE.sync();");
	}
}
