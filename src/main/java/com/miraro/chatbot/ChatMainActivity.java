/*
 * Builds the chat screen in code: a full-size list fed by a string adapter, with a spinner centred
 * on top and hidden at first. Once the views exist the activity registers itself in
 * ChatServiceActivity, which is how replies reach it. The show and hide methods only flip that
 * spinner's visibility. Each message becomes one row, formatted by getShowText, and clearing the
 * adapter empties the list.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.List;
import java.util.Map;

/**
 * The chat screen: the server's messages in a list, and a progress spinner while connecting.
 */
public class ChatMainActivity extends Activity {
	private ArrayAdapter<String> adapter;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		layout.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.GONE);
		layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		ChatServiceActivity.setChatActivity(this);
	}

	@Override
	protected void onDestroy() {
		// The slot is cleared only if it still holds this instance, so a newer chat screen that
		// already registered keeps its place.
		if (ChatServiceActivity.getChatActivity() == this) {
			ChatServiceActivity.setChatActivity(null);
		}
		super.onDestroy();
	}

	public void setShowProgressBarLoading() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void setHideProgressBarLoading() {
		progressBar.setVisibility(View.GONE);
	}

	public void clearConversationDataList() {
		adapter.clear();
	}

	public void refreshMsgListFromServer(Map<String, String> msgMap, List<ChatMsg> tagList) {
		adapter.add(getShowText(msgMap, tagList));
	}

	/**
	 * The message text, then the tags as "#name".
	 */
	static String getShowText(Map<String, String> msgMap, List<ChatMsg> tagList) {
		// A missing "msg" key turns into the text "null". For example, "Hi" with tags a and b
		// gives "Hi #a #b". The tag list must not be null, while an empty one leaves just the
		// text.
		StringBuilder text = new StringBuilder(String.valueOf(msgMap.get("msg")));
		for (ChatMsg tag : tagList) {
			text.append(" #").append(tag.getTagName());
		}
		return text.toString();
	}
}
