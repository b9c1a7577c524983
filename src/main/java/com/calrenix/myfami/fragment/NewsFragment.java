/*
 * Lists the news from NewsHelper in a ListView through NewsAdapter, which is given this fragment;
 * showNewsList then routes a chosen item either to an outside viewer through an intent or to a
 * WebFragment inside the app.
 */
package com.calrenix.myfami.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.model.NewsBean;
import com.calrenix.myfami.ui.NewsAdapter;
import com.calrenix.myfami.util.NewsHelper;

/**
 * 最新消息: the news in effect (config M0001); a tap opens the news page, a video or a page
 * marked openExternalBrowser=1 in the device's browser.
 */
public class NewsFragment extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		View listView = createSubView(R.layout.fragment_news);
		((ListView) listView.findViewById(R.id.news_lv_list)).setAdapter(new NewsAdapter(this, NewsHelper.getNews()));
		changeView(listView);
		return view;
	}

	public void showNewsList(NewsBean news) {
		// A newsType of "1", or the openExternalBrowser=1 marker anywhere in info, sends the item
		// out as an ACTION_VIEW intent, so info must then parse as a URI.
		if ("1".equals(news.newsType) || news.info.contains("openExternalBrowser=1")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.info)));
		} else {
			myActivity.changeFragment(new WebFragment(news.info, "U", ""));
		}
	}

	@Override
	public boolean backStep() {
		// No back handling is done here; false is returned to the caller.
		return false;
	}
}
