/*
 * Reads a share-info response and hands each item's ShareMessage to the ShareMsgManager singleton,
 * while the returned BaseResult carries only the result code. startElement opens a new message at
 * each item and a new URL list at imgUrl or videoUrl. url elements add to whichever list is open.
 * Closing imgUrl or videoUrl attaches that list to the current message and sets the field back to
 * null, so later urls go elsewhere. Each message is added to the manager when its item closes.
 */
package com.meldator.http.parser;

import com.meldator.common.UUtil;
import com.meldator.data.sns.ShareMsgManager;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.ShareMessage;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * share info response
 */
public class ShareMsgParser extends BaseParser<BaseResult> {
    private ShareMsgManager msgManager;
    private BaseResult result;
    
    private ShareMessage shareMessage;
    private ArrayList<String> imgUrls;
    private ArrayList<String> videoUrls;
    @Override
    public BaseResult parseXml(String XMLString) throws Exception {
        result = new BaseResult();
        // The manager is looked up on each parse, and messages reach it as a side effect instead
        // of being returned.
        msgManager = ShareMsgManager.getInstance();
        parserXml(this, XMLString);
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if ("item".equals(localName)) {
            shareMessage = new ShareMessage();
        } else if("imgUrl".endsWith(localName)) {
            imgUrls = new ArrayList<String>();
        } else if("videoUrl".equals(localName)) {
            videoUrls = new ArrayList<String>();
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (result == null)
            result = new BaseResult();

        String getText = buffer.toString().trim();
        if ("result".equals(localName)) {
            result.setResult(UUtil.strToInt(getText));
        } else if ("code".equals(localName)) {
            // The code element is stored as the message's pId.
            shareMessage.setpId(getText);
        } else if ("title".equals(localName)) {
            shareMessage.setTitle(getText);
        } else if ("msg".equals(localName)) {
            shareMessage.setContent(getText);
        } else if ("imgUrl".equals(localName)) {
            shareMessage.setImgUrls(imgUrls);
            imgUrls = null;
        } else if ("videoUrl".equals(localName)) {
            shareMessage.setVideoUrls(videoUrls);
            videoUrls = null;
        } else if ("url".equals(localName)) {
            // Both lists are checked because url is shared by the image and video sections; only a
            // list that is open, and so not null, receives the text.
            if(imgUrls != null) {
                imgUrls.add(getText);
            } 
            if(videoUrls != null) {
                videoUrls.add(getText);
            }
        } else if ("hideUrl".equals(localName)) {
            shareMessage.setHideUrl(getText);
        } else if ("item".equals(localName)) {
            msgManager.addMessage(shareMessage);
        }

        buffer.setLength(0);
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        this.buffer.append(ch, start, length);
    }
}
