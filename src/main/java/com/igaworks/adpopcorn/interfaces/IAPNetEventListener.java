package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.campaign.APCampaignResultModel;

/**
 * Implemented by the library's caller to receive the result of an APAsyncTaskController request,
 * on the main thread.
 */
public interface IAPNetEventListener {

	public void onNetResponseListener(int requestType, APCampaignResultModel result);
}
