/*
 * Shows a paged list of posts from the network, with pull-to-refresh, loading more on scroll,
 * automatic retry after failures and like requests. reload resets the paging state and calls
 * loadPage, which fetches on the IO dispatcher and then updates the adapter and the view states on
 * the main thread. The scroll listener calls loadPage for the next page, and isLoading keeps
 * requests from overlapping. A failure shows a retrying message, blurs the list if posts are
 * already shown, and schedules the same load again. Like counts are fetched for each loaded page
 * and merged into the adapter.
 */
package com.example.dawnweibo

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dawnweibo.databinding.FragmentFirstBinding
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class FirstFragment : Fragment() {

    companion object {
        private const val TAG = "FirstFragment"
        private const val RETRY_DELAY_MS = 3_000L
        private const val BLUR_RADIUS = 18f
    }

    private var _binding: FragmentFirstBinding? = null
    /**
     * Throws if used outside the view lifecycle, because onDestroyView sets _binding to null.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: PostAdapter
    private var appBarLayout: AppBarLayout? = null
    /**
     * currentPage and totalPages come from the server response, and isLastPage is derived from
     * them after each successful load.
     */
    private var currentPage = 1
    private var totalPages = 1
    private var isLoading = false
    private var isLastPage = false
    /**
     * Holds at most one pending retry; it is cancelled when a new load starts or the view is
     * destroyed.
     */
    private var retryJob: Job? = null
    /**
     * Caches the last requested app bar state so setExpanded runs only when that state changes.
     */
    private var appBarExpanded = true

    private val pageSize = 10

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFirstBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter passes the tapped post and a callback that receives success and the new like
        // count.
        adapter = PostAdapter { item, onResult ->
            requestLike(item, onResult)
        }
        // The app bar belongs to the host activity and may be missing, so every use of it is
        // null-safe.
        appBarLayout = activity?.findViewById(R.id.app_bar)
        setupList()
        binding.retryButton.setOnClickListener { reload() }
        binding.swipeRefresh.setOnRefreshListener {
            // The swipe spinner is hidden at once because a reset load shows its own loading
            // indicator.
            binding.swipeRefresh.isRefreshing = false
            reload()
        }
        binding.scrollToTop.setOnClickListener {
            binding.postList.smoothScrollToPosition(0)
        }
        adjustErrorGroupForAppBar()
        reload()
    }

    private fun setupList() {
        val layoutManager = LinearLayoutManager(requireContext())
        binding.postList.layoutManager = layoutManager
        binding.postList.adapter = adapter
        binding.postList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateAppBarState(recyclerView)
                // Hides the scroll-to-top button at the very top, even while scrolling upward.
                if (!recyclerView.canScrollVertically(-1)) {
                    binding.scrollToTop.visibility = View.GONE
                }
                // Paging checks run only on downward scrolls.
                if (dy <= 0) return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val loadedItems = adapter.itemCount
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                // For example, on page 1 with the first visible item at 5 the button stays hidden;
                // once page 2 is loaded it stays visible.
                binding.scrollToTop.visibility =
                    if (firstVisible <= 6 && currentPage <= 1) View.GONE else View.VISIBLE
                // Load the next page once the list nears its end.
                if (!isLoading && !isLastPage && lastVisible >= loadedItems - 3) {
                    loadPage(currentPage + 1, reset = false)
                }
            }
        })
    }

    private fun reload() {
        // isLoading is left unchanged, so loadPage below returns early while another load is still
        // running.
        currentPage = 1
        totalPages = 1
        isLastPage = false
        binding.scrollToTop.visibility = View.GONE
        updateAppBarState(binding.postList)
        loadPage(page = 1, reset = true)
    }

    private fun loadPage(page: Int, reset: Boolean) {
        if (isLoading) return
        isLoading = true
        // Stops a pending retry from starting a second load of its own.
        retryJob?.cancel()
        // A reset load shows the full-screen indicator and clears the error, blur and empty
        // states; an appended load shows only the list footer.
        if (reset) {
            binding.swipeRefresh.isRefreshing = false
            binding.loadingIndicator.visibility = View.VISIBLE
            binding.errorGroup.visibility = View.GONE
            setNetworkOverlay(false)
            binding.emptyView.visibility = View.GONE
        } else {
            adapter.setLoadingFooter(true)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    requestPostsPage(page)
                }
            }
            // runCatching also catches the cancellation of a destroyed view; stop here before the
            // cleared binding is touched.
            ensureActive()
            // Both indicators are cleared before the branch, so success and failure alike end with
            // nothing spinning.
            adapter.setLoadingFooter(false)
            binding.loadingIndicator.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false
            isLoading = false

            result.onSuccess { response ->
                val dataset = response.data?.dataSet ?: emptyList()
                // Falls back to the requested page when fields are missing, so a response with no
                // data gives currentPage = totalPages = page and marks the last page. For example,
                // a page 3 response reporting 3 pages also sets isLastPage.
                totalPages = response.data?.pages ?: page
                currentPage = response.data?.page ?: page
                isLastPage = currentPage >= totalPages
                adapter.submitPosts(dataset, append = !reset)
                loadLikeCounts(dataset)
                binding.errorGroup.visibility = View.GONE
                binding.retryButton.visibility = View.VISIBLE
                // Uses the real item count, so a footer row never hides the empty view.
                binding.emptyView.visibility =
                    if (adapter.getRealItemCount() == 0) View.VISIBLE else View.GONE
                setNetworkOverlay(false)
                val firstVisible = (binding.postList.layoutManager as? LinearLayoutManager)
                    ?.findFirstVisibleItemPosition() ?: 0
                // The same rule as the scroll listener, checked again after the list changes.
                binding.scrollToTop.visibility =
                    if (firstVisible > 6 || currentPage > 1) View.VISIBLE else View.GONE
            }.onFailure {
                binding.swipeRefresh.isRefreshing = false
                showRetryingMessage()
                // The retry repeats the same page in the same mode, either reset or append.
                scheduleRetry(page, reset)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        retryJob?.cancel()
        _binding = null
        appBarLayout = null
    }

    private fun updateAppBarState(recyclerView: RecyclerView) {
        val shouldExpand = !recyclerView.canScrollVertically(-1)
        if (appBarExpanded == shouldExpand) return
        appBarExpanded = shouldExpand
        appBarLayout?.setExpanded(shouldExpand, true)
    }

    private fun loadLikeCounts(posts: List<PostItem>) {
        // Drops null and blank ids and skips the request entirely when none remain.
        val cids = posts.mapNotNull { it.cid?.takeIf { cid -> cid.isNotBlank() } }
        if (cids.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val likeMap = withContext(Dispatchers.IO) {
                fetchLikeCounts(cids)
            }
            adapter.updateLikeCounts(likeMap)
        }
    }

    /**
     * Runs the request in a supervisor scope, so a failing child coroutine started inside it does
     * not cancel its siblings.
     */
    private suspend fun fetchLikeCounts(cids: List<String>): Map<String, Int> = supervisorScope {
        requestLikeCounts(cids)
    }

    private fun requestLike(item: PostItem, onResult: (Boolean, Int?) -> Unit) {
        // A missing or blank id reports failure at once, without any network call.
        val cid = item.cid?.takeIf { it.isNotBlank() } ?: run {
            onResult(false, null)
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    requestLikeResult(cid)
                }
            }
            // The count from extractLikeCount may be null, while the flag still reports success.
            result.onSuccess { response ->
                onResult(true, extractLikeCount(response))
            }.onFailure { error ->
                onResult(false, null)
                Log.w(TAG, "Failed to send like", error)
            }
        }
    }

    /**
     * Null or blank messages fall back to the generic load-failed text.
     */
    private fun errorMessage(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: getString(R.string.load_failed)

    private fun showRetryingMessage() {
        binding.errorMessage.text = getString(R.string.network_issue_title)
        binding.errorSubtitle.text = getString(R.string.network_retrying)
        binding.retryButton.visibility = View.GONE
        binding.errorGroup.visibility = View.VISIBLE
        binding.emptyView.visibility = View.GONE
        // The blur is applied only when posts sit behind the error; with an empty list the error
        // group is shown alone.
        setNetworkOverlay(adapter.getRealItemCount() > 0)
        adjustErrorGroupForAppBar()
    }


    private fun scheduleRetry(page: Int, reset: Boolean) {
        retryJob?.cancel()
        retryJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(RETRY_DELAY_MS)
            // After the delay the fragment may have been detached, so the load is skipped in that
            // case.
            if (!isAdded) return@launch
            loadPage(page, reset)
        }
    }

    private fun adjustErrorGroupForAppBar() {
        // post defers the work until after layout, so the app bar height is measured. For example,
        // a 112 px bar shifts the error group up by 56 px.
        binding.errorGroup.post {
            val appBarHeight = appBarLayout?.height ?: 0
            val offset = appBarHeight / 2f
            binding.errorGroup.translationY = -offset
        }
    }

    private fun setNetworkOverlay(active: Boolean) {
        binding.networkBlurOverlay.visibility = if (active) View.VISIBLE else View.GONE
        // RenderEffect needs API 31; older devices get only the overlay view, and passing null
        // removes the blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding.swipeRefresh.setRenderEffect(
                if (active) {
                    RenderEffect.createBlurEffect(
                        BLUR_RADIUS,
                        BLUR_RADIUS,
                        Shader.TileMode.CLAMP
                    )
                } else {
                    null
                }
            )
        }
    }
}
