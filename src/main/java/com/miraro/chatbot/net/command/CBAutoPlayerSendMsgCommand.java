/*
 * Builds an "alice.message.chat" request around one user message and turns the reply into a flat
 * string map for the chat screen. handleResponse runs the parse helpers in turn; each fills
 * instance fields, and setNetResponseData copies those fields into the map. refreshMsgList then
 * hands the map either straight to the open activity and fragment or, when a url2 block of a type
 * other than "9" is present, to a GetSSIInfoTask on a new thread. Only tagList is emptied per
 * response, so most other fields keep their earlier values when a reply lacks their key.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CBAutoPlayerSendMsgCommand  extends AbstractMsgCommand{
	private String content;
	private String urlTitle;
	private String urlContent;
	private Long timeStamp;
	private ArrayList<ChatMsg> tagList;
	private ResponseData url2Data;
	private String url2Title;
	private String url2Content;
	private String url2Type;
	private String url2Id;
	private String actionStr;
	private String replyStr;
	private String question;
	private String commentStatus;//(1：联动评价,0：不联动评价 )
	private String replyType;
	private String alicekmType;
	private String alicekmId;

	/**
	 * imgFlag must be non-null because equals is called on it; only the value "1" is sent, and
	 * wildcard adds answer_type=wildcard. The string fields start as "" so the map gets empty
	 * strings, not nulls, for blocks a reply omits.
	 */
	public CBAutoPlayerSendMsgCommand(String msg,String imgFlag,boolean wildcard) {
		this.tagList = new ArrayList<ChatMsg>();
		this.content = "";
		this.question="";
		this.commentStatus="0";
		this.urlTitle = "";
		this.urlContent = "";
		this.url2Title = "";
		this.url2Content = "";
		this.url2Type = "";
		this.url2Id = "";
		this.actionStr = "";
		this.replyStr = "";
		this.alicekmType = "";
		this.alicekmId = "";
		this.param = new HashMap<String, Object>();
		this.param.put("msg", msg);
		if (imgFlag.equals("1")) {
			this.param.put("imgFlag", imgFlag);
		}
		if(wildcard){
			this.param.put("answer_type", "wildcard");
		}
		
		this.commandName = "alice.message.chat";
	}

	/**
	 * Joins the action and reply of each entry with "|": entries {action "a", reply "x"} and
	 * {action "b", reply "y"} give actionStr "a|b" and replyStr "x|y". Both strings are rebuilt
	 * from scratch, so they end up empty when "actions" is absent.
	 */
	private void parseResponseAction(ResponseData responseData) {
		StringBuilder actionStrBuff = new StringBuilder();
		StringBuilder replyStrBuff = new StringBuilder();
		List<ResponseData> jsonArray = responseData.getJsonArray("actions");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				ResponseData jsonObject = jsonArray.get(i);
				if (jsonObject != null) {
					actionStrBuff.append(jsonObject.getUtfString("action"));
					if (i != jsonArray.size() - 1) {
						actionStrBuff.append("|");
					}

					replyStrBuff.append(jsonObject.getUtfString("reply"));
					if (i != jsonArray.size() - 1) {
						replyStrBuff.append("|");
					}
				}
			}
		}
		this.actionStr = actionStrBuff.toString();
		this.replyStr = replyStrBuff.toString();
	}

	/**
	 * commentStatus becomes "1" only when alicekm.type is "faq". Without an alicekm block or its
	 * type key, commentStatus keeps its prior value, which starts as "0".
	 */
	private void parseResponseAliceKM(ResponseData responseData) {

		if (responseData.containsKey("alicekm")) {
			ResponseData alicekm = responseData.getJsonObject("alicekm");
			if (alicekm != null) {
				if (alicekm.containsKey("type")) {
					this.alicekmType = alicekm.getUtfString("type");
					this.alicekmId = alicekm.getUtfString("id");
					if (alicekm.getUtfString("type").equals("faq")) {
						this.commentStatus = "1";
					} else {
						this.commentStatus = "0";
					}
				}
			}

		}
	}
	
	/**
	 * Unlike the other fields, replyType is set on every call: "1" only for an alicekm type of
	 * "wildcard", otherwise "0".
	 */
	private void parseResponseAliceKMWildcard(ResponseData responseData){
		ResponseData alicekm = responseData.getJsonObject("alicekm");
		if(alicekm!=null){
			String type = alicekm.getUtfString("type");
			if(type!=null&&type.equals("wildcard")){
				this.replyType = "1";
			}else{
				this.replyType = "0";
			}
		}else{
			this.replyType = "0";
		}
	}

	/**
	 * Adds one ChatMsg per non-null tag in server order, so handleResponse must clear tagList
	 * first or tags pile up across replies.
	 */
	private void parseResponseTag(ResponseData responseData) {
		List<ResponseData> list = responseData.getJsonArray("tags");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ResponseData jsonObject = list.get(i);
				if (jsonObject != null) {
					ChatMsg tagMsg = new ChatMsg();
					tagMsg.setTagName(jsonObject.getUtfString("name"));
					tagMsg.setTagId(jsonObject.getInt("id"));
					tagList.add(tagMsg);
				}
			}
		}
	}

	/**
	 * url2Data is overwritten on each call, becoming null when the key is absent; refreshMsgList
	 * uses that null to pick its route.
	 */
	private void parseResponseUrl2(ResponseData responseData) {
		this.url2Data = responseData.getJsonObject("url2");
		if (this.url2Data != null) {
			this.url2Title = this.url2Data.getUtfString("title");
			this.url2Content = this.url2Data.getUtfString("content");
			this.url2Type = this.url2Data.getUtfString("type");
			this.url2Id = this.url2Data.getUtfString("id");
		}
	}

	private void parseResponseUrlAndTime(ResponseData responseData) {
		this.content = responseData.getUtfString("msg");
		this.question = responseData.getUtfString("question");
		timeStamp = responseData.getLong("timeMillis");
		ResponseData urlData = responseData.getJsonObject("url");
		if (urlData != null) {
			this.urlTitle = urlData.getUtfString("title");
			this.urlContent = urlData.getUtfString("content");
		}

	}

	private void refreshMsgList(Map<String, String> msgMap) {
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (activity != null) {
			// A url2 type of "9" or no url2 block refreshes the list directly; any other type, for
			// example "3", goes through GetSSIInfoTask. When both activity and fragment are open,
			// this can start two tasks for one reply.
			if ((this.url2Data != null) && (!CommonUtils.isSame("9", url2Type))) {
				new Thread(new GetSSIInfoTask(msgMap), "窗口一").start();
			} else {
				activity.refreshMsgListFromServer(msgMap, tagList);
			}
		}
		if (fragment != null) {
			if ((this.url2Data != null) && (!CommonUtils.isSame("9", url2Type))) {
				new Thread(new GetSSIInfoTask(msgMap), "窗口一").start();
			} else {
				fragment.refreshMsgListFromServer(msgMap, tagList);
			}
		}
	}

	private void setNetResponseData() {
		Map<String, String> msgMap = new HashMap<String, String>();

		msgMap.put("timeStamp", Long.toString(timeStamp));
		msgMap.put("msg", content);
		msgMap.put("commentStatus", commentStatus);
		msgMap.put("urlTitle", urlTitle);
		msgMap.put("urlContent", urlContent);
		msgMap.put("url2Title", url2Title);
		msgMap.put("url2Content", url2Content);
		msgMap.put("url2Type", url2Type);
		msgMap.put("url2Id", url2Id);
		msgMap.put("actionStr", actionStr);
		msgMap.put("replyStr", replyStr);
		msgMap.put("replyType", this.replyType);
		msgMap.put("question",question);
		msgMap.put("alicekmType", alicekmType);
		msgMap.put("alicekmId", alicekmId);
		// Only the last tag's name and id go into the map; the whole list reaches the screen only
		// on the direct refresh route.
		if (tagList != null && tagList.size() > 0) {
			ChatMsg lastTag = tagList.get(tagList.size() - 1);
			msgMap.put("tagName", lastTag.getTagName());
			msgMap.put("tagId", String.valueOf(lastTag.getTagId()));
		}

		refreshMsgList(msgMap);

	}

	@Override
	public void handleResponse(ResponseData responseData) {
		// The flag is cleared before the feedback check, so it is reset even for replies that are
		// then dropped.
		NetMQTT.isAutoSendMsg = false;

		if (responseData.containsKey("feedback"))
			// comment from server ， will not refresh again
			return;
		// Tags are cleared here because the other fields are overwritten by the parsers, while
		// parseResponseTag only appends.
		tagList.clear();
		parseResponseAliceKM(responseData);
		parseResponseAliceKMWildcard(responseData);
		parseResponseUrlAndTime(responseData);
		parseResponseUrl2(responseData);
		parseResponseAction(responseData);
		parseResponseTag(responseData);
		setNetResponseData();
	}

}
