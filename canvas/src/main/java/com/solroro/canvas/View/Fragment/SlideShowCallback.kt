/*
 * A Retrofit callback that stores the fetched slide show on the technique, then lets the fragment
 * check whether every pending request has finished.
 */
package com.solroro.canvas.View.Fragment

import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Model.DataModels.Technique
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SlideShowCallback(private val stageFragment: StageFragment,
						private val technique: Technique): Callback<SlideShowDataModel> {
	
	override fun onResponse(call: Call<SlideShowDataModel>, response: Response<SlideShowDataModel>) {
		// Retrofit returns a null body for unsuccessful HTTP responses, so this can set
		// realSlideShow to null.
		technique.realSlideShow = response.body()
		stageFragment.checkAllRequestsCompleted()
	}
	
	/**
	 * A failure still triggers the completion check, so a failed request does not leave it
	 * waiting.
	 */
	override fun onFailure(call: Call<SlideShowDataModel>, t: Throwable) {
		stageFragment.checkAllRequestsCompleted()
	}
}
