/*
 * Initializes app-wide services when the process starts: the Volley request setup first, then
 * Baidu map SDK resources, before any activity or other component runs.
 */
package com.valradex.kj.app;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class MyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		init();

		/**
		 * 使用百度地图SDK，初始化地图相关资源
		 */
		SDKInitializer.initialize(this);
	}

	private void init() {
		// volley 网络请求框架初始化
		MyVolley.init(this);

	}

}
