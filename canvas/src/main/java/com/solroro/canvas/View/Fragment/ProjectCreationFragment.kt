/*
 * Runs the project-creation screen for one experience. newInstance packs the experience, image
 * URLs, image id, name and an optional finish callback into arguments. onCreate unpacks them, and
 * onCreateView hands them with this fragment to a ProjectCreationPresenter. Login and box
 * activation are stacked as child fragments in project_creation_fragment_frame and report back
 * through lambdas that reach this fragment's presenter. projectCreated hands the result to the
 * finish callback and removes the fragment; the show methods and projectCreated post their work
 * with runOnUiThread, so they can be called off the main thread.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Presenter.ProjectCreationPresenter
import com.solroro.canvas.R
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.BoxActivation.BoxActivationFragment
import com.solroro.canvas.View.Fragment.Login.LoginFragment
import java.io.Serializable

class ProjectCreationFragment: Fragment(), BaseFragment {
    lateinit var presenter : ProjectCreationPresenter
    companion object {
        // TAG
        val TAG = "ProjectCreationFragment"

        // Argument Keys
        val EXP_OBJECT = "EXP_OBJECT"
        val OUTLINE_URL = "OUTLINE_URL"
        val IMAGE_URL = "IMAGE_URL"
        val ORIGINAL_IMAGE_URL = "ORIGINAL_IMAGE_URL"
        val IMAGE_ID = "IMAGE_ID"
        val FINISH_CALLBACK = "FINISH_CALLBACK"
        val IMAGE_NAME = "IMAGE_NAME"

        fun newInstance(expObject: ExperienceFeedDataModel.Experience, outlineUrl: String, imageUrl: String, originalImageUrl: String, imageId: String, imageName: String, finishCallback: ((Fragment, Project?) -> Unit)?): ProjectCreationFragment {
            val fragment = ProjectCreationFragment()
            val bundle = Bundle()
            bundle.putSerializable(EXP_OBJECT, expObject)
            bundle.putString(OUTLINE_URL, outlineUrl)
            bundle.putString(IMAGE_URL, imageUrl)
            bundle.putString(ORIGINAL_IMAGE_URL, originalImageUrl)
            bundle.putString(IMAGE_ID, imageId)
            bundle.putString(IMAGE_NAME, imageName)
            if (finishCallback != null)
                // The key is left out when there is no callback, so onCreate reads null and
                // finishCallback stays null.
                bundle.putSerializable(FINISH_CALLBACK, finishCallback as Serializable)
            fragment.arguments = bundle
            return fragment
        }
    }
    /**
     * This is set only in onCreate from the arguments, and onCreateView reads it, so the fragment
     * must be made through newInstance or onCreateView throws.
     */
    private lateinit var mExpObject: ExperienceFeedDataModel.Experience
    private var mOutlineUrl: String = ""
    private var mImageUrl: String = ""
    private var mOriginalImageUrl: String = ""
    private var mImageId: String = ""
    private var mImageName: String = ""

    private var finishCallback: ((Fragment, Project?) -> Unit)? = null

    private lateinit var rootView: View

    // Override Functions

    override fun configureToolBar(isFirstTime: Boolean) {
        super<BaseFragment>.configureToolBar(isFirstTime)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mExpObject = it.getSerializable(EXP_OBJECT) as ExperienceFeedDataModel.Experience
            // The default of "" means a missing key gives an empty string, never null.
            mOutlineUrl = it.getString(OUTLINE_URL, "")
            mImageUrl = it.getString(IMAGE_URL, "")
            mOriginalImageUrl = it.getString(ORIGINAL_IMAGE_URL, "")
            mImageId = it.getString(IMAGE_ID, "")
            mImageName = it.getString(IMAGE_NAME, "")
            try {
                // If the cast fails, the error is only printed and finishCallback stays null, so
                // projectCreated then just removes the fragment.
                finishCallback = it.getSerializable(FINISH_CALLBACK) as ((Fragment, Project?) -> Unit)?
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_project_creation, container, false)

        // A new presenter is built each time the view is created, from the fields onCreate filled
        // in.
        presenter = ProjectCreationPresenter(this,mExpObject,mImageId, mImageUrl, mOutlineUrl, mOriginalImageUrl, mImageName)

        return rootView
    }

    // Instance Functions
    fun showLoginFragment() {
        (activity as MainActivity).hideLoading()

        // The lambda finds the presenter through the child's parentFragment at call time instead
        // of capturing this instance. If that parent is not a ProjectCreationFragment, nothing
        // happens.
        val loginFragment = LoginFragment.newInstance({ fragment: Fragment, success -> (fragment.parentFragment as? ProjectCreationFragment)?.presenter?.onLoginFinish(success) })
        childFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.project_creation_fragment_frame, loginFragment, LoginFragment.TAG)
                .addToBackStack(LoginFragment.TAG)
                .commit()
    }

    fun showBoxActivationFragment() {
        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()

            val boxActivationFragment = BoxActivationFragment.newInstance(mExpObject.product, { fragment: Fragment, success -> (fragment.parentFragment as? ProjectCreationFragment)?.presenter?.onBoxActivationFinish(success) })
            childFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                    .add(R.id.project_creation_fragment_frame, boxActivationFragment, BoxActivationFragment.TAG)
                    .addToBackStack(BoxActivationFragment.TAG)
                    .commitAllowingStateLoss()
        }
    }

    fun showLoading() {
        activity?.runOnUiThread {
            (activity as MainActivity).showLoadingOverlay(500)
            (activity as MainActivity).showLoading()
        }
    }

    fun projectCreated(project: Project?) {
        activity?.runOnUiThread {
            // The callback runs before destroy, so it still gets this fragment while it is
            // attached.
            finishCallback?.invoke(this, project)
            destroy()
        }
    }

    /**
     * This removes the fragment from the activity's own fragment manager, and the chain does
     * nothing once the fragment has no activity.
     */
    fun destroy() {
        activity
                ?.supportFragmentManager
                ?.beginTransaction()
                ?.remove(this)
                ?.commit()
    }

    override fun onBackPressed(): Boolean {
        // The most recently added child is last in the list, so it is the one on top.
        val top: Fragment? = childFragmentManager.fragments.lastOrNull()

        if (top != null && top is BaseFragment) {
            // When the top child reports true, it is popped and this whole fragment is removed
            // too. When it reports false, both stay. With no child, or a child that is not a
            // BaseFragment, only this fragment is removed, and false is always returned.
            if (top.onBackPressed()) {
                childFragmentManager.popBackStack()
                destroy()
            }
        } else {
            destroy()
        }

        return false
    }
}
