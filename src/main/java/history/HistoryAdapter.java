/*
 * Binds translation history items to RecyclerView rows. Each row shows source and target language
 * name, flag and text, plus a collapsible menu of speak, copy, share and delete actions. Favorite
 * items are drawn expanded with a white background, wider flags and bold 14sp country names; other
 * items are collapsed and gray, with narrower flags and 12sp text. Click handlers are static
 * helpers that receive the adapter explicitly and reach its activity, TtsHelper and item list
 * through it. Deleting an item removes it from the TranslationManager store and from the shared
 * list, then notifies the adapter so later rows rebind with their new positions.
 */
package history;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsHelper;
import app.database.TranslationManager;
import app.database.history.HistoryItem;
import app.database.history.LanguageInfo;
import app.helpers.ClipHelper;
import app.helpers.TtsHelper;
import app.core.common.base.utils.ShareHelper;

import com.lanlevio.translator.home.freetext.speech.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    @NotNull
    public final Activity activity;
    @NotNull
    public final TtsHelper ttsHelper;
    @NotNull
    public final RecyclerView recyclerView;
    @NotNull
    public final ArrayList<HistoryItem> items;

    public HistoryAdapter(@NotNull Activity activity, @NotNull TtsHelper ttsHelper,
                          @NotNull RecyclerView recyclerView, @NotNull ArrayList<HistoryItem> list) {
        super();
        this.activity = activity;
        this.ttsHelper = ttsHelper;
        this.recyclerView = recyclerView;
        this.items = list;
    }

    /**
     * The buttons' caps setting is changed after show(), because the buttons exist only then.
     */
    public static final void showDeleteDialog(HistoryAdapter adapter, HistoryItem item, int position, View view) {
        // The positive button passes the position captured at bind time on to deleteItem. The
        // neutral button has no listener, so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(adapter.activity).setMessage(adapter.activity.getString(R.string.del_msg)).setPositiveButton(R.string.del, (dialogInterface, which) -> deleteItem(item, adapter, position, dialogInterface, which)).setNeutralButton(R.string.cancel, null).show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }


    public static final void deleteItem(HistoryItem historyItem, HistoryAdapter adapter, int position,
                            DialogInterface dialog, int which) {
        AnalyticsHelper.Companion.getInstance().logEvent("history_item_delete");
        // The item is deleted from the store first, then removed from the list by object rather
        // than by index; position is used only for the change notifications.
        TranslationManager.Companion.getInstance().deleteItem(historyItem);
        adapter.items.remove(historyItem);
        adapter.notifyItemRemoved(position);
        // Rebinds the rows after the removed one so their delete listeners capture their new
        // positions. For example, with 5 items and a delete at position 1, 4 items remain and rows
        // 1 to 3 rebind. When the last row was removed, position equals the new size and nothing
        // follows it.
        if (position != adapter.items.size()) {
            adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
        }

    }

    // Toggle menu visibility and animate arrow
    public static final void toggleMenu(HistoryViewHolder holder, HistoryAdapter adapter, View view) {
        // The menu's current visibility is the toggle state, not the item's favorite flag.
        // Collapsing turns the arrow back to 0 degrees and expanding turns it to -180.
        if (holder.getMenuLayout().getVisibility() == View.VISIBLE) {
            holder.getMenuLayout().setVisibility(View.GONE);
            adapter.rotateArrow(holder.getStateIcon(), false);
        } else {
            holder.getMenuLayout().setVisibility(View.VISIBLE);
            adapter.rotateArrow(holder.getStateIcon(), true);
        }

    }

    // Speak the translated text
    public static final void speakItem(HistoryAdapter adapter, HistoryItem item, View view) {
        AnalyticsHelper.Companion.getInstance().logEvent("history_item_speak");
        Toast.makeText(adapter.activity, adapter.activity.getString(R.string.speaking), Toast.LENGTH_SHORT).show();
        // Speaks the translated text in the target language code, with the item's time as the
        // utterance id. The toast above appears even when TtsHelper drops the call because the
        // engine is busy or not started.
        adapter.ttsHelper.speak(item.getTgtLanCode(), item.getTgtLan(),
                String.valueOf(item.getTime()));
    }


    // Copy the translated text to clipboard
    public static final void copyItem(HistoryAdapter adapter, HistoryItem item, View view) {

        AnalyticsHelper.Companion.getInstance().logEvent("history_item_copy");
        Toast.makeText(adapter.activity, adapter.activity.getString(R.string.copied), Toast.LENGTH_SHORT).show();
        // The toast is shown before the copy call runs.
        ClipHelper.Companion.getInstance().copyText(item.getTgtLan());

    }


    public static final void shareItem(HistoryAdapter adapter, HistoryItem historyItem, View view) {
        AnalyticsHelper.Companion.getInstance().logEvent("history_item_share");
        ShareHelper.shareText(adapter.activity, historyItem.getTgtLan());
    }

    @Override
    public void onBindViewHolder(@NotNull HistoryAdapter.HistoryViewHolder holder, int position) {
        HistoryItem item = this.items.get(position);
        ViewGroup.LayoutParams iconSize;

        // Both branches set every style attribute because holders are recycled. Any attribute set
        // only in one branch would carry over from the previously bound item.
        if (item.isFavorite()) {
            holder.getTgLayout().setBackgroundResource(R.color.white);
            holder.getMenuLayout().setVisibility(View.VISIBLE);

            iconSize = holder.getSrcFlag().getLayoutParams();
            // Only the width changes; the height keeps whatever value the layout gives the flag.
            iconSize.width = activity.getResources().
                    getDimensionPixelSize(R.dimen.translate_new_item_image_size);
            holder.getSrcFlag().setLayoutParams(iconSize);

            iconSize = holder.getTgtFlag().getLayoutParams();
            iconSize.width = activity.getResources().
                    getDimensionPixelSize(R.dimen.translate_new_item_image_size);
            holder.getTgtFlag().setLayoutParams(iconSize);

            holder.getSrcCountry().setTextSize(14.0F);
            holder.getSrcCountry().getPaint().setFakeBoldText(true);
            holder.getTgtCountry().setTextSize(14.0F);
            holder.getTgtCountry().getPaint().setFakeBoldText(true);
            holder.getSrcLanguage().setTextSize(14.0F);
            holder.getTgtLanguage().setTextSize(14.0F);
        } else {
            holder.getTgLayout().setBackgroundResource(R.color.gray_w);
            holder.getMenuLayout().setVisibility(View.GONE);

            iconSize = holder.getSrcFlag().getLayoutParams();
            iconSize.width = activity.getResources().
                    getDimensionPixelSize(R.dimen.translate_old_item_image_size);
            holder.getSrcFlag().setLayoutParams(iconSize);

            iconSize = holder.getTgtFlag().getLayoutParams();
            iconSize.width = activity.getResources().
                    getDimensionPixelSize(R.dimen.translate_old_item_image_size);
            holder.getTgtFlag().setLayoutParams(iconSize);

            holder.getSrcCountry().setTextSize(12.0F);
            holder.getTgtCountry().setTextSize(12.0F);
            holder.getSrcCountry().getPaint().setFakeBoldText(false);
            holder.getTgtCountry().getPaint().setFakeBoldText(false);
            holder.getSrcLanguage().setTextSize(12.0F);
            holder.getTgtLanguage().setTextSize(12.0F);

        }

        LanguageInfo srcInfo = item.getSourceLanguage();

        // When the language info is null, the country text and flag are left untouched.
        if (srcInfo != null) {
            holder.getSrcCountry().setText(srcInfo.getLanguage());
            // Looks up the drawable whose name is stored in the flag field; getIdentifier returns
            // 0 if no drawable has that name.
            int resId = this.activity.getResources().
                    getIdentifier(srcInfo.getFlag(), "drawable",
                            this.activity.getPackageName());

            holder.getSrcFlag().setImageResource(resId);
        }

        holder.getSrcLanguage().setText(item.getSrcLan());

        LanguageInfo tgtInfo = item.getTargetLanguage();
        if (tgtInfo != null) {
            holder.getTgtCountry().setText(tgtInfo.getLanguage());
            int resId = this.activity.getResources().
                    getIdentifier(tgtInfo.getFlag(), "drawable",
                            this.activity.getPackageName());

            holder.getTgtFlag().setImageResource(resId);


        }

        holder.getTgtLanguage().setText(item.getTgtLan());

        // Listeners are reassigned on every bind so that each one refers to the item and position
        // now shown in the row.
        holder.getClickableLayout().setOnClickListener(view -> {
            toggleMenu(holder, this, view);
        });

        // Animates the arrow to the angle that matches the menu state set above.
        rotateArrow(holder.getStateIcon(), item.isFavorite());
        holder.getSpeakIcon().setOnClickListener(view -> {
            speakItem(this, item, view);
        });
        holder.getCopyIcon().setOnClickListener(view -> {
            copyItem(this, item, view);
        });
        holder.getShareIcon().setOnClickListener(view -> {
            shareItem(this, item, view);
        });

        holder.getDeleteIcon().setOnClickListener(view -> {
            // Uses the bind-time position. It stays current because deleteItem's range
            // notification rebinds every later row.
            showDeleteDialog(this, item, position, view);
        });


    }

    @Override
    @NotNull
    public HistoryAdapter.HistoryViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_lan_history, parent, false);
        return new HistoryAdapter.HistoryViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Resolves each row view once, when the holder is created, so binding does no lookups.
     * findViewById returns null for an id the layout lacks, so the NotNull fields depend on
     * item_lan_history containing every one of these ids.
     */
    public static final class HistoryViewHolder extends RecyclerView.ViewHolder {
        @NotNull
        public final View tgLayout;
        @NotNull
        public final View headLayout;
        @NotNull
        public final ImageView srcFlag;
        @NotNull
        public final ImageView tgtFlag;
        @NotNull
        public final ImageView stateIcon;
        @NotNull
        public final TextView srcCountry;
        @NotNull
        public final TextView tgtCountry;
        @NotNull
        public final TextView srcLanguage;
        @NotNull
        public final TextView tgtLanguage;
        @NotNull
        public final LinearLayout menuLayout;
        @NotNull

        public final LinearLayout clickableLayout;
        @NotNull
        public final ImageView speakIcon;
        @NotNull

        public final ImageView copyIcon;
        @NotNull

        public final ImageView shareIcon;
        @NotNull

        public final ImageView deleteIcon;

        public HistoryViewHolder(@NotNull View itemView) {
            super(itemView);

            this.tgLayout = itemView.findViewById(R.id.layout_tg);

            this.headLayout = itemView.findViewById(R.id.layout_head);

            this.srcFlag = itemView.findViewById(R.id.img_src_flag);

            this.tgtFlag = itemView.findViewById(R.id.img_tgt_flag);

            this.stateIcon = itemView.findViewById(R.id.img_state);

            this.srcCountry = itemView.findViewById(R.id.tv_src_country);

            this.tgtCountry = itemView.findViewById(R.id.tv_tgt_country);

            this.srcLanguage = itemView.findViewById(R.id.tv_src_lan);

            this.tgtLanguage = itemView.findViewById(R.id.tv_tgt_lan);

            this.menuLayout = itemView.findViewById(R.id.layout_menu);

            this.clickableLayout = itemView.findViewById(R.id.layout_clickable);

            this.speakIcon = itemView.findViewById(R.id.img_speak);

            this.copyIcon = itemView.findViewById(R.id.img_copy);

            this.shareIcon = itemView.findViewById(R.id.img_share);

            this.deleteIcon = itemView.findViewById(R.id.img_delete);
        }

        @NotNull
        public final ImageView getCopyIcon() {
            return this.copyIcon;
        }

        @NotNull
        public final ImageView getDeleteIcon() {
            return this.deleteIcon;
        }

        @NotNull
        public final ImageView getShareIcon() {
            return this.shareIcon;
        }

        @NotNull
        public final ImageView getSpeakIcon() {
            return this.speakIcon;
        }

        @NotNull
        public final ImageView getSrcFlag() {
            return this.srcFlag;
        }

        @NotNull
        public final ImageView getStateIcon() {
            return this.stateIcon;
        }

        @NotNull
        public final ImageView getTgtFlag() {
            return this.tgtFlag;
        }

        @NotNull
        public final LinearLayout getClickableLayout() {
            return this.clickableLayout;
        }

        @NotNull
        public final LinearLayout getMenuLayout() {
            return this.menuLayout;
        }

        @NotNull
        public final View getTgLayout() {
            return this.tgLayout;
        }

        @NotNull
        public final TextView getSrcCountry() {
            return this.srcCountry;
        }

        @NotNull
        public final TextView getSrcLanguage() {
            return this.srcLanguage;
        }

        @NotNull
        public final TextView getTgtCountry() {
            return this.tgtCountry;
        }

        @NotNull
        public final TextView getTgtLanguage() {
            return this.tgtLanguage;
        }
    }

    // Rotate arrow animation
    public final void rotateArrow(ImageView arrow, boolean isExpanding) {
        // Expanding animates from 0 to -180 degrees over 300 ms, and collapsing animates from -180
        // back to 0. The start angle is always set explicitly, so a row already at the target
        // angle still replays the full turn.
        float startRotation = isExpanding ? 0f : -180f;
        float endRotation = isExpanding ? -180f : 0f;
        ObjectAnimator.ofFloat(arrow, "rotation", startRotation, endRotation)
                .setDuration(300)
                .start();
    }
}
