/*
 * Gives fragments a shared progress dialog and network-error toasts. Each of these is sent as a
 * numbered message through one Handler, so show, hide and error calls are handled on the looper
 * the fragment was created on.
 */
package com.zendenor.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvetec.NetUtil;
import com.welvetec.ToastUtil;
import com.zendenor.order.R;

/**
 * 类描述：公共fragment父类
 */
public class BaseFragment extends Fragment implements View.OnClickListener{

	@Override
	public void onClick(View v){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// This only warns when there is no network; the view itself comes from the superclass, so
		// subclasses supply their own by overriding.
		if(!NetUtil.getInstance().isNet(getActivity())){
			handler.sendMessage(handler.obtainMessage(4));
		} 
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	/** 网络连接错误提示 */ 
	protected void linkError(){
		handler.sendMessage(handler.obtainMessage(3));
	}
	
	protected void showDialog(){
		handler.sendMessage(handler.obtainMessage(1));
	}
	protected void hidDialog(){
		handler.sendMessage(handler.obtainMessage(2));
	}
	
	private ProgressDialog dialog;
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){ 
				try { 
					// The dialog is built lazily and built again after each hide, because message
					// 2 discards it.
					if(dialog == null){
						dialog = new ProgressDialog(getActivity());
						dialog.setMessage("加载中，请稍后");
					}
					dialog.show();
				} catch (Exception e) {}
			}else if(msg.what == 2){
				try { 
					if(dialog != null){
						dialog.dismiss();
						dialog = null;
					}
				} catch (Exception e) {} 
			}else if(msg.what == 3){
				// Each branch swallows exceptions, such as getString failing once the fragment is
				// detached.
				try { 
					ToastUtil.toast(getActivity(),getString(R.string.linteror));
				} catch (Exception e) {} 
			}else if(msg.what == 4){
				try { 
					ToastUtil.toast(getActivity(), getString(R.string.nonet));
				} catch (Exception e) {} 
			}
		}
	}; 
}
