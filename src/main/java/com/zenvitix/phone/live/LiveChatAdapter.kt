/*
 * Shows live chat messages in a RecyclerView, using one of four row layouts. The layout depends on
 * whether the sender's name matches viewerName and whether the message has an image. submitList
 * replaces the whole list, and changing viewerName rebinds every row because ownership is worked
 * out at bind time. Rows are built in code by ViewHolder.createItemView, and the holder finds its
 * views by child index, so the build order and those indices must change together. Images and
 * http(s) avatars load through Glide, and taps on image rows go to onImageTapped.
 */
package com.zenvitix.phone.live

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenvitix.phone.R
import java.util.Locale

class LiveChatAdapter(viewerName: String) : RecyclerView.Adapter<LiveChatAdapter.ViewHolder>() {

    /**
     * Types 2 and 3 are the own-message layouts; isOwnLayout relies on exactly these two values.
     */
    companion object {
        private const val TYPE_OTHER_TEXT = 0
        private const val TYPE_OTHER_IMAGE = 1
        private const val TYPE_OWN_TEXT = 2
        private const val TYPE_OWN_IMAGE = 3
    }

    /**
     * Filled by copying the elements in submitList, so later changes to the caller's list do not
     * show until it is submitted again.
     */
    private val messages = mutableListOf<LiveChatMessage>()
    var viewerName: String = viewerName
        set(value) {
            if (field == value) return
            field = value
            // Ownership decides the view type and the "（我）" suffix, so every row must rebind;
            // assigning the same name returns before the refresh.
            notifyDataSetChanged()
        }
    var onImageTapped: ((LiveChatMessage) -> Unit)? = null

    fun submitList(list: List<LiveChatMessage>) {
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    private fun isOwnMessage(message: LiveChatMessage): Boolean {
        // With no viewer name, no message counts as the viewer's own.
        if (viewerName.isEmpty()) return false
        // Whitespace at either end is ignored but case is not. For example, "Ann " matches "Ann"
        // but "ann" does not.
        return message.userName.trim() == viewerName.trim()
    }

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        val own = isOwnMessage(message)
        // Any non-null imageURL picks an image layout, and the text view is then hidden in
        // onBindViewHolder.
        val image = message.imageURL != null
        return when {
            own && image -> TYPE_OWN_IMAGE
            own -> TYPE_OWN_TEXT
            image -> TYPE_OTHER_IMAGE
            else -> TYPE_OTHER_TEXT
        }
    }

    /**
     * The row is built without a parent, so layout params are set here. Full width lets END
     * gravity push own rows to the right edge.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(parent.context, viewType).apply {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

    override fun getItemCount(): Int = messages.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        val own = isOwnMessage(message)
        holder.nameView.text = if (own) "${message.userName}（我）" else message.userName
        holder.roleView.text = message.displayRole ?: ""
        holder.roleView.visibility = if (message.displayRole != null) View.VISIBLE else View.GONE
        bindAvatar(holder, message)

        if (message.imageURL != null) {
            holder.messageText.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE
            Glide.with(holder.itemView.context)
                .load(message.imageURL)
                .into(holder.imageView)
            // The whole row is clickable for images. The text branch clears the listener so a
            // recycled row never keeps a handler from an earlier bind.
            holder.itemView.setOnClickListener { onImageTapped?.invoke(message) }
        } else {
            holder.imageView.visibility = View.GONE
            holder.messageText.visibility = View.VISIBLE
            holder.messageText.text = message.displayContentWithEcho
            holder.messageText.setTextColor(
                if (message.isSilencedEcho) 0xFF999999.toInt() else 0xFF222222.toInt()
            )
            holder.itemView.setOnClickListener(null)
        }
    }

    private fun bindAvatar(holder: ViewHolder, message: LiveChatMessage) {
        val ctx = holder.itemView.context
        val fallbackRes = roleFallbackRes(message.role) ?: R.drawable.ic_chat_person
        val avatarURL = message.avatarURL
        // Only http and https URLs are fetched; any other value falls back to a bundled drawable.
        val isNetwork = avatarURL.startsWith("http://") || avatarURL.startsWith("https://")
        if (isNetwork) {
            Glide.with(ctx)
                .load(avatarURL)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .centerCrop()
                .into(holder.avatarView)
        } else {
            // Cancels any pending Glide load on this recycled view, so an earlier avatar cannot
            // arrive later and replace the local drawable.
            Glide.with(ctx).clear(holder.avatarView)
            if (roleFallbackRes(message.role) != null) {
                holder.avatarView.setImageResource(fallbackRes)
            } else {
                holder.avatarView.setImageResource(R.drawable.ic_chat_person)
            }
        }
    }

    /**
     * The role is compared in lowercase using Locale.ROOT. "teacher" maps to the assistant head,
     * and "host" or "publisher" map to the lecturer head. Other roles return null, so callers use
     * the generic person icon.
     */
    private fun roleFallbackRes(role: String): Int? = when (role.lowercase(Locale.ROOT)) {
        "teacher" -> R.drawable.chat_head_assistant
        "host", "publisher" -> R.drawable.chat_head_lecturer
        else -> null
    }

