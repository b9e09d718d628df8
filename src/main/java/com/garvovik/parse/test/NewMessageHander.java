/*
 * Parses a message list from XML into a NewMessage and stores each parsed message in the local
 * message database as it is read. getMessageItems(String) runs a namespace-aware SAX parse with a
 * fresh handler and returns that handler's result. During the parse, the list and item start tags
 * create the list and the current Message, and preTag tells characters which text buffer to append
 * to. End tags then move buffered text into the Message, save finished items and attach the list
 * to the NewMessage.
 */
package com.garvovik.parse.test;

import android.content.Context;

import com.pelrefen.FilesUtil;
import com.garvovik.message.MessageDBUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewMessageHander extends DefaultHandler {

	private Message bean;
	private List<Message> list;
	private NewMessage newMessage;
	private Context context;
	private MessageDBUtil mDBUtil;
	/**
	 * Local name of the element whose text is being read; it is set to null by end tags, so text
	 * between elements is ignored.
	 */
	private String preTag = null;
    /**
     * There is one text buffer per field element, filled across chunks by characters and reset to
     * empty once endElement stores it.
     */
    private String title = "";
    private String content = "";
    private String msgversion = "";
    private String datetime = "";
    private String type = "";
    private String instroduction = "";
    private String icon = "";
    private String img = "";
    private String url = "";
	
	public NewMessageHander(Context context){
		this.context = context; 
	}
	
	public NewMessage getMessageItems(String xml){  
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// keep external entities out of the parsed server data
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}
		// This is the fallback result: on any exception the stack trace is printed and this
		// instance's own newMessage is returned, which stays null unless this instance itself
		// served as a parse handler.
		NewMessage tmpNewMessage = this.newMessage;
        try {
	         SAXParser parser = factory.newSAXParser();
	         // The parse goes into a separate handler, so it does not change this instance's
	         // fields.
	         NewMessageHander newMessageHander = new NewMessageHander(this.context);
	         InputStream xmlStream = FilesUtil.getStringInputStream(xml);
	         parser.parse(xmlStream, newMessageHander);
	         tmpNewMessage =  newMessageHander.getMessageItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpNewMessage;
	}	
	public NewMessage getMessageItems(){  
        return this.newMessage;
    }
	
	
	public void characters(char ch[], int start, int length) throws SAXException {
	       String data = new String(ch, start, length);
	       if (preTag != null) {
	             if ("title".equals(preTag)) {
	            	title += data;
	             } else if ("content".equals(preTag)) {
	            	content += data;
			     } else if ("msgversion".equals(preTag)) {
			    	msgversion += data;						
	             } else if ("datetime".equals(preTag)) {
	           	    datetime += data;						
			     }else if ("type".equals(preTag)) {
			       type += data;						
			     }
			     else if ("instroduction".equals(preTag)) {
				   instroduction += data;						
			     } else if ("icon".equals(preTag)) {
				   icon += data;						
			     }else if ("img".equals(preTag)) {
				   img += data;						
			     } else if ("url".equals(preTag)) {
				   url += data;						
			     }
			  }
	}
	
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
			// Field elements must sit inside an item, and items inside a list, because bean and
			// list exist only after those start tags; only title is trimmed, and the other values
			// keep their whitespace.
			if ("title".equals(qName)) {
			    bean.setTitle(title.trim());
			    title = "";
			} else if ("content".equals(qName)) {
			    bean.setContent(content);
			    content = "";
			} else if ("msgversion".equals(qName)) {
			    bean.setMsgversion(msgversion);
			    msgversion = "";
			}else if ("datetime".equals(qName)) {
			    bean.setDatetime(datetime);
				datetime = "";
			}else if ("instroduction".equals(qName)) {
			    bean.setInstroduction(instroduction);
				instroduction = "";
			}else if ("icon".equals(qName)) {
			   bean.setIcon(icon);
				icon = "";
			}else if ("img".equals(qName)) {
			    bean.setImg(img);
				img = "";
			}else if ("url".equals(qName)) {
			    bean.setUrl(url);
				url = "";
			}else if ("type".equals(qName))
			{
				bean.setType(type);
	            type="";
	            				
			} else if ("item".equals(qName)) {
			   // The list holds this same object, so the state set next also shows there, and a
			   // new MessageDBUtil is made for each item saved.
			   list.add(bean);
			   bean.setState(0);
			   this.mDBUtil = new MessageDBUtil(this.context);
			   this.mDBUtil.Insert(bean);
			   bean = null;
			} else if ("list".equals(qName)) {
			     // The list is handed over and the field is cleared, so a later list element
			     // starts a new one.
			     newMessage.setList(list);
			     list = null;
				return;
			}
			preTag = null;
		}
	@Override
	public void startDocument() throws SAXException {
			newMessage = new NewMessage();
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("list".equals(qName)) {
			list = new ArrayList<Message>();
		} else if ("item".equals(qName)) {
			bean = new Message();
	}
	      preTag = localName;
	}
	  

}
