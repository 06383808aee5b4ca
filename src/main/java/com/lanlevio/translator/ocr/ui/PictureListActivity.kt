/*
 * Lets the user browse device pictures grouped by folder and hand a chosen path back to the
 * calling screen. initData starts a scan on a single background thread through GalleryUtils, which
 * yields a map from folder key to image paths; the UI thread then fills the grid with the entry
 * stored under the all-photos string. Tapping the title or arrow opens a popup of every folder
 * key, and picking one calls showDirectory, which refills the shared pictures list that the grid
 * adapter reads. pictureMap is written by the worker thread and only read once loading has
 * finished.
 */
package com.lanlevio.translator.ocr.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import com.lanlevio.translator.home.freetext.speech.R
import app.logging.AppLogger
import e.a.b.a.ocr.GalleryUtils
import lib.core.common.widget.picture.GridSpacingDecoration
import e.a.b.c.picture.PictureAdapter
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PictureListActivity: BaseAppCompatActivity(), View.OnClickListener {

    /**
     * Stays null until the background scan returns, and showPopupList returns early while it is
     * null or empty, so the folder popup cannot open before loading.
     */
    private var pictureMap : HashMap<String, ArrayList<String>>?= null
    /**
     * Built on the first popup request and reused after that, so its folder list is fixed from
     * pictureMap as it was at that moment.
     */
    private var popupWindow: PopupWindow? = null

    private val singleThreadPool: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * This same list instance is given to the adapter, so clearing and refilling it, then
     * notifying the adapter, is how the grid changes content.
     */
    private val pictures: ArrayList<String> by lazy { ArrayList<String>() }
    private val adapter by lazy { PictureAdapter(this, pictures) }

    lateinit var pictureRecyclerView : RecyclerView
    lateinit var backButton : ImageView
    lateinit var titleView : TextView
    lateinit var noPhotoView : TextView
    lateinit var arrowView : ImageView
    lateinit var progressBar : ProgressBar


    override fun getLayoutId(): Int {
        return R.layout.activity_picture_list
    }

    override fun initData() {
        loadPictures()
    }

    override fun initViews() {
        pictureRecyclerView = findViewById(R.id.rv_pic)
        backButton = findViewById(R.id.img_back)
        titleView = findViewById(R.id.tv_title)
        noPhotoView = findViewById(R.id.tv_no_photo)
        arrowView = findViewById(R.id.img_arrow)
        progressBar = findViewById(R.id.pb)

        backButton.setOnClickListener(this)
        titleView.setOnClickListener(this)
        arrowView.setOnClickListener(this)
    }


    /**
     * Sets result code 1 rather than RESULT_OK, so the caller must check for 1 and then read the
     * path from the "key_picture" extra.
     */
    fun finishWithPath(path : String){
        val intent = Intent()
        intent.putExtra("key_picture", path)
        setResult(1, intent)
        finish()
    }

    /**
     * The title is the last path segment when the key is an existing path, so
     * "/sdcard/DCIM/Camera" shows "Camera"; a key that is not a file, such as the all-photos
     * label, is shown as is. An unknown key yields an empty list and shows the no-photo text.
     */
    fun showDirectory(key : String) {
        val file = File(key)
        val title = if (file.exists()) file.name else key
        titleView.text = title
        popupWindow?.dismiss()
        pictures.clear()
        pictures.addAll(pictureMap!!.get(key)?: ArrayList<String>())
        noPhotoView.visibility = if (pictures.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    fun loadPictures(){
        // Scan the image folders off the UI thread, then show the result
        singleThreadPool.execute {
            pictureMap = GalleryUtils.getImageFolders(this)
            runOnUiThread {
                progressBar.visibility = View.GONE
                // With a null or empty map the list stays empty and the no-photo text is shown
                // below.
                if (pictureMap.isNullOrEmpty().not()){
                    pictures.clear()
                    pictures.addAll(pictureMap!![getString(R.string.all_photos)]?: ArrayList<String>())
                }
                if (pictures.isEmpty()){
                    noPhotoView.visibility = View.VISIBLE
                }
                // The adapter and layout manager are attached only here, so the grid stays blank
                // until the scan finishes; calling loadPictures a second time would add another
                // spacing decoration.
                pictureRecyclerView.adapter = adapter
                pictureRecyclerView.layoutManager = GridLayoutManager(this, 4)
                pictureRecyclerView.addItemDecoration(GridSpacingDecoration(4,GalleryUtils.dpToPx(2F), GalleryUtils.dpToPx(2F), false))
            }
        }
    }


    fun showPopupList(){
        if (pictureMap.isNullOrEmpty()){
            return
        }
        if (popupWindow == null){
            val height = GalleryUtils.dpToPx(300F)
            popupWindow = PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT, height)
            val contentView = LayoutInflater.from(this).inflate(R.layout.popup_picture_dir_list, null, false)
            val recyclerView = contentView.findViewById<RecyclerView>(R.id.rv_dirs)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = DirectoryAdapter(this, pictureMap!!.keys)
            popupWindow?.contentView = contentView
        }
        // These flags are set again on every show; focusable plus outside-touchable lets a tap
        // outside dismiss the popup.
        popupWindow?.isOutsideTouchable = true
        popupWindow?.isTouchable = true
        popupWindow?.isFocusable = true
        // Drop the list down over the title view
        popupWindow?.showAsDropDown(titleView, 0, 0-titleView.height)

    }

    override fun onClick(v: View?) {
        AppLogger.logInfo("onClick-----")
        when(v?.id){
            R.id.img_back ->{
                finish()
            }
            R.id.tv_title, R.id.img_arrow ->{
                AppLogger.logInfo("showPopupList()")
                showPopupList()
            }
        }
    }

    override fun onDestroy() {
        // shutdown lets a scan already running finish, but its runOnUiThread block can still touch
        // the views afterwards.
        singleThreadPool.shutdown()
        super.onDestroy()
    }


    /**
     * keys is a set, so each bind walks it with elementAt in iteration order; positions stay
     * consistent only while the set is not modified.
     */
    class DirectoryAdapter(val activity : PictureListActivity, private val keys: MutableSet<String>): RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectoryViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_popup, parent, false)
            return DirectoryViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return keys.size
        }

        override fun onBindViewHolder(holder: DirectoryViewHolder, position: Int) {
            val key = keys.elementAt(position)
            val file = File(key)
            // Uses the same naming rule as showDirectory, so each row's label matches the title
            // shown after it is tapped.
            val name = if (file.exists()) file.name else key
            holder.nameView.text = name
            holder.itemView.setOnClickListener {
                activity.showDirectory(key)
            }
        }


        class DirectoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.tv_name)

        }

    }

}
