/*
 * Queues history database work for one background worker, through a single lazily created,
 * synchronized instance. Insert, delete, load and clear run in the order they are issued. Loaded
 * items reach the callback on the worker thread.
 */
package app.database

import app.database.history.HistoryItem
import com.lanlevio.translator.base.app.MainApp
import java.util.concurrent.Executors

class TranslationManager {
    private val database: HistoryDbHelper

    fun refresh() {
        // Runs directly on the calling thread, outside the worker queue, as does clear.
        database.orOpenDatabase
    }

    fun clear() {
        database.closeDatabase()
    }

    fun insertItem(item: HistoryItem) {
        runInBackground { database.insertHistory(
            item.srcLanCode,
            item.srcCountryCode,
            item.srcLan,
            item.tgtLanCode,
            item.tgtCountryCode,
            item.tgtLan,
            item.time.toString())
        }
    }

    fun deleteItem(item: HistoryItem) {
        // Matches the item by its time as text, the same string insertItem stores, so time serves
        // as the item's key.
        runInBackground { database.deleteByTime(item.time.toString()) }
    }

    fun loadItems(callback: Callback) {
        // Any operations queued earlier finish before the load runs.
        runInBackground{ callback.onItemsLoaded(database.loadHistory()) }
    }

    fun clearAsync() {
        runInBackground { database.clearHistory() }
    }


    /**
     * One worker thread runs the operations one at a time, in the order they are issued.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun runInBackground(action: () -> Unit) {
        worker.execute {
            action()
        }
    }

    init {
        database = HistoryDbHelper(MainApp.context, "trans", null, 1)
    }

    companion object {
        private val lazyHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TranslationManager() }

        val instance: TranslationManager by lazyHolder
    }

    interface Callback {
        fun onItemsLoaded(items: ArrayList<HistoryItem>)
    }
}
