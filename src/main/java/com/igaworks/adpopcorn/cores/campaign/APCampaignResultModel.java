package com.igaworks.adpopcorn.cores.campaign;

/**
 * The outcome of one APAsyncTaskController request. HTTP requests fill the timeout flag and the
 * response; package checks fill the installed and pre-check flags.
 */
public class APCampaignResultModel {

	private boolean timeout;
	private String responseString;
	private boolean installed;
	private boolean prePackageCheck;

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public String getResponseString() {
		return responseString;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isPrePackageCheck() {
		return prePackageCheck;
	}

	public void setPrePackageCheck(boolean prePackageCheck) {
		this.prePackageCheck = prePackageCheck;
	}
}
