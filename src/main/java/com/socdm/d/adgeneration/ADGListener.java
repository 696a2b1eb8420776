/*
 * Base callback class for ad events: subclasses must implement onReceiveAd and may override the
 * other hooks, whose defaults do nothing. It also carries a failure limit, five unless set through
 * the constructor or setter; the code here only stores and returns it.
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener {
	
	/**
	 * Neither the constructor nor the setter checks the range, so zero or negative values are
	 * stored as given.
	 */
	private int failedLimit = 5;

	public ADGListener() {
	}
	
	public ADGListener(int failedLimit) {
		this.failedLimit = failedLimit;
	}
	
	/** 最大失敗回数の取得 */
	 public int getFailedLimit() {
	  return failedLimit;
	 }
	 
	 /** 最大失敗回数の設定 */
	 public void setFailedLimit(int failedLimit) {
	  this.failedLimit = failedLimit;
	 }

	/** 広告受信時に呼ばれます */
	public abstract void onReceiveAd();

  /** 広告受信時に呼ばれます */
  public void onReceiveAd(final Object type) {
  }

  /** 広告受信時に呼ばれます */
  public void onReceiveAd(final Object[] types) {
	  }

  @Deprecated
	public void onOpenUrl() {
	}

	/** 広告クリック時に呼ばれます */
	public void onClickAd() {
	}

  /** 広告受信失敗時に呼ばれます。 */
  @Deprecated
	public void onFailedToReceiveAd() {
	}

	/** 広告受信失敗時に呼ばれます。  */
	public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errcode) {
	}

	/** ブラウザが閉じられた場合に呼ばれます */
  @Deprecated
	public void onInternalBrowserClose() {
	}

	/** ブラウザを開いた場合に呼ばれます */
  @Deprecated
	public void onInternalBrowserOpen() {
	}

  @Deprecated
	public void onNeedConnection() {
	}

  /** フィラーを受け取った場合に呼ばれます */
  @Deprecated
	public void onReceiveFiller() {
	}

	/** ビデオプレイヤー終了時に呼ばれます */
  @Deprecated
	public void onVideoPlayerEnd() {
	}

	/** ビデオプレイヤー開始時に呼ばれます */
  @Deprecated
	public void onVideoPlayerStart() {
	}

	/** 動画広告の再生が完了したときに呼ばれます */
	public void onCompleteRewardAd() {
	}
}
