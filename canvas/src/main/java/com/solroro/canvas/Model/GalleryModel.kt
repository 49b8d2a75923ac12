/*
 * Pages gallery experiences from the server and keeps personal-photo favorites on disk. The paging
 * path is loadNextPart or reload, then loadPart, then loadPartFromServer, which enqueues a
 * Retrofit request and reports the result through the callback. currentOffset and isLoading are
 * the state shared by these calls. Favorites split by item type: personal photos are copied into a
 * folder under filesPath and registered in AppConfig, while other items go through favorite API
 * calls whose results are only logged or ignored.
 */
package com.solroro.canvas.Model

import android.content.Context
import android.util.Log
import com.solroro.canvas.Contracts.IGalleryContract
import com.solroro.canvas.Model.DataModels.ExperiencesGalleryDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import java.io.File
import java.lang.ref.WeakReference
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GalleryModel : IGalleryContract.IModel
{
    // Exposes currentOffset through the contract, so reading or writing offset reads or writes the
    // same counter.
    override var offset: Int
        get() = currentOffset
        set(value) { currentOffset = value }


    var currentOffset = 0
    var favPPOffset = 0
    private val COUNT = 30

    var context: WeakReference<Context>
    private var favoritesIds = ArrayList<String>()

    var filesPath: String

    // Set before a request is enqueued and cleared in both Retrofit callbacks of the current
    // request, so only one loadNextPart request is in flight at a time.
    private var isLoading = false

    // Advanced by reload, so responses to requests made before it are ignored.
    private var requestGeneration = 0

    constructor(context: WeakReference<Context>)
    {
        this.context = context
        // The context must still be alive here, because get() is forced with !!.
        filesPath = context.get()!!.getFilesDir().absolutePath + File.separator + PersonalPhotosModel.PRESETS_FOLDER
    }

    override fun loadNextPart(callback: (Boolean, ArrayList<GalleryItemDataModel>) -> Unit)
    {
        // While a page request is in flight, the call is dropped and this callback is never
        // invoked.
        if (isLoading)
        {
            return
        }

        isLoading = true
        loadPart(callback)
    }

    override fun reload(callback: (Boolean, ArrayList<GalleryItemDataModel>) -> Unit) {
        // Both offsets are reset before loading, so the next request asks for the first page.
        requestGeneration++
        isLoading = false
        currentOffset = 0
        favPPOffset = 0
        loadNextPart(callback)
    }

    override fun addToFav(item: GalleryItemDataModel)
    {
        if (item.isPersonalPhoto)
        {

            //Create dir
            val dir = System.currentTimeMillis().toString() + "_" + item.filterUid
            // The folder name joins the current time in milliseconds, an underscore and filterUid,
            // so repeated favorites of the same filter get separate folders.
            val favDir = File(filesPath + File.separator + dir)
            favDir.mkdirs()

            //Create outline image file
            val favOutlineImgFile = File(favDir.absolutePath + File.separator + "outline.png")
            // The first eight characters of sourceUrl are dropped to form a file path, and the
            // copy is skipped if that file does not exist.
            val sourceOutlineImgFile = File(item.sourceUrl!!.substring(8))
            if (sourceOutlineImgFile.exists())
                Utils.copyFile(sourceOutlineImgFile, favOutlineImgFile)

            //Create image with bg file
            val favBGFile = File(favDir.absolutePath + File.separator + "image_with_bg.jpg")
            val sourceBGFile = File(item.url!!.substring(8))
            if (sourceBGFile.exists())
                Utils.copyFile(sourceBGFile, favBGFile)

            //Create image original file
            val imageOriginalFile = File(favDir.absolutePath + File.separator + "image_original.jpg")
            // A null localOriginalImage becomes an empty path, so the exists check fails and no
            // original image is copied.
            val sourceOriginalImgFile = File(if (item.localOriginalImage != null) item.localOriginalImage!!.substring(6) else "")
            if (sourceOriginalImgFile.exists())
                Utils.copyFile(sourceOriginalImgFile, imageOriginalFile)

            // Only the folder name is stored, and removeFromFav joins it back onto filesPath.
            item.favDir = dir

            AppConfig.addFavImage(dir)
        } else
        {
            // An empty kitVersion falls back to the version from AppConfig.
            val kitVer = if (item.kitVersion == "") AppConfig.getKitVersion() else item.kitVersion
            API.instance().addToFavorites(item.id, kitVer).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    Log.v("asd", "add to fav success")
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Log.v("asd", "add to fav failed")
                }
            })
        }
    }

    override fun removeFromFav(item: GalleryItemDataModel)
    {
        if (item.isPersonalPhoto)
        {
            //Delete folder
            val posterDir = File(filesPath + File.separator + item.favDir)
            // Only the files directly inside the folder are deleted, which lets the folder itself
            // be deleted afterwards.
            if (posterDir.isDirectory)
            {
                val children = posterDir.list()
                for (i in children.indices)
                {
                    File(posterDir, children[i]).delete()
                }
                posterDir.delete()
            }
            // The AppConfig entry and item.favDir are cleared even when no folder was found on
            // disk.
            AppConfig.removeFavImage(item.favDir)
            item.favDir = ""
        } else
        {
            API.instance().removeFromFavorites(item.id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {

                }
                override fun onFailure(call: Call<Any>, t: Throwable) {

                }
            })
        }
    }

    fun loadPart(callback: (Boolean, ArrayList<GalleryItemDataModel>) -> Unit) {
        loadPartFromServer(callback)
    }

    fun loadPartFromServer(callback: (Boolean, ArrayList<GalleryItemDataModel>) -> Unit) {
        val kitVer = AppConfig.getKitVersion()
        val generation = requestGeneration
        API.instance().getGalleryExperiences(COUNT, currentOffset, kitVer).enqueue(object : Callback<ExperiencesGalleryDataModel> {

            override fun onResponse(call: Call<ExperiencesGalleryDataModel>, response: retrofit2.Response<ExperiencesGalleryDataModel>)
            {
                if (generation != requestGeneration)
                    return
                val temp = ArrayList<GalleryItemDataModel>()

                val experiencesList = response.body()?.experiences
                if (experiencesList != null) {

                    for (experience in experiencesList) {
                        val model = GalleryItemDataModel()
                        model.experience = experience
                        model.id = experience!!.galleryImage
                        model.url = experience.thumbnail
                        temp.add(model)
                    }

                    // This advances the offset by the number of items returned. For example, from
                    // offset 0 with COUNT 30, a full page moves it to 30, and a reply with 12
                    // items moves it to 12.
                    currentOffset += response.body()!!.experiences!!.size
                }

                // Mark items whose id is among the known favorites
                for (galleryItem in temp)
                {
                    // The first matching favorite id marks the item as fav and stops the inner
                    // search.
                    for (i in 0 until favoritesIds.size)
                    {
                        if (galleryItem.id == favoritesIds[i])
                        {
                            galleryItem.isFav = true
                            break
                        }
                    }
                }

                // A non-successful response reports false, together with whatever items were
                // parsed. isLoading is cleared only after the callback returns, so a loadNextPart
                // call made inside the callback is dropped.
                callback(response.isSuccessful, temp)
                isLoading = false
            }
            override fun onFailure(call: Call<ExperiencesGalleryDataModel>, t: Throwable) {
                if (generation != requestGeneration)
                    return
                val temp = ArrayList<GalleryItemDataModel>()

                // A network failure always reports false with an empty list and leaves
                // currentOffset unchanged.
                callback(false, temp)
                isLoading = false
            }
        })
    }
}
