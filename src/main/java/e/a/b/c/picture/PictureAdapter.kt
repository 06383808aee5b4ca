/*
 * Displays each image path in the list as a thumbnail row of a RecyclerView and hands the tapped
 * path back to the owning PictureListActivity through finishWithPath. Rows are inflated from
 * item_picture, and Glide loads each path into the row's image, showing a default picture until
 * the load finishes.
 */
package e.a.b.c.picture

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.logging.AppLogger
import com.lanlevio.translator.home.freetext.speech.R
import com.lanlevio.translator.ocr.ui.PictureListActivity
import com.bumptech.glide.Glide

class PictureAdapter(val activity: PictureListActivity, val list: ArrayList<String>) :
    RecyclerView.Adapter<PictureAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder and cached, so rebinding a recycled row skips findViewById.
         */
        val imgPicture by lazy() {
            itemView.findViewById<ImageView>(R.id.img_picture)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_picture, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.imgPicture.context).load(list.get(position))
            .placeholder(R.mipmap.img_pic_default)
            .into(holder.imgPicture)
        holder.itemView.setOnClickListener {
            AppLogger.logInfo("img: " + list[position])
            activity.finishWithPath(list.get(position))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
