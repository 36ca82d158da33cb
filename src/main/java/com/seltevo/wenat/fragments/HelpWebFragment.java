/*
 * Shows a local help page from the app's assets in a WebView. The page name comes from the first
 * argument and defaults to help. The asset folder is helps in portal mode and vpnhelps in VPN
 * mode.
 */
package com.seltevo.wenat.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.seltevo.wenat.Config;
import com.seltevo.wenat.R;

import java.util.HashMap;
import java.util.Map;

//通过本地html页面显示帮助
public class HelpWebFragment extends Fragment {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private WebView mFh_webview;
	
	private EditText mHelp_edittext     ;
	protected static final String TAG = "NK_HelpWebFragment";
	private String mParam1;
	private String mParam2;
	boolean flag = true;
	private static Map<String, String>helpmap=new HashMap<String, String>(); 
	
	String htmlpath;

	public HelpWebFragment() {
		// Required empty public constructor
	}

	
	public static HelpWebFragment newInstance(String param1, String param2) {
		HelpWebFragment fragment = new HelpWebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments exist only when the fragment was built through newInstance; otherwise both
		// params stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_helpweb, container, false);
        // Looked up in the activity's view tree rather than in this fragment's layout.
        mHelp_edittext =getActivity().findViewById(R.id.mHelp_edittext);
		mFh_webview = rootView.findViewById(R.id.mFh_webview);
		Log.i(TAG, "mParam1--->"+mParam1);
		htmlpath = mParam1;
		// A null or empty first argument falls back to the page named help.
		if(mParam1 ==null || mParam1.equals(""))
		htmlpath="help";



		//portal模式与VPN模式使用不同目录下的帮助页面
		String pageUrl;
		if(Config.vpn_portal_flag)
			pageUrl = "file:///android_asset/helps/" + htmlpath + ".html";
		else
			pageUrl = "file:///android_asset/vpnhelps/" + htmlpath + ".html";
		mFh_webview.loadUrl(pageUrl);
		return rootView;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

	}
	
	
}
