/*
 * Gives the same list and hidden, centred spinner as ChatMainActivity, built in onCreateView from
 * the host activity and returned as the fragment's view. While its view exists the fragment fills
 * the fragment slot of ChatServiceActivity. Rows are formatted by ChatMainActivity.getShowText, so
 * both views show a message with identical text.
 */
package com.miraro.chatbot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.List;
import java.util.Map;

/**
 * The chat view as a fragment, for an app that embeds it in its own screen.
 */
public class ChatMainFragment extends Fragment {
	private ArrayAdapter<String> adapter;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getActivity() is the host the fragment is attached to while onCreateView runs.
		FrameLayout layout = new FrameLayout(getActivity());
		ListView listView = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		layout.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(getActivity());
		progressBar.setVisibility(View.GONE);
		layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		ChatServiceActivity.setChatFragment(this);
		return layout;
	}

	@Override
	public void onDestroyView() {
		// The slot is cleared only if it still points here, so a newer fragment's registration
		// survives this view's teardown.
		if (ChatServiceActivity.getChatFragment() == this) {
			ChatServiceActivity.setChatFragment(null);
		}
		super.onDestroyView();
	}

	/**
	 * The three methods below need onCreateView to have run, because the adapter and spinner stay
	 * null until then.
	 */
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
		adapter.add(ChatMainActivity.getShowText(msgMap, tagList));
	}
}