    class ViewHolder(context: Context, viewType: Int) :
        RecyclerView.ViewHolder(
            createItemView(context, isOwnLayout(viewType))
        ) {

        private val ownLayout = isOwnLayout(viewType)

        val avatarView: ImageView
        val nameView: TextView
        val roleView: TextView
        val messageText: TextView
        val imageView: ImageView

        /**
         * Own rows are ordered [column, image, avatar], and other rows [avatar, column, image].
         * The column holds the header and then the message text, and the header holds the name and
         * then the role badge.
         */
        init {
            val root = itemView as ViewGroup
            avatarView = root.getChildAt(if (ownLayout) 2 else 0) as ImageView
            val col = root.getChildAt(if (ownLayout) 0 else 1) as LinearLayout
            val header = col.getChildAt(0) as LinearLayout
            nameView = header.getChildAt(0) as TextView
            roleView = header.getChildAt(1) as TextView
            messageText = col.getChildAt(1) as TextView
            imageView = root.getChildAt(if (ownLayout) 1 else 2) as ImageView
        }

        companion object {
            private fun isOwnLayout(viewType: Int) =
                viewType == TYPE_OWN_TEXT || viewType == TYPE_OWN_IMAGE

            private fun createItemView(context: Context, own: Boolean): View {
                // Converts dp to pixels and truncates. For example, at density 2.75, dp(12) = 33.
                fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
                // Own names and text are capped at 66% of the screen width. For example, 1080 px
                // gives 712 px.
                val maxBubble = (context.resources.displayMetrics.widthPixels * 0.66f).toInt()

                val root = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = if (own) Gravity.END else Gravity.START
                    setPadding(dp(12), dp(10), dp(14), dp(10))
                }

                val avatar = ImageView(context).apply {
                    setBackgroundResource(R.drawable.chat_avatar_bg)
                    setImageResource(R.drawable.ic_chat_person)
                    scaleType = ImageView.ScaleType.CENTER
                }

                val column = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                }

                val header = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = if (own) Gravity.END else Gravity.CENTER_VERTICAL
                }
                val nameView = TextView(context).apply {
                    textSize = 12f
                    setTextColor(0xFF999999.toInt())
                    if (own) maxWidth = maxBubble
                }
                header.addView(nameView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                val roleView = TextView(context).apply {
                    textSize = 10f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(0xFF2878E5.toInt())
                }
                header.addView(roleView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(6) })
                column.addView(header)

                val messageText = TextView(context).apply {
                    textSize = 15f
                    setTextColor(0xFF222222.toInt())
                    setLineSpacing(0f, 1.1f)
                    if (own) {
                        textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                        maxWidth = maxBubble
                    }
                }
                column.addView(messageText)

                val imageView = ImageView(context).apply {
                    // Starts hidden; onBindViewHolder shows either this image or the text for each
                    // message.
                    visibility = View.GONE
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(0xFFF0F2F6.toInt())
                }

                // Own rows put the avatar last so it sits at the end edge, next to the
                // right-aligned text.
                if (own) {
                    root.addView(column, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ))
                    root.addView(imageView, FrameLayout.LayoutParams(dp(200), dp(150)).apply { marginStart = dp(8) })
                    root.addView(avatar, LinearLayout.LayoutParams(dp(30), dp(30)).apply { marginStart = dp(8) })
                } else {
                    root.addView(avatar, LinearLayout.LayoutParams(dp(30), dp(30)))
                    // Zero width with weight 1 lets the column fill the space left beside the
                    // avatar and the image.
                    root.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(8)
                    })
                    root.addView(imageView, FrameLayout.LayoutParams(dp(200), dp(150)).apply { marginStart = dp(8) })
                }

                return root
            }
        }
    }
}
