/*
 * Shows posts in a RecyclerView, each with five heart buttons that can each be liked once, and can
 * add a loading row after the last post. Liked buttons are kept as string keys in an in-memory set
 * that is backed by SharedPreferences and read lazily, once per post, when that post is first
 * bound. Like counts per cid live only in memory: updateLikeCounts replaces them, and each tap
 * raises them locally. A tap saves the like, updates the count, plays floating effects inside the
 * row and, when the post has a cid, passes it to onLikeRequest. Once all five buttons of a post
 * are liked, a full-screen heart overlay plays a single time for that post.
 */
package com.example.dawnweibo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

/**
 * onLikeRequest receives the tapped post and a callback that takes a success flag and an optional
 * count.
 */
class PostAdapter(
    private val onLikeRequest: (PostItem, (Boolean, Int?) -> Unit) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Posts in display order; adapter positions 0 until items.size map straight onto this list,
     * and the footer, when shown, sits at items.size.
     */
    private val items = mutableListOf<PostItem>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * Holds buttonKey strings for every liked button across all posts; entries are only ever
     * added, never removed.
     */
    private val likedButtonKeys = mutableSetOf<String>()
    /**
     * Counts keyed by cid; a replacing submit drops entries for cids no longer listed, and both
     * server updates and local taps write here.
     */
    private val likeCounts = mutableMapOf<String, Int>()
    /**
     * Post keys whose stored likes were already copied from prefs, so each post is read from disk
     * at most once.
     */
    private val loadedLocalState = mutableSetOf<String>()
    /**
     * Post keys whose full-heart overlay has already played in this adapter instance.
     */
    private val fullLikeShown = mutableSetOf<String>()
    private var showLoadingFooter = false
    private var sharedPrefs: SharedPreferences? = null

    /**
     * Unlike getItemCount, this leaves out the loading footer.
     */
    fun getRealItemCount(): Int = items.size

    /**
     * With append = false the list is replaced and counts are pruned to the new cids, e.g. counts
     * for cids a and b with new cids b and c keep only b; liked-button state is left alone.
     */
    fun submitPosts(newItems: List<PostItem>, append: Boolean) {
        if (!append) {
            items.clear()
            val cids = newItems.mapNotNull { it.cid?.takeIf { cid -> cid.isNotBlank() } }.toSet()
            likeCounts.keys.retainAll(cids)
        }
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setLoadingFooter(visible: Boolean) {
        // Returning early keeps notifications in step with getItemCount, so the footer is never
        // reported as inserted or removed twice.
        if (showLoadingFooter == visible) return
        showLoadingFooter = visible
        // The footer's position is always items.size, so that index is used for both the insert
        // and the remove.
        if (visible) notifyItemInserted(items.size) else notifyItemRemoved(items.size)
    }

    /** Update like counts (cid -> count) and rebind affected rows */
    fun updateLikeCounts(counts: Map<String, Int>) {
        if (counts.isEmpty()) return
        val changedCids = mutableListOf<String>()
        // Only entries whose value actually differs are stored and queued for a rebind.
        counts.forEach { (cid, count) ->
            if (likeCounts[cid] != count) {
                likeCounts[cid] = count
                changedCids += cid
            }
        }
        if (changedCids.isEmpty()) return
        
        changedCids.forEach { cid ->
            val idx = items.indexOfFirst { it.cid == cid }
            if (idx >= 0) notifyItemChanged(idx)
        }
    }

    override fun getItemCount(): Int = items.size + if (showLoadingFooter) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (position < items.size) TYPE_POST else TYPE_LOADING

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_POST) {
            PostViewHolder(inflater.inflate(R.layout.item_post, parent, false))
        } else {
            LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false))
        }
    }

    /**
     * The loading row has no data, so only post holders are bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PostViewHolder) {
            holder.bind(items[position])
        }
    }

    /**
     * The value is epoch seconds held as text; null or non-numeric input yields an empty string.
     */
    private fun formatTime(epochSeconds: String?): String {
        return epochSeconds?.toLongOrNull()?.let { seconds ->
            dateFormat.format(Date(seconds * 1000))
        } ?: ""
    }

    /**
     * Raw newlines would collapse in HTML, so they become <br/> first; fromHtml turns breaks back
     * into newlines, e.g. "a\r\nb" becomes "a<br/>b" and then "a\nb".
     */
    private fun stripHtml(input: String?): String {
        if (input.isNullOrBlank()) return ""

        val normalized = input
            .replace("\r\n", "\n")
            .replace("\n", "<br/>")
            .replace("<br />", "<br/>", ignoreCase = true)
            .replace("<br>", "<br/>", ignoreCase = true)

        return HtmlCompat.fromHtml(normalized, HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .trim()
    }

    /**
     * Cancelling and resetting the scale lets a quick second tap restart the pulse from normal
     * size: it grows 12% over 360 ms, then shrinks back.
     */
    private fun animateLike(view: View) {
        view.animate().cancel()
        view.scaleX = 1f
        view.scaleY = 1f
        view.animate()
            .scaleX(1.12f)
            .scaleY(1.12f)
            .setDuration(360)
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(360).start()
            }
            .start()
    }

    /** Stable local-state key: cid, else the first available fallback field */
    private fun keyFor(item: PostItem): String {
        // The order is cid, permalink, digest, title, then hashCode. A post with no or a blank cid
        // still gets its own like state.
        return item.cid?.takeIf { it.isNotBlank() } ?: item.permalink ?: item.digest ?: item.title
            ?: item.hashCode().toString()
    }

    /**
     * Serves as both the set entry and the prefs key, e.g. post key "42" and index 3 give
     * "liked_42_3".
     */
    private fun buttonKey(postKey: String, index: Int) = "liked_${postKey}_$index"

    private fun prefs(context: Context): SharedPreferences {
        // The application context is used so the cached prefs don't hold an Activity; the instance
        // is cached after the first call.
        return sharedPrefs ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { sharedPrefs = it }
    }

    private fun ensureLocalState(postKey: String, context: Context) {
        // add is true only on the first call for a post, so each index from 0 to 4 is read from
        // prefs just once.
        if (loadedLocalState.add(postKey)) {
            val p = prefs(context)
            for (i in 0 until LIKE_BUTTON_COUNT) {
                val k = buttonKey(postKey, i)
                if (p.getBoolean(k, false)) {
                    likedButtonKeys += k
                }
            }
        }
    }

    private fun setButtonLiked(postKey: String, index: Int, context: Context) {
        val k = buttonKey(postKey, index)
        // Writes to prefs only when the like is new; apply saves asynchronously, and nothing here
        // ever clears a like.
        if (likedButtonKeys.add(k)) {
            prefs(context).edit().putBoolean(k, true).apply()
        }
    }

    /**
     * True only when all five button keys of the post are in the set.
     */
    private fun isFullyLiked(postKey: String): Boolean {
        return (0 until LIKE_BUTTON_COUNT).all { index ->
            likedButtonKeys.contains(buttonKey(postKey, index))
        }
    }

    private fun dp(value: Float, view: View): Float {
        return value * view.resources.displayMetrics.density
    }

    /**
     * The five buttons are kept in index order, and that index is the one passed to buttonKey, so
     * the list size has to match LIKE_BUTTON_COUNT.
     */
    inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val postTime: TextView = itemView.findViewById(R.id.post_time)
        private val postDigest: TextView = itemView.findViewById(R.id.post_digest)
        private val likeCount: TextView = itemView.findViewById(R.id.like_count)
        private val likeButtons: List<MaterialButton> = listOf(
            itemView.findViewById(R.id.like_button_1),
            itemView.findViewById(R.id.like_button_2),
            itemView.findViewById(R.id.like_button_3),
            itemView.findViewById(R.id.like_button_4),
            itemView.findViewById(R.id.like_button_5)
        )
        /**
         * Container inside the row that hosts the short-lived floating text, heart and star views.
         */
        private val effectLayer: ViewGroup = itemView.findViewById(R.id.like_effect_layer)

        fun bind(item: PostItem) {
            postDigest.text = stripHtml(item.digest)
            postTime.text = itemView.context.getString(R.string.post_time_prefix, formatTime(item.created))

            val postKey = keyFor(item)
            val cid = item.cid?.takeIf { it.isNotBlank() }
            val enabled = true

            // A liked button is disabled so it cannot be tapped again, and it switches to the
            // filled icon with the secondary tint.
            fun applyButtonState(button: MaterialButton, liked: Boolean) {
                val iconColorRes = when {
                    liked -> R.color.app_secondary
                    enabled -> R.color.app_text
                    else -> R.color.app_muted
                }

                button.isSelected = liked
                button.isEnabled = enabled && !liked
                button.setIconResource(if (liked) R.drawable.ic_heart else R.drawable.ic_heart_outline)
                button.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.context, iconColorRes)
                )
            }

            // Stored likes must be loaded before the loop below reads likedButtonKeys for each
            // button.
            ensureLocalState(postKey, itemView.context)
            updateLikeCountDisplay(cid)

            for (i in likeButtons.indices) {
                val button = likeButtons[i]
                val key = buttonKey(postKey, i)
                val alreadyLiked = likedButtonKeys.contains(key)
                applyButtonState(button, alreadyLiked)

                // Holders are recycled, so every bind replaces the listener, which captures this
                // item's key and cid.
                button.setOnClickListener {
                    if (!enabled || likedButtonKeys.contains(key)) return@setOnClickListener

                    setButtonLiked(postKey, i, itemView.context)

                    applyButtonState(button, true)
                    animateLike(button)

                    launchLikeEffect(listOf(button))

                    if (cid != null) {
                        // Each tap adds LIKE_INCREMENT locally, e.g. 16 becomes 24; with no cid
                        // nothing is counted and the label stays hidden.
                        val newCount = (likeCounts[cid] ?: 0) + LIKE_INCREMENT
                        likeCounts[cid] = newCount
                    }
                    updateLikeCountDisplay(cid)

                    // Checked after this like is stored, so the tap that likes the fifth button is
                    // the one that triggers the overlay.
                    if (isFullyLiked(postKey)) {
                        showFullHeartEffect(postKey, itemView)
                    }

                    if (cid != null) {
                        // The locally increased count is kept whatever the result
                        onLikeRequest(item) likeResult@{ success, _ ->
                            if (!success) return@likeResult
                        }
                    }
                }
            }
        }

        /**
         * The label is hidden when there is no cid, no stored count, or a count of zero or less.
         */
        private fun updateLikeCountDisplay(cid: String?) {
            val count = cid?.let { likeCounts[it] }
            val isVisible = count != null && count > 0
            likeCount.visibility = if (isVisible) View.VISIBLE else View.GONE
            if (isVisible) {
                likeCount.text = itemView.context.getString(R.string.like_count_format, count!!)
            }
        }

        private fun showFullHeartEffect(postKey: String, anchorView: View) {
            // fullLikeShown limits the overlay to one showing per post key; if the context is not
            // an Activity, nothing is shown.
            if (!fullLikeShown.add(postKey)) return
            val activity = anchorView.context as? Activity ?: return
            val decor = activity.window.decorView as? ViewGroup ?: return
            val contentView = decor.findViewById<View>(android.R.id.content)

            // The overlay starts fully transparent and fades in after it is attached.
            val overlay = FrameLayout(anchorView.context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                alpha = 0f
            }
            val heartView = ImageView(anchorView.context).apply {
                setImageResource(R.drawable.ic_heart)
                setColorFilter(ContextCompat.getColor(anchorView.context, R.color.app_secondary))
                scaleX = 1f
                scaleY = 1f
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val textView = TextView(anchorView.context).apply {
                text = "曙光微博全体成员爱您"
                textSize = 22f
                setTextColor(ContextCompat.getColor(anchorView.context, R.color.app_text))
            }

            overlay.addView(heartView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER })
            overlay.addView(textView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = dp(120f, anchorView).toInt()
            })
            // The overlay is added to the decor view rather than the content view, so the blur
            // applied to content does not blur the heart or the text.
            decor.addView(overlay, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            
            // RenderEffect needs API 31; on older devices the overlay appears without blurring the
            // content behind it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentView.setRenderEffect(
                    RenderEffect.createBlurEffect(
                        FULL_LIKE_BLUR_RADIUS,
                        FULL_LIKE_BLUR_RADIUS,
                        Shader.TileMode.CLAMP
                    )
                )
            }

            // The overlay fades in over 160 ms while the heart grows 8% over 520 ms; then the
            // overlay fades out over 520 ms and is removed.
            overlay.animate().alpha(1f).setDuration(160).start()
            heartView.animate()
                .scaleX(1.08f)
                .scaleY(1.08f)
                .setDuration(520)
                .withEndAction {
                    overlay.animate()
                        .alpha(0f)
                        .setDuration(520)
                        .withEndAction { removeFullHeartEffect(decor, overlay, contentView) }
                        .start()
                }
                .start()
        }

        /**
         * Detaches the overlay and, where blur was applied, clears it from the content view.
         */
        private fun removeFullHeartEffect(decor: ViewGroup, overlay: FrameLayout, contentView: View) {
            decor.removeView(overlay)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentView.setRenderEffect(null)
            }
        }

        private fun launchLikeEffect(sources: List<View>) {
            val context = itemView.context
            val layerLocation = IntArray(2)
            // Window coordinates of the layer and the source are subtracted to get the source
            // centre in layer space, e.g. source x 300, layer x 20 and width 48 give startX 304.
            effectLayer.getLocationInWindow(layerLocation)

            for (source in sources) {
                val sourceLocation = IntArray(2)
                source.getLocationInWindow(sourceLocation)
                val startX = sourceLocation[0] - layerLocation[0] + source.width / 2f
                val startY = sourceLocation[1] - layerLocation[1] + source.height / 2f

                val textView = TextView(context).apply {
                    text = context.getString(R.string.like_reward)
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.app_secondary))
                    alpha = 0f
                }
                effectLayer.addView(textView)
                // The new view has not been laid out yet, so it is measured here to get the width
                // needed to centre it.
                textView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                textView.x = startX - textView.measuredWidth / 2f
                textView.y = startY - dp(18f, itemView)
                // Fades in while rising 40dp over 328 ms (820 × 0.4), then removes itself.
                textView.animate()
                    .alpha(1f)
                    .translationYBy(-dp(40f, itemView))
                    .setDuration((820 * 0.4f).toLong())
                    .withEndAction { effectLayer.removeView(textView) }
                    .start()

                val heart = ImageView(context).apply {
                    setImageResource(R.drawable.ic_heart)
                    setColorFilter(ContextCompat.getColor(context, R.color.app_secondary))
                    alpha = 0f
                }
                val heartSize = dp(36f, itemView).toInt()
                effectLayer.addView(heart, heartSize, heartSize)
                heart.x = startX - heartSize / 2f
                heart.y = startY - dp(6f, itemView)
                // Rises 70dp over 360 ms (900 × 0.4) and is removed when it ends.
                heart.animate()
                    .alpha(1f)
                    .translationYBy(-dp(70f, itemView))
                    .setDuration((900 * 0.4f).toLong())
                    .withEndAction { effectLayer.removeView(heart) }
                    .start()

                // Each of the eight stars gets a random size of 10 to 18dp, a start within ±10dp
                // of the centre, a drift of ±13dp, a rise of 60 to 140dp, a duration of 400 to 560
                // ms and a delay of 0 to 72 ms.
                repeat(8) {
                    val star = ImageView(context).apply {
                        setImageResource(R.drawable.ic_star)
                        setColorFilter(ContextCompat.getColor(context, R.color.app_secondary))
                        alpha = 0f
                    }
                    val size = dp(Random.nextFloat() * 8f + 10f, itemView)
                    effectLayer.addView(star, size.toInt(), size.toInt())
                    star.x = Random.nextFloat() * dp(20f, itemView) + startX - dp(10f, itemView) - size / 2f
                    star.y = startY - dp(4f, itemView)

                    val driftX = (Random.nextFloat() * dp(26f, itemView)) - dp(13f, itemView)
                    val riseY = Random.nextFloat() * dp(80f, itemView) + dp(60f, itemView)

                    star.animate()
                        .alpha(1f)
                        .translationXBy(driftX)
                        .translationYBy(-riseY)
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setDuration(((1000..1400).random() * 0.4f).toLong())
                        .setStartDelay(((0..180).random() * 0.4f).toLong())
                        .withEndAction {
                            // Removing each view at the end of its animation keeps the layer from
                            // filling up with finished effect views.
                            effectLayer.removeView(star)
                        }
                        .start()
                }
            }
        }
    }

    /**
     * Holder for the footer row; it has no views to bind.
     */
    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val TYPE_POST = 0
        private const val TYPE_LOADING = 1
        private const val PREFS_NAME = "post_likes"
        /**
         * Must equal the number of like buttons in PostViewHolder, since isFullyLiked and
         * ensureLocalState iterate up to it.
         */
        private const val LIKE_BUTTON_COUNT = 5
        private const val LIKE_INCREMENT = 8
        /**
         * Blur radius in pixels, used for both the horizontal and vertical blur of the content
         * view.
         */
        private const val FULL_LIKE_BLUR_RADIUS = 18f
    }
}
