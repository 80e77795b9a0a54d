/*
 * Classifies a text range with the platform TextClassifier and keeps the latest result in an
 * observable state. classifyIfNeeded checks under the mutex whether the stored result already has
 * the same range and text. If it does not, it classifies outside the lock and then stores the new
 * result under the lock again. buildResult pairs the classification with an optional icon for each
 * action, and locales supplies the request's default locales.
 */
package unnamed

import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.LocaleList
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassifier
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

class TextClassificationProvider
    (@JvmField val coroutineContext: CoroutineContext,
     @JvmField val context: Context,
     @JvmField val textRanges: SelectionSource,
     @JvmField val localeList: androidx.compose.ui.text.intl.a?) :
    TextActionSource {
    @JvmField var classifier: TextClassifier? = null
    @JvmField val mutex: Mutex = Mutex()
    @JvmField val valueState: androidx.compose.runtime.t = androidx.compose.runtime.c0.b(null, null, 2, null)
    @JvmField val lock: Any = Any()

    suspend fun classifyIfNeeded(text: CharSequence, range: Long, textClassifier: TextClassifier) {
        // The lock is released before classifyText runs. Two calls for the same uncached range can
        // therefore both classify, and whichever stores last wins.
        mutex.lock(null)
        try {
            val value = valueState.getValue() as ClassificationResult?
            if (value != null && TextSpan.equal(range, value.range) && text == value.text) {
                return
            }
        }
        finally {
            mutex.unlock(null)
        }
        // The classifier request uses the range's start and end as character offsets into text.
        val start = TextSpan.start(range)
        val end = TextSpan.end(range)
        val result = buildResult(
            text,
            range,
            textClassifier.classifyText(TextClassification.Request.Builder(text, start, end).setDefaultLocales(locales()).build())
        )
        mutex.lock(null)
        try {
            valueState.setValue(result)
        }
        finally {
            mutex.unlock(null)
        }
    }

    fun buildResult(sequence: CharSequence, range: Long, classification: TextClassification): ClassificationResult {
        // The drawable list is index-aligned with the classification's actions, and it holds null
        // wherever no icon is loaded.
        val size = ClassificationCompat.actions(classification).size
        val list = ArrayList<Drawable?>(size)
        for (n in 0 until size) {
            val action = ClassificationCompat.actions(classification)[n] as RemoteAction
            var drawable: Drawable? = null
            // Only the first action and actions that show their icon get a drawable.
            val remoteAction: RemoteAction? = if (n != 0 && !ClassificationCompat.showsIcon(action)) null else action
            if (remoteAction != null) {
                val icon = remoteAction.icon
                if (icon != null) {
                    drawable = icon.loadDrawable(context)
                }
            }
            list.add(drawable)
        }
        return ClassificationResult(sequence, range, classification, list)
    }

    fun locales(): LocaleList {
        val localeList = localeList
        if (localeList != null) {
            // Keeps the order of the given locales, converting each holder to its platform locale.
            val locales = (localeList.d as List<LocaleHolder>).map { it.locale }.toTypedArray()
            return LocaleList(*locales)
        }
        // Without an explicit list, only the first locale of the current list is used.
        return LocaleList((LocaleProvider.INSTANCE.current().d[0] as LocaleHolder).locale)
    }
}
