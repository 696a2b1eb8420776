/*
 * Base for fullscreen mediation adapters: it keeps the parameter map passed to the constructor and
 * forwards a subclass's results to one AdapterListener. The public fetch stores the listener
 * before calling the subclass fetch. destoryImple detaches the listener before destroy.
 */
package com.jalreza.fullscreen.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public abstract class AdapterBase {
	public AdapterBase(Map<String, String> param){
		this.setParameters(param);
	}
	/**
	 * Set by the first onReceived or onFailed that reaches a listener, so at most one of the two
	 * is delivered; clicks are never limited.
	 */
	private boolean throughed = false;
	private Map<String, String> param = null;
	protected Map<String, String> getParameters(){
		return param;
	} 
	private void setParameters(Map<String, String> param){
		this.param = param;
	} 
	
	private AdapterListener listener = null;
	protected abstract void destroy();
	protected abstract void fetch(Activity activity);
	public void fetch(Activity activity, AdapterListener listener){
		this.listener = listener; 
		fetch(activity);
	} 
	public abstract ViewGroup getAdView(); 
	
	public void destoryImple(){ 
		listener = null;
		destroy(); 
	}
	public interface AdapterListener{
		void onReceived();
		void onFailed();
		void onClicked();
	}
	protected void onReceived(){
		if(listener == null){
			return;
		}
		if(!throughed){
			listener.onReceived();
			throughed = true;
		}
	}
	protected void onFailed(){
		if(listener == null){
			return;
		}
		if(!throughed){
			listener.onFailed();
			throughed = true;
		} 
	}
	protected void onClicked(){ 
		if(listener == null){
			return;
		}
		listener.onClicked(); 
	}
}
